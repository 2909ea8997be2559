/*
 * Declares the device REST endpoints as annotated interface methods, each returning a DiCall typed
 * with the model the response is read into. Endpoints whose result is not read as a model use Any.
 * Segments in braces are filled from @Path parameters by name, and the other arguments are passed
 * as @Filed values. Every POST and PATCH here sets formPost = false and declares a Content-Type
 * header: JSON for all of them except sendCommand, which uses plain text. The interface holds no
 * state and sets no call order.
 */
package com.pelsavio.xfj.device.api

import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceCategory
import com.pelsavio.xfj.device.model.DeviceChartStatus
import com.pelsavio.xfj.device.model.DeviceDetail
import com.pelsavio.xfj.device.model.DeviceFreshAirVolume
import com.pelsavio.xfj.device.model.DeviceHistoryList
import com.pelsavio.xfj.device.model.DevicePage
import com.pelsavio.xfj.device.model.DeviceRoomInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtDeviceConfig
import com.pelsavio.xfj.device.model.KtDeviceElectricity
import com.pelsavio.xfj.device.model.KtDeviceElectricityValue
import com.pelsavio.xfj.device.model.KtDeviceModule
import com.pelsavio.xfj.device.model.KtLastAutoClean
import com.pelsavio.xfj.device.model.NetInfoWiFi
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.device.model.SharingUser
import com.pelsavio.xfj.device.model.SubTypeData
import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.DELETE
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Headers
import org.ralvanix.di.library.restful.annotation.PATCH
import org.ralvanix.di.library.restful.annotation.POST
import org.ralvanix.di.library.restful.annotation.Path

interface DeviceApi {

    @GET("/deviceCategory/getDeviceCategory")
    fun getDeviceType(): DiCall<List<DeviceCategory>>

    @GET("/deviceType/getAllDeviceType")
    fun getAllDeviceType(): DiCall<Any>


    /**
     * seriesType has a default, so callers can pass only deviceType, which fills the {deviceType}
     * segment.
     */
    @GET("/deviceType/getByDeviceType/{deviceType}")
    fun getByDeviceType(
        @Path("deviceType") deviceType: String,
        @Filed("seriesType")seriesType:String = ""): DiCall<List<SubTypeData>>

    /**
     * Returns one SubTypeData, whose customData JSON both adapters parse for an icon URL.
     */
    @GET("/deviceType/getBySubType")
    fun getBySubType(@Filed("subType") subType: String): DiCall<SubTypeData>

    @GET("/device/getModelCustomData/{model}")
    fun getModelCustomData(@Path("model") model: String): DiCall<Any>

    @GET("/userDevice/getUserDevice/{deviceId}")
    fun getUserDevice(@Path("deviceId") deviceId: String): DiCall<DeviceDetail>

    @GET("/device/wifiUpgrade/{deviceId}")
    fun wifiUpgrade(@Path("deviceId") deviceId: String): DiCall<Any>

    @GET("/userDevice/getConfig")
    fun getDeviceConfig(@Filed("deviceId") deviceId: String): DiCall<KtDeviceConfig>


    /**
     * formPost = false pairs with the JSON header, as on the other non-form POSTs.
     * sleepTemperature is a String, so callers format the number themselves.
     */
    @Headers("Content-Type: application/json")
    @POST(value = "/userDevice/config" , formPost = false)
    fun deviceConfig(@Filed("deviceId")deviceId: String, @Filed("sleepTemperature")sleepTemperature: String): DiCall<Any>


    @GET("/deviceStatus/latest/{deviceId}")
    fun getDeviceStatus(@Path("deviceId") deviceId: String): DiCall<DeviceStatus>

    /**
     * Binds a device by MAC address. Latitude and longitude are passed as Strings, not numbers.
     */
    @Headers("Content-Type: application/json")
    @POST(value = "/userDevice/addUserDevice", formPost = false)
    fun addDevice(@Filed("mac") mac: String, @Filed("userDeviceName") userDeviceName: String,@Filed("latitude") latitude: String,@Filed("longitude") longitude: String): DiCall<Any>

