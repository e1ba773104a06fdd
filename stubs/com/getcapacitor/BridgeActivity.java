/*
 * Stand-in for Capacitor's BridgeActivity (com.getcapacitor), not Capacitor's code. Plugins are
 * registered before onCreate; onCreate makes a WebView the content, starts the Bridge with those
 * plugins and the ones listed in assets/capacitor.plugins.json, and loads server.url from
 * assets/capacitor.config.json.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        try {
            List<Class<? extends Plugin>> plugins = new ArrayList<>(initialPlugins);
            JSONArray listed = new JSONArray(asset("capacitor.plugins.json"));
            for (int i = 0; i < listed.length(); i++) {
                plugins.add(Class.forName(listed.getJSONObject(i).getString("classpath")).asSubclass(Plugin.class));
            }
            bridge = new Bridge(this, webView, plugins);
            // Here a config without server.url throws, whereas Capacitor serves the bundled web
            // assets locally.
            webView.loadUrl(new JSONObject(asset("capacitor.config.json")).getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("bridge", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.destroy();
        super.onDestroy();
    }

    private String asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }
}
