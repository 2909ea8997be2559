package org.ralvanix.di.ui.rich

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose text has clickable ranges, such as the agreement and privacy links of a login
 * page.
 */
class RichTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Makes each range starts[i]..ends[i] of the current text a link: colours[i], textSizes[i]
     * (pixels) and clicks going to callbacks[i].
     */
    fun setLinkTextAndCallback(
        starts: Array<Int>,
        ends: Array<Int>,
        colors: Array<Int>,
        textSizes: Array<Int>,
        callbacks: Array<ClickableSpan>
    ) {
        val spannable = SpannableString(text)
        for (i in starts.indices) {
            val start = starts[i].coerceIn(0, spannable.length)
            val end = ends[i].coerceIn(start, spannable.length)
            callbacks.getOrNull(i)?.let {
                spannable.setSpan(it, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            colors.getOrNull(i)?.let {
                // Set after the click span so its colour wins over the link colour.
                spannable.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textSizes.getOrNull(i)?.let {
                spannable.setSpan(AbsoluteSizeSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        text = spannable
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }
}
