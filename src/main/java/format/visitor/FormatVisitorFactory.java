/*
 * Maps each kind of JSON format a type can take (any, object, array, number, enum, collection,
 * string, integer, map) to its own sub-visitor, and carries the SerializerProvider through ProviderAware.
 * A caller asks for the visitor matching the type's shape and then feeds it details. The nested
 * default class answers every request with null, so callers must treat null as no interest in that
 * shape.
 */
package format.visitor;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializerProvider;

public interface FormatVisitorFactory extends ProviderAware { AnyFormatVisitor expectAnyFormat(JavaType p0); ObjectPropertyVisitor expectObjectFormat(JavaType p0); ArrayFormatVisitor expectArrayFormat(JavaType p0); NumberFormatVisitor expectNumberFormat(JavaType p0); EnumFormatVisitor expectEnumFormat(JavaType p0); CollectionFormatVisitor expectCollectionFormat(JavaType p0); ValueFormatVisitor expectStringFormat(JavaType p0); IntegerFormatVisitor expectIntegerFormat(JavaType p0); MapFormatVisitor expectMapFormat(JavaType p0);
/**
 * Base class to extend: override only the expect methods for the shapes you need, and inherit null
 * for the rest.
 */
public static class DefaultFormatVisitor implements FormatVisitorFactory {
protected SerializerProvider provider;
public DefaultFormatVisitor(SerializerProvider provider) { this.provider = provider; }
@Override public SerializerProvider getProvider() { return provider; }
@Override public AnyFormatVisitor expectAnyFormat(JavaType type) { return null; }
@Override public ObjectPropertyVisitor expectObjectFormat(JavaType type) { return null; }
@Override public ArrayFormatVisitor expectArrayFormat(JavaType type) { return null; }
@Override public NumberFormatVisitor expectNumberFormat(JavaType type) { return null; }
@Override public EnumFormatVisitor expectEnumFormat(JavaType type) { return null; }
@Override public CollectionFormatVisitor expectCollectionFormat(JavaType type) { return null; }
@Override public void setProvider(SerializerProvider provider) { this.provider = provider; }
@Override public ValueFormatVisitor expectStringFormat(JavaType type) { return null; }
@Override public IntegerFormatVisitor expectIntegerFormat(JavaType type) { return null; }
@Override public MapFormatVisitor expectMapFormat(JavaType type) { return null; } }
}
