/*
 * Holds the config and printers that DiLog reads on every call. init replaces both, and a default
 * config is in place until init runs.
 */
package org.ralvanix.di.library.log

object DiLogManager {

    var config: DiLogConfig = object : DiLogConfig() {}
        private set

    val printers = mutableListOf<DiLogPrinter>()

    fun init(config: DiLogConfig, vararg printers: DiLogPrinter) {
        this.config = config
        this.printers.clear()
        this.printers.addAll(printers)
    }
}
