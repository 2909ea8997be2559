/*
 * Pairs a fixed device type with reassignable custom data; reassigning it changes equals and
 * hashCode.
 */
package com.pelsavio.xfj.device.model

data class DeviceCategory(val deviceType:String,
                          var customData:String){

}
