package com.pelsavio.xfj.common.config

import com.alibaba.android.arouter.launcher.ARouter
import org.ralvanix.di.library.util.AppGlobals

object ARouterConfig {
    fun init() {
        // Throws if AppGlobals has no application yet, so this must run after the application is
        // available.
        ARouter.init(AppGlobals.get()!!)
    }

}
