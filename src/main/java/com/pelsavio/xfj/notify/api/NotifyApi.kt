/*
 * Declares a paged GET request for the user's messages, sending page index and size as fields and
 * returning a DiCall of UserMsgList.
 */
package com.pelsavio.xfj.notify.api

import com.pelsavio.xfj.notify.model.UserMsgList

import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.GET

interface NotifyApi {
    @GET("/userMsg/listUserMsgsByPage")
    fun getUserMsgListByPage(
        @Filed("pageIndex") pageIndex: Int,
        @Filed("pageSize") pageSize: Int
    ): DiCall<UserMsgList>
}
