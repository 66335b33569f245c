/*
 * Gives each visitor a getter and setter for a shared SerializerProvider.
 */
package format.visitor;

import com.fasterxml.jackson.databind.SerializerProvider;

public interface ProviderAware { SerializerProvider getProvider(); void setProvider(SerializerProvider p0); }
