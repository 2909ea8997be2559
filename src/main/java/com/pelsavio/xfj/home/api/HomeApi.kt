/*
 * Declares the server calls behind the home screen for the DiCall REST layer. Each member's
 * annotation gives its GET path, @Filed parameters go out under the quoted field names, and @Path
 * fills the braced segment, so switchAllDevice("1") requests /userDevice/switchAllDevice/1. Each
 * call returns a DiCall typed with its parsed body, and mqttConfig is a property, so its GET sits
 * on the getter.
 */
package com.pelsavio.xfj.home.api

import com.pelsavio.xfj.group.model.GroupPage
import com.pelsavio.xfj.home.model.Weather
import com.pelsavio.xfj.profile.model.UserProfile
import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Path
import org.ralvanix.mqtt.MqttConfig

interface HomeApi {

    /**
     * mqtt 连接配置（与 MqttApi 同一接口）
     */
    @get:GET("/mqtt/getConfig")
    val mqttConfig: DiCall<MqttConfig>

    /**
     * 心跳
     */
    @GET("/user/heartbeat")
    fun heartbeat(): DiCall<Any?>

    /**
     * 当前登录用户
     */
    @GET("/user/getUserInfo")
    fun queryProfile(): DiCall<UserProfile>

    /**
     * 用户的群组，分页
     */
    @GET("/userGroup/listUserGroup")
    fun listUserGroup(@Filed("pageIndex") pageIndex: Int, @Filed("pageSize") pageSize: Int): DiCall<GroupPage>

    /**
     * 所在位置的天气与空气质量
     */
    @GET("/common/weather/getWeatherAndAir")
    fun getWeatherAndAir(@Filed("latitude") latitude: String, @Filed("longitude") longitude: String): DiCall<Weather>

    /**
     * 全部设备开关机，status "1" 开机，"0" 关机
     */
    @GET("/userDevice/switchAllDevice/{status}")
    fun switchAllDevice(@Path("status") status: String): DiCall<Any>
}
