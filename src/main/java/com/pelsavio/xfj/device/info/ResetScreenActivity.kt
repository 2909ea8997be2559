/*
 * Shows a device's filter percentage and icon, lets the user reset that percentage after a
 * confirmation dialog, and opens a PDF guide when one is configured for the device model. onCreate
 * reads the launch extras, then runs initNav, initView and initData in that order. initData fills
 * meshPDF asynchronously, and skipToMeshDescPage reads it later when the user taps. meshPercent is
 * shared: initView displays it, and a successful reset sets it to 100 and shows it again.
 */
package com.pelsavio.xfj.device.info

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import org.ralvanix.di.pdf.PDFActivity
import org.ralvanix.di.ui.title.DiNavigationBar

class ResetScreenActivity : DiBaseActivity() {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var meshTitle: String
    private lateinit var deviceModel: String
    private lateinit var deviceId: String
    private lateinit var bigIconUrl: String
    /**
     * Stays null until the initData observer parses the model's config, so a tap that comes before
     * that result arrives counts as "not configured".
     */
    private var meshPDF: String? = null

    /**
     * Falls back to 0 when the launcher passes no "meshPercent" extra.
     */
    var meshPercent: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_screen)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // Each of these four string extras must be supplied, because getStringExtra returns null
        // for a missing key and casting null to String throws.
        meshTitle = intent.getStringExtra("meshTitle") as String
        deviceId = intent.getStringExtra("deviceId") as String
        deviceModel = intent.getStringExtra("deviceModel") as String
        bigIconUrl = intent.getStringExtra("bigIconUrl") as String
        meshPercent =
            intent.getIntExtra("meshPercent", 0)
        // These calls must come after the extras are read, because they use the lateinit fields
        // set above.
        initNav()
        initView()
        initData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_mesh_cycle).setOnClickListener {
            skipToMeshDescPage()
        }

        findViewById<TextView>(R.id.tv_mesh_percent).let {
            it.text = meshPercent.toString()
        }

        findViewById<ImageView>(R.id.iv_device_icon).let {
            it.loadUrl(bigIconUrl, R.drawable.ic_load_error)
        }

        findViewById<MaterialButton>(R.id.reset_screen).setOnClickListener {
            showConfirmDialog()
        }

    }

    private fun showConfirmDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val viewCustom = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        dialogBuilder.setView(viewCustom)
        val tvTitle = viewCustom.findViewById<TextView>(R.id.title)
        val tvContent = viewCustom.findViewById<TextView>(R.id.content)
        val tvCancel = viewCustom.findViewById<TextView>(R.id.cancel)
        val tvConfirm = viewCustom.findViewById<TextView>(R.id.confirm)
        tvTitle.text = "滤网重置"
        tvContent.text = "请确认是否重置？"


        val alertDialog = dialogBuilder.create()
        // The transparent window background lets the inflated layout's own background show,
        // instead of the default dialog frame.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        tvCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        tvConfirm.setOnClickListener {
            // The dialog is dismissed before the command is sent, so the reset result is shown
            // with the dialog already closed.
            alertDialog.dismiss()
            resetMeshPercent()
        }
        //设置对话框宽度
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // The window is resized after show() to 75% of the screen width, so a 1080 px screen gives
        // 810 px; the attributes are reassigned below to apply the new width.
        val params = alertDialog.window!!.attributes
        params.width = (screenWidth * 0.75).toInt()
        //false不允许用户取消，即点击shadow不消失，默认为true
        alertDialog.setCanceledOnTouchOutside(false)
        //add the new updated window width/hight
        alertDialog.window!!.attributes = params
    }

    private fun resetMeshPercent() {
        // Sends command "07" for this device and branches on the result. true sets the value to
        // 100, refreshes the label and shows a success dialog. false shows a network-error toast.
        // Any other value is shown as text in a dialog.
        viewModel.sendCommand(deviceId, "07")
            .observe(this) { response ->
                when (response) {
                    true -> {
                        meshPercent = 100
                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_mesh_percent).let {
                                it.text = meshPercent.toString()
                            }
                        }
                        showCustomDialog("重置成功", false)
                    }

                    false -> {
                        showToast("网络错误")
                    }

                    else -> {
                        showCustomDialog(response.toString(), false)
                    }
                }
            }
    }

    private fun initNav() {

//设置标题
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(meshTitle)
        //设置返回点击事件
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
    }

    private fun initData() {
        // Looks up the configuration for the device model; a null result leaves meshPDF unchanged.
        viewModel.getBySubType(deviceModel)
            .observe(this) { subTypeData: SubTypeData? ->
                if (subTypeData != null) {
                    // customData is parsed as JSON, and the nullable cast plus safe call keep
                    // meshPDF null if parsing yields nothing.
                    val customConfigData = Gson().fromJson(
                        subTypeData.customData,
                        CustomConfigData::class.java
                    ) as CustomConfigData?
                    meshPDF = customConfigData?.meshPDF
                }
            }
    }

    private fun skipToMeshDescPage() {
        // A null or empty value shows a toast and stops, so PDFActivity is only started with a
        // non-empty "PDF" extra.
        if (meshPDF.isNullOrEmpty()) {
            showToast("未配置该型号的滤网小知识")
            return
        }
        val intent = Intent(this, PDFActivity::class.java)
        intent.putExtra("PDF", meshPDF)
        intent.putExtra("title", "滤网维护")
        startActivity(intent)
    }
}
