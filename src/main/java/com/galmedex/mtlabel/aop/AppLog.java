/*
 * Marks methods and constructors with a text label, "AppLog" by default, retained at runtime so
 * reflection can read it.
 */
package com.galmedex.mtlabel.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface AppLog {
    String value() default "AppLog";
}
