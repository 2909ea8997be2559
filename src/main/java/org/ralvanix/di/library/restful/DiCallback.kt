/*
 * Receiver of an enqueued call: for each enqueue, one of the two methods runs.
 */
package org.ralvanix.di.library.restful

/**
 * Both methods are called on the main thread: onSuccess for any answer the server gave,
 * onFailed when no answer could be read.
 */
interface DiCallback<T> {
    fun onSuccess(response: DiResponse<T>)

    fun onFailed(throwable: Throwable)
}
