/*
 * Marks methods with a long value, 1000 unless one is given, retained at runtime so reflection can
 * read it.
 */
package com.galmedex.mtlabel.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Throttle {
    long value() default 1000;
}
