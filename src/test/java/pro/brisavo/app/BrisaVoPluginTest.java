/*
 * Drives the BrisaVo plugin through the bridge as the page does, and checks each result where
 * another part of the app uses it. The token is checked in the decline request that LocalServer
 * records, and the sound in the channel AirMessagingService creates for a call. The APK is checked
 * in the PackageInstaller session, whose statuses UpdateReceiver handles. The call helper posts a
 * message whose callback id is named after the method, then polls the WebView's last script for
 * that id. This is what allows installUpdate to answer from its own thread.
 */
package pro.brisavo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrisaVoPluginTest {
    /**
     * Text that every resolved answer carries.
     */
    private static final String OK = "\"success\":true";
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void launch() {
        FirebaseApp.clearInstancesForTest();
        // Drops FileProvider's static path cache, which would otherwise keep the roots built for
        // an earlier test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object exposed to the page as androidBridge; its postMessage is the entry the page
        // calls.
        bridge = (Bridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Calls the plugin as the page does and waits for the answer that names this callback. */
    private String call(String method, String options) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        bridge.postMessage("BrisaVo", method, options, method + "-cb");
        // Waits up to 10 seconds, running the main looper every 20 ms, so answers posted from
        // other threads are delivered.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + method + "-cb\"")) return js;
        }
        throw new AssertionError("no answer to " + method);
    }

    @Test
    public void tokenSavedByThePageIsSentByDecline() throws Exception {
        // Starts the server and routes https to it before decline sends. The request queue is
        // static, so requests from earlier tests are cleared.
        LocalServer.port();
        LocalServer.requests.clear();
        assertTrue(call("setToken", "{\"token\":\"t-42\"}").contains(OK));
        CallActions.decline(activity, "tag", "callId");
        // Waits up to 10 seconds for the request to be recorded.
        LocalServer.Request request = LocalServer.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.method);
        assertEquals("/api/social/call/callId", request.path);
        // The token saved by the page comes back after "Bearer".
        assertEquals("Bearer t-42", request.authorization);
        assertEquals("{\"type\":\"decline\"}", request.body);
    }

    @Test
    public void soundSavedByThePageRingsALaterCall() throws Exception {
        byte[] sound = {1, 2, 3, 4};
        // ext becomes the file's extension. vib holds pairs and ms the full length, which the
        // channel's pattern is built from.
        assertTrue(call("setSound", "{\"kind\":\"ring\",\"data\":\"" + Base64.encodeToString(sound, Base64.NO_WRAP)
            + "\",\"ext\":\"ogg\",\"vib\":[[100,200],[500,100]],\"ms\":1000}").contains(OK));
        // Only one file exists, because the folder is fresh in each test and setSound writes one
        // file per call.
        File[] files = new File(activity.getFilesDir(), "sounds").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(sound, Files.readAllBytes(files[0].toPath()));
        // The digits of the ring_millis name; the call's channel must be named with them.
        String digits = files[0].getName().replaceAll("[^0-9]", "");
        assertTrue(digits.length() > 0);

        Bundle data = new Bundle();
        data.putString("type", "call");
        data.putString("ring", "own");
        data.putString("title", "Ana");
        data.putString("tag", "c1");
        // A call message whose ring is "own" asks for the saved sound.
        Robolectric.buildService(AirMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationChannel channel = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotificationChannel("calls_own_" + digits);
        assertNotNull(channel);
        // The expected pattern matches reading each pair as a start and a length, with a total of
        // 1000 ms. That gives a wait of 100, a buzz of 200 up to 300, a pause of 200 until 500, a
        // buzz of 100 up to 600, then a pause of 400 up to 1000.
        assertArrayEquals(new long[] {100, 200, 200, 100, 400}, channel.getVibrationPattern());
        // The saved file reaches the channel through the app's FileProvider authority, under
        // sounds/.
        assertEquals("content://pro.brisavo.app.fileprovider/sounds/" + files[0].getName(), String.valueOf(channel.getSound()));
    }

    @Test
    public void updateLandsInACommittedSessionAndEachStatusIsHandled() throws Exception {
        // The bytes the server sends for the update path.
        LocalServer.bodies.put("/update.apk", new byte[] {'P', 'K', 3, 4});
        // installUpdate resolves only after the session is committed, so the session exists once
        // the answer arrives.
        assertTrue(call("installUpdate", "{\"url\":\"http://127.0.0.1:" + LocalServer.port() + "/update.apk\"}").contains(OK));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        int id = installer.getAllSessions().get(0).getSessionId();
        // The shadow session keeps the IntentSender given to commit, so sending through it plays
        // the installer's status broadcasts.
        IntentSender sender = ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver");
        assertNotNull(sender);

        // The shadow's commit already sent a status-less result: only logged.
        ShadowApplication app = shadowOf(activity.getApplication());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(app.getNextStartedActivity());
        assertEquals(0, nm.getActiveNotifications().length);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // On a pending user action, the confirmation intent is started with FLAG_ACTIVITY_NEW_TASK
        // and no notification is posted.
        sender.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = app.getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, nm.getActiveNotifications().length);

        // On success, MainActivity is started and notification 7812 is posted on the "upd"
        // channel.
        sender.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals("upd", shadowOf(nm).getNotification(7812).getChannelId());
    }

    @Test
    public void failedDownloadRejects() throws Exception {
        String answer = call("installUpdate", "{\"url\":\"http://127.0.0.1:" + LocalServer.port() + "/missing.apk\"}");
        // The server answers 404 for a path with no body set, and the rejection carries that HTTP
        // code.
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("HTTP 404"));
        // The failed session was abandoned, so none is left.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
