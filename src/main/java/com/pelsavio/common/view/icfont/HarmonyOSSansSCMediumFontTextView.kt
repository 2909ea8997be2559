/*
 * Takes its typeface from BRIApplication's property when constructed; @JvmOverloads provides the
 * constructors that layout inflation calls.
 */
package com.pelsavio.common.view.icfont

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.pelsavio.xfj.BRIApplication

/**
 * A TextView in HarmonyOS Sans SC Medium, the typeface BRIApplication loads at start.
 */
class HarmonyOSSansSCMediumFontTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        try {
            // Reading this property before BRIApplication has set it throws; that case is caught
            // below.
            typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        } catch (e: UninitializedPropertyAccessException) {
            // Fonts are not loaded (no BRIApplication): the default typeface stays.
        }
    }
}
