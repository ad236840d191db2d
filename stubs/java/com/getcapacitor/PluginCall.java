// Stand-in for Capacitor's Android bridge, the host that loads this plugin: what SmsPlugin and MainActivity call.
// The answer, resolved or rejected, goes back to whoever made the call (the web layer).
package com.getcapacitor;

public class PluginCall {
    public interface Answer { void send(JSObject resolved, String rejected); }

    private final JSObject data;
    private final Answer answer;

    public PluginCall(JSObject data, Answer answer) { this.data = data; this.answer = answer; }

    public String getString(String name) { return getString(name, null); }
    public String getString(String name, String def) { Object v = data.opt(name); return v instanceof String ? (String) v : def; }
    public Boolean getBoolean(String name, Boolean def) { Object v = data.opt(name); return v instanceof Boolean ? (Boolean) v : def; }
    public Integer getInt(String name, Integer def) { Object v = data.opt(name); return v instanceof Integer ? (Integer) v : def; }
    public Double getDouble(String name, Double def) { Object v = data.opt(name); return v instanceof Number ? ((Number) v).doubleValue() : def; }

    public void resolve() { resolve(new JSObject()); }
    public void resolve(JSObject result) { answer.send(result, null); }
    public void reject(String message) { answer.send(null, message); }
}
