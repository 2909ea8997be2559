/*
 * Defines what a WebView host exposes to the hybrid layer: its WebView, loaded and preload URLs,
 * router and Context.
 */
package org.ralvanix.di.hybrid

import android.content.Context
import android.webkit.WebView

import org.ralvanix.di.hybrid.route.IRouter

interface IWebContainer {
    fun getWebView(): WebView
    fun getLoadedUrl() : String?
    fun getPreLoadUrl(): String?
    fun getRouter(): IRouter?
    fun getContainerContext(): Context?
}
