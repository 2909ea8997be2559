/*
 * Printer that appends each message as "tag: text" to a TextView. Nothing is shown until
 * showFloatingView has added the panel, and lines printed before that are dropped.
 */
package org.ralvanix.di.library.log

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shows the log lines in a small panel floating over the activity's content.
 */
class DiViewPrinter(activity: Activity) : DiLogPrinter {

    val viewProvider = ViewProvider(activity)

    override fun print(config: DiLogConfig, level: Int, tag: String, printString: String) {
        viewProvider.append("$tag: $printString")
    }

    class ViewProvider(private val activity: Activity) {
        private var textView: TextView? = null

        fun showFloatingView() {
            // A second call does nothing, so only one panel is ever added.
            if (textView != null) return
            // Without the content frame no panel is added, and later appends keep dropping lines.
            val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
            val text = TextView(activity)
            text.setTextColor(Color.WHITE)
            text.textSize = 10f
            val scroll = ScrollView(activity)
            scroll.setBackgroundColor(Color.parseColor("#99000000"))
            scroll.addView(text)
            // A quarter of the screen height, pinned to the bottom. For example, a 1920 px tall
            // display gives a 480 px panel.
            val height = activity.resources.displayMetrics.heightPixels / 4
            content.addView(scroll, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
            textView = text
        }

        fun append(line: String) {
            val text = textView ?: return
            // post moves the append onto the view's thread, since log calls may come from
            // background threads.
            text.post { text.append(line + "\n") }
        }
    }
}
