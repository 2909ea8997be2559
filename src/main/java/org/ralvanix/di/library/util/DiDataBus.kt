/*
 * Named event channels shared across the app: each name maps to one StickyLiveData, created on
 * first use and kept in a concurrent map. Every setValue raises a version counter. Each observer
 * is wrapped in a StickyObserver that compares its last seen version with the live data's, which
 * is how non-sticky observers skip the value already present when they register.
 */
package org.ralvanix.di.library.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.ConcurrentHashMap

/**
 * Events by name, each one a LiveData that keeps its last value. An observer registered with
 * sticky = true also gets the value posted before it registered; with false, only later ones.
 */
object DiDataBus {

    private val eventMap = ConcurrentHashMap<String, StickyLiveData<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> with(eventName: String): StickyLiveData<T> {
        // getOrPut on a ConcurrentHashMap stores one instance per name, so all callers share it.
        // The cast is unchecked, so a type argument that differs from earlier callers' is not
        // caught here.
        return eventMap.getOrPut(eventName) { StickyLiveData<T>(eventName) } as StickyLiveData<T>
    }

    /**
     * The same event without a declared type, for callers that don't name one.
     */
    @JvmName("withAny")
    fun with(eventName: String): StickyLiveData<Any?> = with<Any?>(eventName)

    class StickyLiveData<T>(private val eventName: String) : LiveData<T>() {

        internal var version = 0

        /**
         * May be called from any thread; observers get the value on the main thread.
         */
        fun postStickyData(value: T) {
            postValue(value)
        }

        override fun setValue(value: T) {
            // Raised before super.setValue dispatches, so observers already see the new version in
            // onChanged. postStickyData also ends up here, because LiveData's postValue finishes
            // with setValue on the main thread.
            version++
            super.setValue(value)
        }

        @Suppress("UNCHECKED_CAST")
        fun observerSticky(owner: LifecycleOwner, sticky: Boolean, observer: Observer<out T>) {
            observe(owner, StickyObserver(this, sticky, observer as Observer<T>))
        }

        override fun toString(): String = "StickyLiveData($eventName)"
    }

    private class StickyObserver<T>(
        private val liveData: StickyLiveData<T>,
        sticky: Boolean,
        private val observer: Observer<T>
    ) : Observer<T> {

        /**
         * Sticky starts at -1, below any version; otherwise it starts at the current one. Example:
         * after one post the version is 1, so a sticky observer gets that value when it registers,
         * while a non-sticky one waits for version 2.
         */
        private var lastVersion = if (sticky) -1 else liveData.version

        override fun onChanged(value: T) {
            if (lastVersion >= liveData.version) return
            lastVersion = liveData.version
            observer.onChanged(value)
        }
    }
}
