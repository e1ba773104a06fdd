/*
 * Stand-in for Capacitor's WebViewListener (com.getcapacitor), not Capacitor's code: told by the
 * Bridge's WebViewClient when a page has finished loading.
 */
package com.getcapacitor;

import android.webkit.WebView;

public interface WebViewListener {
    void onPageLoaded(WebView view);
}
