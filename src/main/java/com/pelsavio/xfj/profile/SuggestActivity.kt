/*
 * Runs a feedback form: the user picks an issue type and, for device issues, one of their devices,
 * types up to 140 characters, and submits them through ProfileViewModel. The device spinner's
 * adapter wraps deviceNameList directly, and deviceList is filled in the same order, so a spinner
 * position also indexes the matching DeviceInfo. onCreate builds the device adapter before it
 * requests the device list, because the observer notifies that lateinit adapter. The spinner
 * positions 0, 1 and 2 map to the codes "00", "10" and "20". The commit handler validates the
 * form, sends the request and shows the result in a dialog or a toast.
 */
package com.pelsavio.xfj.profile

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DevicePage
import org.ralvanix.di.ui.title.DiNavigationBar

class SuggestActivity : DiBaseActivity() {
    private lateinit var viewModel: ProfileViewModel
    /**
     * This is the character limit the text watcher enforces and shows in the counter.
     */
    private val maxTextLength = 140
    /**
     * Both lists grow together in initDeviceList, so index i in one always matches index i in the
     * other.
     */
    private var deviceNameList: MutableList<String> = mutableListOf()
    private var deviceList: MutableList<DeviceInfo> = mutableListOf()
    private lateinit var deviceNameListAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue)
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        initNavBar()
        initView()
        // initDeviceSpinnerData must run before initDeviceList, or the observer would touch an
        // uninitialised adapter.
        initIssueSpinnerData()
        initDeviceSpinnerData()
        initDeviceList()
    }

    private fun initIssueSpinnerData() {
        val spinner: Spinner = findViewById(R.id.issue_spinner_type)
        // The list order is fixed: getSelectIssueType maps each position to its code by this
        // order.
        val adapter = ArrayAdapter(this, R.layout.spinner_item, getTypeData())
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinner.adapter = adapter
    }

    private fun getTypeData(): List<String> {
        val typeList = mutableListOf<String>()
        typeList.add("设备")
        typeList.add("APP")
        typeList.add("其他")
        return typeList
    }

    private fun initDeviceSpinnerData() {
        val spinner: Spinner = findViewById(R.id.issue_spinner_device)
        deviceNameListAdapter = ArrayAdapter(this, R.layout.spinner_item, deviceNameList)
        deviceNameListAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinner.adapter = deviceNameListAdapter
    }

    private fun initDeviceList() {
        showLoading()
        // This call is the only thing that fills the two lists, so the device spinner shows just
        // the devices it returns.
        viewModel.listUserDevice(1, 100).observe(this, object : Observer<DevicePage?> {
            override fun onChanged(devicePage: DevicePage?) {
                hideLoading()
                if (devicePage != null) {
                    devicePage.list?.let {
                        for (deviceInfo in devicePage.list!!) {
                            deviceNameList.add(deviceInfo.deviceName)
                            deviceList.add(deviceInfo)
                        }
                    }
                }
                // The adapter is notified even when the page is null, in which case the spinner
                // stays empty.
                deviceNameListAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun initView() {
        findViewById<Button>(R.id.issue_commit).setOnClickListener {
            val suggestionsEt = findViewById<EditText>(R.id.issue_content)
            val suggestion = suggestionsEt.text.toString()
            val deviceId: String? = getSelectDeviceId()
            val suggestionType = getSelectIssueType()
            // A device issue needs a selected device id; with no devices loaded, getSelectDeviceId
            // returns null and a dialog is shown instead of sending.
            if (suggestionType == "00" && (deviceId == null || deviceId.isEmpty())) {
                showDialog("选择的问题类型为设备，请确保设备列表内有设备")
                return@setOnClickListener
            }
            // Only device issues carry a device id; the other types send an empty string.
            var selectDeviceId = if (suggestionType == "00") deviceId else ""
            addUserSuggestion(selectDeviceId, suggestion, suggestionType)
        }
        val textView = findViewById<EditText>(R.id.issue_content)
        textView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // The button is enabled only for 1 to 140 characters. For example, 141
                    // characters disable it and show the limit dialog, and this repeats on every
                    // edit that stays over the limit.
                    if (s.length > maxTextLength || s.isEmpty()) {
                        findViewById<Button>(R.id.issue_commit).setEnabled(false)
                    } else if (s.length <= maxTextLength) {
                        findViewById<Button>(R.id.issue_commit).setEnabled(true)
                    }
                    if (s.length > maxTextLength) showDialog("字数不能超过140")
                    // The counter reads like "12/140" and updates on every edit.
                    findViewById<TextView>(R.id.issue_content_length).text =
                        s.length.toString() + "/" + maxTextLength
                }
            }
        })
        val spinner: Spinner = findViewById(R.id.issue_spinner_type)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {
                // Position 0 is the device type, the only one that shows the device picker.
                if (i == 0) {
                    findViewById<FrameLayout>(R.id.fl_issue_device).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.fl_issue_device).visibility = View.GONE
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    private fun getSelectDeviceId(): String? {
        LogUtil.d("deviceNameList = " + deviceNameList.size)
        if (deviceNameList == null || deviceNameList.isEmpty()) return null
        val spinner: Spinner = findViewById(R.id.issue_spinner_device)
        // The selected position picks from deviceList, relying on both lists keeping the same
        // order.
        val selectDeviceInfo = deviceList[spinner.selectedItemPosition]
        return selectDeviceInfo.deviceId
    }

    private fun getSelectIssueType(): String {
        val spinner: Spinner = findViewById(R.id.issue_spinner_type)
        // Any position outside 0 to 2, such as no selection, yields an empty code.
        when (spinner.selectedItemPosition) {
            0 -> return "00"
            1 -> return "10"
            2 -> return "20"
        }
        return ""
    }

    private fun addUserSuggestion(deviceId: String?, suggestion: String, suggestionType: String) {
        showLoading()
        viewModel.addUserSuggestion(deviceId, suggestion, suggestionType)
            .observe(this, object : Observer<Any> {
                override fun onChanged(anyData: Any?) {
                    hideLoading()
                    // Any value other than true or false is treated as a message and shown in the
                    // custom dialog; true shows the success dialog, and false shows a
                    // network-error toast.
                    if (anyData != true && anyData != false) {
                        val msg = anyData.toString()
                        showCustomDialog(msg, false)
                    } else if (anyData == true) {
                        showCustomDialog("反馈成功", true)
                    } else {
                        showToast("网络错误")
                    }
                }
            })
    }

    private fun initNavBar() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("建议与反馈")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()
            ?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
            ?.setTypeface(BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium())
    }

    private fun showDialog(content: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        dialogBuilder.setView(dialogView)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tv_content)
        val tvCommit = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val dialog = dialogBuilder.create()
        tvInfo.setText(content)
        val window = dialog.window
        // A transparent window background lets the inflated layout draw its own shape.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tvCommit.setOnClickListener {
            dialog.dismiss()
        }
        // The width is set after show(). On a 1080-pixel-wide screen the dialog becomes 810 pixels
        // wide.
        val wm = this.resources.displayMetrics.widthPixels.toDouble()
        val params = dialog.window!!.attributes
        params.width = (wm * 0.75).toInt()
        // Touches outside do not close the dialog; the confirm view dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }
}
