package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * @param childLockOpen 儿童锁状态 true-启用  false-解锁
 */
class DeviceRealStatus (
    var isOnline: Boolean, //在线状态 true 在线
    var deviceId: String, //设备编号
    var childLockOpen: Boolean, //true开启 false关闭
    var deviceName: String,//设备名称
    var deviceStatus: String?,//设备状态  1待机状态  2运行状态
    var tvoc: String, //tvoc 总挥发性气体, mg/O2，单位：mg/L
    var pm25: String,//pm25 pm2.5颗粒物, 单位：ug/m3
    var co2: String,//气sco2 二氧化碳, 单位：ppm
    var formaldehyde: String,//甲醛 甲醛, 单位：mg/m3
    var meshCycle: Int, //滤网寿命 0-100
    var isOpen: Boolean, //设备开关 true 开启
    var model: String,//模式  1:智能模式  2:自定义模式
    var wind: String,//风速  1:静音  2:低速  3:中速  4:高速
    var temp: String,// 温度 摄氏度   1:开启  0:关闭
    var hump: String,// 湿度 百分比   1:开启  0:关闭
    var negativeIonsOpen: Boolean,//负离子状态  true开启
    var photocatalystOpen: Boolean,//光触媒状态   true开启
    var ozoneOpen: Boolean,//臭氧状态  true开启
    var nanoWaterIonsOpen: Boolean,//纳米水离子状态  true开启
    var uvLampOpen: Boolean,//紫外灯状态  true开启
    var electrostaticDustOpen: Boolean,//释电式灭蚊状态  true开启
    var ambientLampOpen: Boolean,//氛围灯状态  true开启
    var intelligentOpen: Boolean,//调整智能状态  true开启
    var photosensitiveControlOpen: Boolean,//光敏调控制电子按键

    var screenBrightness: Int, // 屏幕亮度, 0:关闭  1:10%  2:20%  3:30%  4:40%  5:50%  6:60%  7:70%  8:80%  9:90%  10:100%
    var clockStatus: Int, //时间回显状态 0常亮，1渐亮，2渐暗，3闪烁，4关闭
    var ambientLampBrightness: Int, // 氛围灯亮度, 0:关闭  1:10%  2:20%  3:30%  4:40%  5:50%  6:60%  7:70%  8:80%  9:90%  10:100%

    ) : Serializable
