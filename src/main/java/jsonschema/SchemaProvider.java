/*
 * Declares a source of JSON schemas, built as Jackson JsonNode trees for a Java Type with a
 * Jackson SerializerProvider; one overload adds an includeOptional flag, and both may throw
 * JsonMappingException.
 */
package jsonschema;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.lang.reflect.Type;

public interface SchemaProvider
{
    public JsonNode getSchema(SerializerProvider provider, Type type) throws JsonMappingException;
    
    public JsonNode getSchema(SerializerProvider provider, Type type, boolean includeOptional) throws JsonMappingException;
}
