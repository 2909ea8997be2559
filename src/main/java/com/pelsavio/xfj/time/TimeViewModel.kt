/*
 * Wraps each timer, delay and scheduled-clock server request in a new LiveData that the caller
 * observes for the outcome. Each method gets an API proxy from ApiFactory, enqueues the request,
 * and publishes the result from the callback with postValue, so values can arrive from a
 * background thread. Server-issued ids are kept in SPUtil under "delayDataId" and "clockDataId".
 * stopDelayData reads the stored delay id, so it only sends a request after addDelayData or
 * getDelayData has stored one. Many methods post true on success, the server's message on a
 * rejected request and false on a transport failure, so observers of LiveData<Any> must check the
 * type of the value.
 */
package com.pelsavio.xfj.time

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.ext.showToast
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.device.api.DeviceApi
import com.pelsavio.xfj.device.model.SubTypeData
import com.pelsavio.xfj.time.api.TimeApi
import com.pelsavio.xfj.time.model.ClockData
import com.pelsavio.xfj.time.model.DelayData
import com.pelsavio.xfj.time.model.SceneClockData
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

/**
 * Keeps no fields of its own. Every call returns a fresh LiveData, so an observer attached to one
 * call never sees the results of a later call.
 */
class TimeViewModel : ViewModel() {

