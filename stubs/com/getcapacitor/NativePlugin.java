/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: marks a plugin class.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
}
