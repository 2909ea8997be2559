/*
 * Fed by WebViewClientImpl: onLoadStart gets the view, the address and the icon, while
 * onLoadFinished gets nothing.
 */
package org.ralvanix.di.hybrid.creator.impl;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Told when a page starts and finishes loading.
 */
public interface IPageLoadListener {

    void onLoadStart(WebView view, String url, Bitmap favicon);

    void onLoadFinished();
}
