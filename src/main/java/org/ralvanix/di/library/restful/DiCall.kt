/*
 * Returned by the DiRestful proxy methods; nothing is sent until enqueue receives a callback.
 */
package org.ralvanix.di.library.restful

/**
 * One request built from an API interface method; enqueue runs it on a background thread and
 * reports on the main thread.
 */
interface DiCall<T> {
    fun enqueue(callback: DiCallback<T>)
}
