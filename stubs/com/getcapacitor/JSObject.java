/*
 * Stand-in for Capacitor's JSObject (com.getcapacitor), not Capacitor's code: a JSON object whose
 * put does not throw, for plugin options, results and events.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }
}
