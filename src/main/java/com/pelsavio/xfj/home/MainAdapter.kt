/*
 * Shows the home screen's list of user groups and single devices in a RecyclerView and sends
 * on/off commands for them. setData flattens a HomeData into HomeModel rows, with groups first and
 * then devices, and keeps the HomeData for later lookups. onBindViewHolder draws each row with a
 * group or device branch, then overlays any fault text. Commands and group edits go through
 * ApiFactory callbacks, and the results come back as LiveData observed on the activity or as
 * OnItemClickListener calls. setData must run before any group row is bound, because group binding
 * reads homeData.
 */
package com.pelsavio.xfj.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ext.showToast
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.api.DeviceApi
import com.pelsavio.xfj.device.model.CustomData
import com.pelsavio.xfj.device.model.Device
import com.pelsavio.xfj.device.model.DeviceError
import com.pelsavio.xfj.device.model.SubTypeData
import com.pelsavio.xfj.group.api.GroupApi
import com.pelsavio.xfj.home.model.Group
import com.pelsavio.xfj.home.model.HomeData
import com.google.gson.Gson
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

/**
 * Adapter holding both groups and devices in one flat list, so one row layout serves both kinds
 * and the isGroup flag picks the branch.
 */
class MainAdapter(context: MainActivity) : RecyclerView.Adapter<MainAdapter.ViewHolder>() {
    /**
     * Serves as the LifecycleOwner for the LiveData returned by the command methods, so observers
     * stop with the activity.
     */
    val activity: MainActivity = context

    //首页界面Model
    val dataList: MutableList<HomeModel> = mutableListOf()

    /**
     * Optional callbacks; while unset, clicks and refresh requests do nothing.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Set by setData and read by group binding and the id lookups; it stays null until the first
     * setData call.
     */
    private var homeData: HomeData? = null

    fun mergeItemToGroup(fromPosition: Int, toPosition: Int) {
        val fromItem = dataList[fromPosition]
        val toItem = dataList[toPosition]
    }

