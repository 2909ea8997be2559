/*
 * Shows a static filter-knowledge page, choosing between two fixed layouts by the title text
 * passed in the "meshTitle" extra, then sets up a navigation bar with a fixed title and a back
 * action.
 */
package com.pelsavio.xfj.device.info

import android.os.Bundle
import android.view.View

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R

import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceMeshCycle2Activity : DiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when the extra is missing, so callers must always pass "meshTitle".
        val title=intent.getStringExtra("meshTitle") as String
        // Titles containing the filter-maintenance phrase get one layout; any other title gets the
        // other.
        if (title.contains("滤网维护")){
            setContentView(R.layout.activity_device_mesh_cycle_42203)
        }else{
            setContentView(R.layout.activity_device_mesh_cycle_42188)
        }
        initNav()
    }
    /**
     * Runs after setContentView because both layouts must contain the nav_bar view this method
     * looks up.
     */
    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("滤网小知识")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }
}
