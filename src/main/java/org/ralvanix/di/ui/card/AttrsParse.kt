/*
 * Resolves a card item's text, colour, size and icon settings from XML attributes, the
 * defStyleAttr and a theme style, and packs them into an immutable Attrs value that DiCardItem
 * reads when it styles its child views.
 */
package org.ralvanix.di.ui.card

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import org.ralvanix.di.library.util.DiDisplayUtil
import org.ralvanix.di.ui.R

object AttrsParse {

    fun parseCommonAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int): Attrs {
        val typedValue = TypedValue()
        // Looks up diCardItemStyle in the theme; a resourceId of 0 means the theme sets none, so
        // the library's cardItemStyle is the default style.
        context.theme.resolveAttribute(R.attr.diCardItemStyle, typedValue, true)
        val styleRes = if (typedValue.resourceId != 0) {
            typedValue.resourceId
        } else {
            R.style.cardItemStyle
        }
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DiCardItem, defStyleAttr, styleRes)

        val topText = typedArray.getString(R.styleable.DiCardItem_top_text)
        val topTextColor = typedArray.getColor(R.styleable.DiCardItem_top_text_color, Color.BLACK)
        // getDimension returns pixels, so an unset top size is 14 px, while the bottom size below
        // falls back to 14 converted by DiDisplayUtil.sp2px.
        val topTextSize = typedArray.getDimension(R.styleable.DiCardItem_top_text_size, 14f)
        val bottomText = typedArray.getString(R.styleable.DiCardItem_bottom_text)
        val bottomTextColor = typedArray.getColor(R.styleable.DiCardItem_bottom_text_color, Color.GRAY)
        val bottomTextSize = typedArray.getDimensionPixelSize(R.styleable.DiCardItem_bottom_text_size, DiDisplayUtil.sp2px(14f))
        // -1 marks an absent icon; DiCardItem hides the icon view when it sees this value.
        val centerIcon = typedArray.getResourceId(R.styleable.DiCardItem_center_icon, -1)

        typedArray.recycle()

        return Attrs(topText, topTextSize, topTextColor, bottomText, bottomTextSize.toFloat(), bottomTextColor, centerIcon)
    }

    data class Attrs(
            val topText: String?,
            val topTextSize: Float,
            val topTextColor: Int,
            val bottomText: String?,
            val bottomTextSize: Float,
            val bottomTextColor: Int,
            val centerIcon: Int
    )
}
