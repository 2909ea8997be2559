/*
 * Holds weak references to the open activities, so the list never keeps a destroyed activity in
 * memory. References the collector has cleared are pruned on each push and pop, and every access
 * to the list is synchronized on the stack itself.
 */
package org.ralvanix.di.library.util

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The app's open activities, oldest first. Fed by ActivityManager's lifecycle callbacks and by
 * DiBaseActivity; pushing an activity that is already in the stack changes nothing.
 */
class ActivityStack private constructor() {

    companion object {
        private val instance = ActivityStack()

        fun getInstance(): ActivityStack = instance
    }

    private val activities = mutableListOf<WeakReference<Activity>>()

    @Synchronized
    fun pushActivity(activity: Activity) {
        activities.removeAll { it.get() == null }
        if (activities.none { it.get() === activity }) {
            activities.add(WeakReference(activity))
        }
    }

    @Synchronized
    fun popActivity(activity: Activity) {
        activities.removeAll { it.get() == null || it.get() === activity }
    }

    @Synchronized
    fun topActivity(): Activity? {
        for (i in activities.indices.reversed()) {
            val activity = activities[i].get()
            // Walks from the newest end and skips activities that are already finishing, so while
            // the top one is finishing the one beneath it is returned.
            if (activity != null && !activity.isFinishing) return activity
        }
        return null
    }

    /**
     * Finishes every activity in the stack and empties it.
     */
    fun clearAllActivity() {
        // Copies and empties the list under the lock, then finishes the activities newest first
        // outside it. The popActivity calls that later come from onDestroy find nothing left to
        // remove.
        val list = synchronized(this) {
            val copy = activities.mapNotNull { it.get() }
            activities.clear()
            copy
        }
        for (activity in list.reversed()) {
            if (!activity.isFinishing) activity.finish()
        }
    }
}
