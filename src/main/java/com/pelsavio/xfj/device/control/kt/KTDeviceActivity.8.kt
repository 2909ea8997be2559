package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.control.kt.view.MarqueeTextView
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import java.util.Locale

class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {

    lateinit var deviceInfo: DeviceInfo
    private var deviceStatus: DeviceStatus? = null
    private var sensorAdapter: KTSensorAdapter? = null
    private var isChangeMesh = false

    //倒计时
    private lateinit var mHandler: Handler
    private lateinit var mTimeCounterRunnable: Runnable

    private fun getLeftRightSwingText(leftRightSwingAngle: Int): String? {
        // The thresholds mix inclusive and exclusive bounds: 74 is far right, 89 is
        // left-centre-bound "centre" start, 104 is centre-left, and 119 is still centre-left.
        return if (leftRightSwingAngle <= 74){
            "最右"
        }  else if (leftRightSwingAngle < 89) {
            "右中"
        } else if (leftRightSwingAngle < 104) {
            "中间"
        } else if (leftRightSwingAngle <= 119) {
            "左中"
        } else {
            "最左"
        }
    }

    private fun getUpDownSwingText(upDownSwingAngle: Int): String? {
        // Smaller angles map to higher positions: 50 or less is the top, and anything above 81 is
        // the bottom.
        return if (upDownSwingAngle <= 50){
            "最上"
        } else if (upDownSwingAngle <= 61) {
            "上中"
        } else if (upDownSwingAngle <= 71) {
            "中间"
        } else if (upDownSwingAngle <= 81) {
            "下中"
        } else {
            "最下"
        }
    }

