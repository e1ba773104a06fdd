/*
 * Stand-in for Capacitor's @PluginMethod (com.getcapacitor), not Capacitor's code: marks a plugin
 * method that the page may call through the Bridge.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
