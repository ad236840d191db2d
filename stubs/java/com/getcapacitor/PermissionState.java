// Stand-in for Capacitor's Android bridge, the host program that loads this plugin: only what SmsPlugin and MainActivity call.
package com.getcapacitor;

public enum PermissionState {
    GRANTED, PROMPT;

    @Override public String toString() { return name().toLowerCase(); }
}