    /**
     * 合并设备
     *
     * @param fromItem 操作设备 上面的
     * @param toItem   底部的
     */
    private fun addDeviceToNewGroup(fromItem: HomeModel, toItem: HomeModel) {
        // Both ids go to the server so the two rows are put into a newly created group together.
        val deviceIds = arrayOf(fromItem.id, toItem.id)
        ApiFactory.create(GroupApi::class.java)
            .addDeviceToNewGroup(deviceIds, "创建分组2").enqueue(object : DiCallback<Any> {
                override fun onFailed(throwable: Throwable) {

                }

                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        // On success, both rows leave the local list and the listener is asked to
                        // refresh, so the new group comes from fresh data rather than being built
                        // locally.
                        dataList.remove(fromItem)
                        dataList.remove(toItem)
                        notifyDataSetChanged()
                        listener?.refreshUI(true)
                    }
                }

            })
    }

    /**
     * 添加设备到分组
     */
    private fun addDeviceToGroup(fromItem: HomeModel, toItem: HomeModel) {
        // Only the dragged row's id is sent; the target row's id is the group to join.
        val deviceIds = arrayOf(fromItem.id)
        ApiFactory.create(GroupApi::class.java)
            .addDeviceToGroup(deviceIds, toItem.id)
            .enqueue(object : DiCallback<Any> {

                override fun onFailed(throwable: Throwable) {
                }

                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        dataList.remove(fromItem)
                        notifyDataSetChanged()
                        listener?.refreshUI(true)
                    }
                }
            })
    }

    /**
     * One row of the list. For groups, online and open are empty, meshCycle is -1 and desc holds
     * the device count. For devices, desc holds the air-quality code.
     */
    data class HomeModel(
        val id: String,
        val model: String,
        val name: String,
        val isGroup: Boolean,
        val desc: String,
        val sort: Int,
        val online: String,
        val open: String,
        val deviceErrorData: String,
        val meshCycle: Int
    )

    fun setData(homeData: HomeData) {
        /**
         * Clears the list first, so repeated calls replace the rows rather than append to them.
         */
        dataList.clear()
        this.homeData = homeData
        /**
         * Groups are added before devices, so every group row sits above every device row whatever
         * their sort values.
         */
        homeData.userGroupVOList.forEach {
            val deviceErrorData = getDeviceErrorData(it.deviceErrorDataVO)
            val item = HomeModel(
                it.userGroupId,
                it.deviceVOList.firstOrNull()?.model ?: "",
                it.groupName,
                true,
                "${it.deviceVOList.size}个设备",
                it.sort,
                "",
                "",
                deviceErrorData,
                -1
            )
            dataList.add(item)
        }

        homeData.deviceVOList.forEach {
            val deviceErrorData = getDeviceErrorData(it.deviceErrorDataVO)

            // 空气质量为空时按 "01" 处理
            val item = HomeModel(
                it.deviceId, it.model, it.deviceName, false,
                it.airQuality?.takeIf { quality -> quality.isNotEmpty() } ?: "01",
                it.sort, it.online, it.open, deviceErrorData, it.meshCycle
            )
            dataList.add(item)
        }
        notifyDataSetChanged()
    }

    /**
     * Starts from a neutral "powered on" text in the hint colour and keeps it for any code other
     * than 01, 02 or 03. The open, online and fault checks that run later can still overwrite it.
     */
    private fun showAirQualityDesc(holder: ViewHolder, airQuality: String) {
        holder.deviceStatus.text = "设备已开机"
        holder.deviceStatus.setTextColor(
            ContextCompat.getColor(holder.itemView.context, R.color.color_hint)
        )
        when (airQuality) {
            "01" -> {
                holder.deviceStatus.text = "空气清新"
                holder.deviceStatus.setTextColor(Color.parseColor("#00b9dc"))
            }
            "02" -> {
                holder.deviceStatus.text = "空气良好"
                holder.deviceStatus.setTextColor(Color.parseColor("#FFB536"))
            }
            "03" -> {
                holder.deviceStatus.text = "空气污浊"
                holder.deviceStatus.setTextColor(Color.parseColor("#FF3636"))
            }
        }
    }

    /**
     * Only the first field equal to "10", in the order checked here, is reported. For example, if
     * both co2Error and pm25Error are "10", only the CO2 message appears. No match gives an empty
     * string, which the status step reads as "no fault".
     */
    private fun getDeviceErrorData(deviceErrorDataVO: DeviceError): String {
        val sb = StringBuilder()
        if (deviceErrorDataVO.co2Error == "10")
            sb.append("CO2传感器故障")
        else if (deviceErrorDataVO.exhaustError == "10")
            sb.append("排风电机故障")
        else if (deviceErrorDataVO.mainDoorError == "10")
            sb.append("主机柜门未关闭故障")
        else if (deviceErrorDataVO.motorError == "10")
            sb.append("新风电机故障")
        else if (deviceErrorDataVO.pm25Error == "10")
            sb.append("PM2.5传感器故障")
        else if (deviceErrorDataVO.powerDisplayError == "10")
            sb.append("电源板与显示板之间通讯故障")
        else if (deviceErrorDataVO.stepError == "10")
            sb.append("步进电机故障")
        else if (deviceErrorDataVO.temperatureError == "10")
            sb.append("室外温度传感器故障")

        return sb.toString()
    }

    /**
     * Holds both the group controls (deviceOff and deviceOn) and the device controls (deviceSwitch
     * and deviceWifi). Every bind sets their visibility again, so a recycled view never keeps the
     * other kind's layout.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: LinearLayout = itemView.findViewById(R.id.main_device_root)
        val deviceName: TextView = itemView.findViewById(R.id.main_device_name)
        val deviceIcon: ImageView = itemView.findViewById(R.id.main_device_icon)
        val deviceOff: CheckBox = itemView.findViewById(R.id.main_device_off)
        val deviceOn: CheckBox = itemView.findViewById(R.id.main_device_on)
        val deviceSwitch: CheckBox = itemView.findViewById(R.id.main_device_switch)
        val deviceStatus: TextView = itemView.findViewById(R.id.main_device_status)
        val deviceWifi: ImageView = itemView.findViewById(R.id.main_device_wifi)
        val deviceError: ImageView = itemView.findViewById(R.id.main_device_error)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.main_recycler_view_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The order of steps matters. The group or device branch writes the status first, and the
     * fault step runs last so a fault message replaces it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataList[position]
        holder.deviceName.text = data.name

        if (data.isGroup)
            inflaterGroupData(holder, data)
        else
            inflaterDeviceData(holder, data)
        inflaterDeviceStatus(data, holder)

        // The click listener is attached again on each bind, so it always reports the row's
        // current id and kind.
        holder.root.setOnClickListener {
            listener?.onClickItem(data.isGroup, data.id)
        }
    }

    /**
     * A non-empty fault string shows the error icon and replaces the status text in red. An empty
     * one hides the icon and leaves the earlier status as it was.
     */
    private fun inflaterDeviceStatus(data: HomeModel, holder: ViewHolder) {
        if (data.deviceErrorData.isNotEmpty()) {
            holder.deviceError.visibility = View.VISIBLE

            holder.deviceStatus.text = data.deviceErrorData
            holder.deviceStatus.setTextColor(Color.parseColor("#FF3636"))
        } else
            holder.deviceError.visibility = View.GONE
    }

    private fun inflaterDeviceData(holder: ViewHolder, data: HomeModel) {
        // The switch has already toggled when this runs, so isChecked is the new wanted state. If
        // the LiveData posts false, the switch flips back. A success, or a failure that posts
        // nothing, leaves it as the user set it.
        holder.deviceSwitch.setOnClickListener {
            if (holder.deviceSwitch.isChecked) {
                // Sends "0101" when the switch is now checked and "0100" when it is not.
                sendDeviceCommand(data.id, "0101").observe(activity, Observer {
                    if (!it) {
                        holder.deviceSwitch.isChecked = false
                    }
                })
            } else {
                sendDeviceCommand(data.id, "0100").observe(activity, Observer {
                    if (!it) {
                        holder.deviceSwitch.isChecked = true
                    }
                })
            }
        }

        // Air quality is written first so the power and online checks below can override it.
        showAirQualityDesc(holder, data.desc)
        // wifi icon

        if (data.open == "00") {
            holder.deviceSwitch.isChecked = false
            holder.deviceStatus.text = "设备已关机"
            holder.deviceStatus.setTextColor(Color.parseColor("#838A9D"))
            holder.deviceWifi.setImageResource(R.drawable.ic_home_wifi)
        } else if (data.open == "01") {
            holder.deviceSwitch.isChecked = true
            holder.deviceWifi.setImageResource(R.drawable.ic_home_wifi)
        }
        // 离线
        if (data.online == "00") {
            holder.deviceSwitch.isChecked = false
            holder.deviceStatus.text = "设备已离线"
            holder.deviceStatus.setTextColor(Color.parseColor("#A6AAB8"))
            holder.deviceWifi.setImageResource(R.drawable.ic_home_wifi_gray)
        }
        holder.deviceOff.visibility = View.GONE
        holder.deviceOn.visibility = View.GONE
        holder.deviceSwitch.visibility = View.VISIBLE
        holder.deviceWifi.visibility = View.VISIBLE
        // icon
        SPUtil.getString(data.model)?.let {
            val customData = Gson().fromJson(it, CustomData::class.java)
            holder.deviceIcon?.loadUrl(customData.iconUrl)
        } ?: run {
            getBySubType(data.model, holder)
        }
    }

    /**
     * Loads the icon into the holder when the response arrives, then caches customData under the
     * response's subType, so later binds of that model take the cached path.
     */
    private fun getBySubType(subType: String, holder: ViewHolder) {
        ApiFactory.create(DeviceApi::class.java)
            .getBySubType(subType)
            .enqueue(object : DiCallback<SubTypeData> {
                override fun onSuccess(response: DiResponse<SubTypeData>) {
                    if (response.successful() && response.data != null) {

                        val customData = Gson().fromJson(
                            response.data!!.customData,
                            CustomData::class.java
                        )

                        holder.deviceIcon?.loadUrl(customData.iconUrl)
                        SPUtil.putString(response.data!!.subType, response.data!!.customData)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                }
            })
    }

    /**
     * Group rows show the off and on buttons instead of the switch. The wifi icon is INVISIBLE
     * rather than GONE, so it still takes up its space in the row.
     */
    private fun inflaterGroupData(holder: ViewHolder, data: HomeModel) {
        holder.deviceOff.visibility = View.VISIBLE
        holder.deviceOn.visibility = View.VISIBLE
        holder.deviceSwitch.visibility = View.GONE
        holder.deviceWifi.visibility = View.INVISIBLE
        holder.deviceIcon.setImageResource(R.drawable.ic_group)
        // The count comes from homeData rather than the row's desc. The !! requires setData to
        // have run, which holds because group rows only come from setData. If several groups match
        // the id, the last one's count is shown.
        homeData!!.userGroupVOList.forEach { groupData ->
            if (groupData.userGroupId == data.id) {
                holder.deviceStatus.text = "${groupData.deviceVOList.size}个设备"
                holder.deviceStatus.setTextColor(Color.LTGRAY)
            }
        }
        // Group buttons only report success with a toast. A failure changes nothing on screen,
        // since there is no toggle state to undo.
        holder.deviceOff.setOnClickListener {
            sendGroupCommand("0100", data.id).observe(activity, Observer {
                if (it)
                    showToast("关闭群组设备成功")
            })
        }
        holder.deviceOn.setOnClickListener {
            sendGroupCommand("0101", data.id).observe(activity, Observer {
                if (it)
                    showToast("打开群组设备成功")
            })

        }
    }


    /**
     * Returns the first group with this id from the inline forEach, or null when there is no match
     * or setData has not run yet.
     */
    fun getGroupData(id: String): Group? {
        homeData?.let {
            it.userGroupVOList.forEach { group ->
                if (group.userGroupId == id)
                    return group
            }
        }
        return null
    }

    /**
     * Same lookup as getGroupData, but over the device list by deviceId.
     */
    fun getDeviceData(id: String): Device? {
        homeData?.let {
            it.deviceVOList.forEach { device ->
                if (device.deviceId == id)
                    return device
            }
        }
        return null
    }

    /**
     * item点击 listener
     */
    interface OnItemClickListener {
        fun onClickItem(isGroup: Boolean, id: String)
        fun refreshUI(isRefresh: Boolean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * 发送群组命令
     *
     * @param command 操作命令
     */
    internal fun sendGroupCommand(command: String, groupId: String): LiveData<Boolean> {
        // A new LiveData for each call. It gets true on success and false only when the response
        // reports the group does not exist; any other outcome, including a network failure, posts
        // nothing.
        val status = MutableLiveData<Boolean>()
        ApiFactory.create(GroupApi::class.java)
            .sendCommand(command, groupId)
            .enqueue(object : DiCallback<Any> {
                override fun onFailed(throwable: Throwable) {

                }

                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        // postValue lets the result be set from whatever thread runs the callback;
                        // observers get it on the main thread.
                        status.postValue(true)
                    } else if (response.groupNoExist()) {
                        status.postValue(false)
                    }
                }
            })
        return status
    }

    /**
     * 发送设备指令控制设备
     *
     * @param deviceId 操作的设备ID
     * @param command  操作指令
     */
    internal fun sendDeviceCommand(
        deviceId: String,
        command: String
    ): LiveData<Boolean> {
        // Same pattern as sendGroupCommand. False is posted only for an offline device, and that
        // is the one case where the device switch rolls back.
        val open = MutableLiveData<Boolean>()
        ApiFactory.create(DeviceApi::class.java)
            .sendCommand(command, deviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onFailed(throwable: Throwable) {
                }

                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        open.postValue(true)
                    } else if (response.deviceOffline()) {
                        open.postValue(false)
                    }
                }
            })

        return open
    }
}
