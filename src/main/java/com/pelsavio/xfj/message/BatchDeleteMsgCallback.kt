/*
 * Reports a batch delete request's outcome through one LiveData<Any>, so observers must check the
 * type of each value they receive.
 */
package com.pelsavio.xfj.message

import androidx.lifecycle.MutableLiveData
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class BatchDeleteMsgCallback(private val liveData: MutableLiveData<Any>): DiCallback<Any> {
    override fun onSuccess(response: DiResponse<Any>) {
        if (response.successful()){
            liveData.postValue(true)
        }else{
            // Rejected calls post the server's msg, not false.
            liveData.postValue(response.msg)
        }
    }

    override fun onFailed(throwable: Throwable) {
        liveData.postValue(false)
    }
}
