/*
 * Wraps the group and device network calls for the UI. Each method creates a fresh
 * MutableLiveData, enqueues a request built through ApiFactory, and returns the LiveData at once,
 * so the value arrives later. Nothing is shared between calls, so calling a method twice sends two
 * requests and returns two separate LiveData objects. Action methods encode the outcome in an Any?
 * value, so observers must check its type: true for success, the server's msg for a rejection,
 * false for a transport failure. List methods post the page, or null.
 */
package com.pelsavio.xfj.group

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.ext.showToast
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.xfj.device.api.DeviceApi
import com.pelsavio.xfj.device.model.DevicePage
import com.pelsavio.xfj.device.model.SubTypeData
import com.pelsavio.xfj.group.api.GroupApi
import com.pelsavio.xfj.group.model.Group
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class GroupViewModel : ViewModel() {
    /**
     * Outcome example: a request the server rejects with msg "x" emits "x", not false. Only a
     * failed call emits false.
     */
    fun groupDeviceStatus(groupId: String, status: String): LiveData<Any?> {
        val result=MutableLiveData<Any?>()
        ApiFactory.create(GroupApi::class.java).groupDeviceStatus(groupId,status).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    // postValue is used because it may be called from any thread, and the callback
                    // is not guaranteed to run on the main thread.
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }

    /**
     * Same true / msg / false encoding as groupDeviceStatus.
     */
    fun removeFromGroup(deviceId: String, userGroupId: String): LiveData<Any?> {
        val result=MutableLiveData<Any?>()
        ApiFactory.create(GroupApi::class.java).removeFromGroup(deviceId,userGroupId).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }

    /**
     * Posts the page on success and null on rejection. On a transport failure only a toast is
     * shown and nothing is posted, so the observer receives no value at all.
     */
    fun listGroupDevices(groupId: String, pageIndex: Int, pageSize: Int): LiveData<DevicePage?> {
        val result=MutableLiveData<DevicePage?>()
        ApiFactory.create(GroupApi::class.java).listGroupDevices(groupId,pageIndex,pageSize).enqueue(object :DiCallback<DevicePage>{
            override fun onSuccess(response: DiResponse<DevicePage>) {
                if (response.successful()) {
                    result.postValue(response.data)
                } else {
                    result.postValue(null)
                }
            }

            override fun onFailed(throwable: Throwable) {
                showToast("网络错误")
            }
        })
        return result
    }

    /**
     * The command string is passed to the request unchanged. The outcome uses the same true / msg
     * / false encoding.
     */
    fun sendCommand(command: String, groupId: String): LiveData<Any?> {
        val result=MutableLiveData<Any?>()
        ApiFactory.create(GroupApi::class.java).sendCommand(command,groupId).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }

    /**
     * Same outcome encoding. Only the name is sent, with no id or sort.
     */
    fun addGroup(groupName: String): LiveData<Any?> {
           val result=MutableLiveData<Any?>()
        ApiFactory.create(GroupApi::class.java).addGroup(groupName).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }

    /**
     * Same outcome encoding, keyed by userGroupId.
     */
    fun removeGroup(userGroupId: String): LiveData<Any?> {
        val result=MutableLiveData<Any?>()
        ApiFactory.create(GroupApi::class.java).removeGroup(userGroupId).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }

    /**
     * groupName, id and sort are forwarded as given. The outcome uses the same true / msg / false
     * encoding.
     */
    fun updateGroup(groupName: String, id: String, sort: Int): LiveData<Any?> {
        val result=MutableLiveData<Any?>()
        ApiFactory.create(GroupApi::class.java).updateGroup(groupName,id,sort).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }

    /**
     * Unfiltered listing. It behaves like listGroupDevices, so a failed call shows a toast and
     * posts nothing.
     */
    fun listUserDevice(pageIndex: Int, pageSize: Int): LiveData<DevicePage?> {
        val result=MutableLiveData<DevicePage?>()
        ApiFactory.create(DeviceApi::class.java).listUserDevice(pageIndex,pageSize).enqueue(object :DiCallback<DevicePage>{
            override fun onSuccess(response: DiResponse<DevicePage>) {
                if (response.successful()) {
                    result.postValue(response.data)
                } else {
                    result.postValue(null)
                }
            }
            override fun onFailed(throwable: Throwable) {
                showToast("网络错误")
            }
        })
        return result
    }

    /**
     * Filtered overload. Unlike the two-argument version, a failed call posts null, so observers
     * always get a value.
     */
    fun listUserDevice(pageIndex: Int, pageSize: Int, deviceType: String, seriesType: String = "") : LiveData<DevicePage?>{
        val result=MutableLiveData<DevicePage?>()
        ApiFactory.create(DeviceApi::class.java).listUserDevice(pageIndex,pageSize,deviceType,seriesType).enqueue(object :DiCallback<DevicePage>{
            override fun onSuccess(response: DiResponse<DevicePage>) {
                if (response.successful()) {
                    result.postValue(response.data)
                } else {
                    result.postValue(null)
                }
            }
            override fun onFailed(throwable: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }

    /**
     * Posts a String in every case. On success it posts a message built from the group's name,
     * e.g. a group named "Home" gives "设备已添加到Home". On rejection it posts the server's msg,
     * whether or not deviceExistGroup() is true. On a failed call it posts null.
     */
    fun addToGroup(deviceId: String, group: Group): LiveData<String?> {
        val result=MutableLiveData<String?>()
        // Only group.groupId goes into the request; groupName is used solely for the success
        // message.
        ApiFactory.create(GroupApi::class.java).addToGroup(deviceId,group.groupId).enqueue(object :DiCallback<Any>{
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    result.postValue("设备已添加到"+group.groupName)
                } else if(response.deviceExistGroup()){
                    result.postValue(response.msg)
                }else{
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }

    /**
     * Posts the data on success, and null when deviceOffline() is true or the call fails. Any
     * other rejection posts nothing, so the observer receives no value.
     */
    fun getBySubType(subType: String): LiveData<SubTypeData?> {
        val result=MutableLiveData<SubTypeData?>()
        ApiFactory.create(DeviceApi::class.java).getBySubType(subType).enqueue(object :DiCallback<SubTypeData>{
            override fun onSuccess(response: DiResponse<SubTypeData>) {
                if (response.successful()) {
                    result.postValue(response.data)
                } else if(response.deviceOffline()){
                    result.postValue(null)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }
}
