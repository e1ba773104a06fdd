/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor), not Capacitor's code: one call from the
 * page, with its options; resolve and reject answer it in the page.
 */
package com.getcapacitor;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginId, methodName, callbackId;
    private final JSObject data;

    PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    /**
     * Any number is accepted and truncated (2.9 gives 2), whereas Capacitor returns the default
     * unless the value is an Integer.
     */
    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(true, "data", result);
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(boolean success, String key, JSObject value) {
        bridge.toPage(new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("success", Boolean.valueOf(success)).put(key, value));
    }
}
