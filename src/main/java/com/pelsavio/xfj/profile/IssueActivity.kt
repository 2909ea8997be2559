/*
 * Lets the user submit feedback text of up to 140 characters, with a type and, for the device
 * type, a device. The type choices are a fixed list. Device names come from home data cached in
 * SPUtil, and that cache is read again to find the chosen device id by spinner position. On
 * commit, the type position becomes a code and a device is required only for code 00. The request
 * goes through ProfileViewModel, and the screen closes when it reports success.
 */
package com.pelsavio.xfj.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.home.model.HomeData
import com.google.gson.Gson

import org.ralvanix.di.ui.title.DiNavigationBar
import org.json.JSONObject

class IssueActivity : DiBaseActivity() {

    private lateinit var viewModel: ProfileViewModel
    /**
     * Commit stays enabled only while the text has 1 to this many characters.
     */
    private val maxTextLength = 140

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue)
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        initNavBar()
        initView()
        initIssueSpinnerData()
        initDeviceSpinnerData()
    }

    private fun initIssueSpinnerData() {
        var typeData = getTypeData()
        val showSpinner = findViewById<Spinner>(R.id.issue_spinner_type)
        val spinnerAdapter = ArrayAdapter(
            this,
            R.layout.spinner_item,
            typeData
        )
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        showSpinner.adapter = spinnerAdapter
    }

    /**
     * Order matters: getSelectIssueType maps positions 0, 1 and 2 of this list to codes 00, 10 and
     * 20.
     */
    private fun getTypeData(): MutableList<String> {
        var data = mutableListOf<String>()
        data.add("设备")
        data.add("手机")
        data.add("其他")
        return data
    }

    /**
     * Entries keep the order of deviceVOList, so a spinner position indexes the same device in
     * getSelectDeviceId; without cached home data the spinner is empty.
     */
    private fun initDeviceSpinnerData() {
        var homeData = getHomeData()
        val showSpinner = findViewById<Spinner>(R.id.issue_spinner_device)
        var deviceNameList = mutableListOf<String?>()
        homeData?.deviceVOList?.let {
            for (device in it) {
                // A null device name is still added, keeping positions aligned with deviceVOList.
                deviceNameList.add(device.deviceName)
            }
        }
        val spinnerAdapter = ArrayAdapter(
            this,
            R.layout.spinner_item,
            deviceNameList
        )
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        showSpinner.adapter = spinnerAdapter
    }

    /**
     * Reads the cached JSON string, takes its data member and parses that into HomeData. Returns
     * null when nothing is stored or the string is empty, and Gson also yields null when data is
     * absent.
     */
    private fun getHomeData(): HomeData? {
        val str = SPUtil.getString("HomeData") ?: return null
        if (str.isEmpty()) return null
        val jsonObject = JSONObject(str)
        val dataStr = jsonObject.opt("data")
        return Gson().fromJson(dataStr?.toString(), HomeData::class.java)
    }

    private fun initView() {
        // 提交
        findViewById<Button>(R.id.issue_commit).setOnClickListener {
            val suggestion = findViewById<EditText>(R.id.issue_content).text.toString()
            val deviceId = getSelectDeviceId()
            val suggestionType = getSelectIssueType()
            // Only the device type (position 0, code 00) needs a device; for example, with no
            // cached devices the id is null and the toast stops the submit.
            if (suggestionType == "00") {
                if (deviceId.isNullOrEmpty()) {
                    showToast("选择的问题类型为设备，请确保设备列表内有设备")
                    return@setOnClickListener
                }
                addUserSuggestion(deviceId, suggestion, suggestionType)
            } else {
                // Other types send no device id, even if one is selected in the device spinner.
                addUserSuggestion(null, suggestion, suggestionType)
            }

        }
        // 监听内容变化
        findViewById<EditText>(R.id.issue_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // For example, 0 or 141 characters disable commit, while 1 to 140 enable it.
                    if (it.length > maxTextLength || it.isEmpty()) {
                        findViewById<Button>(R.id.issue_commit).isEnabled = false
                    } else if (it.length <= maxTextLength) {
                        findViewById<Button>(R.id.issue_commit).isEnabled = true
                    }
                    // Shows the current count against the limit, such as 12/140.
                    findViewById<TextView>(R.id.issue_content_length).text =
                        "${s?.length ?: 0}/140"
                }
            }

        })
        // 设置下拉框变化监听
        val showSpinner = findViewById<Spinner>(R.id.issue_spinner_type)
        showSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the device type, so the device picker is shown only for it.
                if (position == 0) {
                    findViewById<FrameLayout>(R.id.fl_issue_device).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.fl_issue_device).visibility = View.GONE
                }
            }

        }
    }

    /**
     * @description 获取 当前下拉框 选择的设备id
     **/
    private fun getSelectDeviceId(): String? {
        // The cache is read again here, and the spinner position indexes deviceVOList, which
        // matches the spinner only while the cached list is unchanged since initDeviceSpinnerData.
        var homeData = getHomeData()
        return if (homeData != null && homeData.deviceVOList.isNotEmpty()) {
            var showSpinner = findViewById<Spinner>(R.id.issue_spinner_device)
            homeData.deviceVOList[showSpinner.selectedItemPosition].deviceId
        } else {
            null
        }
    }

    private fun getSelectIssueType(): String {
        val showSpinner = findViewById<Spinner>(R.id.issue_spinner_type)
        // Positions outside 0 to 2 yield an empty code.
        return when (showSpinner.selectedItemPosition) {
            0 -> {
                "00"
            }
            1 -> {
                "10"
            }
            2 -> {
                "20"
            }
            else -> ""
        }
    }

    private fun addUserSuggestion(deviceId: String?, suggestion: String, suggestionType: String?) {
        // Loading stays visible until the view model reports a result; success closes the screen,
        // while failure leaves the form so the user can retry.
        showLoading()
        viewModel.addUserSuggestion(
            deviceId = deviceId,
            suggestion = suggestion,
            suggestionType = suggestionType
        ).observe(this, Observer {
            if (it) {
                showToast("提交成功")
                finish()
            } else {
                showToast("提交失败,请重试")
            }
            hideLoading()
        })
    }

    private fun initNavBar() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("问题反馈")
        // The back button behaves like the system back action.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()
            ?.setImageResource(R.drawable.ic_back_black)
    }
}
