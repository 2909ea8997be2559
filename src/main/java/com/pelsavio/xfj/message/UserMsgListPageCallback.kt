/*
 * Posts one page of the message list to LiveData, where null means no page.
 */
package com.pelsavio.xfj.message

import androidx.lifecycle.MutableLiveData
import com.pelsavio.xfj.message.model.UserMsgList
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class UserMsgListPageCallback(private val liveData: MutableLiveData<UserMsgList>): DiCallback<UserMsgList> {
    override fun onSuccess(response: DiResponse<UserMsgList>) {
        if (response.successful()){
            // Unlike the content callback, data is not checked, so a successful response without
            // data also posts null.
            liveData.postValue(response.data)
        }else{
            liveData.postValue(null)
        }
    }

    override fun onFailed(throwable: Throwable) {
        liveData.postValue(null)
    }
}
