/*
 * Handles incoming-call notification actions. stop cancels the notification with the call's tag
 * (id 1) and broadcasts CLOSE within the app package. decline also posts a decline to the server
 * with the stored bearer token, and accept reopens MainActivity with an answer flag in its url.
 * Both decline and accept call stop first.
 */
package pro.brisavo.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Server-backed incoming-call actions (notification buttons and taps).
 */
public class CallActions {
    /**
     * Sent by stop with setPackage, so only receivers in this app get it.
     */
    public static final String CLOSE = "pro.brisavo.app.CALL_CLOSE";

    /** Cancels the call notification and broadcasts CLOSE for its tag. */
    public static void stop(Context context, String tag) {
        // A null or empty tag makes stop a no-op, with no broadcast.
        if (tag == null || tag.isEmpty()) return;
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(tag, 1);
        Intent close = new Intent(CLOSE).setPackage(context.getPackageName());
        close.putExtra("tag", tag);
        context.sendBroadcast(close);
    }

    /** Clears the call locally, then declines it on the server. */
    public static void decline(Context context, String tag, String callId) {
        stop(context, tag);
        SharedPreferences prefs = context.getSharedPreferences("brisavo", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        // Without a call id or a saved token, only the local cleanup happens and no request is
        // sent.
        if (callId == null || callId.isEmpty() || token == null || token.isEmpty()) return;
        // The request runs on its own thread, and its outcome, including any failure, is ignored.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    "https://service.example/api/social/call/" + callId).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write("{\"type\":\"decline\"}".getBytes("UTF-8"));
                }
                // Reading the response code makes the request complete before the connection is
                // dropped.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    /** Brings the app forward and asks the web layer to accept. */
    public static void accept(Context context, String tag, String url) {
        stop(context, tag);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no url this gives "/?app=1&answer=1"; a given url must already carry a query
        // string, since "&" is appended.
        intent.putExtra("url", (url == null ? "/?app=1" : url) + "&answer=1");
        // The timestamp makes this id differ on every accept.
        intent.putExtra("google.message_id", "answer-" + System.currentTimeMillis());
        context.startActivity(intent);
    }
}
