/*
 * Stand-in for Capacitor's Bridge (com.getcapacitor), not Capacitor's code. It holds the WebView
 * and the loaded plugins. The page calls a plugin through the JavaScript interface
 * "androidBridge": postMessage(plugin, method, options as JSON, callback id) reaches the
 * @PluginMethod of that name. Answers and events go back into the page as one JSON message each,
 * handed to window.Capacitor.fromNative with evaluateJavascript on the main thread.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        setWebViewClient(new BridgeWebViewClient(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(plugin.getPluginName(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Context getContext() {
        return activity;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }

    /** The page's call: runs the plugin's @PluginMethod, or rejects when there is none. */
    @JavascriptInterface
    public void postMessage(String pluginId, String methodName, String options, String callbackId) {
        PluginCall call;
        try {
            call = new PluginCall(this, pluginId, methodName, callbackId,
                new JSObject(options == null || options.isEmpty() ? "{}" : options));
        } catch (Exception e) {
            new PluginCall(this, pluginId, methodName, callbackId, new JSObject()).reject("bad options");
            return;
        }
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("no plugin " + pluginId);
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(String.valueOf(e));
                }
                return;
            }
        }
        call.reject("no method " + pluginId + "." + methodName);
    }

    void toPage(JSObject message) {
        String script = "window.Capacitor && window.Capacitor.fromNative(" + message + ")";
        main.post(() -> webView.evaluateJavascript(script, null));
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
