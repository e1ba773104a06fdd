/*
 * Stand-in for Capacitor's BridgeWebViewClient (com.getcapacitor), not Capacitor's code: keeps
 * links in the WebView and tells the Bridge's WebViewListeners when a page has loaded.
 */
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WebViewListener listener : bridge.getWebViewListeners()) listener.onPageLoaded(view);
    }
}
