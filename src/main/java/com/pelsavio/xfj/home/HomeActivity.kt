/*
 * Runs the home screen. It hosts HomePageFragment, shows the account name and the weather of the
 * last known location, and opens the message, profile and add-device screens. Reloads come from
 * two sources: screens started for result answer with an "isRefresh" extra, and other screens post
 * on the DiDataBus channels observed in initView. Either way, refresh posts "refreshAllList" for
 * the device lists and queries the profile again. Weather is fetched once location permission is
 * fully granted and again whenever "refreshWeather" arrives.
 */
package com.pelsavio.xfj.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LocationUtils
import com.pelsavio.xfj.device.add.DeviceCategoryActivity
import com.pelsavio.xfj.home.model.AddressInfo
import com.pelsavio.xfj.home.model.Weather
import com.pelsavio.xfj.message.MessageActivity
import com.pelsavio.xfj.profile.ProfileActivity

import java.util.Locale

import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.permissions.DiPermissions
import org.ralvanix.di.permissions.OnPermissionCallback

/**
 * 首页：天气、消息、我的、添加设备，下方是分组标签与设备卡片（HomePageFragment）。
 */
@SuppressLint("SetTextI18n")
class HomeActivity : DiBaseActivity() {

    companion object {
        /** Request code of the device control screens (started from DeviceItem). */
        const val REQUEST_DEVICE = 4096
        /**
         * All three request codes are answered the same way in onActivityResult.
         */
        const val REQUEST_MESSAGE = 4097
        const val REQUEST_PROFILE = 4098
    }

    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]

        // A recreated activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.home_container, HomePageFragment())
                .commit()
        }

        initView()
        queryProfile()
        checkPermissions()
    }

    private fun initView() {
        //消息
        findViewById<View>(R.id.home_msg).setOnClickListener {
            startActivityForResult(Intent(this, MessageActivity::class.java), REQUEST_MESSAGE)
        }

        //Account
        findViewById<View>(R.id.home_account).setOnClickListener {
            startActivityForResult(Intent(this, ProfileActivity::class.java), REQUEST_PROFILE)
            // Slides the profile screen in from the right. It has to come straight after
            // startActivityForResult to apply to that transition.
            overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_out)
        }

        //添加设备
        findViewById<View>(R.id.home_add).setOnClickListener {
            startActivity(Intent(this, DeviceCategoryActivity::class.java))
        }

        // Posted by HomeTabFragment each time the first page of all devices has loaded
        DiDataBus.with<Boolean>("refreshWeather").observerSticky(this, true) {
            if (it) {
                refreshWeather()
            }
        }

        // Posted by device pages that changed the device list (e.g. after an unbind)
        DiDataBus.with<Boolean>("isRefresh").observerSticky(this, true) {
            if (it) {
                refresh()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_DEVICE, REQUEST_MESSAGE, REQUEST_PROFILE -> {
                // The refresh runs only when the screen finished with RESULT_OK and set isRefresh
                // to true. Backing out without a result changes nothing.
                if (resultCode == RESULT_OK && data?.getBooleanExtra("isRefresh", false) == true) {
                    refresh()
                }
            }
        }
    }

    /**
     * Reloads the device lists of every tab and the account name. The group tabs reload by
     * themselves when the home page resumes.
     */
    private fun refresh() {
        DiDataBus.with<Boolean>("refreshAllList").postStickyData(true)
        queryProfile()
    }

    private fun queryProfile() {
        // A null profile is skipped, so the account text keeps its old value when the query fails.
        viewModel.queryProfile().observe(this) {
            if (it != null) {
                findViewById<TextView>(R.id.home_account).text = it.username
            }
        }
    }

    private fun checkPermissions() {
        DiPermissions.with(this)
            .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                    // The weather is requested here only when both location permissions were
                    // granted. Otherwise only a "refreshWeather" event can request it, and that
                    // still needs a known location.
                    if (all) {
                        refreshWeather()
                    }
                }
            })
    }

    /**
     * The weather of the last known location; nothing is shown while there is no location or no
     * permission for it.
     */
    private fun refreshWeather() {
        // Without a last known location nothing is requested, and the weather texts stay as they
        // were.
        val location = LocationUtils.getInstance(this).locationInfo ?: return
        viewModel.getWeatherAndAir(location.latitude.toString(), location.longitude.toString())
            .observe(this) { weather ->
                updateWeather(weather, location)
            }
    }

    @Suppress("DEPRECATION")
    private fun getAddressInfo(location: Location): AddressInfo? {
        // Any exception, such as an I/O failure of the geocoder, gives null. The caller then falls
        // back to the weather's own place name.
        return try {
            val gc = Geocoder(this, Locale.getDefault())
            val lngLat = gc.getFromLocation(location.latitude, location.longitude, 1)

            if (!lngLat.isNullOrEmpty()) {
                val city = lngLat[0].locality
                val area = lngLat[0].subAdminArea
                val longitude = location.longitude.toString()
                val latitude = location.latitude.toString()

                AddressInfo(city, area, longitude, latitude)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun updateWeather(weather: Weather?, location: Location) {
        // A null weather leaves all three texts unchanged.
        if (weather != null) {
            // The Geocoder lookup blocks, so it runs off the main thread. Without a geocoder result
            // the place name of the weather answer is shown
            Thread {
                val addressInfo = getAddressInfo(location)
                runOnUiThread {
                    findViewById<TextView>(R.id.tv_address).text =
                        "${addressInfo?.city ?: weather.name} | ${weather.text}"
                }
            }.start()
            // These two texts are set at once on the main thread, while the background thread
            // fills in the address line later.
            findViewById<TextView>(R.id.tv_aqi).text = "PM2.5:${weather.pm2p5} | ${weather.category}"
            findViewById<TextView>(R.id.tv_temp).text = weather.temp
        }
    }
}
