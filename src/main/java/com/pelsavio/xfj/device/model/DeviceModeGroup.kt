package com.pelsavio.xfj.device.model

import org.ralvanix.di.ui.banner.core.DiBannerMo

/**
 *  设备组模式实体类
 */
data class DeviceModeGroup(
    val modeGroup: List<ModeData>
) : DiBannerMo()
