/*
 * Receives each finished message with the config, level and tag.
 */
package org.ralvanix.di.library.log

/**
 * A place DiLog writes to, besides android.util.Log.
 */
interface DiLogPrinter {
    fun print(config: DiLogConfig, level: Int, tag: String, printString: String)
}
