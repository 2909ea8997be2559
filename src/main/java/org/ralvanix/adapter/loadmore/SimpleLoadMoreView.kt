package org.ralvanix.adapter.loadmore

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A one-line "loading" row.
 */
class SimpleLoadMoreView : BaseLoadMoreView() {
    override fun getRootView(parent: ViewGroup): View {
        val textView = TextView(parent.context)
        textView.gravity = Gravity.CENTER
        val padding = (parent.resources.displayMetrics.density * 12).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.text = "正在加载中..."
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return textView
    }
}
