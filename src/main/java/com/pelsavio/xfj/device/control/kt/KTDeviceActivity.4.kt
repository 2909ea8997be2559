package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.enums.NetworkType
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.ui.view.Oval.DotView
import com.pelsavio.xfj.ui.view.Oval.OvalView
import com.pelsavio.xfj.ui.view.Oval.SnowView
import org.ralvanix.di.ui.card.DiCardItem
import org.ralvanix.di.ui.title.DiNavigationBar

class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {

    private val mTimeCounterRunnable = Runnable { TimeCounterUtil.autoCalculateTimeCounter(this) }
    private var isStartTime = false

    private lateinit var viewModel: DeviceViewModel

    private var sensorAdapter: KTSensorAdapter? = null
    private var switchAdapter: KTSwitchAdapter? = null
    private var featureAdapter: KTFeatureAdapter? = null

    private var deviceStatus: DeviceStatus? = null

    lateinit var deviceInfo: DeviceInfo

    /**
     * 设备关机//设备关机，除定时，离线，在线以外的所有功能都得处于关机状态
     */
    private fun refreshDeviceClose(){
        try {
            val cb_switch_kt = findViewById<CheckBox>(R.id.cb_switch_kt)
            cb_switch_kt.isChecked = false

            // Mode and sense are forced to the "00" closed code so their cards show the off state;
            // wind passes null rather than a closed value.
            refreshKTModeStatus(KtCommonData("关闭","00"))
            refreshKTWindStatus(null)
            refreshXFStatus()
            refreshKTSenseStatus(KtCommonData("关闭","00"))
            refreshKtSwitchStatus(false)
            refreshKtFeatureStatus(false)
            findViewById<TextView>(R.id.tv_left_right_auto).isSelected = false
            findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected = false
            findViewById<TextView>(R.id.tv_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_hump).text = "--"


            findViewById<TextView>(R.id.tv_left_right).setTextColor(Color.parseColor("#A6AAB8"))
            val drawable1 = getDrawable(R.drawable.ic_arrow_bottom2)
            drawable1?.setBounds(0, 0, drawable1.intrinsicWidth, drawable1.intrinsicHeight)
            findViewById<TextView>(R.id.tv_left_right).setCompoundDrawables(null, null, drawable1, null)
            // The !! throws if deviceStatus or its angle is null; the catch below then swallows
            // it, so every step after this line (including the sensor reset) is skipped for that
            // call.
            findViewById<TextView>(R.id.tv_left_right).text = getLeftRightSwingText(deviceStatus?.leftRightSwingAngle!!)
            findViewById<TextView>(R.id.tv_top_bottom).setTextColor(Color.parseColor("#A6AAB8"))
            val drawable2 = getDrawable(R.drawable.ic_arrow_bottom2)
            drawable2?.setBounds(0, 0, drawable2.intrinsicWidth, drawable2.intrinsicHeight)
            findViewById<TextView>(R.id.tv_top_bottom).setCompoundDrawables(null, null, drawable2, null)
            findViewById<TextView>(R.id.tv_top_bottom).text = getUpDownSwingText(deviceStatus?.upDownSwingAngle!!)

            //刷新传感器数据
            val list = sensorAdapter?.dataList
            // Sensor values are blanked only when the status really reports "00"; a close
            // triggered while the cached status still says open keeps the last readings and card
            // colour.
            if (deviceStatus?.open == "00"){
                findViewById<CardView>(R.id.card_view).setCardBackgroundColor(resources.getColor(R.color.color_close))
                list?.forEach {
                    it.value = "--"
                }
                sensorAdapter?.notifyDataSetChanged()
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }


    /**
     * 设备离线
     */
    private fun refreshDeviceOffline(){
        try {
            sensorAdapter?.dataList?.forEach {
                it.value = "--"
                // Notifying inside the loop redraws once per item; the result is the same as one
                // notify after the loop.
                sensorAdapter?.notifyDataSetChanged()
            }
            switchAdapter?.dataList?.forEach {
                it.value = "--"
                switchAdapter?.notifyDataSetChanged()
            }
            featureAdapter?.dataList?.forEach {
                // Self-clean keeps its value while offline; every other feature is cleared to an
                // empty string. No notify is issued for the feature list here, so its view updates
                // only on the next refresh.
                if (it.command != KtCommand.KT_FEATURE_SELF_CLEAN.command) {
                    it.value = ""
                }
            }

            findViewById<TextView>(R.id.tv_volume).text = "0"
            findViewById<TextView>(R.id.tv_wifi).text = "离线"
            findViewById<TextView>(R.id.tv_wifi).setTextColor(Color.parseColor("#A6AAB8"))
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#A6AAB8"))
            findViewById<CheckBox>(R.id.cb_switch_kt).isChecked = false

            // 离线后4g灰色，wifi灰色
            if(deviceInfo.netType == NetworkType.NETWORK_4G.getNetworkType()){
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_0)
            }else if(deviceInfo.netType == NetworkType.NETWORK_WIFI.getNetworkType()){
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_gray1)
            }

            // Each animation is stopped only if it is running. Dot and snow views are told to
            // clear first so stopping leaves no frozen particles.
            if (findViewById<OvalView>(R.id.oval_view).isStartAnimator()){
                findViewById<OvalView>(R.id.oval_view).stopAnimator()
            }
            if (findViewById<DotView>(R.id.dot_view).isStartAnimator()){
                findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
                findViewById<DotView>(R.id.dot_view).stopAnimator()
            }
            if (findViewById<SnowView>(R.id.snow_view).isStartAnimator()){
                findViewById<SnowView>(R.id.snow_view).setIsClear(true)
                findViewById<SnowView>(R.id.snow_view).stopAnimator()
            }

            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(true,"关闭",R.drawable.ic_kt_cold_black)
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(true,"关闭",R.drawable.ic_kt_xf_black)
            findViewById<DiCardItem>(R.id.di_card_item_wind).setStatus(true,"关闭",R.drawable.ic_kt_wind_black)
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(true,"关闭",R.drawable.ic_kt_senes_black)

            findViewById<TextView>(R.id.tv_left_right_auto).isSelected = false
            findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected = false

            findViewById<TextView>(R.id.tv_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_hump).text = "--"

            // Hiding with INVISIBLE keeps the status row's space so the layout does not shift when
            // the device goes offline.
            findViewById<RelativeLayout>(R.id.ll_status).visibility = View.INVISIBLE
        }catch (e : Exception){
            e.printStackTrace()
        }
    }


