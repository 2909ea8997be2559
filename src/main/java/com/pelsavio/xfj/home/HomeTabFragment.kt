/*
 * Shows one group's devices in a two-column grid, loading them page by page from GroupViewModel
 * and keeping MQTT topic subscriptions only for the items currently on screen. The group comes
 * from the fragment arguments, and group ID "0" lists all of the user's devices instead of one
 * group. Each loaded page becomes DeviceItem objects, whose icons are fetched separately and
 * redrawn in place. subscribeList records the current subscriptions: every subscribeTopic call
 * first releases the previous set and then subscribes to the visible window, and onPause releases
 * them. MQTT callbacks update the matching visible item and redraw it, while add and delete
 * messages reload the whole list.
 */
package com.pelsavio.xfj.home

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiAbsListFragment
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.group.GroupViewModel
import com.pelsavio.xfj.group.model.Group
import com.google.gson.Gson

import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.library.util.MainHandler

/**
 * Receives MQTT messages only between onResume and onPause, because that is where it registers and
 * unregisters as a listener.
 */
class HomeTabFragment : DiAbsListFragment(), IMqttMessageListener {
    /**
     * Read from the arguments in onViewCreated; a groupId of "0" selects the all-devices query.
     */
    private var group: Group? = null
    private lateinit var deviceViewModel: DeviceViewModel
    private lateinit var groupViewModel: GroupViewModel
    private lateinit var homeViewModel: HomeViewModel
    /**
     * True when the last onScrolled call reported vertical movement; it is read when scrolling
     * comes to rest.
     */
    private var isScroll: Boolean = false
    /**
     * Holds only the items of the most recent page, because onQueryList clears it on every call.
     */
    private val dataItems = mutableListOf<DeviceItem>()
    /**
     * Page size passed to both list queries together with pageIndex.
     */
    private val pageCount = 14
    /**
     * Holds exactly the items whose device IDs were last passed to subscribeTopic, so unsubscribe
     * can release those same IDs.
     */
    private val subscribeList = mutableListOf<DeviceItem>() // 临时订阅的设备 列表

