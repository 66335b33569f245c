/*
 * Gives each visitor a getter and setter for a shared m reference.
 */
package format.visitor;

import com.fasterxml.jackson.databind.m;

public interface ProviderAware { m getProvider(); void setProvider(m p0); }
