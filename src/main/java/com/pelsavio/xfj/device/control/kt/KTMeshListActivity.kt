/*
 * Shows the remaining life of a device's four filters and opens a detail screen for each one. The
 * "deviceInfo" extra feeds both the per-model filter definitions (ktCustomData) and the module
 * query on DeviceViewModel. Each module reports a remaining cycle time, which is divided by its
 * filter's rated time to give a whole-number percentage label. The labels are refreshed on
 * creation, on restart and on any "isRefresh" bus event, and tapping a row forwards the matching
 * filter with its label text.
 */
package com.pelsavio.xfj.device.control.kt

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.KtCustomData
import com.pelsavio.xfj.device.model.KtMesh
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.ui.title.DiNavigationBar
import java.io.Serializable
import java.util.Locale

class KTMeshListActivity : DiBaseActivity() {

    /**
     * Created in initIntent, so anything that reads it must run after that call.
     */
    private lateinit var viewModel : DeviceViewModel
    // 设备信息
    private lateinit var deviceInfo : DeviceInfo

    // 设备自定义数据
    private var ktCustomData: KtCustomData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mesh_list_kt)
        // initIntent must run first because initEvent, initData and initDataBus all read the
        // lateinit deviceInfo and viewModel fields it assigns.
        initIntent()
        initNav()
        initEvent()
        initData()
        initDataBus()
    }

    /**
     * Reloads the percentages when the user comes back from another screen, such as the filter
     * detail screen, which may have changed them.
     */
    override fun onRestart() {
        super.onRestart()
        initData()
    }

    /**
     * All four rows build the same intent and differ only in the type code ("01" to "04") and the
     * label they read. If the model has no filter of that type, a toast is shown and the detail
     * screen is not opened. "meshPercent" is passed as the label's current text, including the "%"
     * sign.
     */
    private fun initEvent() {
        findViewById<LinearLayoutCompat>(R.id.ll_ifd_mesh).setOnClickListener{
            val intent = Intent(this@KTMeshListActivity, KTMeshActivity::class.java)
            intent.putExtra("deviceInfo", deviceInfo as Serializable)
            val ktMesh = getKtMesh("01")
            if (ktMesh == null) {
                showToast("获取该滤网信息失败")
                return@setOnClickListener
            }
            intent.putExtra("ktMesh", ktMesh as Serializable)
            intent.putExtra("meshPercent", findViewById<TextView>(R.id.tv_ifd_value).text.toString())
            startActivity(intent)
        }
        findViewById<LinearLayoutCompat>(R.id.ll_xf_mesh).setOnClickListener{
            val intent = Intent(this@KTMeshListActivity, KTMeshActivity::class.java)
            intent.putExtra("deviceInfo", deviceInfo as Serializable)
            val ktMesh = getKtMesh("02")
            if (ktMesh == null) {
                showToast("获取该滤网信息失败")
                return@setOnClickListener
            }
            intent.putExtra("ktMesh", ktMesh as Serializable)
            intent.putExtra("meshPercent", findViewById<TextView>(R.id.tv_xf_value).text.toString())
            startActivity(intent)
        }
        findViewById<LinearLayoutCompat>(R.id.ll_pf_mesh).setOnClickListener{
            val intent = Intent(this@KTMeshListActivity, KTMeshActivity::class.java)
            intent.putExtra("deviceInfo", deviceInfo as Serializable)
            val ktMesh = getKtMesh("03")
            if (ktMesh == null) {
                showToast("获取该滤网信息失败")
                return@setOnClickListener
            }
            intent.putExtra("ktMesh", ktMesh as Serializable)
            intent.putExtra("meshPercent", findViewById<TextView>(R.id.tv_pf_value).text.toString())
            startActivity(intent)
        }
        findViewById<LinearLayoutCompat>(R.id.ll_hot_mesh).setOnClickListener{
            val intent = Intent(this@KTMeshListActivity, KTMeshActivity::class.java)
            intent.putExtra("deviceInfo", deviceInfo as Serializable)
            val ktMesh = getKtMesh("04")
            if (ktMesh == null) {
                showToast("获取该滤网信息失败")
                return@setOnClickListener
            }
            intent.putExtra("ktMesh", ktMesh as Serializable)
            intent.putExtra("meshPercent", findViewById<TextView>(R.id.tv_hot_value).text.toString())
            startActivity(intent)
        }
    }

    /**
     * 根据滤网类型获取滤网信息
     */
    private fun getKtMesh(meshType: String): KtMesh? {
        // Returns the first filter whose type equals meshType. It returns null when there is no
        // custom data, no filter list, or no match.
        if (ktCustomData != null) {
            if (ktCustomData!!.ktMeshs != null) {
                for (ktMesh in ktCustomData!!.ktMeshs!!) {
                    if (ktMesh.type == meshType) {
                        return ktMesh
                    }
                }
            }
        }
        return null
    }

    private fun initData() {
        // Each module is matched to a filter definition by its moduleType. Module types other than
        // "01" to "04" are ignored. A null or empty list leaves the labels as they were.
        viewModel.getModuleList(deviceInfo.deviceId).observe(this) {
            if (it != null && it.isNotEmpty()) {
                for (ktDeviceModule in it) {
                    val ktMesh = getKtMesh(ktDeviceModule.moduleType)
                    val meshPercent = getMeshPercent(ktDeviceModule.remainingCycleTime, ktMesh)
                    when (ktDeviceModule.moduleType) {
                        "01" -> {
                            findViewById<TextView>(R.id.tv_ifd_value).text = "${meshPercent}%"
                            // A value of 10 or below turns the label red and anything above uses
                            // the accent colour. With no matching filter the string is "0.0",
                            // which parses to 0 and so shows red.
                            if (meshPercent.toFloat() <= 10) {
                                findViewById<TextView>(R.id.tv_ifd_value).setTextColor(Color.RED)
                            } else {
                                findViewById<TextView>(R.id.tv_ifd_value).setTextColor(Color.parseColor("#00B9D7"))
                            }
                        }
                        "02" -> {
                            findViewById<TextView>(R.id.tv_xf_value).text = "${meshPercent}%"
                            if (meshPercent.toFloat() <= 10) {
                                findViewById<TextView>(R.id.tv_xf_value).setTextColor(Color.RED)
                            } else {
                                findViewById<TextView>(R.id.tv_xf_value).setTextColor(Color.parseColor("#00B9D7"))
                            }
                        }
                        "03" -> {
                            findViewById<TextView>(R.id.tv_pf_value).text = "${meshPercent}%"
                            if (meshPercent.toFloat() <= 10) {
                                findViewById<TextView>(R.id.tv_pf_value).setTextColor(Color.RED)
                            } else {
                                findViewById<TextView>(R.id.tv_pf_value).setTextColor(Color.parseColor("#00B9D7"))
                            }
                        }
                        "04" -> {
                            findViewById<TextView>(R.id.tv_hot_value).text = "${meshPercent}%"
                            if (meshPercent.toFloat() <= 10) {
                                findViewById<TextView>(R.id.tv_hot_value).setTextColor(Color.RED)
                            } else {
                                findViewById<TextView>(R.id.tv_hot_value).setTextColor(Color.parseColor("#00B9D7"))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 计算滤网剩余百分比
     */
    private fun getMeshPercent(time: Int, ktMesh: KtMesh?): String {
        // Without a filter definition there is no rated time to divide by, so 0 is reported. For
        // example, time 45 with a rated time of 300 gives 45.0 / 300 * 100 = 15.0, which is
        // formatted as "15".
        if (ktMesh == null) return "0.0"
        // 计算剩余百分比
        val remaining  = time.toDouble() / ktMesh.time!!.toInt() * 100
        // 取整
        return String.format(Locale.ROOT, "%.0f", remaining)
    }



    private fun initIntent() {
        // The caller must put a DeviceInfo under "deviceInfo". ktCustomData depends on the device
        // model and stays null if KTUtils finds nothing for it.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        deviceInfo?.let {
            // 获取设备自定义数据
            ktCustomData = KTUtils.getKtCustomData(it.model)
        }

        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("滤网维护")
        // The back arrow behaves like the system back action.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

    }
    /**
     * A post on the "isRefresh" channel reruns initData so that the labels are reloaded.
     */
    private fun initDataBus() {
        DiDataBus.with<Any>("isRefresh").observerSticky(this, true) {
           initData()
        }
    }
}
