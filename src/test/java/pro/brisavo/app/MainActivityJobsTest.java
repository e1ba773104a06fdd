/*
 * Checks how MainActivity handles what the page can't: tel links and the CALL_PHONE permission,
 * links leaving the origin, downloads, the back gesture and deep-link intents. Each test launches
 * a fresh activity and drives its WebView client, download listener and back dispatcher directly.
 * It reads the started activities and the evaluated script from Robolectric's shadows. Where the
 * activity asks the page with a script, the test answers through that script's callback.
 */
package pro.brisavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private ShadowActivity shadowActivity;

    @Before
    public void launch() {
        FirebaseApp.clearInstancesForTest();
        start(new Intent());
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        web = shadowOf(webView);
        shadowActivity = shadowOf(activity);
    }

    /**
     * Feeds the activity's client a main-frame GET link made by a gesture. A result of true means
     * the app took the link and the WebView doesn't load it.
     */
    private boolean tap(String url) {
        WebViewClient client = web.getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private String nextAction() {
        // Takes the next started activity off the shadow's queue, so each started intent is read
        // only once.
        Intent next = shadowActivity.getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    @Test
    public void phoneLinksCallWhenGrantedElseAskOnceThenCallOrDial() {
        // Without the permission, the tap asks for it with request code 7811. Robolectric records
        // that request as a started permission activity.
        assertTrue(tap("tel:+100"));
        assertEquals(7811, shadowActivity.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextAction());
        // While that request is open, another number just opens the dialer instead of asking
        // again.
        assertTrue(tap("tel:+200"));
        assertEquals(Intent.ACTION_DIAL, shadowActivity.getNextStartedActivity().getAction());
        // Granting the permission calls the number that caused the request, +100, not the later
        // one.
        activity.onRequestPermissionsResult(7811, new String[] {Manifest.permission.CALL_PHONE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+100", call.getDataString());

        // A new tap asks again. An empty result, as from a dismissed dialog, falls back to the
        // dialer.
        tap("tel:+300");
        activity.onRequestPermissionsResult(7811, new String[0], new int[0]);
        assertEquals(Intent.ACTION_DIAL, nextAction());

        // Once the permission is granted, a tap calls at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(tap("tel:+400"));
        assertEquals(Intent.ACTION_CALL, nextAction());
    }

    @Test
    public void outsideLinksLeaveTheAppAndTheOriginStays() {
        assertTrue(tap("https://example.com/page"));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        // The origin and its subdomains stay in the WebView. notbrisavo.pro only ends with the
        // same name, so it leaves like any outside host.
        assertFalse(tap("https://brisavo.pro/chat"));
        assertFalse(tap("https://media.brisavo.pro/a.png"));
        assertNull(nextAction());
        assertTrue(tap("https://notbrisavo.pro/"));
        assertEquals(Intent.ACTION_VIEW, nextAction());
    }

    @Test
    public void httpsDownloadsAreEnqueuedAndOthersDropped() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // A blob address isn't queued with DownloadManager.
        web.getDownloadListener().onDownloadStart("blob:https://brisavo.pro/1", "UA", null, "image/png", 5);
        assertEquals(0, downloads.getRequestCount());
        // The https download is queued under the name from its Content-Disposition.
        web.getDownloadListener().onDownloadStart("https://brisavo.pro/f/7", "UA",
            "attachment; filename=\"report.pdf\"", "application/pdf", 5);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse("https://brisavo.pro/f/7"), shadowOf(request).getUri());
        assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());
    }

    private String back() {
        // Runs the activity's back handling and returns the last script it evaluated.
        activity.getOnBackPressedDispatcher().onBackPressed();
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void backAsksThePageThenHistoryThenBackground() {
        // On a deep page with history, back first asks the page through __airBack.
        webView.loadUrl("https://brisavo.pro/chat");
        web.setCanGoBack(true);
        assertTrue(back().contains("__airBack"));
        // The page answered "true", so it handled back itself.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        back();
        // Any answer other than "true" hands back to the app, which here goes back in history.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowActivity.isTaskMovedToBack());

        // At the origin's root, history is skipped although canGoBack is still true, and the task
        // moves to the background.
        webView.loadUrl("https://brisavo.pro/");
        back();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(shadowActivity.isTaskMovedToBack());
    }

    @Test
    public void deepLinksOpenThePathAndStopTheCall() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A call notification tagged t1, which the deep link's stop_tag names.
        nm.notify("t1", 1, new Notification.Builder(activity, "calls").setSmallIcon(R.drawable.ic_stat_air).build());

        // With the page away from the origin, the path is loaded on the origin at once and the
        // tagged notification is removed.
        webView.loadUrl("https://elsewhere.example/");
        controller.newIntent(new Intent().putExtra("url", "/chat?x=1").putExtra("stop_tag", "t1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://brisavo.pro/chat?x=1", web.getLastLoadedUrl());
        assertEquals(0, shadowOf(nm).size());

        controller.newIntent(new Intent().putExtra("url", "/chat?x=2"));
        shadowOf(Looper.getMainLooper()).idle();
        // On the origin, the link is first offered to window.airOpen. An answer of true means the
        // page opened it, and false makes the app load it.
        assertTrue(web.getLastEvaluatedJavascript().contains("window.airOpen(u)"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("https://brisavo.pro/chat?x=1", web.getLastLoadedUrl());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("https://brisavo.pro/chat?x=2", web.getLastLoadedUrl());

        // A path without a leading slash is ignored, leaving the last loaded address in place.
        controller.newIntent(new Intent().putExtra("url", "chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://brisavo.pro/chat?x=2", web.getLastLoadedUrl());
    }
}
