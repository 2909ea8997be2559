/*
 * Sends a heartbeat request through the HomeApi that ApiFactory creates, and reports the outcome
 * as a Boolean in a new LiveData for each call.
 */
package com.pelsavio.xfj.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.xfj.home.api.HomeApi
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class CommonViewModel : ViewModel() {

    fun getHeartBeat(): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        val api = ApiFactory.create(HomeApi::class.java)
        api.heartbeat().enqueue(object : DiCallback<Any?> {
            override fun onSuccess(response: DiResponse<Any?>) {
                // Posts true only when the response reports success; any error delivered to
                // onFailed posts false.
                data.value = response.successful()
            }

            override fun onFailed(throwable: Throwable) {
                data.value = false
            }
        })
        return data
    }

}
