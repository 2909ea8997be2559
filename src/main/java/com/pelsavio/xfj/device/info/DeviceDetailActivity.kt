/*
 * Shows one device's details on a screen and lets the user rename it, delete it, link or unlink a
 * related device, and open its manual, share page or upgrade page. The DeviceInfo passed in the
 * starting intent fills the first values, and DeviceViewModel LiveData results replace them as
 * they arrive. onCreate fetches device fields, IMSI and the per-model config once; onResume
 * fetches the related device again each time the screen returns. The flags isRelation,
 * isEditDeviceName and the instruction fields are shared between the observers and the click
 * handlers. Exit paths report back through setResult with either a "result" or an "isUnbind"
 * extra.
 */
package com.pelsavio.xfj.device.info

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.RelationDeviceActivity
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.share.DeviceShareActivity
import com.pelsavio.xfj.device.upgrade.UpgradeActivity
import com.pelsavio.xfj.ui.web.WebActivity
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_detail_device.*

import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.pdf.PDFActivity
import org.ralvanix.di.ui.input.InputItemLayout

/**
 * Each server call returns LiveData observed with this activity as owner, so callbacks run on the
 * main thread and only while the activity is active.
 */
class DeviceDetailActivity : DiBaseActivity() {

    /**
     * Created in onCreate before any init method runs, because every later fetch goes through it.
     */
    private lateinit var viewModel: DeviceViewModel
    /**
     * Comes from the "deviceInfo" intent extra and is never replaced, so its deviceName and bind
     * stay as they were at launch even after a rename.
     */
    private lateinit var deviceInfo: DeviceInfo
    /**
     * Manual URL for the web page; set only when the per-model config arrives in initInstructions.
     */
    private var instructions: String? = null
    /**
     * PDF location for the manual; when it is non-empty it takes priority over instructions.
     */
    private var instructionsPDF: String? = null
    /**
     * Whether a related device is linked right now; it decides whether tapping the relation row
     * offers to unlink or opens the linking screen.
     */
    private var isRelation: Boolean = false
    /**
     * Set once a rename has been confirmed by the refetch in updateDevice, and returned to the
     * caller by onBackPressed.
     */
    private var isEditDeviceName: Boolean = false
    /**
     * Set just before finishing after a delete succeeds, and sent back as the "isUnbind" extra.
     */
    private var isUnbind: Boolean = false

