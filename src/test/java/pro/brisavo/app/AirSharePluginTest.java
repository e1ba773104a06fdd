/*
 * Drives the AirShare plugin through MainActivity's bridge the way the page does, feeding share
 * intents at launch and through onNewIntent. Shared content reaches the page as a "shared" event.
 * take then calls takePending for the text and items, read fetches Base64 slices of an item by its
 * id, and clear empties the inbox. Content URIs are served by Robolectric's content resolver and
 * file URIs by a temporary folder, and each test starts from a cleared inbox.
 */
package pro.brisavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AirSharePluginTest {
    /**
     * Holds the files shared through file URIs; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> main;
    /**
     * The WebView of the most recently launched activity. call and toPage talk to it, so a second
     * launch moves them to the new activity.
     */
    private WebView webView;

    @Before
    public void startAndClear() throws Exception {
        // Resets Firebase's registered apps, so that each test's launch starts from none.
        FirebaseApp.clearInstancesForTest();
        main = launch(null);
        // Empties whatever an earlier launch left pending before any share is sent.
        assertTrue(call("clear", "{}").getBoolean("success"));
    }

    @Test
    public void sharesAtLaunchAndOnNewIntentReachThePageAndAreReadAndCleared() throws Exception {
        Uri doc = Uri.parse("content://docs.example/f/note.txt");
        // Five bytes, so the item's size is 5 and a read can start inside it.
        resolver().registerInputStream(doc, new ByteArrayInputStream("hello".getBytes()));
        ActivityController<MainActivity> second = launch(send("look").setType("text/plain").putExtra(Intent.EXTRA_STREAM, doc));
        JSONObject taken = take();
        assertEquals("look", taken.getString("text"));
        JSONObject note = taken.getJSONArray("items").getJSONObject(0);
        // The name comes from the URI's last segment, the type from the intent and the size from
        // the five bytes registered for the URI.
        assertEquals("note.txt text/plain 5", note.getString("name") + " " + note.getString("type") + " " + note.getLong("size"));
        // Offset 1 with length 3 covers the three bytes after the first of "hello", which the page
        // gets as Base64 text.
        assertEquals("ZWxs", read(note.getString("id"), 1).getJSONObject("data").getString("data"));

        File photo = tmp.newFile("photo.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Uri pic = Uri.parse("content://docs.example/f/pic.jpg");
        resolver().registerInputStream(pic, new ByteArrayInputStream(new byte[] {4}));
        // This share arrives through onNewIntent on the running activity rather than at launch.
        second.newIntent(multiple(Uri.fromFile(photo), pic));
        JSONArray items = take().getJSONArray("items");
        assertEquals("photo.png", items.getJSONObject(0).getString("name"));
        // The intent carries no type, yet the second item is still reported as image/jpeg.
        assertEquals("image/jpeg", items.getJSONObject(1).getString("type"));
        assertEquals("AQID", read(items.getJSONObject(0).getString("id"), 0).getJSONObject("data").getString("data"));

        assertTrue(call("clear", "{}").getBoolean("success"));
        // Clearing also deletes the copies kept in the inbox folder under the cache directory.
        assertEquals(0, new File(second.get().getCacheDir(), "inbox").list().length);
    }

    @Test
    public void subjectLeadsTheTextOnlyWhenNoFilesAreShared() throws Exception {
        // With only text shared, the subject leads it on its own line.
        main.newIntent(send("link").putExtra(Intent.EXTRA_SUBJECT, "Hello"));
        assertEquals("Hello\nlink", take().getString("text"));
        // Once a file is shared too, the subject is dropped and the text stands alone.
        main.newIntent(send("link").putExtra(Intent.EXTRA_SUBJECT, "Hello")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp.newFile("a.txt"))));
        assertEquals("link", take().getString("text"));
    }

    @Test
    public void ownFilesAndProviderUrisAreNotTakenAndBareNamesGetAnExtension() throws Exception {
        File own = new File(main.get().getFilesDir(), "own.txt");
        Files.write(own.toPath(), new byte[] {1});
        Uri provided = Uri.parse("content://pro.brisavo.app.docs/f/own.txt");
        resolver().registerInputStream(provided, new ByteArrayInputStream(new byte[] {1}));
        // The file in the app's own files folder and the URI under the app's own authority are
        // left out. The bare name "scan" takes pdf from the intent's type, so one item remains.
        main.newIntent(multiple(Uri.fromFile(own), provided, Uri.fromFile(tmp.newFile("scan"))).setType("application/pdf"));
        JSONArray items = take().getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("scan.pdf", items.getJSONObject(0).getString("name"));
    }

    @Test
    public void readsAtOrPastTheEndAreEmptyAndUnknownIdsAreRejected() throws Exception {
        File file = tmp.newFile("a.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        main.newIntent(send(null).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        String id = take().getJSONArray("items").getJSONObject(0).getString("id");
        // The file holds three bytes, so offset 3 is its end and offset 9 is past it. Both reads
        // give empty data rather than an error.
        assertEquals("", read(id, 3).getJSONObject("data").getString("data"));
        assertEquals("", read(id, 9).getJSONObject("data").getString("data"));
        // An id that no share produced makes the call fail.
        assertFalse(read("nope", 0).getBoolean("success"));
    }

    @Test
    public void theSameIntentIsHandledOnlyOnce() throws Exception {
        Intent intent = send("x");
        // Delivering the same Intent object again yields no second share, so the next share seen
        // is "y".
        main.newIntent(intent);
        assertEquals("x", take().getString("text"));
        main.newIntent(intent);
        main.newIntent(send("y"));
        assertEquals("y", take().getString("text"));
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume, so the bridge and its WebView
        // exist when they are read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = controller.get().getBridge().getWebView();
        return controller;
    }

    private ShadowContentResolver resolver() {
        return shadowOf(main.get().getContentResolver());
    }

    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent multiple(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private JSONObject read(String id, int offset) throws Exception {
        // Every read asks for 3 bytes; only the offset changes.
        return call("read", new JSONObject().put("id", id).put("offset", offset).put("length", 3).toString());
    }

    /** Calls the plugin as the page does and returns the answer the page gets. */
    private JSONObject call(String method, String options) throws Exception {
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("AirShare", method, options, "1");
        return toPage();
    }

    private JSONObject toPage() throws Exception {
        // Runs the queued main-thread tasks, so the plugin's answer has been written out as script
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        int start = script.indexOf("fromNative(");
        // The answer is the JSON argument of the last fromNative call. 11 is the length of
        // "fromNative(", and the dropped last character is its closing parenthesis. If no such
        // call is found, the result is an empty object.
        return start < 0 ? new JSONObject() : new JSONObject(script.substring(start + 11, script.length() - 1));
    }

    /** Waits for the copy thread's "shared" event, then takes the pending items and text. */
    private JSONObject take() throws Exception {
        // Polls every 10 ms for up to 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Only a "shared" event counts. Any other script left as the last one evaluated is
            // passed over until the next poll.
            if ("shared".equals(toPage().optString("eventName"))) return call("takePending", "{}").getJSONObject("data");
        }
        fail("no shared event");
        return null;
    }
}
