/*
 * Base activity that sends a heartbeat request on every resume through CommonViewModel, which
 * onCreate obtains so that it exists before onResume. It also holds a log setup that routes DiLog
 * output, without thread info and with stack depth 2, to a floating view printer and logs a fixed
 * build string.
 */
package com.pelsavio.xfj.common.base

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.common.CommonViewModel
import com.google.gson.Gson
import org.ralvanix.di.library.log.DiLog
import org.ralvanix.di.library.log.DiLogConfig
import org.ralvanix.di.library.log.DiLogManager
import org.ralvanix.di.library.log.DiViewPrinter

open class BaseHeartActivity : DiBaseActivity() {
    private lateinit var commonViewModel: CommonViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commonViewModel = ViewModelProvider(this).get(CommonViewModel::class.java)
    }

    /**
     * 初始化日志打印框架
     */
    private fun showLog() {
        val mViewPrinter = DiViewPrinter(this)
        DiLogManager.init(object : DiLogConfig() {
            override fun injectJsonParser(): JsonParser {
                // Objects given to the logger are turned into JSON with a new Gson each time.
                return JsonParser { src -> Gson().toJson(src) }
            }

            override fun getGlobalTag(): String {
                return "呼博士"
            }

            override fun includeThread(): Boolean {
                return false
            }

            override fun stackTraceDepth(): Int {
                return 2
            }
        }, mViewPrinter)
        mViewPrinter.viewProvider.showFloatingView()

        //版本号
        DiLog.i(buildVersion())
    }

    override fun onResume() {
        super.onResume()
        getHeartBeat()
    }

    /**
     * 发送心跳包
     */
    private fun getHeartBeat() {
        // Each resume creates a new LiveData; the empty observer only starts the request, and
        // tying it to this lifecycle owner removes it when the activity is destroyed.
        commonViewModel.getHeartBeat().observe(this, Observer { })
    }

    /**
     * 构建版本
     */
    private fun buildVersion(): String {
        return "构建版本:v2.2.6,版本Code:2020600"
    }

}
