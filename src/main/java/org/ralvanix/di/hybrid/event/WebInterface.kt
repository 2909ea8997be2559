/*
 * Bridge object that page JavaScript calls. It looks up a WebEvent by name, gives it the calling
 * container's context and returns its result string. A null name, or a name with nothing stored,
 * yields null.
 */
package org.ralvanix.di.hybrid.event

import android.webkit.JavascriptInterface

import org.ralvanix.di.hybrid.IWebContainer
import org.ralvanix.di.hybrid.core.util.getData

/**
 * The object a page reaches through the JavaScript interface name: it runs the [WebEvent] kept in
 * the memory store under the name the page gives.
 */
class WebInterface(private val container: IWebContainer) {

    @JavascriptInterface
    fun event(name: String?, params: String?): String? {
        if (name == null) return null
        val event = getData<WebEvent>(name) ?: return null
        // Set on the stored event just before it runs, so the event sees the container that called
        // it.
        event.context = container.getContainerContext()
        return event.execute(params)
    }
}
