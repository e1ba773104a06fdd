/*
 * Stand-in for Capacitor's Plugin (com.getcapacitor), not Capacitor's code: the base of a native
 * plugin that the Bridge loads; notifyListeners sends an event into the page.
 */
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
    Bridge bridge;

    /** Called once the Bridge has made the plugin. */
    public void load() {}

    /** Called when the activity that hosts the Bridge is destroyed. */
    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getContext();
    }

    /** The name the page calls this plugin by, from its @CapacitorPlugin. */
    String getPluginName() {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        return annotation == null || annotation.name().isEmpty() ? getClass().getSimpleName() : annotation.name();
    }

    /**
     * Sends the event to the page. The page listens from the moment it loads, so retention is not
     * needed here.
     */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        JSObject message = new JSObject().put("pluginId", getPluginName()).put("eventName", eventName).put("data", data);
        bridge.toPage(message);
    }
}
