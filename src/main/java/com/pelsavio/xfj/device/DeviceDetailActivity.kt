/*
 * Shows one device's details, lets the user rename, share, upgrade, read instructions for or
 * delete it, and reports changes back to the caller. onCreate reads the DeviceInfo extra first,
 * because every init step uses it. initView fills the rows from that copy at once, and initData
 * then overwrites them from DeviceViewModel's LiveData. Renames and deletions also return LiveData
 * results, and their outcome reaches the caller through setResult as a "result" or "isUnbind"
 * flag. Every dialog is built the same way: an inflated custom layout, a transparent window
 * background, 75% of the screen width, and no dismissal on an outside touch.
 */
package com.pelsavio.xfj.device

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.CustomData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.upgrade.UpgradeActivity
import com.pelsavio.xfj.web.WebActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceDetailActivity : DiBaseActivity() {
    /**
     * URL for the usage page, set by initInstructions from cached or fetched CustomData; it stays
     * null until one of those sources delivers, and the detail_use click passes whatever it holds
     * at that moment.
     */
    private var instructions: String? = null
    /**
     * Becomes true once a successful rename has reloaded the device; onBackPressed returns it
     * under "result".
     */
    private var isEditDeviceName = false
    private lateinit var viewModel: DeviceViewModel
    /**
     * Set to true only just before finishing after a successful delete, and then sent as
     * "isUnbind".
     */
    private var isUnbind = false
    private lateinit var deviceInfo: DeviceInfo
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_device)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // Callers must put a DeviceInfo under "deviceInfo"; if the extra is missing, this non-null
        // cast throws.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // initView runs before initData, so the intent's values show until the fetched device
        // arrives and replaces them.
        initNav()
        initView()
        initEvents()
        initData()
        initInstructions()
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("设备详情")
        findViewById<DiNavigationBar>(R.id.nav_bar)
            .setNavListener({ onBackPressed() }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()
            ?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
            ?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    /**
     * Observes a fresh copy of the device, and only non-null results touch the UI. pid is written
     * only when it is non-null, so a null pid leaves the row as it was. bind == 0 hides the share
     * row and its divider, and any other value shows them, the same rule initView applies.
     */
    private fun initData() {
        viewModel.getUserDevice(deviceInfo.deviceId).observe(this, Observer {
            if (null != it) {
                findViewById<DiCommonItem>(R.id.detail_name).rightText = it.deviceName
                findViewById<DiCommonItem>(R.id.detail_mac).rightText = it.mac
                findViewById<DiCommonItem>(R.id.detail_type).rightText = it.model
                if (it.pid != null) {
                    findViewById<DiCommonItem>(R.id.detail_pid).rightText = it.pid
                }
                if (it.bind != 0) {
                    findViewById<DiCommonItem>(R.id.detail_share).visibility = View.VISIBLE
                    findViewById<View>(R.id.detail_share_line).visibility = View.VISIBLE
                } else {
                    findViewById<DiCommonItem>(R.id.detail_share).visibility = View.GONE
                    findViewById<View>(R.id.detail_share_line).visibility = View.GONE
                }
            }
        })
    }

    private fun initInstructions() {
        // A JSON string stored in SPUtil under the model key takes precedence; only when nothing
        // is stored is the data fetched with getBySubType, whose customData string is parsed the
        // same way. The fetched value is not written back to SPUtil here.
        val betweenData: String? = SPUtil.getString(deviceInfo.model)
        if (betweenData != null) {
            val data = Gson().fromJson(betweenData, CustomData::class.java)
            instructions = data.instructions
        } else {
            viewModel.getBySubType(deviceInfo.model).observe(this, Observer {
                if (null != it) {
                    val data = Gson().fromJson(it.customData, CustomData::class.java)
                    instructions = data.instructions
                }
            })
        }
    }

    private fun initView() {
        // Makes the MAC selectable for copying; name and type come from the intent right away,
        // while MAC and pid appear only once initData delivers.
        findViewById<DiCommonItem>(R.id.detail_mac).rightView?.setTextIsSelectable(true);
        findViewById<DiCommonItem>(R.id.detail_name).rightText = deviceInfo.deviceName
        findViewById<DiCommonItem>(R.id.detail_type).rightText = deviceInfo.model
        if (deviceInfo.bind != 0) {
            findViewById<DiCommonItem>(R.id.detail_share).visibility = View.VISIBLE
            findViewById<View>(R.id.detail_share_line).visibility = View.VISIBLE
        } else {
            findViewById<DiCommonItem>(R.id.detail_share).visibility = View.GONE
            findViewById<View>(R.id.detail_share_line).visibility = View.GONE
        }
    }

    private fun initEvents() {
        // A tap deletes the device only; a long press deletes it and clears its data. Returning
        // true consumes the long press, so no click fires after it.
        findViewById<MaterialButton>(R.id.detail_delete).setOnClickListener {
            showIsDeleteDialog()
        }
        findViewById<MaterialButton>(R.id.detail_delete).setOnLongClickListener {
            showClearDataDialog();
            true
        }

        findViewById<DiCommonItem>(R.id.detail_firmware).setOnClickListener {
            startActivity(Intent(this, UpgradeActivity::class.java).apply {
                putExtra("deviceId", deviceInfo.deviceId)
            })
        }
        findViewById<DiCommonItem>(R.id.detail_share).setOnClickListener {
            startActivity(Intent(this, DeviceShareActivity::class.java).apply {
                putExtra("deviceInfo", deviceInfo)
            })
        }
        findViewById<DiCommonItem>(R.id.detail_name).setOnClickListener {
            // Renaming is allowed only when bind is non-zero; bind 0 is treated as a shared device
            // and just gets a toast.
            if (deviceInfo.bind != 0) {
                showUpdateDeviceNameDialog()
            } else {
                showToast("共享设备不允许修改名称")
            }
        }
        findViewById<DiCommonItem>(R.id.detail_use).setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra(RouteKeys.URL.name, instructions)
                putExtra("title", "产品使用说明")
            })
        }
    }

    /**
     * Confirmation for delete-and-clear: confirm dismisses first and then starts
     * deleteUserDeviceAndCleanData, while cancel only dismisses.
     */
    private fun showClearDataDialog() {
        val dialogBuilder =
            AlertDialog.Builder(this)
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        dialogBuilder.setView(dialogView)
        val titleView = dialogView.findViewById<TextView>(R.id.title)
        val contentView = dialogView.findViewById<TextView>(R.id.content)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)

        titleView.text = "温馨提示"
        contentView.text = "是否删除设备并清除数据？"
        val alertDialog = dialogBuilder.create()
        // Removes the default window background, so only the inflated layout's own drawing shows.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        cancel.setOnClickListener {
            alertDialog.dismiss()
        }
        confirm.setOnClickListener {
            alertDialog.dismiss()
            deleteUserDeviceAndCleanData()
        }


        // Sizing is applied after show(). For example, a 1080 px wide screen gives 1080 × 0.75 =
        // 810 px.
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val params = alertDialog.window!!.attributes
        params.width = (width * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.window!!.attributes = params
    }


    /**
     * Re-fetches the device after a successful rename, updates only the name row and sets
     * isEditDeviceName, so going back reports result true.
     */
    fun updateDevice() {
        viewModel.getUserDevice(deviceInfo.deviceId).observe(this, Observer {
            runOnUiThread {
                if (null != it) {
                    findViewById<DiCommonItem>(R.id.detail_name).rightText = it.deviceName
                    isEditDeviceName = true
                }
            }
        })
    }

    override fun onBackPressed() {
        // The nav bar's back listener also ends up here. The result is always RESULT_OK; only the
        // "result" flag tells the caller whether the name changed.
        var intent = Intent()
        intent.putExtra("result", isEditDeviceName)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Same layout and flow as showClearDataDialog, but confirm calls deleteDevice, which leaves
     * the data in place.
     */
    private fun showIsDeleteDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        dialogBuilder.setView(dialogView)
        val titleView = dialogView.findViewById<TextView>(R.id.title)
        val contentView = dialogView.findViewById<TextView>(R.id.content)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)

        titleView.text = "温馨提示"
        contentView.text = "是否删除设备？"
        val alertDialog = dialogBuilder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        cancel.setOnClickListener { alertDialog.dismiss() }
        confirm.setOnClickListener {
            alertDialog.dismiss()
            deleteDevice()
        }
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val params = alertDialog.window!!.attributes
        params.width = (width * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.window!!.attributes = params
    }


    /**
     * The current name is shown only as a hint, or a prompt when it is null or empty; the field
     * starts blank, so confirming without typing counts as empty.
     */
    private fun showUpdateDeviceNameDialog() {
        val dialogBuilder =
            AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        dialogBuilder.setView(dialogView)
        val edittext = dialogView.findViewById<InputItemLayout>(R.id.editText)
        val titleView = dialogView.findViewById<TextView>(R.id.title)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)
        if (deviceInfo.deviceName == null || deviceInfo.deviceName?.isEmpty()!!) {
            edittext.editText.hint = "请输入修改设备名"
        } else {
            edittext.editText.hint = deviceInfo.deviceName
        }
        titleView.text = "修改设备名称"
        val alertDialog = dialogBuilder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        cancel.setOnClickListener {
            alertDialog.dismiss()
        }

        confirm.setOnClickListener {
            var newName = edittext.editText.text.toString()

            // Empty input shows an error dialog and keeps the rename dialog open;
            // return@setOnClickListener leaves only this listener. Whitespace-only text is not
            // empty and passes.
            if (newName.isEmpty()) {
                showDialog("设备名称不能为空")
                return@setOnClickListener
            }
            // The dialog is dismissed right after the request starts, before the result arrives.
            // On success, updateDevice reloads the name; on failure, a retry message appears.
            viewModel.updateDevice(deviceInfo.deviceId, newName).observe(this, Observer {
                if (it) {
                    updateDevice()
                } else {
                    showDialog("修改失败，请重试")
                }
            })
            alertDialog.dismiss()
        }


        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val params = alertDialog.window!!.attributes
        params.width = (width * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.window!!.attributes = params
    }

    /**
     * On success, returns "isUnbind" = true with RESULT_OK and finishes. On failure, shows an
     * error dialog and stays on the screen.
     */
    private fun deleteUserDeviceAndCleanData() {
        viewModel.deleteUserDeviceAndCleanData(deviceInfo.deviceId)
            .observe(this, Observer {
                if (it) {
                    isUnbind = true
                    var intent = Intent()
                    intent.putExtra("isUnbind", isUnbind)
                    setResult(RESULT_OK, intent)
                    finish()
                } else {
                    showDialog("删除失败")
                }
            })
    }

    /**
     * Same result handling as deleteUserDeviceAndCleanData but calls the view model's
     * deleteDevice; both give the caller the same "isUnbind" flag.
     */
    private fun deleteDevice() {
        viewModel.deleteDevice(deviceInfo.deviceId).observe(this, Observer {
            if (it) {
                isUnbind = true
                var intent = Intent()
                intent.putExtra("isUnbind", isUnbind)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                showDialog("删除失败")
            }
        })
    }


    /**
     * A message dialog with a single confirm button that only dismisses it; it is used for
     * validation and request failures.
     */
    private fun showDialog(toastStr: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        dialogBuilder.setView(dialogView)
        val tv_content = dialogView.findViewById<TextView>(R.id.tv_content)
        val tv_confirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val alertDialog = dialogBuilder.create()
        tv_content.text = toastStr
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        tv_confirm.setOnClickListener {
            alertDialog.dismiss()
        }
        // Uses the same 75% width and no outside-touch cancel as the other dialogs, applied after
        // show().
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val params = alertDialog.window!!.attributes
        params.width = (width * 0.75).toInt()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.window!!.attributes = params
    }

}
