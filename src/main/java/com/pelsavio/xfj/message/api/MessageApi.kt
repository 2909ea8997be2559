/*
 * Declares the user-message HTTP endpoints as an annotated interface whose methods each return a
 * DiCall. Paged listing and content lookup pass their arguments as named fields on GET requests,
 * yielding UserMsgList and MessageContent. The two batch calls POST the msgIds array with formPost
 * off and a JSON Content-Type header, and return DiCall<Any>.
 */
package com.pelsavio.xfj.message.api

import com.pelsavio.xfj.message.model.MessageContent
import com.pelsavio.xfj.message.model.UserMsgList
import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.FiledArray
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Headers
import org.ralvanix.di.library.restful.annotation.POST

interface MessageApi {

    // 获取消息列表
    @GET("/userMsg/listUserMsgByPage")
    fun getUserMsgListByPage(
        @Filed(
            "pageIndex"
        ) pageIndex: Int,
        @Filed(
            "pageSize"
        ) pageSize: Int
    ): DiCall<UserMsgList>

    // 获取消息内容
    @GET("/userMsg/getUserMsgContent")
    fun getUserMsgContent(
        @Filed(
            "msgId"
        ) msgId: String
    ): DiCall<MessageContent>

    // 批量已读消息
    @POST(value = "/userMsg/batchReadMsg", formPost = false)
    @Headers("Content-Type: application/json")
    fun batchReadMsg(@FiledArray("msgIds") msgIds: Array<String>): DiCall<Any>

    // 删除消息
    @POST(value = "/userMsg/batchDeleteMsg", formPost = false)
    @Headers("Content-Type: application/json")
    fun batchDeleteMsg(@FiledArray("msgIds") msgIds: Array<String>): DiCall<Any>

    /**
     * Takes no arguments, so unlike batchReadMsg the request carries no message ids.
     */
    @GET("/userMsg/readAllMsg")
    fun readAllMsg(): DiCall<Any>



}
