package org.ralvanix.di.ui.refresh

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * A [DiOverView] that tells the pull state in one line of text.
 */
class DiTextOverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DiOverView(context, attrs, defStyleAttr) {

    private lateinit var textView: TextView

    override fun init() {
        textView = TextView(context)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.GRAY)
        textView.textSize = 14f
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, pullRefreshHeight))
        textView.text = "下拉刷新"
    }

    override fun onScroll(scrollY: Int, pullRefreshHeight: Int) {
    }

    override fun onVisible() {
        textView.text = "下拉刷新"
    }

    override fun onOver() {
        textView.text = "松开刷新"
    }

    override fun onRefresh() {
        textView.text = "正在刷新..."
    }

    override fun onFinish() {
        textView.text = "下拉刷新"
    }
}
