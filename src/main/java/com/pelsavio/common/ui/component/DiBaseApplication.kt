/*
 * Subclasses must call super.onCreate so this setup runs first; the registered ActivityManager
 * then gets lifecycle events from every activity created afterwards.
 */
package com.pelsavio.common.ui.component

import android.app.Application
import com.pelsavio.common.utils.SPUtil
import org.ralvanix.di.library.util.ActivityManager
import org.ralvanix.di.library.util.AppGlobals

/**
 * Sets up what the subclasses' onCreate relies on: AppGlobals, SPUtil and the activity stack.
 */
open class DiBaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppGlobals.get()
        SPUtil.init(this)
        registerActivityLifecycleCallbacks(ActivityManager.getInstance())
    }
}
