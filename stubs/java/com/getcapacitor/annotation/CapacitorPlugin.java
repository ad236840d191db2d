// Stand-in for Capacitor's Android bridge, the host program that loads this plugin: only what SmsPlugin and MainActivity call.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin { String name(); Permission[] permissions() default {}; }
