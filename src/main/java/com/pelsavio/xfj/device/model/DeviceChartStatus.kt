/*
 * One serializable chart point: a value and its date, both kept as strings.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class DeviceChartStatus(val value:String, val date:String):Serializable{

}
