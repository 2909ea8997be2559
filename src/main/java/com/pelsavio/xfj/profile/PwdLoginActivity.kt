/*
 * Runs a password login screen: a checkbox for the user agreement and privacy policy gates the
 * login button, and the form fields feed a single ProfileViewModel request. The click handler
 * checks the account, then the password, then the checkbox, stopping at the first failure with a
 * toast, and only then calls pwdLogin and observes its LiveData. A true result initialises the
 * application object and opens HomeActivity; any other value is shown as a toast. The rich text at
 * the bottom carries two clickable spans that each open WebActivity with a URL looked up by key.
 */
package com.pelsavio.xfj.profile

import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LinkUtil
import com.pelsavio.xfj.home.HomeActivity
import com.pelsavio.xfj.ui.web.WebActivity
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.di.library.util.DiDisplayUtil
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.rich.RichTextView
import org.ralvanix.di.ui.view.checkbox.DiCheckBox

class PwdLoginActivity : DiBaseActivity() {
    private lateinit var viewModel: ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_pwd)
        initView()
    }

    private fun initView() {
        // The view model is scoped to this activity, so it lives across configuration changes but
        // not beyond the screen.
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        findViewById<DiCheckBox>(R.id.cb_switch_pwd).setOnCheckChangeListener(object:
            DiCheckBox.OnCheckChangeListener {
            override fun onCheckChange(allCheck: Boolean) {
                // The login button is enabled only while the box is checked, so the checkbox must
                // be accepted before a login can start.
                findViewById<Button>(R.id.login).isEnabled = allCheck
                // The choice is stored under "promptViewPolicy" on every toggle, including when
                // the box is unchecked.
                SPUtil.putBoolean("promptViewPolicy", allCheck)
                if (allCheck) {
                    // Checking the box initialises the application object at once; a successful
                    // login calls init() again.
                    val application: BRIApplication = AppGlobals.get() as BRIApplication
                    application.init()
                }
            }
        })

        findViewById<TextView>(R.id.mobile_login).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.login).setOnClickListener {
            val mobile = findViewById<InputItemLayout>(R.id.mobile).editText.text.toString()
            if (mobile.isEmpty()) {
                showToast("账号不能为空")
                return@setOnClickListener
            }
            val password = findViewById<InputItemLayout>(R.id.code).editText.text.toString()
            if (password.isEmpty()) {
                showToast("密码不能为空")
                return@setOnClickListener
            }
            // The button is already disabled while the box is unchecked, and this check repeats
            // that rule at click time.
            val cb = findViewById<DiCheckBox>(R.id.cb_switch_pwd)
            if (!cb.isCheck()) {
                showToast("请先同意用户协议和隐私政策")
                return@setOnClickListener
            }
            // The loading view is shown before the request and hidden on every result. Any result
            // but true means the login failed, so the user stays on this screen.
            showLoading()
            // Each click calls pwdLogin and attaches a new observer to the LiveData it returns.
            viewModel.pwdLogin(mobile, password).observe(
                this@PwdLoginActivity,
                Observer<Any?> {
                    hideLoading()
                    if (it == true) {
                        (AppGlobals.get() as BRIApplication).init()
                        // This screen closes only after a successful login, so back navigation
                        // from home skips it.
                        startActivity(Intent(this@PwdLoginActivity, HomeActivity::class.java))
                        finish()
                    } else showToast(if (it == false) "网络错误" else it.toString())
                })
        }

        // Two links at the end of the text: user agreement and privacy policy
        findViewById<RichTextView>(R.id.rich_text).setLinkTextAndCallback(
            arrayOf(findViewById<RichTextView>(R.id.rich_text).length() - 9,
                findViewById<RichTextView>(R.id.rich_text).length() - 4),
            arrayOf(findViewById<RichTextView>(R.id.rich_text).length() - 5,
                findViewById<RichTextView>(R.id.rich_text).length()), arrayOf(
                resources.getColor(R.color.color_brand),
                resources.getColor(R.color.color_brand)
            ), arrayOf(
                DiDisplayUtil.dp2px(12f),
                DiDisplayUtil.dp2px(12f)
            ), arrayOf(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@PwdLoginActivity, WebActivity::class.java)
                        // The page URL comes from LinkUtil by key, and the title extra labels the
                        // web screen.
                        intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("user_agreement"))
                        intent.putExtra("title", "用户协议")
                        startActivity(intent)
                    }
                },
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@PwdLoginActivity, WebActivity::class.java)
                        intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("privacy"))
                        intent.putExtra("title", "隐私政策")
                        startActivity(intent)
                    }
                })
        )
    }
}
