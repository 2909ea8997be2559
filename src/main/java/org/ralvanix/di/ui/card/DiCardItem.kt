/*
 * Builds a card from an inflated layout holding a top text, a bottom text and a centre icon,
 * styled from attributes parsed once at construction. The constructor hides each child whose
 * attribute is empty or absent. setStatus later switches the card between two visual states and
 * records the state that getStatus reports.
 */
package org.ralvanix.di.ui.card

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import org.ralvanix.di.ui.R

class DiCardItem @JvmOverloads constructor(context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Filled first in init because setTopText and setBottomText read sizes and colours from it.
     */
    private var commonAttrs: AttrsParse.Attrs
    private var llRoot: LinearLayout? = null
    private var topView: TextView? = null
    private var bottomView: TextView? = null
    private var centerIcon: ImageView? = null
    private var isCLose: Boolean? = null

    init {
        commonAttrs = AttrsParse.parseCommonAttrs(context, attrs, defStyleAttr)

        isCLose = false

        // Inflated without a parent, so no layout params are applied here; addView at the end
        // attaches it to fill this layout.
        val rootView = LayoutInflater.from(context).inflate(R.layout.di_card_item, null)
        llRoot = rootView.findViewById(R.id.ll_root)
        topView = rootView.findViewById(R.id.top_text)
        bottomView = rootView.findViewById(R.id.bottom_text)
        centerIcon = rootView.findViewById(R.id.center_icon)

        if (!TextUtils.isEmpty(commonAttrs.topText)) {
            setTopText(commonAttrs.topText!!)
        } else {
            topView?.visibility = View.GONE
        }
        topView?.isSingleLine = true
        topView?.ellipsize = TextUtils.TruncateAt.END

        if (!TextUtils.isEmpty(commonAttrs.bottomText)) {
            setBottomText(commonAttrs.bottomText!!)
        } else {
            bottomView?.visibility = View.GONE
        }
        bottomView?.isSingleLine = true
        bottomView?.ellipsize = TextUtils.TruncateAt.END

        if (commonAttrs.centerIcon == -1) {
            centerIcon?.visibility = View.GONE
        } else {
            setCenterIcon(commonAttrs.centerIcon)
        }

        val layoutParam = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        addView(rootView, layoutParam)
    }

    private fun setCenterIcon(icon: Int) {
        centerIcon?.setImageResource(icon)
        centerIcon?.visibility = if (icon == -1) View.GONE else View.VISIBLE
    }

    private fun setTopText(title: String) {
        topView?.text = title
        // Sizes arrive from AttrsParse already in pixels, so the PX unit keeps them from being
        // scaled a second time.
        topView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonAttrs.topTextSize)
        topView?.setTextColor(commonAttrs.topTextColor)
        topView?.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
    }

    private fun setBottomText(title: String) {
        bottomView?.text = title
        bottomView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonAttrs.bottomTextSize)
        bottomView?.setTextColor(commonAttrs.bottomTextColor)
        bottomView?.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
    }

    /**
     * Returns false until setStatus is called, because init sets the flag to false.
     */
    fun getStatus(): Boolean {
        return isCLose ?: false
    }

    /**
     * Replaces the icon and the bottom text. true clears the root's selected state and sets black
     * and gray text, false selects it and turns both texts white. Visibility is not touched, so a
     * view hidden in init stays hidden.
     */
    fun setStatus(isCLose: Boolean, bottomText: String, resId: Int) {
        this.isCLose = isCLose
        centerIcon?.setImageResource(resId)
        bottomView?.text = bottomText
        if (isCLose) {
            llRoot?.isSelected = false
            topView?.setTextColor(Color.BLACK)
            bottomView?.setTextColor(Color.GRAY)
        } else {
            llRoot?.isSelected = true
            topView?.setTextColor(Color.WHITE)
            bottomView?.setTextColor(Color.WHITE)
        }
    }
}
