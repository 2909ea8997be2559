package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

/**
 * Device status as plain fields, nullable where absent values are allowed; Serializable so a whole
 * status can be passed between components in one piece. Switch states, modes and clock remaining
 * time are kept as strings, while angles, brightness and run time are Int and set temperature is
 * Float. Non-null Int fields have no default, so every constructor call must supply them even when
 * the device does not report them.
 */
data class MqttDeviceStatus(
    val deviceId: String,
    /**设备类型*/
    val deviceType: String,
    /**设备开关状态*/
    val open: String?,
    /**模式*/
    val pattern: String?,
    /**风速*/
    val wind: String?,
    /**除螨周期*/
    val meshCycle: Int,
    /**定时状态*/
    val clockStatus: Int,
    /**定时时间配置*/
    val clockTimeConfig: String,
    /**屏幕亮度*/
    val screenBrightness: Int,
    /**氛围灯亮度*/
    val ambientLampBrightness: Int,
    /**安幼锁*/
    val childLock: String?,
    /**总运行时间*/
    val useTime: Int,
    /**负离子开关*/
    val negativeIonsOpen:String?,
    /**光触媒开关*/
    val photocatalystOpen:String?,
    /**臭氧开关*/
    val ozoneOpen:String?,
    /**纳米水离子开关*/
    val nanoWaterIonsOpen:String?,
    /**负离子子灯*/
    val lampOpen:String?,
    /**触摸音提示开关*/
    val promptToneOpen:String?,
    /**紫外线子灯*/
    val uvLampOpen:String?,
    /**静电杀菌开关*/
    val electrostaticDustOpen:String?,
    /**氛围灯开关*/
    val ambientLampOpen:String?,
    /**智能待机*/
    val intelligentOpen:String?,
    /**光敏控制开关*/
    val photosensitiveControlOpen:String?,
    /**等离子开关*/
    val plasmaOpen:String?,
    /**定时开关*/
    val clockOpen:String?,
    /**定时剩余时间*/
    val clockTimeRemain:String?,
    /**上下扫风模式*/
    val upDownSwingControl:String?,
    /**当前上下扫风角度位置*/
    val upDownSwingAngle:Int,
    /**左右扫风模式*/
    val leftRightSwingControl:String?,
    /**当前左右扫风角度位置*/
    val leftRightSwingAngle:Int,
    /**体感功能*/
    val airFeeling:String?,
    /**灵慧模式*/
    val conditionerPattern: String?,
    /**柔风模式*/
    val conditionerWind: String?,
    /**自清洁模式*/
    val autoClean: String?,
    /**电辅热功能*/
    val electricHeat: String?,
    /**设置温度*/
    val configTemperature: Float,
    /**设置湿度*/
    val configHumidity: Int,
    /**睡眠温湿度状态*/
    val sleepTemperatureStatus:String,
    /**最高状态开关*/
    val purifyMaxOpen:String
    ): Serializable
