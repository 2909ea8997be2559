/*
 * Declares the account HTTP endpoints as annotated interface methods. Each method returns a DiCall
 * typed with the expected response: AppConfig, UserProfile, Boolean or Any. Each parameter's
 * @Filed name becomes the request field name. GET methods carry only those fields. The POST and
 * PATCH methods set formPost = false and add a JSON Content-Type header. updateTel, updateNickName
 * and updateAddress all PATCH /user/update, and each sends a single field.
 */
package com.pelsavio.xfj.profile.api

import com.pelsavio.xfj.profile.model.AppConfig
import com.pelsavio.xfj.profile.model.UserProfile

import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Headers
import org.ralvanix.di.library.restful.annotation.PATCH
import org.ralvanix.di.library.restful.annotation.POST

/**
 * pwdLogin and login both POST to /user/login and are told apart only by loginType: "0" means
 * username and password, and "1" means phone number and SMS code. Callers should keep those
 * defaults so the mode matches the fields sent. pwdLogin sends its tel argument under "username"
 * and the password under "passwd". getConfig allows a null modules value. logout and cancellation
 * send no fields.
 */
interface AccountApi {

    /**
     * 获取短信验证码
     */
    @GET("/user/sendSms")
    fun getSmsCode(@Filed("tel") tel: String): DiCall<Any>

    /**
     * 获取配置信息
     */
    @GET("/common/app/getConfig")
    fun getConfig(
        @Filed("model") model: String,
        @Filed("systemVersion") systemVersion: String,
        @Filed("modules") modules: String?
    ): DiCall<AppConfig>

    /**
     * 根据手机号判断用户是否存在
     */
    @GET("/user/checkTel")
    fun checkTel(@Filed("tel") tel: String): DiCall<Boolean>

    /**
     * 注册
     */
    @POST(formPost = false, value = "/user/signUp")
    @Headers("Content-Type: application/json")
    fun register(
        @Filed("tel") tel: String,
        @Filed("smsCode") smsCode: String
    ): DiCall<UserProfile>

    /**
     * 修改手机号
     */
    @PATCH(formPost = false, value = "/user/update")
    @Headers("Content-Type: application/json")
    fun updateTel(
        @Filed("tel")
        tel: String
    ): DiCall<Any>


    /**
     * 根据nickName修改姓名
     */
    @PATCH(formPost = false, value = "/user/update")
    @Headers("Content-Type: application/json")
    fun updateNickName(
        @Filed("nickname")
        nickName: String
    ): DiCall<Any>

    /**
     * 根据address修改详细地址
     */
    @PATCH(formPost = false, value = "/user/update")
    @Headers("Content-Type: application/json")
    fun updateAddress(
        @Filed("address")
        address: String
    ): DiCall<Any>


    /**
     * 登录
     * 账号密码登陆
     */
    @POST(formPost = false, value = "/user/login")
    @Headers("Content-Type: application/json")
    fun pwdLogin(
        @Filed("username") tel: String,
        @Filed("passwd") password: String,
        @Filed("loginType") loginType: String = "0",
        @Filed("userType") userType: Int = 1
    ): DiCall<UserProfile>


    /**
     * 登录
     * 验证码登陆
     * （loginType）登录类别：0=[账号密码]登录方式,1=[手机验证码]登录方式
     */
    @POST(formPost = false, value = "/user/login")
    @Headers("Content-Type: application/json")
    fun login(
        @Filed("tel") tel: String,
        @Filed("smsCode") smsCode: String,
        @Filed("loginType") type: String = "1"
    ): DiCall<UserProfile>

    /**
     * 获取用户信息
     */
    @GET("/user/getUserById")
    fun getUserProfileById(@Filed("userId") userId: String): DiCall<UserProfile>

    /**
     * 注销
     */
    @GET("/user/loginout")
    fun logout(): DiCall<Any>

    /**
     * 注销账号
     */
    @GET("/user/cancellation")
    fun cancellation(): DiCall<Any>


    /**
     * 建议
     */
    @POST(formPost = false, value = "/userSuggestion/addUserSuggestion")
    @Headers("Content-Type: application/json")
    fun addUserSuggestion(
        @Filed("deviceId") deviceId: String,
        @Filed("suggestion") suggestion: String,
        @Filed("suggestionType") suggestionType: String,
        @Filed("userId") userId: String
    ): DiCall<Any>


}
