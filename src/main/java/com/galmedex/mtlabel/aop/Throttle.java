package com.galmedex.mtlabel.aop;

import d4.e_2;
import d4.f_2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime and allowed on methods only, not on constructors.
 */
@e_2(d4.a_2.RUNTIME)
@f_2(allowedTargets = {d4.b_2.FUNCTION, d4.b_2.PROPERTY_GETTER, d4.b_2.PROPERTY_SETTER})
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Throttle {
    // Defaults to 1000 when no value is given.
    long value() default 1000;
}
