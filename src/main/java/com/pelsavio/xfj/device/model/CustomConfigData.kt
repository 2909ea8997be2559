/*
 * Holds a device's configuration: lists of mode, wind, switch, feature and sensor entries, plus
 * icon, guidance and PDF strings and display flags.
 */
package com.pelsavio.xfj.device.model

import org.ralvanix.di.ui.banner.core.DiBannerMo

/**
 * As a DiBannerMo subclass it fits where that type is expected; all string fields except netType
 * default to empty, so callers must pass the five lists, every Boolean flag, netType and
 * meshCycleTime.
 */
data class CustomConfigData(
    val modeArray: List<ModeData>,
    val windArray: List<WindData>,
    val switchArray: List<SwitchData>,
    val featureArray: List<FeatureData>,
    val sensorArray: List<SensorData>,
    val bigIconUrl: String = "",
    val iconUrl: String = "",
    val guidance: String = "",
    val instructions: String = "",
    val instructionsPDF: String = "",
    val meshPDF: String = "",
    val isNeedModeDesc: Boolean,
    val isNeedShare: Boolean,
    val netType: String,
    val isNeedUpgrade: Boolean,
    val isRemovePmDro: Boolean,
    val meshCycleTime: Int,
    val isShowSensorProgress: Boolean
) : DiBannerMo()
