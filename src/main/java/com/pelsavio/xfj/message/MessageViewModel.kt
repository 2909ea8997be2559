/*
 * Exposes each message request as a fresh LiveData. Every call builds a MessageApi through
 * ApiFactory and enqueues the request with a callback that holds the new LiveData. It returns that
 * LiveData before any result arrives. Nothing is shared between calls, so each call sends its own
 * request, and observers see only that request's result.
 */
package com.pelsavio.xfj.message

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.xfj.message.api.MessageApi
import com.pelsavio.xfj.message.model.MessageContent
import com.pelsavio.xfj.message.model.UserMsgList

class MessageViewModel : ViewModel() {
    /**
     * pageIndex and pageSize go to the server unchanged, and a page that fails to load posts null.
     */
    fun getUserMsgListByPage(pageIndex: Int, pageSize: Int): LiveData<UserMsgList> {
        val data = MutableLiveData<UserMsgList>()
        ApiFactory.create(MessageApi::class.java).getUserMsgListByPage(pageIndex, pageSize)
            .enqueue(UserMsgListPageCallback(data))
        return data
    }

    fun getUserMsgContent(msgId: String): LiveData<MessageContent> {
        val data = MutableLiveData<MessageContent>()
        ApiFactory.create(MessageApi::class.java).getUserMsgContent(msgId)
            .enqueue(UserMsgContentCallback(data))
        return data
    }

    fun batchReadMsg(msgIds: Array<String>): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        ApiFactory.create(MessageApi::class.java).batchReadMsg(msgIds)
            .enqueue(BatchReadMsgCallback(data))
        return data
    }

    /**
     * Emits true, the server's msg, or false, as described in BatchDeleteMsgCallback.
     */
    fun batchDeleteMsg(msgIds: Array<String>): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(MessageApi::class.java).batchDeleteMsg(msgIds)
            .enqueue(BatchDeleteMsgCallback(data))
        return data
    }

    /**
     * 全部已读
     */
    fun readAllMsg(): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(MessageApi::class.java).readAllMsg()
            .enqueue(ReadAllMsgCallback(data))
        return data
    }
}
