/*
 * Shows a help center screen whose navigation bar sends its back tap to onBackPressed and styles
 * its back icon and title. Three list items each open WebActivity with a fixed help page URL and a
 * title.
 */
package com.pelsavio.xfj.profile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.ui.web.WebActivity
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.title.DiNavigationBar

class HelpActivity: DiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)
        initNavBar()
        initView()
    }

    /**
     * The URLs here are written out in full rather than looked up through LinkUtil, so changing a
     * help page means editing these strings.
     */
    private fun initView(){
        val netItem = findViewById<DiCommonItem>(R.id.help_net)
        netItem.setOnClickListener {
            // The URL goes under RouteKeys.URL.name and the title under the plain key "title", the
            // same keys the about screen uses.
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(RouteKeys.URL.name, "https://api.vendor.example:8080/app/help_network.html")
            intent.putExtra("title", "设备配网问题")
            startActivity(intent)
        }
        val useItem = findViewById<DiCommonItem>(R.id.help_use)
        useItem.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(RouteKeys.URL.name, "https://api.vendor.example:8080/app/help_device.html")
            intent.putExtra("title", "设备使用问题")
            startActivity(intent)
        }
        val appItem = findViewById<DiCommonItem>(R.id.help_app)
        appItem.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(RouteKeys.URL.name, "https://api.vendor.example:8080/app/help_error.html")
            intent.putExtra("title", "APP使用出错")
            startActivity(intent)
        }
    }

    private fun initNavBar() {
        val navBar = findViewById<DiNavigationBar>(R.id.nav_bar)
        navBar.setTitle("帮助中心")
        // The back tap is routed to onBackPressed, so it behaves as the system back key would.
        navBar.setNavListener({
            onBackPressed()
        },false)

        // The bar is looked up again for each view. The back and title views may be null, so the
        // icon and the HarmonyOS Sans typeface are applied only when they exist.
        val backView: ImageView? = findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()
        backView?.setImageResource(R.drawable.ic_back_new);

        // 设置标题文字样式
        var titleText = findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
        titleText?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }


}
