/*
 * Sets up Bugly for the given application. It first fills the Beta upgrade options: auto start, a
 * check at launch and on a fixed period, a start delay, which activity may show the prompt and a
 * custom dialog layout. It then starts Bugly, marks the device as a development device and starts
 * crash reporting.
 */
package com.pelsavio.xfj.common.config

import android.app.Application
import com.pelsavio.xfj.R
import com.pelsavio.xfj.home.HomeActivity
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.crashreport.CrashReport

object BuglyConfig {

    fun initBugly(application: Application) {
        // The Beta fields are set before Bugly.init, so they are already in place when Bugly
        // starts.
        initBuglyView()

        //初始化
        Bugly.init(application, "YOUR_BUGLY_APP_ID", false)

        //标记为开发设备
        Bugly.setIsDevelopmentDevice(application, true)

        //初始化崩溃上报，不开启debug模式
        CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", false)
    }


    private fun initBuglyView() {
        // 自动初始化
        Beta.autoInit = true
        // 应用启动时是否检查升级
        Beta.autoCheckUpgrade = true
        // 设置自定义升级检查周期，单位ms
        Beta.upgradeCheckPeriod = (60 * 1000).toLong()
        // 设置应用启动延时初始化时间,单位ms
        Beta.initDelay = 1 * 1000L
        Beta.showInterruptedStrategy = true
        // 可以增加activity用于展示弹窗
        Beta.canShowUpgradeActs.add(HomeActivity::class.java)
        // 设置自定义布局的ID
        Beta.upgradeDialogLayoutId = R.layout.activity_app_upgrade
    }
}
