package org.ralvanix.di.hybrid.creator.impl;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Asked about each navigation of the WebView.
 */
public interface IUrlListener {

    /**
     * @return true when the request is handled here and the WebView must not load it
     */
    boolean handle(WebView view, WebResourceRequest request);
}
