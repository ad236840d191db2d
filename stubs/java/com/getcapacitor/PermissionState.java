// Stand-in for Capacitor's Android bridge, the host that loads this plugin: what SmsPlugin and MainActivity call.
package com.getcapacitor;

public enum PermissionState {
    GRANTED, PROMPT;

    @Override public String toString() { return name().toLowerCase(); }
}
