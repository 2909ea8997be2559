/*
 * Shows a details screen for one operating mode of the device, chosen by the string extra
 * "currentMode" in the launching intent. initModelData matches that string against pairs of
 * XfjCommand command values. Each matched branch does four things: it shows one of six included
 * panels and hides the other five, sets the mode label, sets a description whose leading mode name
 * is styled, and picks the page title. The navigation bar is then set up the same way for every
 * mode. setContentView must run before initModelData, because every lookup goes through
 * findViewById on the inflated layout.
 */
package com.pelsavio.xfj.device.info

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.TextView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand

import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceModelDescActivity : DiBaseActivity() {
    /**
     * The layout is inflated first and the mode data filled in right after, so the screen is
     * complete before its first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_model_desc)
        // Depends on the views from activity_device_model_desc, so it cannot move above
        // setContentView.
        initModelData()
    }

    /**
     * Fills every mode-dependent view from one intent extra, then configures the navigation bar.
     * title starts empty and is only replaced inside a matched branch.
     */
    private fun initModelData() {
        //模式
        var title = ""
        // The when has no else branch. If the extra is absent (null) or matches no listed command,
        // no panel visibility, label or description is touched, and the layout's own defaults
        // remain. The title then stays at its initial empty value.
        when (intent.getStringExtra("currentMode")) {
            //智能
            XfjCommand.XFJ_MODE_01.command, XfjCommand.XFJ_MODE_81.command -> {
                //智能、离家
                findViewById<View>(R.id.include_model_01).visibility = View.VISIBLE
                // Every branch sets exactly one of include_model_01…05 and include_model_07 to
                // VISIBLE and the other five to GONE. GONE rather than INVISIBLE lets the hidden
                // panels take no space. A new mode branch has to keep this full set of six
                // assignments.
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                // The label text matches the first four characters of the description below and
                // the navigation title set at the end of this branch.
                findViewById<TextView>(R.id.model_model).text = "智能模式"
                // The mode name is exactly four characters, followed by a space at index 4. The
                // spans below cover indices 0 to 4 (end exclusive), so only the name is styled. If
                // the name's length changes, the span end must change with it.
                val spannableString = SpannableString("智能模式 时刻监测并显示室内CO₂和PM2.5浓度，计算出当前最优的运行模式，目标把PM2.5控制在10ug/m³以内，CO₂浓度1000ppm以内。")
                // Applies the text appearance from modelDesc4Style to the name only.
                // EXCLUSIVE_EXCLUSIVE means text inserted at either boundary would not inherit the
                // span. That does not matter here because the string is never edited.
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // "#00b9dc" is in the six-digit #RRGGBB form, which Color.parseColor reads as a
                // fully opaque color. It tints the same four-character range.
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The TextView receives the SpannableString itself, so both spans survive into
                // display.
                findViewById<TextView>(R.id.model_desc).text = spannableString
                // This value is only used after the when ends, in the setTitle call on the
                // navigation bar.
                title = "智能模式"
            }
            //新风
            XfjCommand.XFJ_MODE_02.command, XfjCommand.XFJ_MODE_82.command -> {
                //新风、新风协同
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                // Same one-visible, five-gone pattern, with include_model_02 as the shown panel.
                findViewById<View>(R.id.include_model_02).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<TextView>(R.id.model_model).text = "新风模式"
                val spannableString = SpannableString("新风模式 双向气流同时工作，排出室内浊气，引入室外新风，适合室内外温差大的场景，如夏天开冷气、冬天开供暖。（图为示例）")
                // Same 0–4 range: "新风模式" is four characters, and the character at index 4 is a
                // space.
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.model_desc).text = spannableString
                title = "新风模式"
            }
            //净化
            XfjCommand.XFJ_MODE_03.command, XfjCommand.XFJ_MODE_83.command -> {
                //净化、净化协同
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                // Here include_model_03 is the only panel left visible.
                findViewById<View>(R.id.include_model_03).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE

                findViewById<TextView>(R.id.model_model).text = "净化模式"
                // The span range again stops at index 4, just before the space after "净化模式".
                val spannableString = SpannableString("净化模式 高效净化室内空气，相当于一台空气净化器。")
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.model_desc).text = spannableString
                title = "净化模式"
            }
            //送风
            XfjCommand.XFJ_MODE_04.command, XfjCommand.XFJ_MODE_84.command -> {
                //送风、送风协同
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                // Here include_model_04 is the panel made visible.
                findViewById<View>(R.id.include_model_04).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<TextView>(R.id.model_model).text = "送风模式"
                val spannableString =
                    SpannableString("送风模式 在春秋舒适的季节，将室外空气净化后引入室内，室内空气无需经过热交换芯排出室外。")
                // The description string starts on the line above; the styled range is still the
                // four-character prefix "送风模式".
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.model_desc).text = spannableString
                title = "送风模式"
            }
            //排风
            XfjCommand.XFJ_MODE_05.command, XfjCommand.XFJ_MODE_85.command -> {
                //排风、排风协同
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                // Here include_model_05 is the visible panel.
                findViewById<View>(R.id.include_model_05).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<TextView>(R.id.model_model).text = "排风模式"
                val spannableString =
                    SpannableString("排风模式 快速将室内空气抽往室外，加速异味排出的同时，引入新鲜空气。适用于室内异味大，或烟雾多的场合。")
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.model_desc).text = spannableString
                title = "排风模式"
            }
            //除味
            //除味协同
            XfjCommand.XFJ_MODE_06.command, XfjCommand.XFJ_MODE_86.command -> {
                //除味、除味协同
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                // This branch also shows include_model_05, so two different modes share one panel
                // while their label, description and title differ.
                findViewById<View>(R.id.include_model_05).visibility = View.VISIBLE
                findViewById<View>(R.id.include_model_07).visibility = View.GONE
                findViewById<TextView>(R.id.model_model).text = "除味模式"
                val spannableString =
                    SpannableString("除味模式 快速将室内空气抽往室外，加速异味排出的同时，引入新鲜空气。适用于室内异味大，或烟雾多的场合。")
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.model_desc).text = spannableString
                title = "除味模式"
            }
            //节能
            //节能协同
            XfjCommand.XFJ_MODE_07.command, XfjCommand.XFJ_MODE_87.command -> {
                // In this branch the label is set before the visibility changes. The order has no
                // effect because none of these calls depends on the others.
                findViewById<TextView>(R.id.model_model).text = "节能模式"
                findViewById<View>(R.id.include_model_01).visibility = View.GONE
                findViewById<View>(R.id.include_model_02).visibility = View.GONE
                findViewById<View>(R.id.include_model_03).visibility = View.GONE
                findViewById<View>(R.id.include_model_04).visibility = View.GONE
                findViewById<View>(R.id.include_model_05).visibility = View.GONE
                // Here include_model_07 is the only visible panel.
                findViewById<View>(R.id.include_model_07).visibility = View.VISIBLE
                val spannableString =
                    SpannableString("节能模式 在低能耗、低噪音的状态下，引入室外新鲜空气，同时排出室内污浊空气。")
                // The spans cover "节能模式", the first four characters, the same way as in the other
                // branches.
                spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.modelDesc4Style),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#00b9dc")
                    ),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.model_desc).text = spannableString
                title = "节能模式"
            }
        }
        // Each findViewById call looks up the navigation bar again rather than keeping one
        // reference. Every call returns the same view from the layout.
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(title)
        // The click listener sends the bar's navigation tap to onBackPressed, so it behaves like
        // the system back action.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            }, false
        )
        //返回键图标
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        // titleView is also accessed with a safe call. When it is non-null, the title uses the
        // typeface held on BRIApplication.
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium


    }

}
