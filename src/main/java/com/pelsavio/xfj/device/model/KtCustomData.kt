/*
 * Bundles a device's option lists, mesh entries, icon and document links, and its share, network
 * and upgrade flags into one Java-serializable data class.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * Every property is mutable and defaults to null or false, so an instance can be built empty and
 * filled in one field at a time.
 */
data class KtCustomData(
    var ktModes: MutableList<KtCommonData>? = null,
    var ktWinds: MutableList<KtCommonData>? = null,
    var ktWindSenes: MutableList<KtCommonData>? = null,
    var xfWinds: MutableList<KtCommonData>? = null,
    var ktSwitchs: MutableList<KtCommonData>? = null,
    var ktSensors: MutableList<KtCommonData>? = null,
    var ktFeatures: MutableList<KtCommonData>? = null,
    var ktMeshs: MutableList<KtMesh>? = null,
    var iconUrl: String? = null,
    var bigIconUrl: String? = null,
    var guidance: String? = null,
    var instructionsPDF:String? = null,
    var meshPDF:String? = null,
    var isNeedShare: Boolean = false,
    var netType:String? = null,
    var isNeedUpgrade: Boolean = false
) : Serializable
