/*
 * View model that loads one page of the user's messages through NotifyApi. It hands the page to
 * the caller as LiveData that gets a value only on a successful response with data.
 */
package com.pelsavio.xfj.notify

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.xfj.notify.api.NotifyApi
import com.pelsavio.xfj.notify.model.UserMsgList
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class NotifyViewModel : ViewModel() {

    fun getUserMsgListByPage(
        pageIndex: Int,
        pageSize: Int
    ): LiveData<UserMsgList> {
        // Each call creates a new LiveData, so every call starts a separate request and observers
        // of earlier calls get nothing from it.
        var liveData = MutableLiveData<UserMsgList>()
        ApiFactory.create(NotifyApi::class.java)
            .getUserMsgListByPage(
                pageIndex,
                pageSize
            )
            .enqueue(object : DiCallback<UserMsgList> {
                override fun onSuccess(response: DiResponse<UserMsgList>) {
                    Log.d("dcw", "getUserMsgListByPage rawData : " + response.rawData)
                    // Unsuccessful responses, null data and failures all leave the LiveData
                    // without a value, so the screen never changes in those cases.
                    if (response.successful() && response.data != null) {
                        // postValue is used so the value can be set from whatever thread the
                        // callback runs on.
                        liveData.postValue(response.data)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                }

            })
        return liveData
    }

}