    private fun initNetworkDataInfo() {
        viewModel.getNetworkDataInfo2(deviceInfo.deviceId)
            .observe(this, object : Observer<NetworkDataInfo2> {
                override fun onChanged(networkDataInfo2: NetworkDataInfo2?) {
                    if (networkDataInfo2 != null) {
                        // networkDataInfo2 is already checked non-null above, so the !! cannot
                        // throw here.
                        refreshNetworkStatus(networkDataInfo2!!)
                        // The counter runnable is started once per activity, on the first non-null
                        // network report; later reports only refresh the icon, so the timer is not
                        // restarted.
                        if (!isStartTime) {
                            isStartTime = true
                            mTimeCounterRunnable.run()
                        }
                    }
                }
            })

    }

    private fun refreshNetworkStatus(networkDataInfo: NetworkDataInfo2) {
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        // Signal level 1..3 picks the icon; any other level, or a netType that is neither WiFi nor
        // 4G, leaves the current icon unchanged. A missing info block shows full strength.
        if (networkDataInfo.netType == NetworkType.NETWORK_WIFI.getNetworkType()) {
            if (networkDataInfo.netInfoWiFi == null) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_3)
            } else {
                when (networkDataInfo.netInfoWiFi.rssiLevel) {
                    1 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_1)
                    2 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_2)
                    3 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_3)
                }
            }
        } else if (networkDataInfo.netType == NetworkType.NETWORK_4G.getNetworkType()) {
            if (networkDataInfo.netInfo4G == null) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
            } else {
                when (networkDataInfo.netInfo4G.rssiLevel) {
                    1 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_1)
                    2 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_2)
                    3 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
                }
            }
        }
    }


    /**
     * 初始化Nav
     */
    private fun initNav() {
        //侧导航的名字初始化
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(deviceInfo.deviceName)
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()?.setTextColor(Color.WHITE)
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                //界面返回关闭
                MqttMessageParser.unregisterMqttMessageListener(this@KTDeviceActivity)
                onBackPressed()
            }

        },false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_kt_device
    }
}
