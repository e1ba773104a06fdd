/*
 * Stand-in for Capacitor's @CapacitorPlugin (com.getcapacitor.annotation), not Capacitor's code:
 * names a plugin class so that the page can reach it through the Bridge.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";
}