    companion object {
        /**
         * 返回一个HomeTabFragment实例
         *
         * @param group 设备分组
         */
        fun newInstance(group: Group): HomeTabFragment {
            // The group is stored as a Serializable under "group", the same key onViewCreated
            // reads back.
            val args = Bundle()
            args.putSerializable("group", group)
            val fragment = HomeTabFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        group = arguments?.getSerializable("group") as Group
        deviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        groupViewModel = ViewModelProvider(this)[GroupViewModel::class.java]
        homeViewModel = ViewModelProvider(this)[HomeViewModel::class.java]
        super.onViewCreated(view, savedInstanceState)
        // The scroll listener goes through the nullable recyclerView, so nothing is attached if
        // the base class has not created it.
        listener()
        initDataBus()
    }

    private fun listener() {
        // Resubscribes when a scroll that moved vertically comes to rest, so the subscriptions
        // follow the visible window.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                //只有平滑滚动才需要订阅可见部分状态
                if (isScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    subscribeTopic()
                }
            }

            // A dy of 0 leaves isScroll false, so an idle state after such a callback does not
            // resubscribe.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //是否平滑滚动
                isScroll = dy != 0
            }
        })
    }

    override fun onResume() {
        super.onResume()
        MqttMessageParser.registerMqttMessageListener(this)
        // The load-more callback fetches the next page through loadData, and onRefresh then
        // reloads from the first page each time the fragment resumes.
        enableLoadMore {
            loadData()
        }
        onRefresh()
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
        // Releases every current topic subscription; after resuming, the first page that arrives
        // schedules a new subscription.
        unsubscribe()
    }


    private fun initDataBus() {
        // 分组设备列表更新
        DiDataBus.with<String>("refreshListOfGroupId")
            .observerSticky(this, false, Observer {
                LogUtil.d("refreshListOfGroupId = $it")
                // Only the tab showing the named group reloads; other tabs ignore the value.
                if (it != null && it == group!!.groupId) {
                    onRefresh()
                }
            })
        // 刷新
        DiDataBus.with<Boolean>("refreshAllList")
            .observerSticky(this, false, Observer {
                LogUtil.d("refreshAllList = $it")
                // A false value is ignored.
                if (it) {
                    // 设备变动取消订阅
                    unsubscribe()
                    onRefresh()
                }
            })
    }

    override fun onRefresh() {
        super.onRefresh()
        // loadData reads pageIndex after the base refresh has run.
        loadData()
    }

    private fun loadData() {
        group?.let {
            // "0" means all of the user's devices; any other ID is queried as a single group.
            if (it.groupId == "0") {
                getAllDevice()
            } else {
                getDeviceListByGroupId()
            }
        }
    }

    /**
     * 获取全部设备
     */
    private fun getAllDevice() {
        // A pageIndex of 1 means the first page, where an empty result clears the grid. On a later
        // page, an empty result ends paging and subscribes the visible items, because onQueryList
        // schedules a subscription only for page 1.
        groupViewModel.listUserDevice(pageIndex, pageCount).observe(viewLifecycleOwner, Observer {
            if (pageIndex == 1) {
                if (it == null || it.list.isEmpty()) {
                    getHiAdapter().clearItems()
                    finishRefresh(null)
                } else {
                    onQueryList(it.list)
                    // 刷新天气
                    DiDataBus.with<Boolean>("refreshWeather").postStickyData(true)
                }
            } else {
                if (it == null || it.list.isEmpty()) {
                    finishRefresh(null)
                    subscribeTopic()
                } else {
                    onQueryList(it.list)
                }
            }
        })
    }

    /**
     * 通过分组ID获取设备列表
     */
    private fun getDeviceListByGroupId() {
        // Handles pages the same way as getAllDevice, but without the weather refresh.
        groupViewModel.listGroupDevices(group!!.groupId, pageIndex, pageCount)
            .observe(viewLifecycleOwner, Observer {
                if (pageIndex == 1) {
                    if (it == null || it.list.isEmpty()) {
                        getHiAdapter().clearItems()
                        finishRefresh(null)
                    } else {
                        onQueryList(it.list)
                    }
                } else {
                    if (it == null || it.list.isEmpty()) {
                        // An empty later page ends loading and the visible window is subscribed.
                        finishRefresh(null)
                        subscribeTopic()
                    } else {
                        onQueryList(it.list)
                    }
                }
            })
    }

    private fun onQueryList(data: List<DeviceInfo>) {
        // The items of each page are built fresh, and finishRefresh receives only this page's
        // items.
        dataItems.clear()
        for (device in data) {
            val deviceItem = DeviceItem(this, deviceViewModel, device)
            dataItems.add(deviceItem)
        }
        finishRefresh(dataItems)
        // Icons are requested after the items reach the adapter, and each result redraws its own
        // item.
        refreshDeviceIcon()
        // Only the first page schedules a subscription, posted on the main handler with a 100 ms
        // delay so visible positions are read after the update is posted. Later pages subscribe
        // when an empty page ends paging.
        if (pageIndex == 1) {
            // 更新数据后订阅数据
            MainHandler.postDelay(100) {
                subscribeTopic()
            }
        }
    }

    private fun refreshDeviceIcon() {
        for (deviceItem in dataItems) {
            getDeviceIcon(deviceItem)
        }
    }

    /**
     * 查询设备icon
     */
    private fun getDeviceIcon(deviceItem: DeviceItem) {
        deviceItem.mData?.let {
            // Devices without a model get no icon lookup.
            if (it.model.isNullOrEmpty()) return
            deviceViewModel.getBySubType(it.model)
                .observe(viewLifecycleOwner, Observer { subTypeData ->
                    subTypeData?.let {
                        // The raw customData string is cached under the model key before it is
                        // parsed.
                        SPUtil.putString(deviceItem.mData!!.model, it.customData)
                        // customData is parsed as CustomConfigData; a null parse result sets
                        // deviceIcon to null.
                        val jsonObject = Gson().fromJson(it.customData, CustomConfigData::class.java)
                        val iconUrl = jsonObject?.iconUrl
                        deviceItem.mData?.let { data ->
                            data.deviceIcon = iconUrl
                        }
                        getHiAdapter().refreshItem(deviceItem)
                    }
                })
        }
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        // Two columns per row.
        return GridLayoutManager(context, 2)
    }

    private fun getGridLayoutManager(): GridLayoutManager {
        // This cast holds because createLayoutManager always returns a GridLayoutManager.
        return layoutManager as GridLayoutManager
    }

    /**
     * 获取需要订阅的设备
     */
    private fun getSubscribeList(): MutableList<DeviceItem> {
        val list = mutableListOf<DeviceItem>()
        //data size
        if (hiAdapter.items.size == 0) return list
        var firstItemPosition: Int = getGridLayoutManager().findFirstVisibleItemPosition()
        var lastItemPosition: Int = getGridLayoutManager().findLastVisibleItemPosition()
        // A position of -1 means no item is visible, so nothing is subscribed.
        if (firstItemPosition == -1 || lastItemPosition == -1) return list
        // 防止数组越界
        if (lastItemPosition > hiAdapter.items.size - 1) {
            // For example, with 10 items and a reported last position of 11, the window is trimmed
            // to end at index 9.
            lastItemPosition = hiAdapter.items.size - 1
        }
        // If trimming leaves the first position beyond the last, the window is empty.
        if (firstItemPosition > lastItemPosition) return list
        for (i in firstItemPosition..lastItemPosition) {
            // Every adapter item must be a DeviceItem, or this cast throws.
            val item = hiAdapter.items[i] as DeviceItem
            list.add(item)
        }
        return list
    }

    /**
     * 订阅单次状态
     */
    private fun subscribeTopic() {
        // 取消之前的订阅
        unsubscribe()
        // 加入新的订阅集合
        subscribeList.addAll(getSubscribeList())
        // 订阅设备
        var arrayOfNulls: Array<String?> = arrayOfNulls(subscribeList.size)
        // Slots line up with subscribeList indices, so every slot is filled; requireNoNulls throws
        // if any deviceId was null.
        for (i in subscribeList.indices) {
            arrayOfNulls[i] = subscribeList[i].mData!!.deviceId
        }
        // An empty visible window still results in a subscribeTopic call, with an empty array.
        MqttMessageParser.subscribeTopic(arrayOfNulls.requireNoNulls())
    }

    /**
     * 取消之前的订阅
     */
    private fun unsubscribe() {
        // When no subscription is held, there is nothing to release.
        if (subscribeList.isEmpty()) return
        var arrayOfNulls: Array<String?> = arrayOfNulls(subscribeList.size)
        for (i in subscribeList.indices) {
            arrayOfNulls[i] = subscribeList[i].mData!!.deviceId
        }
        MqttMessageParser.unsubscribe(arrayOfNulls.requireNoNulls())
        // Clearing after the call keeps subscribeList in step with what is actually subscribed.
        subscribeList.clear()

    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        // Only devices in the current visible window are updated; this local list hides the field
        // of the same name.
        val subscribeList = getSubscribeList()
        var flag = false
        for (deviceItem in subscribeList) {
            if (deviceItem.mData?.deviceId != mqttDeviceStatus.deviceId) continue
            // MQTT返回的状态值为空不处理
            if (!mqttDeviceStatus.open.isNullOrEmpty()) {
                // MQTT返回的状态值与设备状态一致不处理
                if (deviceItem.mData?.open != mqttDeviceStatus.open) {
                    // A non-empty open value that differs from the item's current value is copied
                    // in, and the item is redrawn.
                    flag = true
                    deviceItem.mData?.let { it.open = mqttDeviceStatus.open }
                }
            }

            if (flag) {
                hiAdapter.refreshItem(deviceItem)
            }
        }
    }

    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        val subscribeList = getSubscribeList()
        var flag = false
        for (deviceItem in subscribeList) {
            // The message's tvoc value is stored as the item's airQuality, using the same empty
            // and unchanged checks as the status handler.
            if (deviceItem.mData?.deviceId != mqttDeviceSensor.deviceId) continue
            // MQTT返回的状态值为空不处理
            if (!mqttDeviceSensor.tvoc.isNullOrEmpty()) {
                // MQTT返回的状态值与设备状态一致不处理
                if (deviceItem.mData?.airQuality != mqttDeviceSensor.tvoc) {
                    flag = true
                    deviceItem.mData?.let { it.airQuality = mqttDeviceSensor.tvoc }
                }
            }
            if (flag) {
                hiAdapter.refreshItem(deviceItem)
            }
        }
    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
        val subscribeList = getSubscribeList()
        for (deviceItem in subscribeList) {
            if (deviceItem.mData?.deviceId != mqttDeviceOnline.deviceId) continue
            // MQTT返回的状态值为空不处理
            if (mqttDeviceOnline.status.isNullOrEmpty()) continue

            // The online status is copied without comparing it to the current value, so every
            // matching message with a non-empty status redraws the item.
            deviceItem.mData?.let { it.online = mqttDeviceOnline.status }
            hiAdapter.refreshItem(deviceItem)
        }
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
        val subscribeList = getSubscribeList()
        for (deviceItem in subscribeList) {
            if (deviceItem.mData == null || deviceItem.mData?.deviceId != mqttDeviceError.deviceId) continue
            // The error map is created on first use and keyed by error code, so a repeated code
            // replaces the earlier entry.
            if (deviceItem.mData?.deviceErrorHashMap == null) {
                deviceItem.mData?.deviceErrorHashMap = hashMapOf()
            }
            deviceItem.mData?.deviceErrorHashMap!![mqttDeviceError.code] = mqttDeviceError
            hiAdapter.refreshItem(deviceItem)
        }
    }

    /**
     * OTA messages are ignored by this fragment.
     */
    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
        // Share messages are only logged.
        LogUtil.d("HomeTabFragment mqttSystemShareMsg sharingStatus = ${mqttSystemShareMsg.sharingStatus}")
    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        LogUtil.d("HomeTabFragment mqttSystemDeleteMsg active = ${mqttSystemDeleteMsg.active}")
        // A delete message reloads the list from the first page.
        onRefresh()
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
        LogUtil.d("HomeTabFragment mqttSystemDeleteMsg active = ${mqttSystemAddMsg.isRefresh}")
        // An add message reloads from the first page, the same as a delete message.
        onRefresh()
    }

    /**
     * Reply messages are ignored by this fragment.
     */
    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }
}
