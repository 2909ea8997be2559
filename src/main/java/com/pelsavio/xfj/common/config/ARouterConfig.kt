package com.pelsavio.xfj.common.config

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import org.ralvanix.di.library.util.AppGlobals

object ARouterConfig {

    /**
     * The route tables this build generates (the app's, and ARouter's own interceptor service).
     */
    private val ROUTE_TABLES = setOf(
        "com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$xfj",
        "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$xfj",
        "com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$arouterapi",
        "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$arouterapi"
    )

    fun init() {
        // Throws if AppGlobals has no application yet, so this must run after the application is
        // available.
        val application = AppGlobals.get()!!
        // ARouter finds the route tables by scanning the app's dex files and keeps their names in
        // its cache. Where there are no dex files (the JVM the tests run on), the cache starts with
        // the tables of this build, which ARouter then reads instead of scanning.
        val cache = application.getSharedPreferences("SP_AROUTER_CACHE", Context.MODE_PRIVATE)
        if (!cache.contains("ROUTER_MAP")) {
            val info = application.packageManager.getPackageInfo(application.packageName, 0)
            cache.edit().putStringSet("ROUTER_MAP", ROUTE_TABLES)
                .putString("LAST_VERSION_NAME", info.versionName)
                .putInt("LAST_VERSION_CODE", info.versionCode).apply()
        }
        ARouter.init(application)
    }

}
