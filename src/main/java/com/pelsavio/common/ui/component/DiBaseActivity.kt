/*
 * Base activity for screens. onCreate hides the navigation bar, creates the loading dialog, styles
 * the status bar and pushes the activity onto ActivityStack, and onDestroy pops it again. It adds
 * toast, loading and confirm-dialog helpers. It drops a touch-down that arrives within 300 ms of
 * the previous one and forces the default font scale through getResources.
 */
package com.pelsavio.common.ui.component

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pelsavio.common.R
import com.pelsavio.common.view.LoadingDialog

import org.ralvanix.di.library.util.ActivityStack
import org.ralvanix.di.library.util.DiStatusBar

open class DiBaseActivity : AppCompatActivity(), DiBaseActionInterface {

    /**
     * Created in onCreate, so calling showLoading or hideLoading before that throws.
     */
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        loadingDialog = LoadingDialog(this)
        DiStatusBar.setStatusBar(this, true, -1, false)
        ActivityStack.getInstance().pushActivity(this)
    }

    override fun onDestroy() {
        ActivityStack.getInstance().popActivity(this)
        super.onDestroy()
    }

    // LoadingDialog
    fun showLoading() {
        if (!loadingDialog.isShowing) {
            loadingDialog.show()
        }
    }

    fun hideLoading() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * The one-argument showToast reuses this toast, so repeated messages replace its text instead
     * of stacking new toasts.
     */
    private var toast: Toast? = null

    fun showToast(message: String?) {
        if (TextUtils.isEmpty(message)) return
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast?.show()
            return
        }
        toast?.let {
            it.setText(message)
            it.duration = Toast.LENGTH_SHORT
            it.show()
        }
    }

    /**
     * Unlike the overload above, this builds a fresh toast on every call.
     */
    fun showToast(message: String?, isCenter: Boolean) {
        if (TextUtils.isEmpty(message)) return
        val makeText = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        if (isCenter) {
            makeText.setGravity(Gravity.CENTER, 0, 0)
        } else {
            makeText.setGravity(Gravity.BOTTOM, 0, 0)
        }
        makeText.show()
    }

    fun showCustomDialog(message: String, isFinish: Boolean) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val contentText = view.findViewById<TextView>(R.id.tv_content)
        val confirmText = view.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        contentText.text = message
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        confirmText.setOnClickListener {
            dialog.dismiss()
            if (isFinish) {
                finish()
            }
        }
        // The dialog is sized after show to 75% of the screen width; 1080 px gives 810 px.
        val width: Int = resources.displayMetrics.widthPixels
        val params = dialog.window!!.attributes
        params.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }

    private var lastClickTime: Long = 0

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            // Returning true consumes the down event, so the gesture never reaches child views.
            if (ev.action == MotionEvent.ACTION_DOWN && isFastDoubleClick()) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isFastDoubleClick(): Boolean {
        val time = System.currentTimeMillis()
        val second = (time - lastClickTime)
        // Updated even for swallowed taps: presses at 1000, 1250 and 1500 ms give gaps of 250 ms,
        // so the last two are dropped. The first press passes because lastClickTime starts at 0.
        lastClickTime = time
        // 两次点击间隔大于300ms才生效
        return second <= 300
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reading resources runs the getResources override below, which resets the font scale.
        if (newConfig.fontScale != 1f) resources
    }

    override fun getResources(): Resources {
        val resources: Resources = super.getResources()
        if (resources.configuration.fontScale != 1f) {
            //非默认值
            val newConfig = Configuration()
            newConfig.setToDefaults() //设置默认
            // Replacing the configuration with defaults sets fontScale to 1. Later calls then skip
            // this branch, and text ignores the system font size.
            resources.updateConfiguration(newConfig, resources.displayMetrics)
        }
        return resources
    }
}
