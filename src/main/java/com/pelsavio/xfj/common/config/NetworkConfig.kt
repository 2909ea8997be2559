/*
 * Listens for network changes on the global application. It shows a toast on each disconnect and
 * logs a reconnect for every connected callback after the first.
 */
package com.pelsavio.xfj.common.config

import com.pelsavio.common.ext.longShowToast
import com.pelsavio.common.utils.LogUtil
import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.di.library.util.NetworkStatusManager

object NetworkConfig {

    /**
     * The first connected callback finds count at 1, so it logs nothing and sets count to 2. Every
     * later connected callback logs a reconnect.
     */
    private var count = 1
    fun init() {
        //监听网络状态变化，count 用于区分首次连接回调与之后的重连
        NetworkStatusManager.getInstance(AppGlobals.get())
            .setNetworkStatusChangeListener(object :
                NetworkStatusManager.NetworkStatusChangeListener {
                override fun onNetworkStatusChanged(isConnected: Boolean) {
                    if (!isConnected) {
                        this@NetworkConfig.longShowToast("网络已断开，请检查网络设置")
                    } else {
                        if (count != 1) {
                            LogUtil.d("网络已重连")
                        }
                        count++
                    }
                }

            })
    }
}
