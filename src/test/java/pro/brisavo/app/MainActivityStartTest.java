/*
 * Launches MainActivity once and checks its start state: the origin is loaded, the bridge
 * interface exists, text zoom is fixed at 100, the orientation is portrait and a Firebase app is
 * set up. It then checks that the air_native script is injected when a page starts and again when
 * it finishes.
 */
package pro.brisavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Before
    public void resetFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void startLoadsTheOriginWithPluginsAndInjectsTheScript() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("loaded " + shadow.getLastLoadedUrl());
        assertEquals("https://brisavo.pro/", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("androidBridge"));
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(FirebaseApp.getApps(activity).isEmpty());

        String script;
        // The expected script is read from the raw resource bundled with the app.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.air_native)) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadow.getWebViewClient().onPageStarted(webView, "https://brisavo.pro/", null);
        assertEquals(script, shadow.getLastEvaluatedJavascript());
        // A different script in between shows that the finish step injects the script again,
        // rather than leaving the start step's copy as the last one evaluated.
        webView.evaluateJavascript("other()", null);
        shadow.getWebViewClient().onPageFinished(webView, "https://brisavo.pro/");
        assertEquals(script, shadow.getLastEvaluatedJavascript());
    }
}
