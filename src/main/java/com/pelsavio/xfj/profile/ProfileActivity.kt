/*
 * Shows the user's profile screen: it loads a list of key/value config entries through
 * ProfileViewModel, fills the name and phone views from AccountManager and from DiDataBus keys,
 * and wires each row to a web page, a browser link or another activity. onCreate must create the
 * view model before initData, because initData observes its config LiveData, and it must set the
 * layout before initView looks up views. Config entries arrive asynchronously into configInfo,
 * which the web rows read only when tapped. Logout goes through a confirm dialog, then the view
 * model, and on success clears the activity stack before opening login.
 */
package com.pelsavio.xfj.profile

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LinkUtil
import com.pelsavio.xfj.common.util.SystemUtil
import com.pelsavio.xfj.profile.model.AppConfig
import com.pelsavio.xfj.ui.web.WebActivity
import com.google.android.material.button.MaterialButton
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.library.util.ActivityStack
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.image.RadiusImageView
import org.ralvanix.di.ui.title.DiNavigationBar

class ProfileActivity : DiBaseActivity() {
    private lateinit var viewModel: ProfileViewModel
    /**
     * Stays null until the config request succeeds; until then lookups return null and the rows
     * that need a URL ignore taps.
     */
    private var configInfo: List<AppConfig.ConfigInfo>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[ProfileViewModel::class.java]
        setContentView(R.layout.activity_profile)
        initData()
        initView()
        updateUI()
    }

    private fun initData() {
        showLoading()
        val systemMoel = SystemUtil.getSystemModel()
        val systemVerion = SystemUtil.getSystemVersion()
        val viewName = "user_center"
        // Sends the device model, the OS version and the fixed view name "user_center"; a null
        // result keeps the earlier configInfo and shows a toast.
        viewModel.getConfig(systemMoel, systemVerion, viewName).observe(this) {
            hideLoading()
            if (it != null) {
                configInfo = it.configInfo
            } else {
                showToast("获取失败")
            }
        }
    }

    /**
     * A linear scan that returns the first entry whose key matches exactly, so with duplicate keys
     * the earliest one wins; it returns null when configInfo is null, empty or has no match.
     */
    private fun getConfigValueOfKey(key: String): AppConfig.ConfigInfo? {
        configInfo?.forEach {
            if (key == it.key)
                return it
        }
        return null
    }

    /**
     * Both the system back key and the navigation bar's back arrow end here, so either way the
     * caller receives RESULT_OK with isRefresh set to true.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("isRefresh", true)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the left-slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out)
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("个人中心")
        // Routes the back arrow into onBackPressed so it returns the same result as the system
        // back key.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
        findViewById<MaterialButton>(R.id.profile_logout).setOnClickListener {
            showIsLogoutDialog()
        }
        findViewById<DiCommonItem>(R.id.profile_learn).setOnClickListener {
            // The config entry's value becomes the page URL and its name the title; the tap is
            // dropped when the entry has not loaded or the key is absent.
            val info = getConfigValueOfKey("school_url")
            info?.let {
                var intent = Intent(this, WebActivity::class.java)
                intent.putExtra(RouteKeys.URL.name, it.value)
                intent.putExtra(
                    "title",
                    it.name
                )
                startActivity(intent)
            }
        }
        findViewById<DiCommonItem>(R.id.profile_website).setOnClickListener {
            // Unlike the config-driven rows, this link comes from LinkUtil and opens in another
            // app through ACTION_VIEW.
            val uri =
                Uri.parse(LinkUtil.getUrlOfKey("official_url"))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app opens the link.
            }
        }
        findViewById<DiCommonItem>(R.id.profile_about).setOnClickListener {
            startActivity(
                Intent(
                    this@ProfileActivity,
                    AboutActivity::class.java
                )
            )
        }
        findViewById<DiCommonItem>(R.id.profile_issues).setOnClickListener {
            // Follows the same lookup-then-open pattern as the learn row, keyed by question_url.
            val info = getConfigValueOfKey("question_url")
            info?.let {
                var intent = Intent(this, WebActivity::class.java)
                intent.putExtra(RouteKeys.URL.name, it.value)
                intent.putExtra(
                    "title",
                    it.name
                )
                startActivity(intent)
            }
        }
        findViewById<DiCommonItem>(R.id.profile_suggest).setOnClickListener {
            val intent = Intent(this, SuggestActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ll_profile).setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
        }
        findViewById<RadiusImageView>(R.id.profile_banner).setOnClickListener {
            showDialog("功能开发中，敬请期待~~")
        }
        // These observers overwrite the name and phone views whenever a value is posted under
        // nickName or tel, so values posted from other screens show here without reloading the
        // profile.
        DiDataBus.with("nickName")
            .observerSticky(this, false, Observer<String> {
                findViewById<TextView>(R.id.profile_username).apply {
                    text = it
                }
            })
        DiDataBus.with("tel")
            .observerSticky(this, false, Observer<String> {
                findViewById<TextView>(R.id.profile_phone).apply {
                    text = it
                }
            })
    }

    private fun logout() {
        showLoading()
        // A true result means success, false is reported as a network error, and any other value
        // is shown through its toString in a custom dialog.
        viewModel.logout().observe(this) {
            hideLoading()
            if (it == true) {
                // The stack is cleared before login starts, so the new LoginActivity is not among
                // the cleared activities.
                ActivityStack.getInstance()
                    .clearAllActivity()
                startActivity(Intent(this, LoginActivity::class.java))
            } else if (it == false)
                showToast("网络错误")
            else
                showCustomDialog(it.toString(), false)
        }
    }

    private fun updateUI() {
        // The safe call skips a null profile, which leaves whatever text the bus observers already
        // set.
        AccountManager.getUserProfile(this) {
            it?.run {
                // Without a nickname the phone number doubles as the user name
                if (nickname.isEmpty()) {
                    findViewById<TextView>(R.id.profile_username).apply {
                        text = tel
                    }
                    findViewById<TextView>(R.id.profile_phone).apply {
                        text = tel
                    }
                } else {
                    findViewById<TextView>(R.id.profile_username).apply {
                        text = nickname
                    }
                    findViewById<TextView>(R.id.profile_phone).apply {
                        text = tel
                    }
                }
            }
        }

    }

    private fun showIsLogoutDialog() {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_logout_item, null)
        builder.setView(view)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        val dialog = builder.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        confirm.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed first, then logout shows loading and starts the request.
            logout()
        }
        val screenWidth = resources.displayMetrics.widthPixels
        val params = dialog.window!!.attributes
        // Sets the dialog to three quarters of the screen width, so a 1080-pixel screen gives 810
        // pixels; the reassignment below applies this to the already shown window.
        params.width = (screenWidth * 0.75).toInt()
        // Taps outside do not close it, so the user must pick a button or press back.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }

    /**
     * A single-button notice with the same transparent background, 75% width and outside-tap setup
     * as the logout dialog; here it carries the banner's placeholder message.
     */
    private fun showDialog(content: String) {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val confirm = view.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        tvContent.text = content
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        confirm.setOnClickListener {
            dialog.dismiss()
        }
        val screenWidth = resources.displayMetrics.widthPixels
        val params = dialog.window!!.attributes
        params.width = (screenWidth * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }
}
