/*
 * Runtime annotation, allowed on types and on other annotations, that names a Jackson
 * PropertyNamingStrategy class for the annotated type.
 */
package app.annotation;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Naming strategy to use for the annotated type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface JsonNaming {
  // The default is the base class itself.
  Class<? extends PropertyNamingStrategy> value() default
      PropertyNamingStrategy.class;
}
