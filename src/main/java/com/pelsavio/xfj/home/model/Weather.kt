package com.pelsavio.xfj.home.model

/**
 * 字段缺省时均为空字符串。
 */
data class Weather(
    val aqi:String = "",
    val category:String = "",
    val co:String = "",
    val feelsLike:String = "",
    val humidity:String = "",
    val level:String = "",
    val no2:String = "",
    val o3:String = "",
    val pm2p5:String = "",
    val primary:String = "",
    val so2:String = "",
    val temp:String = "",
    val text:String = "",
    val wind360:String = "",
    val windDir:String = "",
    val windScale:String = "",
    val windSpeed:String = "",
    val adm1:String = "",
    val adm2:String = "",
    val name:String = ""
)
