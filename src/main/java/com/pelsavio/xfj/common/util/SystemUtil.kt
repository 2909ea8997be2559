package com.pelsavio.xfj.common.util

import android.os.Build

/**
 * 手机系统信息
 */
object SystemUtil {

    /** 手机厂商 */
    fun getDeviceBrand(): String = Build.BRAND ?: ""

    /** 手机型号 */
    fun getSystemModel(): String = Build.MODEL ?: ""

    /** 系统版本号 */
    fun getSystemVersion(): String = Build.VERSION.RELEASE ?: ""
}