    /**
     * Same shape as addDevice, but keyed by IMEI instead of MAC.
     */
    @Headers("Content-Type: application/json")
    @POST(value = "/userDevice/addUser4GDevice", formPost = false)
    fun addUser4GDevice(
        @Filed("imei") imei: String,
        @Filed("userDeviceName") userDeviceName: String,
        @Filed("latitude") latitude: String,
        @Filed("longitude") longitude: String
    ): DiCall<Any>

    /**
     * Unbinding is keyed by MAC plus tel, while the two delete endpoints below take only deviceId.
     */
    @DELETE(value = "/userDevice/unbindUserDevice")
    fun unbindUserDevice(@Filed("mac") mac: String, @Filed("tel") tel: String): DiCall<Any>

    @PATCH(value = "/userDevice/updateUserDevice", formPost = false)
    @Headers("Content-Type: application/json")
    fun updateDevice(@Filed("deviceId") deviceId: String, @Filed("userDeviceName") userDeviceName: String): DiCall<Any>

    @DELETE(value = "/userDevice/deleteUserDevice")
    fun deleteDevice(@Filed("deviceId") deviceId: String): DiCall<Any>


    /**
     * Takes the same single deviceId as deleteDevice; the two differ only in path.
     */
    @DELETE("/userDevice/deleteUserDeviceAndCleanData")
    fun deleteUserDeviceAndCleanData(@Filed("deviceId") deviceId: String): DiCall<Any>

    /**
     * Both overloads share one path. The four-argument form adds the deviceType and seriesType
     * filters, and Kotlin picks the overload by argument count.
     */
    @GET("/userDevice/listUserDevice")
    fun listUserDevice(
        @Filed("pageIndex") pageIndex: Int,
        @Filed("pageSize") pageSize: Int
    ): DiCall<DevicePage>
    @GET("/userDevice/listUserDevice")
    fun listUserDevice(
        @Filed("pageIndex") pageIndex: Int,
        @Filed("pageSize") pageSize: Int,
        @Filed("deviceType") deviceType: String,
        @Filed("seriesType") seriesType: String
    ): DiCall<DevicePage>

    @Headers("Content-Type: text/plain")
    @POST(value = "/device/sendCommand/{deviceId}", formPost = false)
    fun sendCommand(
        @Filed("sendCommand") command: String,
        @Path("deviceId") deviceId: String,

        ): DiCall<Any>


    @GET("/deviceStatus/{deviceId}/{t}/{item}")
    fun getDeviceChartStatus(
        @Path("deviceId") deviceId: String,
        @Path("item") item: String,
        @Path("t") t: String
    ): DiCall<List<DeviceChartStatus>>


    @GET("/airVolume/queryDeviceRoomInfo")
    fun queryDeviceRoomInfo(@Filed("deviceId") deviceId: String): DiCall<DeviceRoomInfo>

    /**
     * area and height are Floats, unlike the String coordinates taken by addDevice.
     */
    @Headers("Content-Type: application/json")
    @POST(value = "/airVolume/saveDeviceRoomInfo", formPost = false)
    fun saveDeviceRoomInfo(
        @Filed("deviceId") deviceId: String,
        @Filed("area") area: Float,
        @Filed("height") height: Float
    ): DiCall<Any>

    @GET("/airVolume/currentAirVolume")
    fun currentFreshAirVolume(@Filed("deviceId") deviceId: String): DiCall<AirHistory>

    /**
     * pattern is nullable here and in listFreshAirVolumeByPage, while date and deviceId are
     * required.
     */
    @GET("/airVolume/totalAirVolume")
    fun totalFreshAirVolume(
        @Filed("date") date: String,
        @Filed("deviceId") deviceId: String,
        @Filed("pattern") pattern: String?
    ): DiCall<List<DeviceFreshAirVolume>>


