/*
 * Posts true to LiveData only when a batch read response is successful.
 */
package com.pelsavio.xfj.message

import androidx.lifecycle.MutableLiveData
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class BatchReadMsgCallback(private val liveData: MutableLiveData<Boolean>): DiCallback<Any> {
    override fun onSuccess(response: DiResponse<Any>) {
        if (response.successful()){
            liveData.postValue(true)
        }else{
            liveData.postValue(false)
        }
    }

    override fun onFailed(throwable: Throwable) {
        // Transport failures and rejected responses look the same to observers, since both post
        // false.
        liveData.postValue(false)
    }
}
