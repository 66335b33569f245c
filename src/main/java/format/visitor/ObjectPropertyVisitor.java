/*
 * Receives each property of an object type, with required and optional properties reported
 * separately.
 */
package format.visitor;

public interface ObjectPropertyVisitor extends ProviderAware { void visitProperty(com.fasterxml.jackson.databind.BeanProperty p0); void visitOptionalProperty(com.fasterxml.jackson.databind.BeanProperty p0); }
