package com.galmedex.mtlabel.aop;

import d4.e_2;
import d4.f_2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so it can be read by reflection from methods and constructors.
 */
@e_2(d4.a_2.RUNTIME)
@f_2(allowedTargets = {d4.b_2.FUNCTION, d4.b_2.PROPERTY_GETTER, d4.b_2.PROPERTY_SETTER, d4.b_2.CONSTRUCTOR})
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface AppLog {
    // The tag defaults to "AppLog" when none is given.
    String value() default "AppLog";
}
