/*
 * Declares the REST endpoints for three kinds of timed records: repeating clocks, delays and scene
 * clocks. Each call returns a DiCall. Writes are POSTs with formPost set to false and a JSON
 * content-type header, and their @Filed parameters are named body fields. Lookups and deletes
 * carry an id in the URL path. Creating a clock or scene clock ties it to an ownerId and
 * ownerType, and the list and get calls are keyed by that ownerId.
 */
package com.pelsavio.xfj.time.api

import com.pelsavio.xfj.time.model.ClockData
import com.pelsavio.xfj.time.model.DelayData
import com.pelsavio.xfj.time.model.SceneClockData
import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.DELETE
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Headers
import org.ralvanix.di.library.restful.annotation.POST
import org.ralvanix.di.library.restful.annotation.Path

interface TimeApi {

    /**
     * Every parameter defaults to an empty string, so callers can name only the fields they set.
     * Unset fields reach the library as "" rather than being absent.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/clockData/addClockData")
    fun addClockData(@Filed("isRepeat") isRepeat: String = "",
                     @Filed("name") name: String = "",
                     @Filed("ownerId") ownerId: String = "",
                     @Filed("ownerType") ownerType: String = "",
                     @Filed("turnOffTime") turnOffTime: String = "",
                     @Filed("turnOnTime") turnOnTime: String = "",
                     @Filed("weekDay") weekDay: String = ""): DiCall<Any>

    /**
     * Unlike the other add calls, every field here is required. totalSeconds is an Int, not a
     * string.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/delayData/addDelayData")
    fun addDelayData(@Filed("command") command: String,
                     @Filed("ownerId") ownerId: String,
                     @Filed("ownerType") ownerType: String,
                     @Filed("totalSeconds") totalSeconds: Int): DiCall<Any>

    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/sceneClock/addSceneClock")
    fun addSceneClock(@Filed("name") name: String = "",
                      @Filed("open") open: String = "",
                      @Filed("ownerId") ownerId: String = "",
                      @Filed("ownerType") ownerType: String = "",
                      @Filed("pattern") pattern: String = "",
                      @Filed("status") status: String = "",
                      @Filed("triggerTime") triggerTime: String = "",
                      @Filed("weekDay") weekDay: String = "",
                      @Filed("wind") wind: String = ""): DiCall<Any>

    /**
     * The id fills {clockDataId} in the path. No body or content-type header is declared for
     * deletes.
     */
    @DELETE(value = "/clockData/deleteClockData/{clockDataId}")
    fun deleteClockData(@Path("clockDataId") clockDataId: String): DiCall<Any>

    @DELETE(value = "/sceneClock/deleteSceneClock/{sceneClockId}")
    fun deleteSceneClock(@Path("sceneClockId") sceneClockId: String): DiCall<Any>

    /**
     * Returns a list of ClockData per owner, whereas getDelayData returns a single DelayData.
     */
    @GET(value = "/clockData/listClockData/{ownerId}")
    fun getClockData(@Path("ownerId") ownerId: String): DiCall<List<ClockData>>

    @GET(value = "/delayData/getDelayData/{ownerId}")
    fun getDelayData(@Path("ownerId") ownerId: String): DiCall<DelayData>

    @GET(value = "/sceneClock/listSceneClock/{ownerId}")
    fun listSceneClock(@Path("ownerId") ownerId: String): DiCall<List<SceneClockData>>

    /**
     * This POST carries no fields, only the id in the path, yet it still declares the JSON header.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/delayData/stop/{delayDataId}")
    fun stopDelayData(@Path("delayDataId") delayDataId: String): DiCall<Any>

    /**
     * Compared with addClockData, this takes id and status but drops ownerId and ownerType.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/clockData/updateClockData")
    fun updateClockData(@Filed("id") id: String = "",
                        @Filed("isRepeat") isRepeat: String = "",
                        @Filed("name") name: String = "",
                        @Filed("status") status: String = "",
                        @Filed("turnOffTime") turnOffTime: String = "",
                        @Filed("turnOnTime") turnOnTime: String = "",
                        @Filed("weekDay") weekDay: String = ""): DiCall<Any>

    /**
     * The body carries only id and status, a narrower body than updateClockData.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/clockData/updateClockDataStatus")
    fun updateClockDataStatus(@Filed("id") id: String = "",
                              @Filed("status") status: String = ""): DiCall<Any>

    /**
     * Unlike updateClockData, this also resends ownerId and ownerType alongside the id and every
     * scene field.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/sceneClock/updateSceneClock")
    fun updateSceneClock(@Filed("id") id: String = "",
                         @Filed("name") name: String = "",
                         @Filed("open") open: String = "",
                         @Filed("ownerId") ownerId: String = "",
                         @Filed("ownerType") ownerType: String = "",
                         @Filed("pattern") pattern: String = "",
                         @Filed("status") status: String = "",
                         @Filed("triggerTime") triggerTime: String = "",
                         @Filed("weekDay") weekDay: String = "",
                         @Filed("wind") wind: String = ""): DiCall<Any>

    /**
     * Same shape as updateClockDataStatus, applied to scene clocks.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST(formPost = false, value = "/sceneClock/updateSceneClockStatus")
    fun updateSceneClockStatus(@Filed("id") id: String = "",
                               @Filed("status") status: String = ""): DiCall<Any>

}
