/*
 * Stand-in for Capacitor's push plugin (com.capacitorjs.plugins.pushnotifications), not its code:
 * the loaded instance hands a new FCM token ("registration") and each received message
 * ("pushNotificationReceived", with its id and data) to the page as events.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
    private static PushNotificationsPlugin live;

    @Override
    public void load() {
        live = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (live == this) live = null;
    }

    public static void onNewToken(String token) {
        PushNotificationsPlugin plugin = live;
        if (plugin != null) plugin.notifyListeners("registration", new JSObject().put("value", token), true);
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        PushNotificationsPlugin plugin = live;
        if (plugin == null) return;
        JSObject data = new JSObject();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) data.put(entry.getKey(), entry.getValue());
        plugin.notifyListeners("pushNotificationReceived",
            new JSObject().put("id", message.getMessageId()).put("data", data), true);
    }
}
