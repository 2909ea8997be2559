/*
 * Shows one device's formaldehyde reading, starting from the value passed in the intent and then
 * replacing it with live values from MQTT sensor messages. The activity registers itself with the
 * MQTT parser in onPostResume and unregisters in onPause, so updates only arrive while it is in
 * the foreground. getDeviceList reports the single device id from the intent to the MQTT base
 * class. Sensor messages for other devices are ignored, and every other MQTT callback does
 * nothing.
 */
package com.pelsavio.xfj.device.info

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.pelsavio.xfj.device.DeviceViewModel

import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceHCHOActivity : BaseMqttActivity(), IMqttMessageListener {
    private lateinit var viewModel: DeviceViewModel
    /**
     * Read from the "deviceId" extra; getDeviceList requires it to be present, since the !! throws
     * when it is null.
     */
    private var deviceId: String? = null
    /**
     * The initial text comes straight from the intent extra and is shown without the division by
     * 1000 that live updates apply.
     */
    private var formaldehyde : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_formaldehyde)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // Sets the status bar to the page's cyan colour, matching the white back icon and white
        // title set below.
        DiStatusBar.setStatusBar(this, true, Color.parseColor("#00b9dc"), false)
        deviceId = intent.getStringExtra("deviceId")
        formaldehyde = intent.getStringExtra("formaldehyde")
        initModelData()
    }

    private fun initModelData() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("甲醛")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(Color.WHITE)
        val tvVolume = findViewById<TextView>(R.id.tv_volume)
        tvVolume.text = formaldehyde
    }


    /**
     * Registering here and unregistering in onPause means no sensor updates reach the view while
     * the activity is paused.
     */
    override fun onPostResume() {
        super.onPostResume()
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun getDeviceList(): MutableList<String> {
        return mutableListOf<String>(deviceId!!)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
    }

    /**
     * Only messages whose device id equals this screen's id update the text.
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        try {
            val tvVolume = findViewById<TextView>(R.id.tv_volume)
            if (deviceId.equals(mqttDeviceSensor.deviceId)){
                // 甲醛值以千分之一为单位上报
                tvVolume.text=((mqttDeviceSensor.formaldehyde.toBigDecimal()?.divide(1000.toBigDecimal()).toString()))
            }
        } catch (e: Exception) {
            // Any exception while converting or showing the value is printed, and the previous
            // reading stays on screen.
            e.printStackTrace()
        }
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {

    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {

    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {

    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {

    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {

    }

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {

    }
}
