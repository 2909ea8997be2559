/*
 * Declares the REST endpoints for user groups and the devices in them, as an interface whose
 * methods each return a DiCall typed with the expected reply. The two listings are GETs paged by
 * pageIndex and pageSize. Creating, updating, membership changes and command sending are POSTs
 * with formPost = false and a JSON content type, except sendCommand, which posts text/plain.
 * Values named in @Filed carry the request fields, and @Path values fill the matching braces in
 * the URL.
 */
package com.pelsavio.xfj.group.api

import com.pelsavio.xfj.device.model.DevicePage
import com.pelsavio.xfj.group.model.GroupPage
import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.DELETE
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Headers
import org.ralvanix.di.library.restful.annotation.POST
import org.ralvanix.di.library.restful.annotation.Path

interface GroupApi {

    @GET("/userGroup/listUserGroup")
    fun listUserGroup(@Filed("pageIndex") pageIndex: Int, @Filed("pageSize") pageSize: Int): DiCall<GroupPage>

    @GET("/groupDevice/listGroupDevices")
    fun listGroupDevices(
        @Filed("groupId") groupId: String, @Filed("pageIndex") pageIndex: Int, @Filed("pageSize") pageSize: Int
    ): DiCall<DevicePage>

    @Headers("Content-Type: application/json")
    @POST(formPost = false, value = "/userGroup/addGroup")
    fun addGroup(@Filed("groupName") groupName: String): DiCall<Any>

    @Headers("Content-Type: application/json")
    @POST(formPost = false, value = "/userGroup/updateGroup")
    fun updateGroup(
        @Filed("groupName") groupName: String, @Filed("id") id: String, @Filed("sort") sort: Int
    ): DiCall<Any>

    /**
     * Removal is a DELETE keyed by userGroupId, while updateGroup names the same group through the
     * field id.
     */
    @DELETE("/userGroup/removeGroup")
    fun removeGroup(@Filed("userGroupId") userGroupId: String): DiCall<Any>

    @Headers("Content-Type: application/json")
    @POST(formPost = false, value = "/groupDevice/addToGroup")
    fun addToGroup(@Filed("deviceId") deviceId: String, @Filed("groupId") groupId: String): DiCall<Any>

    @Headers("Content-Type: application/json")
    @POST(formPost = false, value = "/groupDevice/removeFromGroup")
    fun removeFromGroup(@Filed("deviceId") deviceId: String, @Filed("groupId") groupId: String): DiCall<Any>

    /**
     * The command text goes under the field name sendCommand, and groupId is placed in the URL
     * path, not among the fields.
     */
    @Headers("Content-Type: text/plain")
    @POST(formPost = false, value = "/groupDevice/sendCommand/{groupId}")
    fun sendCommand(@Filed("sendCommand") command: String, @Path("groupId") groupId: String): DiCall<Any>

    @GET("/groupDevice/{groupId}/{status}")
    fun groupDeviceStatus(@Path("groupId") groupId: String, @Path("status") status: String): DiCall<Any>

}
