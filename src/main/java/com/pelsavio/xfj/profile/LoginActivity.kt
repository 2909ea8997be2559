/*
 * Runs the phone-number login screen, where one number field feeds both the code request and the
 * login. A successful code request locks the code button for a 60-second countdown. Login needs
 * the number, the code and the ticked agreement before it asks ProfileViewModel whether the number
 * exists. Each ViewModel call returns LiveData observed with this activity as owner, so nothing is
 * delivered after the screen is destroyed. The password link opens PwdLoginActivity and leaves
 * this screen in the back stack.
 */
package com.pelsavio.xfj.profile

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.facade.annotation.Route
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

/**
 * 手机号 + 短信验证码登录；未注册的手机号直接注册。
 * HttpCodeInterceptor opens it through the route when the login has expired.
 */
@Route(path = "/profile/login")
class LoginActivity : DiBaseActivity() {
    private lateinit var viewModel: ProfileViewModel
    /**
     * Holds the running countdown so onDestroy can cancel it; it is replaced each time a countdown
     * starts.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        val agree = findViewById<DiCheckBox>(R.id.cb_switch)
        // Checking the box stores true and initialises the app at once; unchecking only stores
        // false and undoes nothing already started.
        agree.setOnCheckChangeListener(object : DiCheckBox.OnCheckChangeListener {
            // The agreement is kept as promptViewPolicy, which BRIApplication reads at start.
            override fun onCheckChange(allCheck: Boolean) {
                SPUtil.putBoolean("promptViewPolicy", allCheck)
                if (allCheck) {
                    (AppGlobals.get() as BRIApplication).init()
                }
            }
        })
        findViewById<TextView>(R.id.get_code).setOnClickListener { getSmsCode() }
        findViewById<Button>(R.id.login).setOnClickListener { login(agree) }
        findViewById<TextView>(R.id.pwd_login).setOnClickListener {
            startActivity(Intent(this, PwdLoginActivity::class.java))
        }
        val richText = findViewById<RichTextView>(R.id.rich_text)
        // Offsets are counted back from the end of the text, and each array has one entry per link
        // in the same order, user agreement first. For a 30-character text the first link's
        // numbers are 21 and 25 and the second's are 26 and 30, so the links follow the text's
        // ending, not its start.
        richText.setLinkTextAndCallback(
            arrayOf(richText.length() - 9, richText.length() - 4),
            arrayOf(richText.length() - 5, richText.length()),
            arrayOf(resources.getColor(R.color.color_brand), resources.getColor(R.color.color_brand)),
            arrayOf(DiDisplayUtil.dp2px(12f), DiDisplayUtil.dp2px(12f)),
            arrayOf(linkTo("user_agreement", "用户协议"), linkTo("privacy", "隐私政策"))
        )
    }

    /**
     * Each span opens WebActivity on the page LinkUtil maps the key to, titled with the given
     * words.
     */
    private fun linkTo(key: String, title: String) = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(this@LoginActivity, WebActivity::class.java)
            intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey(key))
            intent.putExtra("title", title)
            startActivity(intent)
        }
    }

    /**
     * The text is trimmed, so a number made only of spaces counts as empty.
     */
    private fun mobile() = findViewById<InputItemLayout>(R.id.mobile).editText.text.toString().trim()

    private fun getSmsCode() {
        val mobile = mobile()
        if (mobile.isEmpty()) {
            showToast("手机号不能为空")
            return
        }
        // true starts the countdown, false shows a network error, and any other value is shown as
        // its own text.
        viewModel.getSmsCode(mobile).observe(this) {
            when (it) {
                true -> startCountDown()
                false -> showToast("网络错误")
                else -> showToast(it.toString())
            }
        }
    }

    private fun startCountDown() {
        val getCode = findViewById<TextView>(R.id.get_code)
        // Disabled for the whole countdown, so a second request can't start a second timer.
        getCode.isEnabled = false
        timer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, rounded down: 59,400 ms shows 59s.
                getCode.text = "${millisUntilFinished / 1000}s"
            }

            // Re-enables the button and restores its label once 60 seconds have passed.
            override fun onFinish() {
                getCode.isEnabled = true
                getCode.text = "获取验证码"
            }
        }.start()
    }

    private fun login(agree: DiCheckBox) {
        val mobile = mobile()
        if (mobile.isEmpty()) {
            showToast("手机号不能为空")
            return
        }
        val code = findViewById<InputItemLayout>(R.id.code).editText.text.toString().trim()
        if (code.isEmpty()) {
            showToast("验证码不能为空")
            return
        }
        // Checked last, after both fields, so empty fields are reported first.
        if (!agree.isCheck()) {
            showToast("请先同意用户协议和隐私政策")
            return
        }
        // The spinner stays up through both requests; only the answer of login or register hides
        // it.
        showLoading()
        // A number the server doesn't know yet is registered with the same code.
        viewModel.checkTel(mobile).observe(this) { exists ->
            val result = if (exists) viewModel.login(mobile, code) else viewModel.register(mobile, code)
            result.observe(this) {
                hideLoading()
                when (it) {
                    true -> {
                        // With the token stored, the app's MQTT loop can start now.
                        (AppGlobals.get() as BRIApplication).init()
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                    false -> showToast("网络错误")
                    else -> showToast(it.toString())
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelled here so no tick writes to the button of a destroyed screen.
        timer?.cancel()
        super.onDestroy()
    }
}
