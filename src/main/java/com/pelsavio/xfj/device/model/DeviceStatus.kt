/*
 * Holds one snapshot of a device's reported state, with the two identity fields fixed and every
 * other reading mutable so a held instance can be updated in place; being Serializable, it can
 * pass through Java object serialization whole.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * Callers must pass every parameter without a default, including lampOpen, promptToneOpen and
 * plasmaOpen even when null. No serialVersionUID is declared, so adding, removing or retyping a
 * property changes the computed one and stops older serialized instances from loading. Since
 * properties are var, equals and hashCode follow mutation.
 */
data class DeviceStatus(
    val deviceId: String? = null,
    val deviceType: String? = null,
    
    var open: String? = null,
    var pattern: String? = null,
    var wind: String? = null,
    
    var meshCycle: Int,
    var pm25: Int,
    var tvoc: String? = null,
    var childLock: String? = null,
    var temperature: Float,
    var humidity: Int,
    var useTime: Int,
    var pm25Real: Int,
    var co2: Int,
    var co2Real: Int,
    var formaldehyde: Int,
    var negativeIonsOpen: String? = null,
    var photocatalystOpen: String? = null,
    var ozoneOpen: String? = null,
    var nanoWaterIonsOpen: String? = null,
    
    var lampOpen: String?,
    var promptToneOpen: String?,
    var uvLampOpen: String? = null,
    var electrostaticDustOpen: String? = null,
    var ambientLampOpen: String? = null,
    var intelligentOpen: String? = null,
    var photosensitiveControlOpen: String? = null,
    var clockStatus: Int,
    var clockTimeConfig: String,
    var screenBrightness: Int,
    var ambientLampBrightness: Int,
    var clockOpen: String? = null,
    var plasmaOpen: String?,
    var clockTimeRemain: String? = null,
    
    var upDownSwingControl: String? = null,
    var upDownSwingAngle: Int = 0,
    var leftRightSwingControl: String? = null,
    var leftRightSwingAngle: Int = 0,
    var airFeeling: String? = null,
    var conditionerPattern: String? = null,
    var conditionerWind: String? = null,
    var autoClean: String? = null,
    var electricHeat: String? = null,
    
    var configTemperature: Float,
    var configHumidity: Int,
    var sleepTemperatureStatus: String,
    var purifyMaxOpen: String
) : Serializable
