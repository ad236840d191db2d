// Stand-in for Capacitor's Android bridge, the host that loads this plugin: what SmsPlugin and MainActivity call.
// It keeps the registered plugins by name and hands each call of the web layer to the method of that name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Object[]> waiting = new HashMap<>();
    private int lastCode = 1000;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity; this.webView = webView;
        for (Class<? extends Plugin> c : classes) {
            // Each plugin is built with its no-argument constructor and filed under its annotation
            // name. No load() hook runs afterward, unlike Capacitor, which calls load() on each
            // plugin it registers.
            try { Plugin p = c.getDeclaredConstructor().newInstance(); p.bridge = this; plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    public Context getContext() { return activity; }
    public Activity getActivity() { return activity; }
    public WebView getWebView() { return webView; }
    public void executeOnMainThread(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** The web layer's call: plugin and method by name. */
    public void call(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        Method m = p == null ? null : find(p, methodName, PluginMethod.class);
        if (m == null) { call.reject(pluginName + "." + methodName + " is not implemented"); return; }
        invoke(m, p, call);
    }

    void onDestroy() { for (Plugin p : plugins.values()) p.handleOnDestroy(); }

    int await(Plugin p, PluginCall call, String callbackName) {
        int code = ++lastCode;
        waiting.put(code, new Object[] { p, call, callbackName });
        return code;
    }

    void answer(int requestCode, ActivityResult result) {
        Object[] w = waiting.remove(requestCode);
        if (w == null) return;
        Method m = find(w[0], (String) w[2], null);
        if (result == null) invoke(m, w[0], w[1]); else invoke(m, w[0], w[1], result);
    }

    private static Method find(Object p, String name, Class<? extends java.lang.annotation.Annotation> mark) {
        for (Method m : p.getClass().getDeclaredMethods()) if (m.getName().equals(name) && (mark == null || m.isAnnotationPresent(mark))) return m;
        return null;
    }

    private static void invoke(Method m, Object target, Object... args) {
        try { m.setAccessible(true); m.invoke(target, args); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e.getCause() != null ? e.getCause() : e); }
    }
}
