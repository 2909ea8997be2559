/*
 * Loads the Regular and Medium weights of HarmonyOS Sans SC from assets into static fields on
 * BRIApplication, where other code can share them.
 */
package com.pelsavio.xfj.common.config

import android.app.Application
import android.graphics.Typeface
import com.pelsavio.xfj.BRIApplication
import org.ralvanix.di.library.util.AppGlobals

object TypefaceConfig {

    /**
     * The application is read once, when the object is first used, so AppGlobals must already hold
     * it by then or the !! throws.
     */
    private val application: Application = AppGlobals.get()!!

    fun init() {
        BRIApplication.typefaceHarmonyOS_Sans_SC_Regular =
            Typeface.createFromAsset(application.assets, "fonts/HarmonyOS_Sans_SC/HarmonyOS_Sans_SC_Regular.ttf")
        BRIApplication.typefaceHarmonyOS_Sans_SC_Medium =
            Typeface.createFromAsset(application.assets, "fonts/HarmonyOS_Sans_SC/HarmonyOS_Sans_SC_Medium.ttf")
    }

}
