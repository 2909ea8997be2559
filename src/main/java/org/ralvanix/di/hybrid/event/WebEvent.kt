/*
 * Base class for actions a page triggers. WebInterface sets context before each execute call, so
 * execute can use it, and the string execute returns is handed back to the page.
 */
package org.ralvanix.di.hybrid.event

import android.content.Context

import org.ralvanix.di.hybrid.core.event.IEvent

/**
 * A named action a page can call through [WebInterface]; its reply goes back to the page.
 */
abstract class WebEvent : IEvent<String?> {

    /** The context of the container whose page called the event. */
    var context: Context? = null

    abstract override fun execute(data: String?): String?
}
