/*
 * Sets up the filter replacement service screen. It reads the "deviceInfo" extra, looks up the
 * model's custom data and obtains DeviceViewModel before the navigation bar is titled. The city
 * field opens a province, city and district picker, and the picker writes the chosen names back
 * into that same field.
 */
package com.pelsavio.xfj.device.control.kt

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.KtCustomData
import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.style.cityjd.JDCityConfig
import com.lljjcoder.style.cityjd.JDCityPicker
import org.ralvanix.di.ui.title.DiNavigationBar

class KTReplaceMeshActivity : DiBaseActivity() {
    /**
     * Assigned in initIntent, which onCreate calls before the view and event setup.
     */
    private lateinit var viewModel: DeviceViewModel
    // 设备信息
    private lateinit var deviceInfo : DeviceInfo

    // 设备自定义数据
    private var ktCustomData: KtCustomData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replace_mesh_kt)
        initIntent()
        initView()
        initNav()
        initEvent()
    }

    private fun initEvent() {
        // A new picker is built on every tap and set to three levels (PRO_CITY_DIS), so each of
        // the three names is supplied on selection.
        findViewById<TextView>(R.id.tv_city).setOnClickListener {
            val cityPicker = JDCityPicker()

            val cfg = JDCityConfig.Builder().build()
            cfg.showType = JDCityConfig.ShowType.PRO_CITY_DIS

            cityPicker.init(this)
            cityPicker.setConfig(cfg)
            cityPicker.setOnCityItemClickListener(object : OnCityItemClickListener() {
                override fun onSelected(province: ProvinceBean, city: CityBean, district: DistrictBean) {

                    // Province and city names are joined with no separator and the district
                    // follows after a space. Cancelling leaves the field's existing text
                    // unchanged.
                    findViewById<TextView>(R.id.tv_city).text = "${province.name}${city.name} ${district.name}".trimIndent()
                }

                override fun onCancel() {
                }

            })
            cityPicker.showCityPicker()
        }
    }


    private fun initView() {

    }

    private fun initIntent() {
        // The caller must put a DeviceInfo under "deviceInfo". The model's custom data is fetched
        // from KTUtils and may stay null.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        deviceInfo?.let {
            // 获取设备自定义数据
            ktCustomData = KTUtils.getKtCustomData(it.model)
        }

        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("更换滤网服务")
        // The back arrow behaves like the system back action.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

    }
}
