/*
 * Shows a description screen for one operating mode of the device, chosen by the "currentMode"
 * string extra of the launching intent. onCreate inflates the layout and then runs initModelData
 * once. That method picks one when branch by mode code and shows that branch's illustration
 * include while hiding the rest. It also writes the mode name and a styled description, then sets
 * the navigation bar title to the same name and wires its back button. Each branch accepts two
 * codes, such as "01" and "81".
 */
package com.pelsavio.xfj.device

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.view.icfont.HarmonyOSSansSCMediumFontTextView
import com.pelsavio.common.view.icfont.HarmonyOSSansSCRegularFontTextView
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * The class keeps no fields, so everything on screen is rebuilt from the intent each time onCreate
 * runs, including after the activity is recreated.
 */
class DeviceModelDescActivity : DiBaseActivity() {

    /**
     * setContentView must run before initModelData, because every findViewById there searches this
     * layout; without it the lookups return null and the first visibility write throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_model_desc)
        initModelData()
    }

    private fun initModelData() {
        // getStringExtra yields null when the extra is absent. Null, or any code outside the
        // listed pairs, matches no branch, so the includes keep their layout-file visibility, both
        // text views keep their layout text, and modelName stays empty.
        val currentMode = intent.getStringExtra("currentMode")
        // Holds the navigation bar title; every branch assigns the same text it writes into
        // model_model, so the header and the bar title match.
        var modelName = ""
        // Every branch writes all six include visibilities, leaving exactly one VISIBLE; none of
        // the branches references an include_model_06.
        when (currentMode) {
            "01", "81" -> {
                // All six includes are set explicitly rather than relying on layout defaults, so a
                // new branch must also touch every include or another mode's picture may stay
                // visible.
                findViewById<View>(R.id.include_model_01).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "智能模式"
                // The text starts with the four-character mode name and a space, followed by the
                // explanation; the two spans below target only that leading name.
                val spannableString =
                    SpannableString("智能模式 时刻监测并显示室内CO₂和PM2.5浓度，计算出当前最优的运行模式，目标把PM2.5控制在10ug/m³以内，CO₂浓度1000ppm以内。")
                // Span bounds are end-exclusive: range 0 to 4 covers indices 0 to 3, the four name
                // characters, and stops before the space at index 4. The appearance from
                // R.style.modelDesc4Style therefore applies to the name alone, and a name of a
                // different length would need different bounds. SPAN_EXCLUSIVE_EXCLUSIVE keeps the
                // span from growing if text is inserted at either edge.
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // A second span over the same 0 to 4 range sets the name colour. Color.parseColor
                // throws IllegalArgumentException on a malformed string, so an edited value must
                // keep the #RRGGBB form.
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // setText with a SpannableString keeps its spans, so the styled name shows inside
                // the description while the plain name goes to the separate model_model view.
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "智能模式"
            }
            "02", "82" -> {
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "新风模式"
                // This text is longer than the others, but the name still occupies indices 0 to 3,
                // so the same 0 to 4 bounds apply unchanged.
                val spannableString =
                    SpannableString("新风模式 双向气流同时工作，排出室内浊气，引入室外新风，适合室内外温差大的场景，如夏天开冷气、冬天开供暖。（图为示例）")
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "新风模式"
            }
            "03", "83" -> {
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "净化模式"
                // As in every branch, a new SpannableString is built here, so spans from a
                // previous call cannot carry over.
                val spannableString = SpannableString("净化模式 高效净化室内空气，相当于一台空气净化器。")
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "净化模式"
            }
            "04", "84" -> {
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "送风模式"
                // The first four characters are again the name written to model_model on the line
                // above.
                val spannableString =
                    SpannableString("送风模式 在春秋舒适的季节，将室外空气净化后引入室内，室内空气无需经过热交换芯排出室外。")
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "送风模式"
            }
            "05", "85" -> {
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "排风模式"
                val spannableString =
                    SpannableString("排风模式 快速将室内空气抽往室外，加速异味排出的同时，引入新鲜空气。适用于室内异味大，或烟雾多的场合。")
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "排风模式"
            }
            "06", "86" -> {
                // Codes "06" and "86" make include_model_05 visible, the same illustration the
                // "05" branch shows; only the name and text differ.
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "除味模式"
                val spannableString =
                    SpannableString("除味模式 快速将室内空气抽往室外，加速异味排出的同时，引入新鲜空气。适用于室内异味大，或烟雾多的场合。")
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "除味模式"
            }
            "07", "87" -> {
                // This branch is the only one that makes include_model_07 visible.
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.VISIBLE
                findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.model_model).text = "节能模式"
                val spannableString =
                    SpannableString("节能模式 在低能耗、低噪音的状态下，引入室外新鲜空气，同时排出室内污浊空气。")
                spannableString.setSpan(
                    TextAppearanceSpan(this@DeviceModelDescActivity, R.style.modelDesc4Style),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00b9dc")),
                    0,
                    4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.model_desc).text =
                    spannableString
                modelName = "节能模式"
            }
        }
        // Runs after the when block for every input, so an unmatched or missing code still reaches
        // it and sets an empty title.
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(modelName)
        // The listener calls onBackPressed, so tapping the bar's navigation control behaves like
        // the system back action for this screen.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        // backView and titleView are nullable, and the safe calls skip the icon and the typeface
        // when either is null; the title set above still applies.
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        // The typeface comes from a static getter on the application class and is applied only to
        // the title view; the two text views above use their own font view classes.
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
    }
}
