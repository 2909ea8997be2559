/*
 * Lets the signed-in user view and edit their profile (nickname, address, phone) and start account
 * cancellation. onCreate binds the layout, wires the rows to edit dialogs, and fills them from
 * AccountManager's profile callback. Each confirmed edit goes through a ProfileViewModel LiveData
 * call, and on success the screen reloads the profile. Cancellation first shows a notice, then
 * queries the user's devices, and only asks the view model to cancel the account when none are
 * bound. Every dialog is an AlertDialog with a transparent window background, sized to 75% of the
 * screen width, which can't be dismissed by tapping outside.
 */
package com.pelsavio.xfj.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DevicePage
import com.pelsavio.xfj.profile.model.UserProfile
import org.ralvanix.di.library.util.ActivityStack
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * @description: 编辑个人信息页面
 */
class EditProfileActivity : DiBaseActivity() {
    /**
     * Assigned first in onCreate; every click path and update call reaches it through a handler
     * set up afterwards, so it is never read uninitialised.
     */
    private lateinit var viewModel: ProfileViewModel
    /**
     * Last profile delivered to updateUI, used for dialog hints. It stays null until the first
     * callback, so dialogs opened earlier show the default prompt text.
     */
    private var userProfile: UserProfile? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        // Layout must be set before initView and updateUI, since both look up views with
        // findViewById.
        setContentView(R.layout.activity_edit_profile)
        initView()
        updateUI()
    }

    private fun initView() {
        // The same nav bar is looked up four times; each call returns the one view from the
        // layout.
        findViewById<DiNavigationBar>(R.id.nav_bar).title = "我的"
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        findViewById<DiCommonItem>(R.id.profile_username).setOnClickListener {
            showUpdateNickDialog()
        }

        findViewById<DiCommonItem>(R.id.profile_address).setOnClickListener {
            showUpdateAddressDialog()
        }

        findViewById<DiCommonItem>(R.id.profile_cancellation).setOnClickListener {
            showIsCancellationDialog()
        }
        // 手机号可复制
        findViewById<DiCommonItem>(R.id.profile_tel).rightView?.setTextIsSelectable(true)
    }

    /**
     * 注销账号
     */
    private fun cancellation() {
        showLoading()
        // The result is read three ways: true means success, false is shown as a network-error
        // toast, and any other value is shown as text in a custom dialog. The other update methods
        // use the same pattern.
        viewModel.cancellation().observe(this, androidx.lifecycle.Observer {
            hideLoading()
            if (it == true) {
                // On success all activities in ActivityStack are cleared, then the login screen is
                // started.
                ActivityStack.getInstance().clearAllActivity()
                startActivity(Intent(this@EditProfileActivity, LoginActivity::class.java))
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString(), false)
            }
        })
    }

    private fun updateUI() {
        // Fills the rows whenever AccountManager delivers a profile. A null profile leaves the
        // rows and the cached field unchanged.
        AccountManager.getUserProfile(this, Observer {
            it?.let { userProfile ->
                this.userProfile = userProfile
                findViewById<DiCommonItem>(R.id.profile_tel).setRightText(userProfile.tel)
                // An empty address leaves whatever text the row already had, rather than clearing
                // it.
                if (!userProfile.address.isNullOrEmpty()) findViewById<DiCommonItem>(R.id.profile_address).setRightText(userProfile.address)

                // Nickname falls back to the phone number, so a user with no nickname sees their
                // tel in that row.
                if (!userProfile.nickname.isNullOrEmpty()) {
                    findViewById<DiCommonItem>(R.id.profile_username).setRightText(userProfile.nickname)
                } else {
                    findViewById<DiCommonItem>(R.id.profile_username).setRightText(userProfile.tel)
                }
            }
        })
    }

    /**
     * 修改手机号
     */
    @SuppressLint("MissingInflatedId")
    private fun showUpdateTelDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        builder.setView(view)
        val editText = view.findViewById<InputItemLayout>(R.id.editText)
        // Phone input type switches the keyboard to a phone pad; it does not validate the text.
        editText.editText.inputType = InputType.TYPE_CLASS_PHONE
        val title = view.findViewById<TextView>(R.id.title)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        // The current value is shown as a hint, not prefilled, so confirming with an unchanged,
        // empty field fails the empty check.
        if (userProfile?.tel.isNullOrEmpty()) {
            editText.editText.hint = "请输入手机号"
        } else {
            editText.editText.hint = userProfile?.tel ?: ""
        }
        title.text = "修改手机号"
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        cancel.setOnClickListener {
            alertDialog.dismiss()
        }
        confirm.setOnClickListener {
            val tel = editText.editText.text.toString()
            if (tel.isEmpty()) {
                showDialog("手机号不能为空")
                return@setOnClickListener
            }
            // Only the length is checked: "1381234567" (10 characters) is rejected, and any 11
            // characters pass, digits or not.
            if (tel.length != 11) {
                showDialog("手机号码不合法")
                return@setOnClickListener
            }
            updateTel(tel)
            alertDialog.dismiss()
        }

        // Width is applied after show() on the created window: with widthPixels 1080, width
        // becomes (1080 * 0.75).toInt() = 810.
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val win: Window = alertDialog.window!!
        val layoutParams: WindowManager.LayoutParams = win.attributes
        layoutParams.width = (screenWidth * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        win.attributes = layoutParams
    }

    /**
     * 昵称
     */
    @SuppressLint("MissingInflatedId", "ClickableViewAccessibility")
    private fun showUpdateNickDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        builder.setView(view)
        val editText = view.findViewById<InputItemLayout>(R.id.editText)
        val title = view.findViewById<TextView>(R.id.title)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        // Same hint rule as the phone dialog: a non-empty nickname becomes the hint, otherwise a
        // prompt.
        if (userProfile?.nickname.isNullOrEmpty()) {
            editText.editText.hint = "请输入昵称"
        } else {
            editText.editText.hint = userProfile?.nickname ?: ""
        }
        title.text = "修改昵称"
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        cancel.setOnClickListener {
            alertDialog.dismiss()
        }
        confirm.setOnClickListener {
            val userName = editText.editText.text.toString()
            if (userName.isEmpty()) {
                showDialog("昵称不能为空")
                return@setOnClickListener
            }
            // Length counts UTF-16 chars: "ab" (2) fails, "abc" (3) and a 15-char name pass, and
            // 16 chars fail.
            if (userName.length < 3 || userName.length > 15) {
                showDialog("昵称长度只能3-15个字符")
                return@setOnClickListener
            }
            // The dialog closes right after the update starts; errors then arrive as a toast or
            // dialog on the activity.
            updateUserName(userName)
            alertDialog.dismiss()
        }

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val win: Window = alertDialog.window!!
        val layoutParams: WindowManager.LayoutParams = win.attributes
        layoutParams.width = (screenWidth * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        win.attributes = layoutParams
    }

    /**
     * 地址
     */
    @SuppressLint("MissingInflatedId")
    private fun showUpdateAddressDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        builder.setView(view)
        val editText = view.findViewById<InputItemLayout>(R.id.editText)
        val title = view.findViewById<TextView>(R.id.title)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        if (userProfile?.address.isNullOrEmpty()) {
            editText.editText.hint = "请输入修改地址"
        } else {
            editText.editText.hint = userProfile?.address ?: ""
        }

        title.text = "修改地址"
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        cancel.setOnClickListener {
            alertDialog.dismiss()
        }
        confirm.setOnClickListener {
            val address = editText.editText.text.toString()

            // Only an empty string is rejected; whitespace-only input is accepted.
            if (address.isEmpty()) {
                showDialog("地址不能为空")
                return@setOnClickListener
            }
            updateAddress(address)
            alertDialog.dismiss()
        }

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val win: Window = alertDialog.window!!
        val layoutParams: WindowManager.LayoutParams = win.attributes
        layoutParams.width = (screenWidth * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        win.attributes = layoutParams
    }

    private fun updateTel(tel: String) {
        showLoading()
        viewModel.updateTel(tel).observe(this, androidx.lifecycle.Observer {
            hideLoading()
            if (it == true) {
                // On success the new number is posted as sticky data under the key "tel" before
                // the profile is reloaded.
                DiDataBus.with("tel").postStickyData(tel)
                updateUI()
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString(), false)
            }
        })
    }

    private fun updateUserName(nickName: String) {
        showLoading()
        viewModel.updateNickName(nickName).observe(this, androidx.lifecycle.Observer {
            hideLoading()
            if (it == true) {
                DiDataBus.with("nickName").postStickyData(nickName)
                // The row is set at once to the new name, then updateUI reloads the profile and
                // may set it again.
                findViewById<DiCommonItem>(R.id.profile_username).setRightText(nickName)
                updateUI()
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString(), false)
            }
        })
    }

    private fun updateAddress(address: String) {
        showLoading()
        viewModel.updateAddress(address).observe(this, androidx.lifecycle.Observer {
            hideLoading()
            // Unlike tel and nickname, a successful address change posts nothing on DiDataBus;
            // only the screen reload follows.
            if (it == true) {
                updateUI()
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString(), false)
            }
        })
    }

    /**
     * 注销账号证明弹窗
     */
    @SuppressLint("MissingInflatedId")
    private fun showIsCancellationDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(view)
        val title = view.findViewById<TextView>(R.id.title)
        val content = view.findViewById<TextView>(R.id.content)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        title.text = "注销账号"
        // The notice only informs; confirming still goes on to the device check, which decides
        // whether cancellation runs.
        content.text = "请先解绑设备再注销账号～"

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        cancel.setOnClickListener {
            alertDialog.dismiss()
        }
        confirm.setOnClickListener {
            // Dismiss first, so the loading indicator from listUserDevice isn't shown under this
            // dialog.
            alertDialog.dismiss()
            listUserDevice()
        }

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val win: Window = alertDialog.window!!
        val layoutParams: WindowManager.LayoutParams = win.attributes
        layoutParams.width = (screenWidth * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        win.attributes = layoutParams
    }

    /**
     * 查询所有设备
     */
    private fun listUserDevice() {
        showLoading()
        // Passes 1 and 100 and decides on total alone, not on the returned items.
        viewModel.listUserDevice(1, 100).observe(this, Observer<DevicePage?> {
            hideLoading()
            // A null page or a total of 0 both lead straight to cancellation. With total 2 the
            // user is told two devices are bound, and nothing is cancelled.
            if (it != null && it.total > 0) {
                showDialog("该用户下有绑定设备${it.total}个")
            } else cancellation()
        })
    }

    /**
     * 统一提示框
     */
    @SuppressLint("MissingInflatedId")
    private fun showDialog(content: String) {
        // Shared one-button message dialog used for validation errors and the bound-device notice.
        // It uses the same transparent background, 75% width and no outside-tap dismissal as the
        // edit dialogs.
        val builder = android.app.AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val contentTv = view.findViewById<TextView>(R.id.tv_content)
        val confirm = view.findViewById<TextView>(R.id.tv_confirm)

        val alertDialog = builder.create()

        // Text is set before show(), so the message is in place when the dialog first appears.
        contentTv.text = content

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        confirm.setOnClickListener {
            alertDialog.dismiss()
        }

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val win: Window = alertDialog.window!!
        val layoutParams: WindowManager.LayoutParams = win.attributes
        layoutParams.width = (screenWidth * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        win.attributes = layoutParams
    }

}
