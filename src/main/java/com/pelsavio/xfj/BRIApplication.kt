/*
 * Application startup: network, typeface and routing setup run on every launch, while crash
 * reporting, Bluetooth and MQTT polling run only through init(), which onCreate calls once the
 * stored policy flag is true. MQTT polling also needs a non-empty stored authorization value, and
 * a companion flag keeps repeated init() calls from starting a second polling loop.
 */
package com.pelsavio.xfj

import android.content.Context
import android.graphics.Typeface
import androidx.multidex.MultiDex
import com.pelsavio.common.ui.component.DiBaseApplication
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.common.config.ARouterConfig
import com.pelsavio.xfj.common.config.BluetoothConfig
import com.pelsavio.xfj.common.config.BuglyConfig
import com.pelsavio.xfj.common.config.MqttConfig
import com.pelsavio.xfj.common.config.NetworkConfig
import com.pelsavio.xfj.common.config.TypefaceConfig
import org.ralvanix.di.library.executor.DiExecutor

class BRIApplication : DiBaseApplication() {

    companion object {
        lateinit var typefaceHarmonyOS_Sans_SC_Regular: Typeface
        lateinit var typefaceHarmonyOS_Sans_SC_Medium: Typeface
        /**
         * Gives Java callers the medium typeface under the name typefaceMedium; as the field is
         * lateinit, reading it before assignment throws.
         */
        @JvmName("typefaceMedium") fun getTypefaceHarmonyOS_Sans_SC_Medium() = typefaceHarmonyOS_Sans_SC_Medium

        // init() runs again each time an agreement box is checked; the loop below starts once.
        private var mqttLoopStarted = false
    }

    override fun onCreate() {
        super.onCreate()
        val isAgree = SPUtil.getBoolean("promptViewPolicy")
        NetworkConfig.init()
        TypefaceConfig.init()
        ARouterConfig.init()
        //判断是否显示用户条例
        if (isAgree) {
            init()
        }
    }

    fun init() {
        //初始化bugly
        BuglyConfig.initBugly(this)
        //初始化蓝牙
        BluetoothConfig.init()
        //检测mqtt连接状态
        if (!SPUtil.getString("authorization").isNullOrEmpty()) {
            checkMqttConnectStatus()
        }
    }

    private fun checkMqttConnectStatus() {
        if (mqttLoopStarted) return
        mqttLoopStarted = true
        // The loop has no exit, so MqttConfig.init() is called again every 3000 ms (1000 × 3) on
        // the executor thread.
        DiExecutor.execute(1, Runnable {
            while (true) {
                MqttConfig.init()
                Thread.sleep(1000.toLong() * 3)
            }
        })
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(base)
    }

    override fun onTerminate() {
        super.onTerminate()
        MqttConfig.closeMqtt()
    }
}
