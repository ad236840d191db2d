// Stand-in for Capacitor's Android bridge, the host that loads this plugin: what SmsPlugin and MainActivity call.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() { }
    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String name, boolean value) { return put(name, (Object) value); }
    @Override public JSObject put(String name, int value) { return put(name, (Object) value); }
    @Override public JSObject put(String name, Object value) {
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
}
