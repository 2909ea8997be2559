/*
 * Routes URLs for the container it was built with. A URL containing "tel:" opens the phone dialer
 * through an ACTION_DIAL intent. Any other URL is loaded into that container's WebView. Both
 * routing methods return true in every case.
 */
package org.ralvanix.di.hybrid.route

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import androidx.core.content.ContextCompat

import org.ralvanix.di.hybrid.IWebContainer

class Router(private val current: IWebContainer) : IRouter {

    /**
     * This acts only when the next container's preload URL contains "tel:". Otherwise nothing
     * happens, but true is still returned.
     */
    override fun nextContainer(next: IWebContainer): Boolean {
        val url = next.getPreLoadUrl()
        url?.let {
            if (it.contains("tel:")) {
                callPhone(current.getContainerContext(), it)
            }
        }
        return true
    }

    override fun load(url: String): Boolean {
        return if (url.contains("tel:")) {
            callPhone(current.getContainerContext(), url)
            true
        } else {
            val webView = current.getWebView()
            // Posting puts the load on the WebView's message queue, so it runs on the thread that
            // owns the view rather than on the caller's thread.
            webView.post(Runnable { webView.loadUrl(url) })
            true
        }
    }

    private fun callPhone(context: Context?, url: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.setData(Uri.parse(url))
        // With a null context no dialer is started, and the call is skipped without an error.
        context?.run {
            ContextCompat.startActivity(this, intent, null)
        }
    }
}
