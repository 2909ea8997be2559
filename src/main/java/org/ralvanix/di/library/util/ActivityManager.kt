/*
 * Tracks the app's activities through the platform lifecycle callbacks. Each created activity is
 * pushed onto ActivityStack and each destroyed one is popped. A counter of activities that are
 * started but not yet stopped tells whether any is visible. getTopActivity uses both, asking the
 * stack for the newest activity and, when asked to, refusing it while the counter is zero.
 */
package org.ralvanix.di.library.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Lifecycle callbacks registered by DiBaseApplication: keeps ActivityStack filled and counts the
 * started activities, so the app knows whether it is in front.
 */
class ActivityManager private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        private val instance = ActivityManager()

        fun getInstance(): ActivityManager = instance
    }

    /**
     * Rises in onActivityStarted and falls in onActivityStopped. When moving from A to B, B starts
     * before A stops, so the count goes 1, 2, 1 and never reaches zero in between.
     */
    @Volatile
    private var startedCount = 0

    /**
     * True while at least one of the app's activities is started.
     */
    val isFront: Boolean
        get() = startedCount > 0

    /**
     * The newest open activity; with onlyFront, null while the app is in the background.
     */
    fun getTopActivity(onlyFront: Boolean): Activity? {
        if (onlyFront && !isFront) return null
        return ActivityStack.getInstance().topActivity()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ActivityStack.getInstance().pushActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Keeps the count at zero or above if a stop arrives with no counted start.
        if (startedCount > 0) startedCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        ActivityStack.getInstance().popActivity(activity)
    }
}
