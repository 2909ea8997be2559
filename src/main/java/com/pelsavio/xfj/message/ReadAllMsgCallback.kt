/*
 * Reports the read-all request through LiveData<Any>. It posts true on success, the server's msg
 * when the call is rejected, and false when the call fails.
 */
package com.pelsavio.xfj.message

import androidx.lifecycle.MutableLiveData
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class ReadAllMsgCallback(private val liveData: MutableLiveData<Any>): DiCallback<Any> {
    override fun onSuccess(response: DiResponse<Any>) {
        if (response.successful()){
            liveData.postValue(true)
        }else{
            // Observers must check the value's type.
            liveData.postValue(response.msg)
        }
    }

    override fun onFailed(throwable: Throwable) {
        liveData.postValue(false)
    }
}
