/*
 * Renders one device as a RecyclerView cell on the home tab and turns touches on it into actions.
 * Each bind first fills the views from the DeviceInfo (name, network icon, switch state, status
 * text and sharing label) and then installs the listeners. Toggling the switch sends a command
 * through DeviceViewModel and observes the reply with the fragment as lifecycle owner. A tap opens
 * the control screen for the device type, and a long press posts the device as sticky data on the
 * deviceItem bus channel.
 */
package com.pelsavio.xfj.home

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ext.showToast
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.enums.NetworkType
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.jhq.JhqDeviceActivity
import com.pelsavio.xfj.device.control.kt.KTDeviceActivity
import com.pelsavio.xfj.device.control.xdj.XdjDeviceActivity
import com.pelsavio.xfj.device.control.xfj.XfjDeviceActivity
import com.pelsavio.xfj.device.model.DeviceInfo
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.ui.item.DiDataItem

/**
 * Bound to a single DeviceInfo for its lifetime. The fragment gives access to the hosting activity
 * and also serves as the lifecycle owner for command replies.
 */
class DeviceItem(context: HomeTabFragment, viewModel: DeviceViewModel, private val deviceInfo: DeviceInfo) :
    DiDataItem<DeviceInfo, DeviceItem.DeviceItemHolder>(deviceInfo) {

    private var mContext = context

    private var mDeviceViewModel: DeviceViewModel = viewModel

    override fun onCreateViewHolder(parent: ViewGroup): DeviceItemHolder {
        val layout = LayoutInflater.from(parent.context).inflate(getItemLayoutRes(), parent, false)
        return DeviceItemHolder(layout)
    }

    override fun getSpanSize(): Int = 1

    override fun getItemLayoutRes(): Int = R.layout.main_recycler_view_item

    /**
     * Filling runs before listenEvents, so the isChecked assignments in bindDataToView are not
     * seen by this item's listener. A listener left on a recycled holder from an earlier bind is
     * still stopped by its isPressed check.
     */
    override fun onBindData(holder: DeviceItemHolder, position: Int) {
        holder.deviceSwitch.tag = deviceInfo
        bindDataToView(holder, deviceInfo)
        listenEvents(holder, deviceInfo)
    }

    private fun listenEvents(holder: DeviceItemHolder, deviceInfo: DeviceInfo) {
        holder.deviceSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // only react to user presses, not programmatic changes
            if (buttonView != null && !buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            if (isChecked) {
                toggleDeviceSwitch(deviceInfo.deviceId, "0101", holder.deviceSwitch)
            } else {
                toggleDeviceSwitch(deviceInfo.deviceId, "0100", holder.deviceSwitch)
            }
        }
        holder.root.setOnLongClickListener {
            DiDataBus.with("deviceItem").postStickyData(deviceInfo)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        holder.root.setOnClickListener {
            // Only the four known product types map to a control screen. Any other deviceType
            // yields null, and the user gets a toast asking them to upgrade instead of a launch.
            val intent =
                when (deviceInfo.deviceType) {
                    ProductType.PRODUCT_TYPE_XFJ.productType -> {
                        Intent(mContext.requireActivity(), XfjDeviceActivity::class.java)
                    }
                    ProductType.PRODUCT_TYPE_JHQ.productType -> {
                        Intent(mContext.requireActivity(), JhqDeviceActivity::class.java)
                    }
                    ProductType.PRODUCT_TYPE_XDJ.productType -> {
                        Intent(mContext.requireActivity(), XdjDeviceActivity::class.java)
                    }
                    ProductType.PRODUCT_TYPE_KT.productType -> {
                        Intent(mContext.requireActivity(), KTDeviceActivity::class.java)
                    }
                    else -> {
                        null
                    }
                }
            if (intent == null) {
                showToast("当前版本不支持，请升级最新版本")
                return@setOnClickListener
            }
            intent.putExtra("deviceInfo", deviceInfo)
            // Started from the activity rather than the fragment, so the result for REQUEST_DEVICE
            // is delivered to the activity's onActivityResult.
            mContext.requireActivity().startActivityForResult(
                intent,
                HomeActivity.REQUEST_DEVICE
            )
        }
    }

    private fun toggleDeviceSwitch(deviceId: String, action: String, deviceSwitch: CheckBox) {
        // The reply is read three ways. True leaves the switch as the user set it. False shows a
        // network-error toast. Any non-Boolean value, null included, shows a device-offline toast.
        // Both failure cases force the switch unchecked, even when the user had just turned it
        // off.
        mDeviceViewModel.sendCommand(deviceId, action).observe(mContext, Observer {
            if (it is Boolean && it) {
            } else if (it is Boolean && !it) {
                showToast("网络错误")
                deviceSwitch.isChecked = false
            } else {
                showToast("设备已离线")
                deviceSwitch.isChecked = false
            }
        })
    }

    private fun getDeviceBindStatus(deviceInfo: DeviceInfo): String {
        return when {
            // A bind value of 0 labels the device as shared (共享); any other value shows no label.
            deviceInfo.bind != 0 -> ""
            else -> "共享"
        }
    }

    private fun bindDataToView(holder: DeviceItemHolder, deviceInfo: DeviceInfo) {
        holder.deviceName.text = deviceInfo.deviceName
        holder.deviceWifi.setImageResource(getImageResource(deviceInfo))
        // The switch mirrors open == "01" only when online is exactly "10"; any other online value
        // shows it off.
        if (deviceInfo.online == "10") {
            holder.deviceSwitch.isChecked = deviceInfo.open == "01"
        } else {
            holder.deviceSwitch.isChecked = false
        }
        // With a null or empty icon URL nothing is loaded, so the image view keeps whatever it
        // already showed.
        if (!deviceInfo.deviceIcon.isNullOrEmpty()) {
            holder.deviceIcon.loadUrl(deviceInfo.deviceIcon!!, R.drawable.ic_load_error)
        }
        // Active errors take priority over the power and air-quality text. Here only online ==
        // "00" counts as offline, so any other online value, even one that is not "10", shows the
        // error text in red with the error icon.
        if (getDeviceErrorStatus().isNotEmpty()) {
            if (deviceInfo.online == "00") {
                holder.deviceError.visibility = View.GONE
                holder.deviceStatus.text = "已离线"
                holder.deviceStatus.setTextColor(Color.parseColor("#A6AAB8"))
            } else {
                holder.deviceError.visibility = View.VISIBLE
                holder.deviceStatus.text = getDeviceErrorStatus()
                holder.deviceStatus.setTextColor(Color.parseColor("#FF3636"))
            }
        } else {
            holder.deviceError.visibility = View.GONE
            // Offline is checked before power state, so an offline device reads 已离线 even when open
            // is "00".
            when {
                deviceInfo.online == "00" -> {
                    holder.deviceStatus.text = "已离线"
                    holder.deviceStatus.setTextColor(Color.parseColor("#A6AAB8"))
                }
                deviceInfo.open == "00" -> {
                    holder.deviceStatus.text = "已关机"
                    holder.deviceStatus.setTextColor(Color.parseColor("#838A9D"))
                }
                else -> {
                    holder.deviceStatus.text = getAirQuality(deviceInfo.airQuality, holder.deviceStatus)
                }
            }
        }
        holder.deviceBind.text = getDeviceBindStatus(deviceInfo)
    }

    /**
     * Joins every error entry whose status is "01" as "(code) desc" followed by two spaces. For
     * example, active entries with codes E1 and E2 give "(E1) a  (E2) b  ". An absent map, or no
     * active entry, returns an empty string, which bindDataToView treats as no error. It reads the
     * field, not the DeviceInfo passed to bindDataToView.
     */
    private fun getDeviceErrorStatus(): String {
        var error = ""
        deviceInfo.deviceErrorHashMap?.let {
            val iterator: MutableIterator<MutableMap.MutableEntry<String, MqttDeviceError>> = it.iterator()
            while (iterator.hasNext()) {
                val (_, value) = iterator.next()
                if (value.status == "01") {
                    error = error + "(" + value.code + ") " + value.desc + "  "
                }
            }
        }
        return error
    }

    /**
     * Picks the icon from two tests. Online exactly "10" chooses the colored version over the grey
     * one, and a 4G netType chooses the 4G icon over the Wi-Fi one.
     */
    private fun getImageResource(deviceInfo: DeviceInfo) =
        if (deviceInfo.online == "10") {
            if (deviceInfo.netType == NetworkType.NETWORK_4G.networkType) {
                R.drawable.ic_4g_blue
            } else {
                R.drawable.ic_home_wifi
            }
        } else {
            if (deviceInfo.netType == NetworkType.NETWORK_4G.networkType) {
                R.drawable.ic_4g_grey
            } else {
                R.drawable.ic_home_wifi_gray
            }
        }

    /**
     * Maps the three known TVOC command values to a label and a text color. Null or any other
     * value returns 已开机 and leaves the color untouched, so the view keeps the color from its
     * previous bind.
     */
    private fun getAirQuality(airQuality: String?, deviceStatus: TextView?): String {
        return airQuality?.let {
            when (it) {
                XfjCommand.XFJ_TVOC_01.command -> {
                    deviceStatus?.setTextColor(Color.parseColor("#00b9dc"))
                    "空气清新"
                }
                XfjCommand.XFJ_TVOC_02.command -> {
                    deviceStatus?.setTextColor(Color.parseColor("#FFB536"))
                    "空气良好"
                }
                XfjCommand.XFJ_TVOC_03.command -> {
                    deviceStatus?.setTextColor(Color.parseColor("#FF3636"))
                    "空气污浊"
                }
                else -> "已开机"
            }
        } ?: run { "已开机" }
    }

    /**
     * Looks up each child view once per holder, so later binds reuse the same references.
     */
    class DeviceItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: LinearLayout = itemView.findViewById(R.id.main_device_root)
        val deviceName: TextView = itemView.findViewById(R.id.main_device_name)
        val deviceIcon: ImageView = itemView.findViewById(R.id.main_device_icon)
        val deviceSwitch: CheckBox = itemView.findViewById(R.id.main_device_switch)
        val deviceStatus: TextView = itemView.findViewById(R.id.main_device_status)
        val deviceBind: TextView = itemView.findViewById(R.id.main_device_bind)
        val deviceWifi: ImageView = itemView.findViewById(R.id.main_device_wifi)
        val deviceError: ImageView = itemView.findViewById(R.id.main_device_error)
    }
}
