/*
 * Wraps each remote device request in a method that starts an asynchronous call and returns a new
 * LiveData that later receives that call's one outcome. Every method builds a DeviceApi through
 * ApiFactory.create, enqueues the request, and returns the LiveData before any reply arrives, so
 * an observer sees nothing until a callback posts. The class holds no fields, so calls never share
 * state and each LiveData is fed only by the call that made it. Results take a few fixed shapes:
 * the raw response or null; true, the server's msg or false for actions; or the reply's data or
 * null for queries. Some queries post nothing at all for certain server replies.
 */
package com.pelsavio.xfj.device

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.pelsavio.common.http.ApiFactory
import com.pelsavio.xfj.device.api.DeviceApi
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceCategory
import com.pelsavio.xfj.device.model.DeviceChartStatus
import com.pelsavio.xfj.device.model.DeviceDetail
import com.pelsavio.xfj.device.model.DeviceFreshAirVolume
import com.pelsavio.xfj.device.model.DeviceHistoryList
import com.pelsavio.xfj.device.model.DeviceRoomInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtDeviceConfig
import com.pelsavio.xfj.device.model.KtDeviceElectricity
import com.pelsavio.xfj.device.model.KtDeviceElectricityValue
import com.pelsavio.xfj.device.model.KtDeviceModule
import com.pelsavio.xfj.device.model.KtLastAutoClean
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.device.model.SharingUser
import com.pelsavio.xfj.device.model.SubTypeData

import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

/**
 * Holds no fields, so calls made through one instance do not affect each other, and the holder of
 * a returned LiveData is the only consumer of that call's result.
 */
class DeviceViewModel : ViewModel() {

