/*
 * Delivers one message's content to LiveData, posting null for every outcome that yields no
 * content.
 */
package com.pelsavio.xfj.message

import androidx.lifecycle.MutableLiveData
import com.pelsavio.xfj.message.model.MessageContent
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class UserMsgContentCallback(private val liveData: MutableLiveData<MessageContent>) : DiCallback<MessageContent> {
    override fun onSuccess(response: DiResponse<MessageContent>) {
        if (response.successful() && response.data!=null){
            liveData.postValue(response.data)
        }else{
            // Reached when the call is rejected or returns no data, and observers cannot tell
            // these cases apart.
            liveData.postValue(null)
        }
    }

    override fun onFailed(throwable: Throwable) {
        liveData.postValue(null)
    }
}
