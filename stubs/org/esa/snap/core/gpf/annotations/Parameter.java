// Stand-in for SNAP's Parameter annotation (SNAP is the host that loads this plug-in).
package org.esa.snap.core.gpf.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
    String description() default "";

    String label() default "";

    String[] valueSet() default {};

    String defaultValue() default "";
}
