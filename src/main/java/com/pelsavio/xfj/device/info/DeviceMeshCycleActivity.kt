/*
 * Shows a filter-maintenance screen with up to five filter rows and fits it to the device model
 * named in the launching intent. onCreate sets the layout, styles the status and navigation bars,
 * then hides the rows that do not apply to the model and rewrites the descriptions of the rows
 * that do. Both helpers look up views from this layout, so setContentView has to run before them.
 * No fields are kept: every step reads or changes views directly by ID.
 */
package com.pelsavio.xfj.device.info

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 滤网更换周期
 */
class DeviceMeshCycleActivity : DiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_mesh_cycle)

        initNav()
        initIntent()
    }

    // 按机型隐藏不适用的滤网并设置滤网说明
    private fun initIntent() {
        // Without a "deviceModel" extra the method returns at once, so all five rows stay visible
        // with the texts defined in the layout.
        val db = intent.getStringExtra("deviceModel") ?: return
        // Models are matched by substring in this order, and only the first matching branch runs;
        // for example, a string containing both "B200F" and "D150" gets only the B200F setup. A
        // model that matches no branch keeps the layout defaults, and any row a branch neither
        // hides nor rewrites keeps its layout text.
        if (db.contains("B200F")) {
            // For B200F rows 3 and 4 are hidden, which leaves rows 1, 2 and 5.
            findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_01).text =
                "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_02).text =
                "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_05).text =
                "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
        } else if (db.contains("7G400")) {
            // For 7G400 only row 4 is hidden, and row 3 gets the 93% text.
            findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_01).text =
                "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_02).text =
                "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_03).text =
                "用于过滤0.3um以下颗粒（如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于93%。"
            findViewById<TextView>(R.id.tv_mesh_05).text =
                "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
        } else if (db.contains("7G650") || db.contains("7G750")) {
            // 7G650 and 7G750 share one setup, which hides rows 1 and 3; the row 4 text uses a
            // newline to put the composite-filter heading above its details.
            findViewById<LinearLayout>(R.id.ll_mesh_01).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_02).text =
                "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_04).text =
                "复合滤网（初效+中效滤网组合）\n" +
                        "前置层用于过滤0.3um以下颗粒，过滤效率不低于90%，中间层用于过滤0.3um以下颗粒的效率不低于93%。"
            findViewById<TextView>(R.id.tv_mesh_05).text =
                "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
        } else if (db.contains("D150")) {
            // The D150 and D250 branches set the same rows to the same texts: rows 3 and 5 are
            // hidden, and row 4 describes the composite filter.
            findViewById<TextView>(R.id.tv_mesh_01).text =
                "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_02).text =
                "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_04).text =
                "复合滤网（中效+HEPA杀菌滤网组合）\n" +
                        "前置层用于过滤0.3um以下颗粒，过滤效率不低于93%，中间层用于过滤0.3um以下颗粒的效率不低于99%，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%。"
            findViewById<LinearLayout>(R.id.ll_mesh_05).visibility = View.GONE
        } else if (db.contains("D250")) {
            findViewById<TextView>(R.id.tv_mesh_01).text =
                "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_02).text =
                "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<LinearLayout>(R.id.ll_mesh_03).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_04).text =
                "复合滤网（中效+HEPA杀菌滤网组合）\n" +
                        "前置层用于过滤0.3um以下颗粒，过滤效率不低于93%，中间层用于过滤0.3um以下颗粒的效率不低于99%，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%。"
            findViewById<LinearLayout>(R.id.ll_mesh_05).visibility = View.GONE
        } else if (db.contains("D350")) {
            findViewById<TextView>(R.id.tv_mesh_01).text =
                "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            // For D350 rows 2 and 4 are hidden, which leaves rows 1, 3 and 5.
            findViewById<LinearLayout>(R.id.ll_mesh_02).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_03).text =
                "用于过滤0.3um以下颗粒（如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于93%。"
            findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_05).text =
                "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
        } else if (db.contains("D500")) {
            findViewById<TextView>(R.id.tv_mesh_01).text =
                "用于过滤0.3um以下颗粒（如毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_02).text =
                "用于过滤0.3um以下颗粒(如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于90%。"
            findViewById<TextView>(R.id.tv_mesh_03).text =
                "用于过滤0.3um以下颗粒（如室内毛发、灰尘、花粉等颗粒物），过滤效率不低于93%。"
            // D500 differs from 7G400 only by the model match, and both hide just row 4.
            findViewById<LinearLayout>(R.id.ll_mesh_04).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mesh_05).text =
                "用于过滤0.3um以下颗粒，过滤效率不低于99%。（选配GERMAGIC微胶囊杀菌技术，冠状病毒灭杀率达99.99%、流感病毒灭杀率达99.99%、甲醛等气态污染物分解率高达99.9%）"
        }
    }

    /**
     * Sets a white status bar, the navigation title, the back action, the back icon and the title
     * typeface.
     */
    private fun initNav() {
        //状态栏
        DiStatusBar.setStatusBar(this, false, Color.parseColor("#FFFFFF"), false)
        //标题与返回
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("滤网维护")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The back button goes through onBackPressed, so it behaves the same as the system
                // back key.
                this@DeviceMeshCycleActivity.onBackPressed()
            }
        }, false)
        // backView and titleView may be null, and the ?. operator then skips the assignment
        // instead of throwing.
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
    }
}
