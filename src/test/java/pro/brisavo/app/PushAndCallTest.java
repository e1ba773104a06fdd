/*
 * Robolectric tests feed hand-built RemoteMessage bundles to the messaging service and check three
 * outputs: the posted notification and its channel (sound, vibration, flags, intents), the last
 * JavaScript the page's WebView evaluated, and HTTP requests recorded by LocalServer. Tests that
 * check the page launch MainActivity first, so the push plugin is loaded and can forward events.
 * Call-screen tests build IncomingCallActivity from a notification's saved full-screen intent or
 * from a hand-made intent. Shared preferences supply the auth token and own-sound settings, and
 * reset clears static state so tests do not leak into each other.
 */
package pro.brisavo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndCallTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * JUnit makes a new test instance per test, so each test gets its own service built against
     * that test's application.
     */
    private final AirMessagingService service = Robolectric.buildService(AirMessagingService.class).create().get();
    private WebView page;

    @Before
    public void reset() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // FileProvider keeps a static per-authority cache of path strategies tied to a files
        // directory; Robolectric gives each test a fresh directory, so a stale entry would build
        // content URIs from the previous test's paths.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        LocalServer.port();
        // Emptied so polls see only requests made by the current test.
        LocalServer.requests.clear();
    }

    private void launch() {
        page = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    private String pageGot() {
        // Bridge.toPage posts evaluateJavascript to the main handler, so the looper must run
        // before anything reaches the WebView. Only the last script is kept, so each call reads
        // the latest message.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /**
     * Arguments are key/value pairs, e.g. receive("tag","a","title","A") puts tag=a and title=A.
     * The notification is looked up by tag, else by google.message_id, with id 1; null means
     * nothing was posted.
     */
    private Notification receive(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
        return shadowOf(nm).getNotification(b.getString("tag", b.getString("google.message_id")), 1);
    }

    /**
     * Creates an empty sound file under files/sounds and stores its name, its vibration JSON and a
     * 1000 ms length under keys prefixed with the kind, e.g. note_file, note_vib, note_ms.
     */
    private void own(String kind, String name, String vib) throws Exception {
        File dir = new File(app.getFilesDir(), "sounds");
        dir.mkdirs();
        new File(dir, name).createNewFile();
        app.getSharedPreferences("brisavo.snd", 0).edit().putString(kind + "_file", name)
            .putString(kind + "_vib", vib).putLong(kind + "_ms", 1000).commit();
    }

    private void assertShown(Notification n, String id, Object sound, long[] vib) {
        assertEquals(id, n.getChannelId());
        NotificationChannel ch = nm.getNotificationChannel(id);
        // String.valueOf lets a null sound match an expected null ("null"), and lets a Uri match
        // its string form.
        assertEquals(String.valueOf(sound), String.valueOf(ch.getSound()));
        if (vib != null) assertArrayEquals(vib, ch.getVibrationPattern());
    }

    private void assertDeclined() throws Exception {
        // Waits up to 5 s for the next request; if none arrives, r is null and the field access
        // fails the test.
        LocalServer.Request r = LocalServer.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("POST /api/social/call/c9 Bearer tk {\"type\":\"decline\"}",
            r.method + " " + r.path + " " + r.authorization + " " + r.body);
    }

    private IncomingCallActivity screen(Intent intent) {
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).create().get();
    }

    private static String of(Intent intent, String... keys) {
        // Short class name plus each extra in order, e.g. ".CallDeclineReceiver t1 c9"; a missing
        // extra shows as "null".
        String s = intent.getComponent().getShortClassName();
        for (String key : keys) s += " " + intent.getStringExtra(key);
        return s;
    }

    private static String texts(View v) {
        // Depth-first, each TextView contributes its text followed by "|", so the first label on
        // screen comes first.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private static void tap(IncomingCallActivity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Content descriptions are searched too, so icon buttons with no visible text can be
        // found; no match throws on get(0).
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private void close(String tag) {
        // Limited to this package; a null tag is still sent, as the "close any" case.
        app.sendBroadcast(new Intent(CallActions.CLOSE).setPackage(app.getPackageName()).putExtra("tag", tag));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenReachesThePage() {
        launch();
        // Works only after launch, because the plugin forwards tokens only once it has been
        // loaded.
        service.onNewToken("tok1");
        String js = pageGot();
        assertTrue(js, js.startsWith("window.Capacitor && window.Capacitor.fromNative({")
            && js.contains("\"eventName\":\"registration\"") && js.contains("\"value\":\"tok1\""));
    }

    @Test
    public void messageShowsOnItsSoundChannelAndReachesThePage() {
        launch();
        // A message with no title or body posts no notification but still reaches the page.
        receive("google.message_id", "m0", "k", "v");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(pageGot().contains("\"id\":\"m0\""));
        Notification n = receive("google.message_id", "m1", "title", "Hi", "body", "Text", "snd", "air");
        assertEquals("Hi Text", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertShown(n, "msgs2_n_air", "android.resource://pro.brisavo.app/" + R.raw.n_air,
            RingVib.get("n_air")[0]);
        String js = pageGot();
        assertTrue(js, js.contains("\"eventName\":\"pushNotificationReceived\"") && js.contains("\"id\":\"m1\"")
            && js.contains("\"body\":\"Text\""));
    }

    @Test
    public void unknownSilentAndOwnSoundsPickTheirChannels() throws Exception {
        // An unknown sound name falls back to the "msgs" channel with the system default
        // notification sound.
        assertShown(receive("tag", "a", "title", "A", "snd", "nosuch"), "msgs",
            Settings.System.DEFAULT_NOTIFICATION_URI, null);
        // silent=1 wins over snd=air: the quiet channel has no sound.
        assertShown(receive("tag", "b", "body", "B", "snd", "air", "silent", "1"), "msgs_quiet", null, null);
        own("note", "note_17.ogg", "[[100,200],[500,100]]");
        // The channel id carries the number from the file name. The expected vibration matches
        // pairs read as [start, length]: wait 100, buzz 200, wait 500-300=200, buzz 100. No
        // trailing pause is added for notes.
        assertShown(receive("tag", "c", "title", "C", "snd", "own"), "msgs2_own_17",
            "content://pro.brisavo.app.fileprovider/sounds/note_17.ogg", new long[]{100, 200, 200, 100});
    }

    @Test
    public void callRingsFullScreenWithDeclineAndAnswer() throws Exception {
        Notification n = receive("type", "call", "tag", "t1", "caller", "c9", "name", "Ann", "title", "Ann",
            "ring", "elise", "url", "/?app=1&call=5");
        assertShown(n, "calls_r_elise", "android.resource://pro.brisavo.app/" + R.raw.r_elise,
            RingVib.get("r_elise")[0]);
        // Both flags must be set: the sound repeats, and the notification cannot be swiped away.
        int loud = Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
        assertEquals(loud, n.flags & loud);
        assertEquals(".IncomingCallActivity t1 c9 Ann", of(shadowOf(n.fullScreenIntent).getSavedIntent(),
            "tag", "caller", "name"));
        assertEquals(".CallDeclineReceiver t1 c9",
            of(shadowOf(n.actions[0].actionIntent).getSavedIntent(), "tag", "from"));
        // Answering appends answer=1 to the call URL and carries the tag in stop_tag.
        assertEquals(".MainActivity /?app=1&call=5&answer=1 t1",
            of(shadowOf(n.actions[1].actionIntent).getSavedIntent(), "url", "stop_tag"));
        // A call without ring uses the default-ringtone channel and skips the vibration check.
        assertShown(receive("type", "call", "tag", "t2", "title", "B"), "calls_ring",
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null);
        own("ring", "ring_5.ogg", "[[0,300]]");
        // For a ring, the expected pattern adds a final pause of 1000-300=700 ms, so it spans the
        // stored 1000 ms length.
        assertShown(receive("type", "call", "tag", "t3", "title", "C", "ring", "own"), "calls_own_5",
            "content://pro.brisavo.app.fileprovider/sounds/ring_5.ogg", new long[]{0, 300, 700});
        Notification s = receive("type", "call", "tag", "t4", "title", "D", "ring", "elise", "silent", "1");
        assertShown(s, "calls_quiet", null, null);
        // A silent call must not be insistent.
        assertEquals(0, s.flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void cancelRemovesTheCallAndClosesItsScreen() {
        launch();
        Notification n = receive("type", "call", "tag", "t1", "title", "A");
        IncomingCallActivity screen = screen(shadowOf(n.fullScreenIntent).getSavedIntent());
        // The call itself reaches the page with its tag.
        assertTrue(pageGot().contains("\"tag\":\"t1\""));
        // Cancel removes the t1 notification, so the lookup gives null.
        assertNull(receive("type", "cancel", "tag", "t1"));
        // The page's latest script must not be about the cancel message.
        assertFalse(pageGot().contains("cancel"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callScreenShowsTheCallerAcceptsAndDeclines() throws Exception {
        Intent intent = new Intent().putExtra("name", "Ann").putExtra("video", "1")
            .putExtra("tag", "t1").putExtra("caller", "c9").putExtra("url", "/?app=1&call=5");
        IncomingCallActivity a = screen(intent);
        // With a name and video=1, the name is shown first and the label is the video-call one.
        assertTrue(texts(a.getWindow().getDecorView()).startsWith("Ann|видеозвонок · BrisaVo|"));
        tap(a, "Принять");
        assertEquals(".MainActivity /?app=1&call=5&answer=1", of(shadowOf(a).getNextStartedActivity(), "url"));
        assertTrue(a.isFinishing());

        // A token is stored only now, so the accept path above runs without one.
        app.getSharedPreferences("brisavo", 0).edit().putString("token", "tk").commit();
        IncomingCallActivity d = screen(intent);
        tap(d, "Отклонить");
        assertTrue(d.isFinishing());
        // The decline broadcasts the call's tag, then the server is told.
        assertEquals("t1", shadowOf(d.getApplication()).getBroadcastIntents().get(0).getStringExtra("tag"));
        assertDeclined();
    }

    @Test
    public void callScreenClosesOnCloseForItsTagOrNoneAndAfter46SecondsAndStopsItsRings() {
        IncomingCallActivity a = screen(new Intent().putExtra("tag", "t1"));
        // With no name, the app name shows and the label is the plain-call one.
        assertTrue(texts(a.getWindow().getDecorView()).startsWith("BrisaVo|звонок · BrisaVo|"));
        // A close for another tag leaves this screen open; a null tag closes any screen.
        close("t2");
        assertFalse(a.isFinishing());
        close(null);
        assertTrue(a.isFinishing());
        IncomingCallActivity b = screen(new Intent());
        // Even with no extras, the screen finishes by itself within 46 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertTrue(b.isFinishing());
        Robolectric.buildActivity(IncomingCallActivity.class).create().destroy();
        // Destroying a screen must leave no running animators.
        assertEquals(0, AnimationHandler.getAnimationCount());
    }

    @Test
    public void declineFromTheNotificationTellsTheServerOnlyWithTokenAndCallId() throws Exception {
        Notification n = receive("type", "call", "tag", "t1", "caller", "c9", "title", "A");
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Without a token, decline still removes the notification but sends nothing.
        assertNull(LocalServer.requests.poll(300, TimeUnit.MILLISECONDS));
        app.getSharedPreferences("brisavo", 0).edit().putString("token", "tk").commit();
        n.actions[0].actionIntent.send();
        // t1's action is sent again after its notification is gone, and t2 has no caller; the
        // expected result is exactly one request, for c9.
        receive("type", "call", "tag", "t2", "title", "B").actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertDeclined();
        assertNull(LocalServer.requests.poll(300, TimeUnit.MILLISECONDS));
    }
}
