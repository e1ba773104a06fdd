/*
 * Hosts the Capacitor web app and ties it to native behavior. Before the bridge starts, it
 * registers the app's plugins and makes sure a FirebaseApp exists. It then sends tel: links to the
 * phone, sends external http(s) links and downloads to BrisaVoPlugin, and injects a bundled script
 * on every page. Deep-link intents, both at launch and in onNewIntent, go through open(), which
 * routes an in-app path to the web page. Back presses first ask the page whether it handled them.
 */
package pro.brisavo.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * A subdomain matches only through the "." + HOST suffix, so a host like "notairchat.pro"
     * counts as external.
     */
    static final String HOST = "brisavo.pro";   // поддомены brisavo.pro тоже свои, не внешние
    static final String ORIGIN = "https://" + HOST;

    // JS из res/raw/air_native, инжектится в каждую загруженную страницу.
    private String nativeJs = "";
    /**
     * Non-null only while a CALL_PHONE permission request is pending. onRequestPermissionsResult
     * consumes and clears it.
     */
    private Uri telWait;  // ждём ответа в диалоге разрешения

    /**
     * With the permission granted, it places the call directly, and if that throws it falls
     * through to the dialer. Without the permission and with no request pending, it stores the
     * number, asks for the permission and returns. A tap while a request is already pending opens
     * the dialer right away.
     */
    void callNow(Uri u) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            try { startActivity(new Intent(Intent.ACTION_CALL, u)); return; } catch (Exception e) { /* fallthrough */ }
        } else if (telWait == null) {
            telWait = u;  // повторный тап по ссылке во время диалога не плодит второй запрос
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CALL_PHONE }, 7811);
            return;
        }
        try { startActivity(new Intent(Intent.ACTION_DIAL, u)); } catch (Exception ignored) {}  // нет разрешения — хотя бы набор
    }

    @Override
    public void onRequestPermissionsResult(int req, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == 7811 && telWait != null) {
            Uri u = telWait; telWait = null;
            // An empty result array, as when the dialog is dismissed, counts as a denial and opens
            // the dialer.
            boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            try { startActivity(new Intent(granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL, u)); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Регистрируем нативные плагины ДО super.onCreate().
        registerPlugin(BrisaVoPlugin.class);
        registerPlugin(AirContactsPlugin.class);
        registerPlugin(AirSharePlugin.class);

        // Если push не настроен — инициализируем FirebaseApp с пустыми заглушками.
        if (!BrisaVoPlugin.pushReady(this)) {
            try {
                if (FirebaseApp.getApps(this).isEmpty()) {
                    FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                            .setApplicationId("1:0:android:0").setApiKey("none")
                            .setProjectId("none").build());
                }
            } catch (Exception ignored) {}
        }

        // The bridge is available only after this call, so everything below depends on it.
        super.onCreate(savedInstanceState);
        // Телефоны/маленькие планшеты — только портретно. На больших планшетах (≥600dp) авто-поворот.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Читаем нативный JS из raw-ресурса.
        try (InputStream is = getResources().openRawResource(R.raw.air_native)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
            nativeJs = buf.toString("UTF-8");
        } catch (Exception ignored) {}
        Bridge bridge = getBridge();
        // Returning here also skips open() and the share handling for the launch intent.
        if (bridge == null) return;
        // Фиксируем масштаб шрифта WebView на 100%, независимо от системного размера шрифта.
        try { bridge.getWebView().getSettings().setTextZoom(100); } catch (Exception ignored) {}
        // Clears notification id 7812 each time the activity is created.
        try { ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7812); } catch (Exception ignored) {}

        // Внешние http(s)-ссылки (не brisavo.pro и не его поддомены) — через BrisaVoPlugin.openTab; tel: — звонок.
        // Остальное — обычная обработка Capacitor.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // A URI with no scheme becomes "", matches neither branch and goes to Capacitor's
                // default handling.
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                if (scheme.equals("tel")) {
                    callNow(u);                                             // сразу звонить (с запросом разрешения)
                    return true;
                }
                if ((scheme.equals("http") || scheme.equals("https"))
                        && u.getHost() != null
                        && !u.getHost().equals(HOST)
                        && !u.getHost().endsWith("." + HOST)) {
                    BrisaVoPlugin.openTab(MainActivity.this, u);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            // Инжекция при старте страницы.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The script runs when a page starts and again in onPageLoaded, so it executes at
                // least twice per navigation.
                inject(view);
            }
        });
        // И повторно, когда страница загружена.
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView view) { inject(view); }
        });
        // Загрузки http(s) — через BrisaVoPlugin.systemDownload.
        bridge.getWebView().setDownloadListener((url, ua, cd, mime, len) -> {
            // The "http" prefix covers both http and https. Other schemes, such as blob: or data:,
            // are dropped without any action.
            if (url == null || !url.startsWith("http")) return;
            BrisaVoPlugin.systemDownload(MainActivity.this, url, ua, cd, mime);
        });
        // «Назад»: сначала спрашиваем JS (window.__airBack), иначе назад по истории, у корня — задачу в фон.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                bridge.getWebView().evaluateJavascript("(window.__airBack ? window.__airBack() : false)", res -> {
                    // evaluateJavascript returns the result as JSON, so only a boolean true from
                    // __airBack counts as handled. A value like 1 gives "1" and falls through.
                    if ("true".equals(res)) return;               // JS обработал сам
                    String u = bridge.getWebView().getUrl();
                    // Корень приложения (или URL неизвестен) — назад по истории не ходим.
                    boolean atRoot = (u == null
                        || u.equals(ORIGIN + "/")
                        || u.startsWith(ORIGIN + "/?")
                        || u.startsWith(ORIGIN + "/#"));
                    if (bridge.getWebView().canGoBack() && !atRoot) bridge.getWebView().goBack();
                    else moveTaskToBack(true);    // иначе уводим задачу в фон
                });
            }
        });
        open(getIntent());
        AirSharePlugin.accept(this, getIntent());
    }

    // Инжектит нативный JS в текущую страницу.
    private void inject(WebView view) {
        if (!nativeJs.isEmpty()) view.evaluateJavascript(nativeJs, null);
    }

    // Открывает путь из extra "url" (начинается с "/") внутри приложения. Для звонка
    // (url содержит call=) будим экран и показываем поверх замка.
    private void open(@Nullable Intent intent) {
        if (intent == null) return;
        // Остановка звонка по extra "stop_tag".
        CallActions.stop(this, intent.getStringExtra("stop_tag"));
        String p = intent.getStringExtra("url");
        if (p == null || !p.startsWith("/") || getBridge() == null) return;
        if (p.contains("call=") && Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        }
        WebView wv = getBridge().getWebView();
        Runnable go = () -> {
            String cur = wv.getUrl();
            // Уже на нашем домене — пробуем window.airOpen(path); если его нет — полная загрузка.
            if (cur != null && cur.startsWith(ORIGIN)) {
                // JSONObject.quote escapes the path into a JavaScript string literal, so quotes in
                // p cannot break the script. The function returns true whenever airOpen exists,
                // and a full load happens only when it is missing.
                wv.evaluateJavascript("(function(){var u=" + JSONObject.quote(p)
                        + ";if(window.airOpen){window.airOpen(u);return true}return false})()", res -> {
                    if (!"true".equals(res)) wv.loadUrl(ORIGIN + p);
                });
            } else wv.loadUrl(ORIGIN + p);
        };
        // The work is queued on the WebView, so it runs after any pending setup instead of inside
        // the intent callback.
        wv.post(go);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this newest deep link.
        setIntent(intent);
        open(intent);
        AirSharePlugin.accept(this, intent);
    }
}
