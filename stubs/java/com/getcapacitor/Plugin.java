// Stand-in for Capacitor's Android bridge, the host that loads this plugin: what SmsPlugin and MainActivity call.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    Bridge bridge;

    public Context getContext() { return bridge.getContext(); }
    public Bridge getBridge() { return bridge; }
    protected void handleOnDestroy() {}

    private String[] strings(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) if (p.alias().equals(alias)) return p.strings();
        throw new IllegalArgumentException("unknown permission alias " + alias);
    }

    public PermissionState getPermissionState(String alias) {
        // Any permission not granted gives PROMPT, as no other refused state exists in this stub;
        // Capacitor can also answer DENIED or PROMPT_WITH_RATIONALE.
        for (String s : strings(alias)) if (getContext().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.getActivity().requestPermissions(strings(alias), bridge.await(this, call, callbackName));
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.getActivity().startActivityForResult(intent, bridge.await(this, call, callbackName));
    }
}
