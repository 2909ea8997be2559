/*
 * Builds one message per call from the current DiLogManager config: an optional thread line,
 * optional caller frames, then the arguments. It sends the message to the system log and then to
 * every printer.
 */
package org.ralvanix.di.library.log

import android.util.Log

/**
 * Writes to android.util.Log with the configured tag, and to every printer given to
 * DiLogManager.init.
 */
object DiLog {

    fun i(vararg contents: Any?) {
        log(Log.INFO, *contents)
    }

    private fun log(level: Int, vararg contents: Any?) {
        val config = DiLogManager.config
        val parser = config.injectJsonParser()
        val builder = StringBuilder()
        if (config.includeThread()) {
            builder.append("Thread:").append(Thread.currentThread().name).append('\n')
        }
        val depth = config.stackTraceDepth()
        if (depth > 0) {
            // drop(2) skips the frames of log and i, so the first frame shown is the code that
            // called i. For example, depth 3 shows that caller and the two frames above it.
            Throwable().stackTrace.drop(2).take(depth).forEach { builder.append("\tat ").append(it).append('\n') }
        }
        // Arguments are joined with ';'. For example, i("a", null, 3) without a parser gives
        // "a;null;3".
        builder.append(contents.joinToString(";") {
            when {
                it == null -> "null"
                // Strings are kept as they are, and without a parser every object uses toString.
                // Only when a parser is set are non-string objects turned into JSON.
                it is String || parser == null -> it.toString()
                else -> parser.toJson(it)
            }
        })
        val text = builder.toString()
        val tag = config.getGlobalTag()
        // The system log always gets the message first, then each printer gets the same finished
        // text and tag.
        Log.println(level, tag, text)
        for (printer in DiLogManager.printers) {
            printer.print(config, level, tag, text)
        }
    }
}
