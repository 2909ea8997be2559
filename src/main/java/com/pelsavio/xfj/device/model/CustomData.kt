/*
 * Extends DiBannerMo with mode and wind lists; the URL and text fields default to empty strings.
 */
package com.pelsavio.xfj.device.model

import org.ralvanix.di.ui.banner.core.DiBannerMo

data class CustomData(
    val modeArray: List<ModeData>,
    val bigIconUrl: String = "",
    val iconUrl: String = "",
    val guidance: String = "",
    val instructions: String = "",
    val windArray: List<WindData>
) : DiBannerMo()
