/*
 * Shows an about screen whose navigation bar sends its back tap to onBackPressed, whose two list
 * items each open WebActivity with a URL looked up by key plus a title extra, and whose text view
 * shows the installed package's version name. onCreate sets the layout before initNavBar and
 * initView because both look views up by id in that layout.
 */
package com.pelsavio.xfj.profile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LinkUtil
import com.pelsavio.xfj.ui.web.WebActivity
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.title.DiNavigationBar

class AboutActivity: DiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        initNavBar()
        initView()
    }

    /**
     * Each item passes its URL under RouteKeys.URL.name, and that URL comes from
     * LinkUtil.getUrlOfKey, so the page shown depends on the key, "privacy" or "user_agreement",
     * rather than on a fixed address.
     */
    private fun initView(){
        val privacyItem = findViewById<DiCommonItem>(R.id.about_privacy)
        privacyItem.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("privacy"))
            intent.putExtra("title", "隐私政策")
            startActivity(intent)
        }
        val protocolItem = findViewById<DiCommonItem>(R.id.about_agreement)
        protocolItem.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("user_agreement"))
            intent.putExtra("title", "用户协议")
            startActivity(intent)
        }
        val version = findViewById<TextView>(R.id.tv_version)
        version.text = getVersion()
    }

    private fun initNavBar() {
        val navBar = findViewById<DiNavigationBar>(R.id.nav_bar)
        navBar.setTitle("关于我们")
        // The back tap is routed to onBackPressed, so it behaves as the system back key would.
        navBar.setNavListener({
            onBackPressed()
        },false)

        // The back view and the title view may be null, so the icon and the typeface are replaced
        // only when they exist.
        val backView: ImageView? = findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()
        backView?.setImageResource(R.drawable.ic_back_new);

        // 设置标题文字样式
        var titleText = findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
        titleText?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    /**
     * 获取版本信息
     */
    private fun getVersion(): String {
        try {
            val packageManager = packageManager
            // Flags 0 asks only for basic package info, which is enough to read versionName.
            val packageInfo = packageManager.getPackageInfo(
                packageName, 0
            )
            // If versionName is null, the string concatenation appends the text "null" after the
            // prefix instead of throwing.
            return "版本：V" + packageInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This line runs only when getPackageInfo throws, and the user then sees a fallback
        // message instead of a version.
        return "无法获取版本号"
    }
}
