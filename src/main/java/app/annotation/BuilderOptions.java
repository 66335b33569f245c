/*
 * Runtime annotation that sets a builder's build-method name and the prefix of its setter methods;
 * the nested holder copies both values out of an annotation instance.
 */
package app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Builder options: name of the build method and prefix of the "with" methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface BuilderOptions {
    String buildMethodName() default "build";

    String withPrefix() default "with";

    class BuilderSettings {
        public final String buildMethod;

        public final String prefix;

        /**
         * Reads both attributes once, so later code uses plain fields.
         */
        public BuilderSettings(BuilderOptions opts) {
            buildMethod = opts.buildMethodName();
            prefix = opts.withPrefix();
        }
    }
}