    /**
     * The order matters: viewModel and deviceInfo must be set before the init methods use them,
     * and initView writes the launch values before initData can overwrite them with fetched ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_device)

        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        // The cast assumes the caller always passes a DeviceInfo under this key.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo

        initNav()
        initView()
        initEvents()
        initData()
        initInstructions()
    }

    private fun initNav() {
        nav_bar.setTitle("设备详情")
        nav_bar.setNavListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Goes through the overridden onBackPressed so the rename flag is still returned
                // to the caller.
                onBackPressed()
            }
        }, false)
        nav_bar.getBackView()?.setImageResource(R.drawable.ic_back_new)
        nav_bar.getTitleView()?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    /**
     * Refreshes the name, MAC or IMEI, model, network type, firmware versions and IMSI from two
     * separate requests, each written in when its LiveData emits.
     */
    private fun initData() {
        //初始化设备信息
        viewModel.getUserDevice(deviceInfo.deviceId!!).observe(this, Observer {
            if (it != null) {
                //获取到了设备信息
                detail_name.setRightText(it.deviceName)

                // With no MAC, the row is relabelled as IMEI, and its value is set only when an
                // IMEI exists; otherwise the row keeps its layout default.
                if (it.mac.isNullOrEmpty()) {
                    //mac无法获取
                    detail_mac.setLeftText("IMEI")
                    if (!it.imei.isNullOrEmpty()) {
                        detail_mac.setRightText(it.imei)
                    }

                } else {
                    detail_mac.setRightText(it.mac)
                }

                detail_type.setRightText(it.model)

                if (!it.netType.isNullOrEmpty()) {
                    // Only the exact code "00" picks the WiFi label and hides the IMSI row; every
                    // other non-empty code shows the 4G label and the IMSI row. An empty or null
                    // netType leaves both rows unchanged.
                    if (it.netType.equals("00")) {
                        //WiFi版本
                        detail_net_type.setRightText("WiFi版")
                        view_imsi.visibility = View.GONE
                        detail_imsi.visibility = View.GONE
                    } else {
                        detail_net_type.setRightText("4G版")
                        view_imsi.visibility = View.VISIBLE
                        detail_imsi.visibility = View.VISIBLE
                    }
                }

                if (!it.netVersion.isNullOrEmpty()) {
                    detail_net_version.setRightText(it.netVersion)
                }

                // A missing MCU version shows the fixed text "V1.0" rather than a blank.
                if (!it.mcuVersion.isNullOrEmpty()) {
                    detail_mcu_version.setRightText(it.mcuVersion)
                } else {
                    detail_mcu_version.setRightText("V1.0")
                }


            }
        })
        //获取imsi
        viewModel.getNetworkDataInfo2(deviceInfo.deviceId).observe(this, Observer {
            // The IMSI is written only when a 4G info block is present, so WiFi devices or failed
            // requests leave the row untouched.
            if (it != null) {
                it.netInfo4G?.let {
                    detail_imsi.setRightText(it.imsi)
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so returning from RelationDeviceActivity or
        // another screen refreshes the link state.
        initRelationData()
    }

    /**
     * A null result is taken to mean no linked device: isRelation becomes false and the
     * placeholder text is shown.
     */
    private fun initRelationData() {
        //初始化关联信息
        viewModel.getBindRemoteDeviceInfo(deviceInfo.deviceId!!).observe(this, Observer {
            if (it != null) {
                //获取到了关联设备
                isRelation = true
                detail_relation.setRightText(it.deviceName)
            } else {
                isRelation = false
                detail_relation.setRightText("暂无关联设备")
            }
        })
    }

    /**
     * Reads the per-model config and uses it for the manual links and to show or hide the share
     * and upgrade rows.
     */
    private fun initInstructions() {
        //初始化说明书
        viewModel.getBySubType(deviceInfo.model!!).observe(this, Observer {
            if (it != null) {
                //获取到了说明书内容
                val customConfigData = Gson().fromJson(it.customData, CustomConfigData::class.java) ?: return@Observer
                instructions = customConfigData.instructions
                instructionsPDF = customConfigData.instructionsPDF
                //判断共享功能是否启用
                showShareView(customConfigData.isNeedShare)
                //判断固件更新功能是否启用
                if (customConfigData.isNeedUpgrade) {
                    //显示固件更新
                    detail_upgrade.visibility = View.VISIBLE
                    detail_upgrade_line.visibility = View.VISIBLE
                } else {
                    //隐藏
                    detail_upgrade.visibility = View.GONE
                    detail_upgrade_line.visibility = View.GONE
                }

            }
        })
    }

    /**
     * Sharing needs two conditions: the config flag must be set and deviceInfo.bind must be
     * non-zero. For example, isShow true with bind 0 still hides the row, because a bind of 0
     * marks a device shared with this user.
     */
    private fun showShareView(isShow: Boolean) {

        if (!isShow) {
            //未启用
            detail_share.visibility = View.GONE
            detail_share_line.visibility = View.GONE
            return
        }

        //启用了共享功能,判断共享功能是否为用户共享设备
        if (deviceInfo.bind != 0) {
            //当前设备不为用户共享设备 显示共享
            detail_share.visibility = View.VISIBLE
            detail_share_line.visibility = View.VISIBLE
        } else {
            detail_share.visibility = View.GONE
            detail_share_line.visibility = View.GONE
        }
    }

    /**
     * Fills the rows from the intent's DeviceInfo straight away, so the screen has content before
     * any fetch returns.
     */
    private fun initView() {
        // Lets the user select and copy the MAC or IMEI text.
        detail_mac.rightView?.setTextIsSelectable(true)
        detail_name.setRightText(deviceInfo.deviceName)
        // Only the controller product type shows the relation row and its divider; every other
        // type hides both.
        detail_type.setRightText(deviceInfo.model)

        //判断是否是控制器
        if (deviceInfo.deviceType == ProductType.PRODUCT_TYPE_KZQ.productType) {
            //控制器 显示关联设备
            detail_relation.visibility = View.VISIBLE
            detail_relation_line.visibility = View.VISIBLE
        } else {
            //非控制器 隐藏关联设备
            detail_relation.visibility = View.GONE
            detail_relation_line.visibility = View.GONE
        }

        detail_relation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // isRelation comes from the latest relation fetch or bind/unbind result, so this
                // choice follows the last known server state.
                if (isRelation) {
                    //存在关联设备 创建Dialog
                    showUnbindRelationDialog()
                } else {
                    //不存在关联设备跳转至关联界面
                    val intent = Intent(this@DeviceDetailActivity, RelationDeviceActivity::class.java)
                    // The linking screen is asked for devices of the XFJ product type, and this
                    // device's id is passed along with it.
                    intent.putExtra("deviceType", ProductType.PRODUCT_TYPE_XFJ.productType)
                    intent.putExtra("deviceId", deviceInfo.deviceId)
                    // Request code 100 must match the check in onActivityResult, which starts the
                    // bind.
                    startActivityForResult(intent, 100)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 100 triggers binding; a cancelled picker changes nothing.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The picked device comes back under the same "deviceInfo" key that this activity
            // reads at launch.
            val deviceInfoRelation = data?.getSerializableExtra("deviceInfo") as DeviceInfo
            //调用绑定
            bindRelationDevice(deviceInfoRelation)
        }
    }

    /**
     * Links the picked device (first argument) to this device (second). The result has three
     * outcomes: true updates the row and flag, false shows a network error, and any other value is
     * turned into text with toString and shown in a dialog.
     */
    private fun bindRelationDevice(info: DeviceInfo) {
        viewModel.bindRemoteDevice(info.deviceId!!, deviceInfo.deviceId!!).observe( this , Observer { result ->
            if (result == true) {
                // The row is updated from the picked device's name straight away, without a new
                // relation fetch.
                showToast("关联成功")
                isRelation = true
                detail_relation.setRightText(info.deviceName)
            } else if (result == false) {
                //网络错误
                showToast("网络错误")
            } else {
                //错误提示
                showCustomDialog(result.toString(), false)
            }
        })
    }

    /**
     * Uses the same three-way result handling as bindRelationDevice; on success it resets the flag
     * and shows the placeholder text.
     */
    private fun unbindRelationDevice() {
        viewModel.unbindRemoteDevice(deviceInfo.deviceId!!).observe( this , Observer { result ->
            if (result == true) {
                showToast("解除关联成功")
                isRelation = false
                detail_relation.setRightText("暂无关联设备")
            } else if (result == false) {
                //网络错误
                showToast("网络错误")
            } else {
                //错误提示
                showCustomDialog(result.toString(), false)
            }
        })
    }

    /**
     * A tap on the delete row offers a plain delete, while a long press offers delete plus
     * clearing the device's data.
     */
    private fun initEvents() {
        detail_delete.setOnClickListener { showIsDeleteDialog() }

        detail_delete.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                showClearDataDialog()
                // Returning true consumes the long press, so the normal click dialog does not also
                // open.
                return true
            }

        })

        // Both this row and detail_upgrade open UpgradeActivity with only the device id.
        detail_firmware.setOnClickListener {
            val intent = Intent(this@DeviceDetailActivity, UpgradeActivity::class.java)
            intent.putExtra("deviceId", deviceInfo.deviceId)
            startActivity(intent)
        }
        detail_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@DeviceDetailActivity, DeviceShareActivity::class.java)
                intent.putExtra("deviceInfo", deviceInfo)
                startActivity(intent)
            }
        })
        // Uses the same bind rule as showShareView: a bind of 0 blocks renaming with a toast
        // instead of opening the dialog.
        detail_name.setOnClickListener {
            //判断是否为共享设备
            if (deviceInfo.bind != 0) {
                //非共享设备 可以修改
                showUpdateDeviceNameDialog()
            } else {
                //共享设备不可以修改
                showToast("共享设备不允许修改名称")
            }
        }

        // Until initInstructions has delivered, both instruction fields are null, so the web
        // branch is taken with a null URL.
        detail_use.setOnClickListener {

            // Assigned in both branches before use, so it is always set when the shared title
            // extra is added.
            lateinit var intent: Intent
            // A non-empty PDF wins; an empty string counts the same as null and falls back to the
            // web page.
            if (instructionsPDF.isNullOrEmpty()) {
                intent = Intent(this@DeviceDetailActivity, WebActivity::class.java)
                intent.putExtra(RouteKeys.URL.name, instructions)
            } else {
                intent = Intent(this@DeviceDetailActivity, PDFActivity::class.java)
                intent.putExtra("PDF", instructionsPDF)
            }
            intent.putExtra("title", "产品使用说明")
            startActivity(intent)
        }
        detail_upgrade.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@DeviceDetailActivity, UpgradeActivity::class.java)
                intent.putExtra("deviceId", deviceInfo.deviceId)
                startActivity(intent)
            }
        })
    }

    /**
     * All four confirm dialogs here follow the same pattern: inflate a custom view, give the
     * window a transparent background, show the dialog, wire the buttons, then resize it.
     */
    private fun showUnbindRelationDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_text_item, null)
        builder.setView(dialogView)
        val title = dialogView.findViewById<TextView>(R.id.title)
        val content = dialogView.findViewById<TextView>(R.id.content)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)

        title.text = "温馨提示"
        content.text = "是否解除关联设备？"

        val dialog = builder.create()
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        // The dialog is dismissed first and then the unbind request is sent; its result arrives
        // later through the observer.
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //解除关联设备
                dialog.dismiss()
                unbindRelationDevice()
            }
        })

        // The width is changed after show(), once the window attributes exist, and written back so
        // it takes effect.
        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val lp = dialog.window!!.attributes
        // The width is three quarters of the screen, for example 1080 px wide gives (1080 *
        // 0.75).toInt() = 810 px.
        lp.width = (width * 0.75).toInt()
        // Touching outside does not dismiss the dialog, so only the buttons can close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    private fun showClearDataDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_text_item, null)
        builder.setView(dialogView)
        val title = dialogView.findViewById<TextView>(R.id.title)
        val content = dialogView.findViewById<TextView>(R.id.content)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)

        title.text = "温馨提示"
        content.text = "是否删除设备并清除数据？"

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //清除设备数据并删除设备
                dialog.dismiss()
                // Calls the delete-and-clear request, which finishes the activity on success.
                deleteUserDeviceAndCleanData()
            }
        })

        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    /**
     * Fetches the device again after a successful rename, so the name row shows the server's value
     * and not just what was typed.
     */
    fun updateDevice() {
        viewModel.getUserDevice(deviceInfo.deviceId!!).observe(this, Observer {
            // The observer already runs on the main thread, so this wrapper just runs the block
            // straight away.
            runOnUiThread {
                if (it != null) {
                    detail_name.setRightText(it.deviceName)
                    // The flag is set only when the refetch returns a device, so a null fetch does
                    // not report a rename to the caller.
                    isEditDeviceName = true
                }
            }
        })
    }

    /**
     * Every back exit reports RESULT_OK with the rename flag, whether or not anything changed.
     */
    override fun onBackPressed() {
        val intent = Intent()
        // The caller reads "result" to tell whether the device name changed.
        intent.putExtra("result", isEditDeviceName)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Same layout and sizing as the other confirm dialogs; confirming calls deleteDevice, which
     * removes the device without clearing its data.
     */
    private fun showIsDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_text_item, null)
        builder.setView(dialogView)
        val title = dialogView.findViewById<TextView>(R.id.title)
        val content = dialogView.findViewById<TextView>(R.id.content)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)

        title.text = "温馨提示"
        content.text = "是否删除设备？"

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //删除设备
                dialog.dismiss()
                deleteDevice()
            }
        })

        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    /**
     * The current name is shown only as a hint, not as text, so confirming with an untouched field
     * gives an empty name and is rejected.
     */
    private fun showUpdateDeviceNameDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_edit_item, null)
        builder.setView(dialogView)
        val editText = dialogView.findViewById<InputItemLayout>(R.id.editText)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val title = dialogView.findViewById<TextView>(R.id.title)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)
        // With no stored name, a fixed prompt is used as the hint instead.
        if (deviceInfo.deviceName.isNullOrEmpty()) {
            editText.editText.hint = "请输入修改设备名"
        } else {
            editText.editText.hint = deviceInfo.deviceName
        }
        title.text = "修改设备名称"

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val name = editText.editText.text.toString()
                // Empty input opens the single-button dialog and leaves the edit dialog open so
                // the user can type again.
                if (name.isEmpty()) {
                    showDialog("设备名称不能为空")
                    return
                }
                //发送修改请求
                viewModel.updateDevice(deviceInfo.deviceId!!, name).observe( this@DeviceDetailActivity , Observer {result ->
                    if (result == true) {
                        // Success does not set the name row directly; updateDevice refetches the
                        // device and sets both the row and isEditDeviceName.
                        updateDevice()
                    } else if (result == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(result.toString(), false)
                    }
                })
                // The dialog closes as soon as the request is sent, so a later error appears as a
                // toast or separate dialog after it has closed.
                dialog.dismiss()
            }
        })

        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    /**
     * On success it returns RESULT_OK with "isUnbind" true and finishes, so the caller can drop
     * the device; a false result or error text keeps the screen open.
     */
    private fun deleteUserDeviceAndCleanData() {
        viewModel.deleteUserDeviceAndCleanData(deviceInfo.deviceId!!).observe( this , Observer { result ->
            if (result == true) {
                isUnbind = true
                val intent = Intent()
                intent.putExtra("isUnbind", isUnbind)
                setResult(Activity.RESULT_OK, intent)
                // Finishing here skips onBackPressed, so the "result" rename flag is not sent on
                // this path.
                finish()
            } else if (result == false) {
                //网络错误
                showToast("网络错误")
            } else {
                //错误提示
                showCustomDialog(result.toString(), false)
            }
        })
    }

    /**
     * Same result handling and exit as deleteUserDeviceAndCleanData, but calls the plain delete
     * request.
     */
    private fun deleteDevice() {
        viewModel.deleteDevice(deviceInfo.deviceId!!).observe( this , Observer { result ->
            if (result == true) {
                isUnbind = true
                val intent = Intent()
                intent.putExtra("isUnbind", isUnbind)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else if (result == false) {
                //网络错误
                showToast("网络错误")
            } else {
                //错误提示
                showCustomDialog(result.toString(), false)
            }
        })
    }

    /**
     * A one-button message dialog using the confirm layout, sized and made non-cancelable on
     * outside touch like the others.
     */
    private fun showDialog(st: String) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_confirm_item, null)
        builder.setView(dialogView)
        val content = dialogView.findViewById<TextView>(R.id.tv_content)
        val confirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        // The dialog is created before the text is set; this works because content belongs to the
        // inflated view, which the dialog only displays.
        val dialog = builder.create()

        content.text = st

        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }
}
