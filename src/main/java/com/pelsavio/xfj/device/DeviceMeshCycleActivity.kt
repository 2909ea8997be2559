/*
 * Builds the filter maintenance screen for one device model. onCreate inflates the layout first,
 * then styles the navigation bar, then reads the "deviceModel" extra to decide which of the five
 * filter rows stay on screen and what each shown row says. Both setup steps look views up with
 * findViewById, so they only work after setContentView has run. Rows are only ever hidden here,
 * never made visible again, so what the user sees is the layout's default state minus the rows a
 * model branch hides.
 */
package com.pelsavio.xfj.device

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.view.icfont.HarmonyOSSansSCRegularFontTextView
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R

import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceMeshCycleActivity : DiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_mesh_cycle)
        // Navigation setup runs before the model-specific content, but the two do not touch the
        // same views, so their order between each other does not matter.
        initNav()
        initIntent()
    }

    // Shows only the filter layers and descriptions that apply to the given device model
    private fun initIntent() {
        // When the extra is absent, the method returns before the when block, leaving all five
        // rows with their layout text.
        val deviceModel = intent.getStringExtra("deviceModel") ?: return
        // Matching is by substring, and when takes the first branch that matches, so a model
        // string containing two keys only gets the earlier branch. A string that matches no key
        // leaves the layout unchanged.
        when {
            // For a model such as "B200F", rows 3 and 4 are hidden and rows 1, 2 and 5 get new
            // text.
            deviceModel.contains("B200F") -> {
                findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_01).text = "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_02).text = "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_05).text = "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
            }
            // Only row 4 is hidden here, and rows 1, 2, 3 and 5 all get text. This gives the same
            // result as the D500 branch below.
            deviceModel.contains("7G400") -> {
                findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_01).text = "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_02).text = "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_03).text = "用于过滤0.3um以下颗粒（如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于93%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_05).text = "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"

            }
            // Either model key takes this branch. Rows 1 and 3 are hidden, and row 4 gets a
            // two-part description split by a newline.
            deviceModel.contains("7G650") || deviceModel.contains("7G750") -> {
                findViewById<LinearLayout>(R.id.ll_mesh_01).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_02).text = "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_04).text = "复合滤网（初效+中效滤网组合）\n前置层用于过滤0.3um以下颗粒，过滤效率不低于90%，中间层用于过滤0.3um以下颗粒的效率不低于93%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_05).text = "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
            }
            // D150 and D250 get identical results: rows 3 and 5 are hidden, and row 4 gets the
            // composite two-layer description.
            deviceModel.contains("D150") -> {
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_01).text = "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_02).text = "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_04).text = "复合滤网（中效+HEPA杀菌滤网组合）\n前置层用于过滤0.3um以下颗粒，过滤效率不低于93%，中间层用于过滤0.3um以下颗粒的效率不低于99%，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%。"
                findViewById<LinearLayout>(R.id.ll_mesh_05).visibility = View.GONE
            }
            deviceModel.contains("D250") -> {
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_01).text = "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_02).text = "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_04).text = "复合滤网（中效+HEPA杀菌滤网组合）\n前置层用于过滤0.3um以下颗粒，过滤效率不低于93%，中间层用于过滤0.3um以下颗粒的效率不低于99%，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%。"
                findViewById<LinearLayout>(R.id.ll_mesh_05).visibility = View.GONE
            }
            // Row 2 is hidden here, unlike every other branch, along with row 4.
            deviceModel.contains("D350") -> {
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_01).text = "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<LinearLayout>(R.id.ll_mesh_02).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_03).text = "用于过滤0.3um以下颗粒（如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于93%。"
                findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_05).text = "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
            }
            // In every branch, each row left visible is given new text, so no shown row keeps its
            // layout text once a model matches.
            deviceModel.contains("D500") -> {
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_01).text = "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_02).text = "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_03).text = "用于过滤0.3um以下颗粒（如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于93%。"
                findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.tv_mesh_05).text = "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"

            }
        }
    }

    private fun initNav() {
        // Sets a white status bar color. The two boolean flags are passed through to the status
        // bar helper as they stand.
        DiStatusBar.setStatusBar(this@DeviceMeshCycleActivity, false, Color.parseColor("#FFFFFF"), false)
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("滤网维护")
        // The back action goes through onBackPressed, so it behaves the same as the system back
        // key.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            this@DeviceMeshCycleActivity.onBackPressed()
        },false)
        // The safe calls skip the icon and typeface changes if the navigation bar exposes no back
        // or title view.
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }
}
