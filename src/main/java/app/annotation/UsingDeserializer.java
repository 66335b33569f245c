/*
 * Runtime annotation, allowed on types and on other annotations, that names a Jackson
 * ValueInstantiator class; the value has no default.
 */
package app.annotation;

import com.fasterxml.jackson.databind.deser.ValueInstantiator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface UsingDeserializer {
    Class<? extends ValueInstantiator> value();
}