    /**
     * Sends the IMEI, name and coordinates unchanged and posts the whole DiResponse rather than a
     * flag, so the caller must check success and read msg or data itself. Coordinates travel as
     * strings, so any formatting is up to the caller.
     */
    fun addUser4GDevice(
        imei: String,
        deviceName: String,
        latitude: String,
        longitude: String
    ): LiveData<DiResponse<Any>?> {
        // A new holder per call: observing it before the reply arrives gives no value, and it gets
        // at most one post, from whichever callback runs.
        val data = MutableLiveData<DiResponse<Any>?>()
        // A DeviceApi instance is requested on every call rather than kept in a field; enqueue
        // returns at once and the reply comes back through the callback below.
        ApiFactory.create(DeviceApi::class.java)
            .addUser4GDevice(imei, deviceName, latitude, longitude)
            .enqueue(object : DiCallback<Any> {
                // postValue rather than setValue lets the callback run on any thread; observers
                // get the value on the main thread, and if several posts came before delivery only
                // the last would be seen.
                override fun onSuccess(response: DiResponse<Any>) {
                    data.postValue(response)
                }

                // The throwable is not passed on, so null is the only signal of a failed request,
                // while any server reply arrives as a non-null response.
                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Same contract as addUser4GDevice, registering by MAC address instead of IMEI.
     */
    fun addDevice(
        deviceName: String,
        mac: String,
        latitude: String,
        longitude: String
    ): LiveData<DiResponse<Any>?> {
        val data = MutableLiveData<DiResponse<Any>?>()
        // The call passes mac before deviceName, the reverse of this method's parameter order, so
        // callers pass the name first here while the request receives the MAC first.
        ApiFactory.create(DeviceApi::class.java)
            .addDevice(mac, deviceName, latitude, longitude)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    data.postValue(response)
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Actions from here on share one shape in a LiveData<Any?>: true when the server accepts, the
     * server's msg when it answers but refuses, false when the request itself fails. For example a
     * rename the server refuses yields its message, while a lost connection yields false, so
     * observers must test the value's type, not only whether it is true.
     */
    fun updateDevice(deviceId: String, name: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .updateDevice(deviceId, name)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    // successful() alone decides acceptance; any data in the reply is ignored.
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        // Posting the message instead of false lets the screen show the server's
                        // reason for the refusal.
                        data.postValue(response.msg)
                    }
                }

                // False marks only a failed request; a refusal from the server never reaches this
                // branch.
                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Same true, msg or false shape as updateDevice, removing the device by its id.
     */
    fun deleteDevice(deviceId: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .deleteDevice(deviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * Same result shape as deleteDevice but calls the separate deleteUserDeviceAndCleanData
     * request; this class holds no local data of its own to clear.
     */
    fun deleteUserDeviceAndCleanData(deviceId: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .deleteUserDeviceAndCleanData(deviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * Posts the device detail only when the reply is successful and carries data. A reply flagged
     * by deviceNoExist posts null, as does a failed request, so null means there is no detail to
     * show. Any other reply, such as a refusal with another code or a success with no data, posts
     * nothing and the observer is never called.
     */
    fun getUserDevice(deviceId: String): LiveData<DeviceDetail?> {
        val data = MutableLiveData<DeviceDetail?>()
        ApiFactory.create(DeviceApi::class.java)
            .getUserDevice(deviceId)
            .enqueue(object : DiCallback<DeviceDetail> {
                override fun onSuccess(response: DiResponse<DeviceDetail>) {
                    // Both checks are needed to post data; a successful reply with null data falls
                    // through to the deviceNoExist test instead of posting null.
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else if (response.deviceNoExist()) {
                        data.postValue(null)
                    }
                }

                // A failed request and a missing device both post null, so observers cannot tell
                // them apart from the value alone.
                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })

        return data
    }

    /**
     * Same three-way handling as getUserDevice: status data on success, null for deviceNoExist or
     * a failed request, and no post for any other reply.
     */
    fun getDeviceStatus(deviceId: String): LiveData<DeviceStatus?> {
        val data = MutableLiveData<DeviceStatus?>()
        ApiFactory.create(DeviceApi::class.java)
            .getDeviceStatus(deviceId)
            .enqueue(object : DiCallback<DeviceStatus> {
                override fun onSuccess(response: DiResponse<DeviceStatus>) {
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else if (response.deviceNoExist()) {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })

        return data
    }

    /**
     * Same true, msg or false shape as the other actions; the command string is forwarded
     * untouched, with no parsing or checks here.
     */
    fun sendCommand(deviceId: String, command: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        // The call lists command before deviceId, the reverse of this method's parameters.
        ApiFactory.create(DeviceApi::class.java)
            .sendCommand(command, deviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * seriesType defaults to an empty string, which is sent as is when the caller omits it. A
     * successful reply posts its data even if that list is null; a deviceOffline reply posts null;
     * any other reply posts nothing, leaving observers uncalled.
     */
    fun getByDeviceType(
        deviceType: String,
        seriesType: String = ""
    ): LiveData<List<SubTypeData>?> {
        val data = MutableLiveData<List<SubTypeData>?>()
        ApiFactory.create(DeviceApi::class.java)
            .getByDeviceType(deviceType, seriesType)
            .enqueue(object : DiCallback<List<SubTypeData>> {
                override fun onSuccess(response: DiResponse<List<SubTypeData>>) {
                    // Unlike getUserDevice there is no null check on data, so a successful reply
                    // without data also posts null.
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else if (response.deviceOffline()) {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })

        return data
    }

    /**
     * Takes no arguments and follows the same branches as getByDeviceType: data on success, null
     * on deviceOffline or a failed request, nothing otherwise.
     */
    fun getDeviceType(): LiveData<List<DeviceCategory>?> {
        val data = MutableLiveData<List<DeviceCategory>?>()
        ApiFactory.create(DeviceApi::class.java)
            .getDeviceType()
            .enqueue(object : DiCallback<List<DeviceCategory>> {
                override fun onSuccess(response: DiResponse<List<DeviceCategory>>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else if (response.deviceOffline()) {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })

        return data
    }

    /**
     * Two-way handling: a successful reply posts its data, which may be null, and every other
     * outcome, from the server or the transport, posts null. Several queries below follow this
     * same shape.
     */
    fun getBySubType(
        subType: String
    ): LiveData<SubTypeData?> {
        val data = MutableLiveData<SubTypeData?>()
        ApiFactory.create(DeviceApi::class.java)
            .getBySubType(subType)
            .enqueue(object : DiCallback<SubTypeData> {
                override fun onSuccess(response: DiResponse<SubTypeData>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Typed Boolean?: true when the server accepts, false when it reports deviceOffline or the
     * request fails. Any other refusal posts nothing, and no server message is passed on, unlike
     * the Any? actions.
     */
    fun wifiUpgrade(deviceId: String): LiveData<Boolean?> {
        val data = MutableLiveData<Boolean?>()
        ApiFactory.create(DeviceApi::class.java)
            .wifiUpgrade(deviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else if (response.deviceOffline()) {
                        data.postValue(false)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * All five arguments go to the server unchanged; this method does not adjust the page values.
     * For example pageIndex 2 with pageSize 20 is sent exactly as 2 and 20. Success posts the
     * page, which may be null, and anything else posts null.
     */
    fun listFreshAirVolumeByPage(
        date: String,
        pageIndex: Int,
        pageSize: Int,
        deviceId: String,
        pattern: String
    ): LiveData<DeviceHistoryList?> {
        val data = MutableLiveData<DeviceHistoryList?>()
        ApiFactory.create(DeviceApi::class.java)
            .listFreshAirVolumeByPage(date, pageIndex, pageSize, deviceId, pattern)
            .enqueue(object : DiCallback<DeviceHistoryList> {
                override fun onSuccess(response: DiResponse<DeviceHistoryList>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Posts the room info on success and null otherwise; a successful reply without data looks the
     * same to observers as a failure.
     */
    fun queryDeviceRoomInfo(
        deviceId: String
    ): LiveData<DeviceRoomInfo?> {
        val data = MutableLiveData<DeviceRoomInfo?>()
        ApiFactory.create(DeviceApi::class.java)
            .queryDeviceRoomInfo(deviceId)
            .enqueue(object : DiCallback<DeviceRoomInfo> {
                override fun onSuccess(response: DiResponse<DeviceRoomInfo>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }


    /**
     * area and height are Float values passed through without checks, so zero or negative values
     * reach the server as given. The result follows the true, msg or false action shape.
     */
    fun saveDeviceRoomInfo(
        deviceId: String,
        area: Float,
        height: Float
    ): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .saveDeviceRoomInfo(deviceId, area, height)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Success posts the list from the reply, any other outcome null; an empty list from the server
     * stays an empty list and is not turned into null.
     */
    fun totalFreshAirVolume(
        date: String,
        deviceId: String
    ): LiveData<List<DeviceFreshAirVolume>?> {
        val data = MutableLiveData<List<DeviceFreshAirVolume>?>()
        // Only date and deviceId come from the caller; the third argument is fixed as an empty
        // string on every call.
        ApiFactory.create(DeviceApi::class.java)
            .totalFreshAirVolume(date, deviceId, "")
            .enqueue(object : DiCallback<List<DeviceFreshAirVolume>> {
                override fun onSuccess(response: DiResponse<List<DeviceFreshAirVolume>>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Posts the current reading on success and null for every other outcome, so observers treat
     * null as nothing to show.
     */
    fun currentFreshAirVolume(
        deviceId: String
    ): LiveData<AirHistory?> {
        val data = MutableLiveData<AirHistory?>()
        ApiFactory.create(DeviceApi::class.java)
            .currentFreshAirVolume(deviceId)
            .enqueue(object : DiCallback<AirHistory> {
                override fun onSuccess(response: DiResponse<AirHistory>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Success posts the user list, which may be null when the reply has none; any failure posts
     * null.
     */
    fun listSharingUser(deviceId: String): LiveData<List<SharingUser>?> {
        val data = MutableLiveData<List<SharingUser>?>()
        // The second argument is fixed at 1 on every call, so callers cannot vary it.
        ApiFactory.create(DeviceApi::class.java)
            .listSharingUser(deviceId, 1)
            .enqueue(object : DiCallback<List<SharingUser>> {
                override fun onSuccess(response: DiResponse<List<SharingUser>>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Takes a device id, while cancelSharingDevice and rejectSharingDevice take a sharing id; the
     * id is sent unchanged either way. The result is true, the server's msg, or false.
     */
    fun acceptSharingDevice(deviceId: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .acceptSharingDevice(deviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * Same true, msg or false result, keyed by the sharing id rather than the device id.
     */
    fun cancelSharingDevice(sharingId: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .cancelSharingDevice(sharingId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * Mirrors cancelSharingDevice in argument and result shape; only the request differs.
     */
    fun rejectSharingDevice(sharingId: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .rejectSharingDevice(sharingId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * The tel value goes to the server as given, with no formatting here. The result is true, the
     * server's msg, or false.
     */
    fun sendSharingDevice(deviceId: String, tel: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .sendSharingDevice(deviceId, tel)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Unlike deleteDevice this identifies the device by MAC address together with tel, not by
     * device id. The result uses the same true, msg or false shape.
     */
    fun unbindUserDevice(mac: String, tel: String): LiveData<Any?> {
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .unbindUserDevice(mac, tel)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })

        return data
    }

    /**
     * Posts the reply's data on success, which may be null, and null for any other outcome.
     */
    fun getNetworkDataInfo2(
        deviceId: String
    ): LiveData<NetworkDataInfo2?> {
        val data = MutableLiveData<NetworkDataInfo2?>()
        ApiFactory.create(DeviceApi::class.java)
            .getNetworkDataInfo2(deviceId)
            .enqueue(object : DiCallback<NetworkDataInfo2> {
                override fun onSuccess(response: DiResponse<NetworkDataInfo2>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })

        return data
    }

    /**
     * deviceId, item and t are sent unchanged; success posts the list from the reply, any other
     * outcome null.
     */
    fun getDeviceChartStatus(
        deviceId: String,
        item: String,
        t: String
    ): LiveData<List<DeviceChartStatus>?> {
        val data = MutableLiveData<List<DeviceChartStatus>?>()
        ApiFactory.create(DeviceApi::class.java)
            .getDeviceChartStatus(deviceId, item, t)
            .enqueue(object : DiCallback<List<DeviceChartStatus>> {
                override fun onSuccess(response: DiResponse<List<DeviceChartStatus>>) {
                    if (response.successful()) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })

        return data
    }

    /**
     * 绑定子设备——空调柜机 绑定壁机
     */
    fun bindRemoteDevice(
        deviceId: String,
        remoteDeviceId: String
    ): LiveData<Any?> {
        // Sends deviceId and remoteDeviceId in this method's own order. The result is true, the
        // server's msg, or false.
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .bindRemoteDevice(deviceId, remoteDeviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * 解绑空调柜机 绑定壁机 绑定
     */
    fun unbindRemoteDevice(remoteDeviceId: String): LiveData<Any?> {
        // Only the remote id is sent, so the unbind is addressed by that id alone. Same true, msg
        // or false result as bindRemoteDevice.
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .unbindRemoteDevice(remoteDeviceId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Returns a DeviceDetail for remoteDeviceId as getUserDevice does for a device id, but with
     * two-way handling: missing data or any failure posts null, and no deviceNoExist check is
     * made.
     */
    fun getBindRemoteDeviceInfo(remoteDeviceId: String): LiveData<DeviceDetail?> {
        val data = MutableLiveData<DeviceDetail?>()
        ApiFactory.create(DeviceApi::class.java)
            .getBindRemoteDeviceInfo(remoteDeviceId)
            .enqueue(object : DiCallback<DeviceDetail> {
                override fun onSuccess(response: DiResponse<DeviceDetail>) {
                    // From here to the end of the class, queries require both success and non-null
                    // data, so null always means no usable data was received.
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * 查询空调柜机最近一次自清洁结束时间
     */
    fun getLastAutoClean(deviceId: String): LiveData<KtLastAutoClean?> {
        // Posts the record on success with data and null otherwise; this method does not read any
        // of the record's fields.
        val data = MutableLiveData<KtLastAutoClean?>()
        ApiFactory.create(DeviceApi::class.java)
            .getLastAutoClean(deviceId)
            .enqueue(object : DiCallback<KtLastAutoClean> {
                override fun onSuccess(response: DiResponse<KtLastAutoClean>) {
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * 设备功能设置，目前只有设置睡眠温度功能
     */
    fun deviceConfig(deviceId: String, sleepTemperature: String): LiveData<Any?> {
        // sleepTemperature is sent as a string with no parsing or range check here, so the server
        // alone judges the value. The result is true, the server's msg, or false.
        val data = MutableLiveData<Any?>()
        ApiFactory.create(DeviceApi::class.java)
            .deviceConfig(deviceId, sleepTemperature)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * 获取设备功能配置
     */
    fun getDeviceConfig(deviceId: String): LiveData<KtDeviceConfig?> {
        // Posts the configuration object on success with data, and null for a reply without data
        // or a failed request.
        val data = MutableLiveData<KtDeviceConfig?>()
        ApiFactory.create(DeviceApi::class.java)
            .getDeviceConfig(deviceId)
            .enqueue(object : DiCallback<KtDeviceConfig> {
                override fun onSuccess(response: DiResponse<KtDeviceConfig>) {
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * 查询空调柜机用电量
     */
    fun getElectricity(deviceId: String, start: String, end: String): LiveData<KtDeviceElectricity?> {
        // start and end are sent as given, with no format or order check here, so a start later
        // than end reaches the server unchanged.
        val data = MutableLiveData<KtDeviceElectricity?>()
        ApiFactory.create(DeviceApi::class.java)
            .getElectricity(deviceId, start, end)
            .enqueue(object : DiCallback<KtDeviceElectricity> {
                override fun onSuccess(response: DiResponse<KtDeviceElectricity>) {
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * 空调柜机获取一天内每小时的用电量
     */
    fun getElectricityItems(deviceId: String, groupDateKey: String): LiveData<List<KtDeviceElectricityValue>?> {
        // groupDateKey is forwarded unchanged; the list is posted exactly as received, without
        // sorting, counting or padding.
        val data = MutableLiveData<List<KtDeviceElectricityValue>?>()
        ApiFactory.create(DeviceApi::class.java)
            .getElectricityItems(deviceId, groupDateKey)
            .enqueue(object : DiCallback<List<KtDeviceElectricityValue>> {
                override fun onSuccess(response: DiResponse<List<KtDeviceElectricityValue>>) {
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * 查询设备所绑定的远程模块
     */
    fun getModuleList(deviceId: String): LiveData<List<KtDeviceModule>?> {
        // An empty module list passes the null check and is posted as an empty list, so observers
        // must handle both null and empty.
        val data = MutableLiveData<List<KtDeviceModule>?>()
        ApiFactory.create(DeviceApi::class.java)
            .getModuleList(deviceId)
            .enqueue(object : DiCallback<List<KtDeviceModule>> {
                override fun onSuccess(response: DiResponse<List<KtDeviceModule>>) {
                    if (response.successful() && response.data != null) {
                        data.postValue(response.data)
                    } else {
                        data.postValue(null)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(null)
                }
            })
        return data
    }
}
