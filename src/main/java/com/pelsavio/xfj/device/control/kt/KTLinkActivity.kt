/*
 * Shows the device linkage screen, which only sets up its navigation bar: a fixed title, a back
 * button that calls onBackPressed, the back icon and the app's title typeface. initNav runs right
 * after setContentView because it looks up nav_bar in that layout.
 */
package com.pelsavio.xfj.device.control.kt

import android.os.Bundle
import android.view.View
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import org.ralvanix.di.ui.title.DiNavigationBar

class KTLinkActivity : DiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_kt)
        initNav()
    }

    private fun initNav() {

        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("设备联动")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(
            R.drawable.ic_back_new
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }
}