    //告警
    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
        // Messages for other devices arrive on the same listener and are ignored.
        if (deviceInfo.deviceId != mqttDeviceError.deviceId) return
        // The map is created lazily here, because the readers below treat a null map as having no
        // errors.
        if (deviceInfo.deviceErrorHashMap == null) {
            deviceInfo.deviceErrorHashMap = hashMapOf()
        }
        // Errors are keyed by code, so a later message for the same code replaces the earlier one.
        // That includes a non-"01" status, which clears it from the display.
        deviceInfo.deviceErrorHashMap!![mqttDeviceError.code] = mqttDeviceError
        refreshDeviceErrorStatus()
    }

    //刷新告警状态
    private fun refreshDeviceErrorStatus() {
        // An empty error string means no error has status "01". The filter-change banner is shown
        // only in that case, because active errors take over the same marquee.
        if (getDeviceErrorStatus().isNullOrEmpty()) {
            if (isChangeMesh) {
                findViewById<RelativeLayout>(R.id.ll_status).visibility = View.VISIBLE
                findViewById<MarqueeTextView>(R.id.tv_status).text = "请及时更换滤网"
                findViewById<MarqueeTextView>(R.id.tv_status).start()
            } else {
                findViewById<MarqueeTextView>(R.id.tv_status).stop()
                findViewById<RelativeLayout>(R.id.ll_status).visibility = View.INVISIBLE
            }
        } else {
            findViewById<RelativeLayout>(R.id.ll_status).visibility = View.VISIBLE
            val status: String? = getDeviceErrorStatus()
            findViewById<MarqueeTextView>(R.id.tv_status).text = status
            findViewById<MarqueeTextView>(R.id.tv_status).start()

            // Only the error path refreshes sensors, so a new error immediately blanks the
            // affected readings. Clearing an error waits for the next sensor or status update.
            refreshSensorStatus()
        }
    }

    //获取告警状态
    private fun getDeviceErrorStatus(): String? {
        var ret = ""
        if (deviceInfo.deviceErrorHashMap != null) {
            for ((_, value) in deviceInfo.deviceErrorHashMap!!) {
                if (value.status == "01") {
                    // Each active error is added as "(code) desc" followed by two spaces, so
                    // several errors scroll one after another in the marquee.
                    ret = "$ret(${value.code}) ${value.desc}  "
                }
            }
        }
        return ret
    }

    //设备删除
    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        if (mqttSystemDeleteMsg.deviceId == deviceInfo.deviceId) {
            showCustomDialog("当前设备已被删除", true)
        }
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
    }

    //设备分享
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
    }

    //设备分享回复
    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }

    //OTA
    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    //感应器
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        LogUtil.d("mqttDeviceSenor deviceStatus = $deviceStatus")
        // Sensor data that arrives before the device status is loaded starts the online
        // initialisation and is dropped instead of stored; the device id is checked only after
        // this.
        if (deviceStatus == null) {
            initDeviceOnline()
            return
        }
        if(deviceInfo.deviceId != mqttDeviceSensor.deviceId) return
        deviceStatus?.tvoc = mqttDeviceSensor.tvoc
        deviceStatus?.pm25 = mqttDeviceSensor.pm25
        deviceStatus?.co2 = mqttDeviceSensor.co2
        deviceStatus?.temperature = mqttDeviceSensor.temperature
        deviceStatus?.humidity = mqttDeviceSensor.humidity
        deviceStatus?.formaldehyde = mqttDeviceSensor.formaldehyde
        refreshSensorStatus()
    }

    //刷新传感器状态
    private fun refreshSensorStatus() {
        var errorTemperatureSensor = false
        var errorHumiditySensor = false
        var errorCO2Sensor = false
        if (deviceInfo.deviceErrorHashMap != null) {
            for ((code, error) in deviceInfo.deviceErrorHashMap!!) {
                if (code == "bc" && error.status == "01"){
                    errorTemperatureSensor = true
                }
                if (code == "bJ" && error.status == "01"){
                    errorHumiditySensor = true
                }
                if (code == "bE" && error.status == "01"){
                    errorCO2Sensor = true
                }
            }
        }
        val dataList = sensorAdapter?.getDataList()
        // Status "00" is treated as powered off: every sensor value shows "--" and the method
        // returns early, so the per-sensor mapping and the "FF" card colour below never run.
        if(deviceStatus?.open == "00"){//关机
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(resources.getColor(R.color.color_close))
            dataList?.let {
                for (data in dataList) {
                    data.value = "--"
                }
            }
            sensorAdapter?.notifyDataSetChanged()
            return
        }
        dataList?.let{
            for (data in dataList) {
                when (data.command) {
                    KtCommand.KT_SENSOR_00.command -> {
                        //tvoc
                        if (errorTemperatureSensor && errorCO2Sensor) {//Sensor3 错误和Sensor1错误导致传感器关闭，并只有TVOC自动变为绿色
                            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#3CCB85"))
                            data.value = "--"
                        } else {
                            data.value = deviceStatus?.tvoc?.let { getTVOCLevel(it) }
                        }
                    }
                    KtCommand.KT_SENSOR_01.command -> {
                        //pm2.5
                        if(!errorTemperatureSensor){
                            data.value = deviceStatus?.pm25.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                    KtCommand.KT_SENSOR_02.command -> {
                        //co2 //不掉线只掉sensor3
                        if(!errorCO2Sensor){
                            data.value = deviceStatus?.co2.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                    KtCommand.KT_SENSOR_03.command -> {
                        //甲醛
                        data.value = deviceStatus?.run {
                            // Formaldehyde is divided by 1000 with BigDecimal, so a raw 45 shows
                            // as 0.045. It has no error-code check, and it shows "null" when
                            // deviceStatus is null.
                            formaldehyde.toBigDecimal().divide(1000.toBigDecimal())
                        }.toString()
                    }
                    KtCommand.KT_SENSOR_04.command -> {
                        //温度
                        if(!errorHumiditySensor){
                            data.value = deviceStatus?.temperature.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                    KtCommand.KT_SENSOR_05.command -> {
                        //湿度
                        if(!errorHumiditySensor){
                            data.value = deviceStatus?.humidity.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                }
            }
        }

        // The comparison is case-insensitive, so "ff" and "FF" both set the colour. This runs
        // after the sensor loop, so it overrides the green set in the TVOC branch.
        if( deviceStatus?.wind?.uppercase(Locale.ROOT) == "FF"){//FF是双开
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(resources.getColor(R.color.color_kt))
        }
        sensorAdapter?.notifyDataSetChanged()
    }

    //ONLINE
    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
        val deviceId = mqttDeviceOnline.deviceId
        if (deviceId == deviceInfo.deviceId) {
            refreshDeviceOnlineStatus(mqttDeviceOnline)
        }
    }

    //刷新设备在线状态
    private fun refreshDeviceOnlineStatus(mqttDeviceOnline: MqttDeviceOnline) {
        // The raw status is stored before branching. "00" means offline; any other value,
        // including an unknown one, reloads network data.
        deviceInfo.online = mqttDeviceOnline.status
        if (mqttDeviceOnline.status == "00") {
            refreshDeviceOffline()
        } else {
            initNetworkDataInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes any pending countdown callback so it cannot run against a destroyed
        // activity. Both lateinit fields must be set before onDestroy, otherwise this throws.
        mHandler.removeCallbacks(mTimeCounterRunnable)
    }
}
