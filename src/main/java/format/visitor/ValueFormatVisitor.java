/*
 * Visitor that is handed the JSON format type chosen for a value.
 */
package format.visitor;

import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatTypes;

public interface ValueFormatVisitor extends ProviderAware { void visitFormatType(JsonFormatTypes p0); }
