/*
 * Subclass it and override only what differs. The defaults give the tag "DiLog", no thread line,
 * no stack frames, and toString for objects.
 */
package org.ralvanix.di.library.log

/**
 * What DiLog writes: the tag, whether the thread name is added, how many caller frames are
 * shown, and how objects are turned into text.
 */
abstract class DiLogConfig {

    fun interface JsonParser {
        fun toJson(src: Any): String
    }

    open fun injectJsonParser(): JsonParser? = null

    open fun getGlobalTag(): String = "DiLog"

    open fun includeThread(): Boolean = false

    open fun stackTraceDepth(): Int = 0
}
