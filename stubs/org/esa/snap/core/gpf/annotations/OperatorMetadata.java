// Stand-in for SNAP's OperatorMetadata annotation (SNAP is the host that loads this plug-in).
package org.esa.snap.core.gpf.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OperatorMetadata {
    String alias();

    String category() default "";

    String authors() default "";

    String copyright() default "";

    String description() default "";
}
