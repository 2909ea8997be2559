/*
 * Factory that a web container calls to get its WebView and the two clients to attach to it, so
 * each container can supply its own.
 */
package org.ralvanix.di.hybrid;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Makes the WebView of a web container and the clients it runs with.
 */
public interface IWebViewInitializer {

    WebView createWebView();

    WebViewClient createWebViewClient();

    WebChromeClient createWebChromeClient();
}