    /**
     * Takes the same date, deviceId and pattern filters as totalFreshAirVolume, plus paging, and
     * returns a DeviceHistoryList instead of a list.
     */
    @GET("/airVolume/listAirVolumeByPage")
    fun listFreshAirVolumeByPage(
        @Filed("date") date: String,
        @Filed("pageIndex") pageIndex: Int,
        @Filed("pageSize") pageSize: Int,
        @Filed("deviceId") deviceId: String,
        @Filed("pattern") pattern: String?): DiCall<DeviceHistoryList>

    @GET("/userShareDevice/listSharingUser")
    fun listSharingUser(@Filed("deviceId") deviceId: String, @Filed("status") status: Int): DiCall<List<SharingUser>>

    /**
     * Accepting, rejecting and cancelling a share are all GETs keyed by sharingId. Sending a share
     * is a JSON POST keyed by deviceId and tel.
     */
    @GET("/userShareDevice/acceptSharingDevice")
    fun acceptSharingDevice(@Filed("sharingId")sharingId: String):DiCall<Any>

    @GET("/userShareDevice/rejectSharingDevice")
    fun rejectSharingDevice(@Filed("sharingId")sharingId: String):DiCall<Any>


    @Headers("Content-Type: application/json")
    @POST(value = "/userShareDevice/sendSharingDevice" , formPost = false)
    fun sendSharingDevice(@Filed("deviceId")deviceId: String,@Filed("tel")tel: String):DiCall<Any>


    @GET("/userShareDevice/cancelSharingDevice")
    fun cancelSharingDevice(@Filed("sharingId")sharingId: String):DiCall<Any>


    @GET("/deviceStatus/getLastAutoClean/{deviceId}")
    fun getLastAutoClean(@Path("deviceId")deviceId: String):DiCall<KtLastAutoClean>


    @GET("/deviceNetwork/getNetworkDataInfo")
    fun getNetworkDataInfo(@Filed("deviceId")deviceId: String):DiCall<NetInfoWiFi>

    /**
     * Same deviceId argument as getNetworkDataInfo, but the response is read into NetworkDataInfo2
     * instead of NetInfoWiFi.
     */
    @GET("/deviceNetwork/getNetworkDataInfo2")
    fun getNetworkDataInfo2(@Filed("deviceId")deviceId: String):DiCall<NetworkDataInfo2>





    /**
     * start and end are Strings, so callers set their format. getElectricityItems instead takes a
     * single groupDateKey.
     */
    @GET("/deviceStatus/getElectricity")
    fun getElectricity(
        @Filed("deviceId")deviceId: String,
        @Filed("start")start: String,
        @Filed("end")end: String
    ):DiCall<KtDeviceElectricity>

    @GET("/deviceStatus/getElectricityItems")
    fun getElectricityItems(
        @Filed("deviceId")deviceId: String,
        @Filed("groupDateKey")groupDateKey: String
    ):DiCall<List<KtDeviceElectricityValue>>


    @GET("/deviceStatus/getModuleList/{deviceId}")
    fun getModuleList(
        @Path("deviceId")deviceId: String
    ):DiCall<List<KtDeviceModule>>




    /**
     * Binding needs both ids, but unbinding takes only remoteDeviceId. getBindRemoteDeviceInfo
     * returns the same DeviceDetail model as getUserDevice.
     */
    @Headers("Content-Type: application/json")
    @POST(value = "/remoteDevice/bindRemoteDevice" , formPost = false)
    fun bindRemoteDevice(
                            @Filed("deviceId")deviceId: String,
                            @Filed("remoteDeviceId")remoteDeviceId: String):DiCall<Any>

    @DELETE(value = "/remoteDevice/unbindRemoteDevice")
    fun unbindRemoteDevice(@Filed("remoteDeviceId")remoteDeviceId: String):DiCall<Any>

    @GET("/remoteDevice/getDeviceInfo")
    fun getBindRemoteDeviceInfo(@Filed("remoteDeviceId")remoteDeviceId: String):DiCall<DeviceDetail>


}
