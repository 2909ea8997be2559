package org.ralvanix.di.hybrid.creator.impl

import android.webkit.WebChromeClient

/**
 * The WebChromeClient of the web containers; the platform defaults serve them.
 */
open class WebChromeClientImpl : WebChromeClient()