    /**
     * Posts the subtype data on success, and null when the device is reported offline or the
     * request fails. Any other unsuccessful response posts nothing, so the observer is not called
     * at all in that case.
     */
    fun getBySubType(subType: String): LiveData<SubTypeData?> {
        val data = MutableLiveData<SubTypeData?>()
        ApiFactory.create(DeviceApi::class.java).getBySubType(subType).enqueue(object : DiCallback<SubTypeData> {
            override fun onSuccess(response: DiResponse<SubTypeData>) {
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
     * Result convention: true when the server accepts the delay, the server's msg when it rejects
     * it, and false when the request itself fails.
     */
    fun addDelayData(
        command: String,
        ownerId: String,
        ownerType: String,
        totalSeconds: Int
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).addDelayData(
            command,
            ownerId,
            ownerType,
            totalSeconds
        ).enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    // Stores the returned data in text form as the current delay id, which
                    // stopDelayData later reads to cancel this delay.
                    SPUtil.putString("delayDataId", response.data.toString())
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
     * Posts the owner's delay record, or null when the server rejects the request or it fails.
     */
    fun getDelayData(ownerId: String): LiveData<DelayData?> {
        val data = MutableLiveData<DelayData?>()
        ApiFactory.create(TimeApi::class.java).getDelayData(ownerId).enqueue(object : DiCallback<DelayData>{
            override fun onSuccess(response: DiResponse<DelayData>) {
                if (response.successful()) {
                    data.postValue(response.data)
                    // Also overwrites the stored delay id with this record's id, so a following
                    // stopDelayData targets this record. When the body is null, null is passed as
                    // the value.
                    SPUtil.putString("delayDataId", response.data?.id)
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
     * Takes no id parameter and reads the one saved by addDelayData or getDelayData instead. The
     * stored id is not cleared after a successful stop, so a repeated call sends the same id
     * again.
     */
    fun stopDelayData(): LiveData<Any> {
        val delayDataId = SPUtil.getString("delayDataId")
        val data = MutableLiveData<Any>()
        if (delayDataId != null) {
            ApiFactory.create(TimeApi::class.java).stopDelayData(delayDataId).enqueue(object : DiCallback<Any>{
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
        } else {
            // No stored id means no request is sent, and the caller receives the same false as a
            // transport failure.
            data.postValue(false)
        }
        return data
    }

    /**
     * Unlike its siblings, this returns LiveData<String>: "success" on success, or the server's
     * msg on rejection.
     */
    fun addClockData(
        isRepeat: String,
        name: String,
        ownerId: String,
        ownerType: String,
        turnOffTime: String,
        turnOnTime: String,
        weekDay: String
    ): LiveData<String> {
        val data = MutableLiveData<String>()
        ApiFactory.create(TimeApi::class.java).addClockData(
            isRepeat,
            name,
            ownerId,
            ownerType,
            turnOffTime,
            turnOnTime,
            weekDay
        ).enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    data.postValue("success")
                    // Saves the new clock's id under the key that addSceneClock also writes, so
                    // whichever of the two succeeded last determines the stored value.
                    SPUtil.putString("clockDataId", response.data.toString())
                } else {
                    data.postValue(response.msg)
                }
            }

            // A transport failure posts no value and shows a toast instead, so the observer never
            // fires for this case.
            override fun onFailed(throwable: Throwable) {
                showToast("网络错误")
            }

        })
        return data
    }

    /**
     * Deletes by the id passed in, not by the stored "clockDataId". The result follows the
     * true/msg/false convention.
     */
    fun deleteClockData(clockDataId: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).deleteClockData(clockDataId)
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
     * Posts the list only when the response is successful and its body is non-null; an empty list
     * is passed through unchanged. A null value therefore covers rejection, a missing body and a
     * transport failure alike.
     */
    fun getClockData(ownerId: String): LiveData<List<ClockData>?> {
        val data = MutableLiveData<List<ClockData>?>()
        ApiFactory.create(TimeApi::class.java).getClockData(ownerId)
            .enqueue(object : DiCallback<List<ClockData>> {
                override fun onSuccess(response: DiResponse<List<ClockData>>) {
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
     * Every parameter defaults to "", so any argument left out when called with named arguments is
     * still sent, as an empty string. All seven values are always passed to the API.
     */
    fun updateClockData(
        clockDataId: String = "",
        isRepeat: String = "",
        name: String = "",
        status: String = "",
        turnOffTime: String = "",
        turnOnTime: String = "",
        weekDay: String = ""
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).updateClockData(
                clockDataId,
                isRepeat,
                name,
                status,
                turnOffTime,
                turnOnTime,
                weekDay
            )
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
     * Sends only the id and a new status, so the clock's other fields are not part of this
     * request. The result follows the true/msg/false convention.
     */
    fun updateClockDataStatus(
        clockDataId: String,
        status: String
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).updateClockDataStatus(
            clockDataId,
            status
        ).enqueue(object : DiCallback<Any>{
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
     * Carries the full scene definition, including open, pattern, wind and triggerTime, rather
     * than the turn-on/turn-off pair used by addClockData.
     */
    fun addSceneClock(
        name: String,
        open: String,
        ownerId: String,
        ownerType: String,
        pattern: String,
        status: String,
        triggerTime: String,
        weekDay: String,
        wind: String
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).addSceneClock(
            name,
            open,
            ownerId,
            ownerType,
            pattern,
            status,
            triggerTime,
            weekDay,
            wind
        ).enqueue(object : DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    // The id is written before the value is posted, so an observer reacting to
                    // true can already read it from SPUtil.
                    SPUtil.putString("clockDataId", response.data.toString())
                    data.postValue(true)
                } else {
                    data.postValue(response.msg)
                }
            }
            // The false posted on a transport failure lets observers tell it apart from a server
            // rejection, which carries msg.
            override fun onFailed(throwable: Throwable) {
                data.postValue(false)
            }
        })
        return data
    }

    /**
     * Deletes by the id passed in. Success posts true, a rejection posts msg, and a transport
     * failure posts false.
     */
    fun deleteSceneClock(clockDataId: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).deleteSceneClock(clockDataId)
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
     * Uses the same rules as getClockData: the list is posted only for a successful response with
     * a non-null body, and null is posted for every other outcome.
     */
    fun listSceneClock(ownerId: String): LiveData<List<SceneClockData>?> {
        val data = MutableLiveData<List<SceneClockData>?>()
        ApiFactory.create(TimeApi::class.java).listSceneClock(ownerId)
            .enqueue(object : DiCallback<List<SceneClockData>> {
                override fun onSuccess(response: DiResponse<List<SceneClockData>>) {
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
     * Unlike updateClockData, every field here is required, so callers must resend the whole
     * scene, including the owner fields, to change any part of it.
     */
    fun updateSceneClock(
        id: String,
        name: String,
        open: String,
        ownerId: String,
        ownerType: String,
        pattern: String,
        status: String,
        triggerTime: String,
        weekDay: String,
        wind: String
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).updateSceneClock(
            id,
            name,
            open,
            ownerId,
            ownerType,
            pattern,
            status,
            triggerTime,
            weekDay,
            wind
        ).enqueue(object : DiCallback<Any>{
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
     * Changes only the status of the scene clock with the given id. The result follows the
     * true/msg/false convention.
     */
    fun updateSceneClockStatus(
        clockDataId: String,
        status: String
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(TimeApi::class.java).updateSceneClockStatus(
            clockDataId,
            status
        ).enqueue(object : DiCallback<Any>{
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
}
