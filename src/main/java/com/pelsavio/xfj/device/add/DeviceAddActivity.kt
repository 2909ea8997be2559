/*
 * Screen that registers a scanned device with the server and then names it. It reads the imei and
 * deviceModel extras, loads the model's icon and prefills the name. On confirm it sends the imei,
 * the name and a location to addUser4GDevice. A successful response carries a deviceId, which
 * updateDevice uses to save the name. Only when that returns true does the screen open
 * HomeActivity and finish. Other outcomes show a toast or dialogs, and some of those dialogs also
 * return home on confirm.
 */
package com.pelsavio.xfj.device.add

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LocationUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.home.HomeActivity
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_device_add.*
import org.json.JSONObject

class DeviceAddActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_add)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        initView()
    }

    private fun initView() {
        nav_bar.setTitle("添加设备")
        nav_bar.setNavListener({
            onBackPressed()
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        // The as String casts throw if an extra is absent, so the check below only catches empty
        // values.
        val imei = intent.getStringExtra("imei") as String
        val deviceModel = intent.getStringExtra("deviceModel") as String
        if (imei.isEmpty() || deviceModel.isEmpty()) {
            showCustomDialog("设备二维码识别错误", true)
            return
        }
        initDeviceIcon(deviceModel)
        edit_device_name.editText.setText(deviceModel)
        edit_finish.setOnClickListener {
            addDeviceToServer(imei)
        }
    }

    private fun addDeviceToServer(imei: String) {
        val deviceName = edit_device_name.editText.text.toString()
        if (deviceName.isEmpty()) {
            showToast("设备名不能为空")
            return
        }
        // 定位失败时使用的默认坐标
        var lat = "24.2646"
        var lng = "118.0404"
        val locationUtils = LocationUtils.getInstance(this)
        val locationInfo = locationUtils.locationInfo
        // Keeps the default coordinates above whenever LocationUtils has no location to give.
        if (locationInfo != null) {
            lat = locationInfo.latitude.toString()
            lng = locationInfo.longitude.toString()
        }
        viewModel.addUser4GDevice(imei, deviceName, lat, lng)
                .observe(this, Observer {
                    if (it == null) return@Observer
                    // This branch does not return, so the success check below still runs after its
                    // dialog opens.
                    if (it.repeatBind()) {
                        showDialog(it.msg!!, true)
                    }
                    if (it.successful()) {
                        // data is turned to a string and parsed as a JSON object. getString throws
                        // if deviceId is absent.
                        val deviceId = JSONObject(it.data.toString()).getString("deviceId")
                        editDeviceName(deviceId)
                    } else {
                        showDialog(it.msg!!, false)
                    }
                })
    }

    private fun editDeviceName(deviceId: String) {
        viewModel.updateDevice(deviceId, edit_device_name.editText.text.toString())
                .observe(this, Observer {
                    // The value is compared with true and then false. Anything else is shown as
                    // text in a dialog.
                    if (it == true) {
                        val intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else if (it == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(it.toString(), false)
                    }
                })
    }

    /**
     * Shows a confirm dialog at 75% of the screen width that an outside touch cannot dismiss. With
     * isFinish true, confirming opens HomeActivity and finishes this screen.
     */
    fun showDialog(message: String, isFinish: Boolean) {
        val builder = AlertDialog.Builder(this)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        tvContent.text = message
        // ColorDrawable(0) is transparent, so only the inflated layout's own background shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            if (isFinish) {
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
        val width: Int = resources.displayMetrics.widthPixels
        val attributes = dialog.window!!.attributes
        // A 1080 px wide screen gives an 810 px dialog. The change only applies once the
        // attributes are written back below.
        attributes.width = (width * 0.75).toInt()

        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = attributes
    }

    private fun initDeviceIcon(model: String) {
        viewModel.getBySubType(model).observe(this, Observer {
            if (it != null) {
                // customData is expected to hold JSON for CustomConfigData; an empty one leaves
                // the error icon.
                val ustData = Gson().fromJson(it.customData, CustomConfigData::class.java) as CustomConfigData?
                runOnUiThread {
                    iv_device_icon.loadUrl(ustData?.bigIconUrl, R.drawable.ic_load_error)
                }
            }
        })
    }

}
