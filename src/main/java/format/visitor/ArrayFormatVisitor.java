/*
 * Marker visitor for array-shaped types; it adds nothing beyond provider access.
 */
package format.visitor;

public interface ArrayFormatVisitor extends ProviderAware { }
