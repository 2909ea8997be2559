/*
 * Lets the user name a device found by a Bluetooth LE scan and shows a large picture of it.
 * onCreate reads the ScanResult and deviceId extras before initView and initBigIcon run, because
 * both of them read those fields. Both methods build a default name from the advertised device
 * name. initView puts it in the input, and initBigIcon uses it as the sub-type key for fetching
 * the icon URL. Pressing finish sends the edited name to updateDevice and reacts to the emitted
 * value.
 */
package com.pelsavio.xfj.device.add

import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.SubTypeData
import com.pelsavio.xfj.home.HomeActivity
import com.google.gson.Gson
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceEditActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private lateinit var scanResult :ScanResult
    private lateinit var deviceId :String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_edit)
        viewModel = ViewModelProvider(this).get(
            DeviceViewModel::class.java
        )
        // The caller must supply a ScanResult under "scanResult", since the cast throws when the
        // extra is absent.
        scanResult = intent.getParcelableExtra<ScanResult>("scanResult") as ScanResult
        // The string template turns a missing extra into the literal text "null" rather than a
        // Kotlin null.
        deviceId = "${intent.getStringExtra("deviceId")}"
        initView()
        initBigIcon()
    }

    private fun initBigIcon(){
        // Drops the first four characters of the advertised name, so "ABCDX100" becomes "X100".
        // The name must therefore have at least four characters.
        var name: String =
            scanResult.device.name.subSequence(4, scanResult.device.name.length).toString()
        // Any name containing BLEWIFI is replaced by one fixed sub-type, whatever followed the
        // prefix.
        if (scanResult.device.name.contains("BLEWIFI")){
            name="EH-Z-7G650"
        }
        viewModel.getBySubType(
            subType = name
        ).observe(
            this,
            Observer<SubTypeData?> { data ->
                if (data != null) {
                    // The sub-type's customData is a JSON string, and the CustomConfigData parsed
                    // from it supplies bigIconUrl.
                    val customConfigData = Gson().fromJson(data.customData, CustomConfigData::class.java)
                    findViewById<ImageView>(R.id.edit_big_device)?.apply {
                        loadUrl(customConfigData.bigIconUrl, R.drawable.shape_load_error)
                    }
                }
            }
        )
    }

    private fun initView() {

        findViewById<DiNavigationBar>(R.id.nav_bar).run {
            setTitle("设备命名")
            setNavListener({ onBackPressed() }, false)
            backView?.setImageResource(R.drawable.ic_back_new)
            titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        }

        // This repeats the derivation in initBigIcon, so change both together or the prefilled
        // name and the icon lookup will disagree.
        var name: String =
            scanResult.device.name.subSequence(4, scanResult.device.name.length).toString()
        if (scanResult.device.name.contains("BLEWIFI")){
            name="EH-Z-7G650"
        }
        findViewById<InputItemLayout>(R.id.edit_device_name).editText.setText(name)
        findViewById<Button>(R.id.edit_finish).setOnClickListener(View.OnClickListener {
            viewModel.updateDevice(
                deviceId=deviceId,name = findViewById<InputItemLayout>(R.id.edit_device_name).editText.text.toString()
            ).observe(this, Observer {
                when (it) {
                    true -> {
                        // On success the activity opens HomeActivity and finishes itself, so back
                        // navigation does not return here.
                        val intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    false -> {
                        showToast("网络错误")
                    }

                    else -> {
                        // Any value other than true or false is shown as text in a dialog.
                        showCustomDialog(it.toString(), false)
                    }
                }
            })
        })
    }
}
