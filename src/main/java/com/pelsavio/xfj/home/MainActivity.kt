/*
 * Runs the home screen: it loads the signed-in user's devices and groups into a two-column grid,
 * shows the weather for the device's last known location, and links to profile, messages, shop,
 * add-device and group or device detail screens. Home data is loaded when the screen is created,
 * then again on each resume, every ten seconds while resumed, and on data-bus events. Every reload
 * goes through queryHomeData, which keeps only one observer on the newest home-data LiveData.
 * Location work starts only after both location permissions are granted, and a loading dialog
 * shown at creation stays up until the first non-null profile result arrives.
 */
package com.pelsavio.xfj.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.GpsStatus
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceActivity
import com.pelsavio.xfj.device.DeviceModelActivity
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.group.GroupActivity
import com.pelsavio.xfj.home.model.AddressInfo
import com.pelsavio.xfj.home.model.HomeData
import com.pelsavio.xfj.home.model.Weather
import com.pelsavio.xfj.notify.NotifyActivity
import com.pelsavio.xfj.profile.ProfileActivity
import com.pelsavio.xfj.util.DateUtil
import com.pelsavio.xfj.util.DateUtil.Season
import com.pelsavio.xfj.util.DeviceUtil
import com.pelsavio.xfj.util.LocationHelper
import com.pelsavio.xfj.util.LocationUtils
import com.pelsavio.xfj.view.LoadingDialog
import com.pelsavio.xfj.view.helper.ItemTouchHelper

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.permissions.DiPermissions
import org.ralvanix.di.permissions.OnPermissionCallback
import org.ralvanix.di.ui.empty.EmptyView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration

/**
 * Activity that holds the home-data and profile observers, a repeating refresh timer and the
 * location listener, all tied to this activity's lifecycle.
 */
@SuppressLint("SetTextI18n")
class MainActivity : DiBaseActivity() {

    private lateinit var viewModel: HomeViewModel
    /**
     * Last non-null home data received, so it stays null until the first result arrives; the menu
     * button checks it to choose between the switch dialog and the add-device screen.
     */
    private var homeData : HomeData? = null
    private lateinit var loadingDialog: LoadingDialog
    private var mainAdapter: MainAdapter? = null
    /**
     * Kept so the next queryHomeData can detach this activity's observers from the previous result
     * before it observes a new one.
     */
    private var homeDataLiveData: LiveData<*>? = null

    //定时器每10秒请求一次设备列表
    private lateinit var timer: Timer
    private val REFRESH_HOME_DATA = 1001 //定时器刷新
    /**
     * TimerTask.run executes on the Timer's own thread, so ticks are posted to this handler. It is
     * bound to the looper of the thread that builds the activity, which is the main thread, so
     * queryHomeData and its LiveData.observe call run there.
     */
    private val refreshHandler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                REFRESH_HOME_DATA -> {
                    queryHomeData()
                }
            }
        }
    }

    private lateinit var timerTask : RefreshTimerTask
    /**
     * One timer tick; it posts a REFRESH_HOME_DATA message to refreshHandler and does no work of
     * its own.
     */
    internal inner class RefreshTimerTask : TimerTask() {
        override fun run() {
            refreshHandler.sendEmptyMessage(REFRESH_HOME_DATA)
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each resume creates a new Timer and a
     * new task instead of reusing the ones from the last resume.
     */
    private fun startTimer() {
        timer = Timer()
        timerTask = RefreshTimerTask()
        // Calling run directly posts a refresh at once on the calling thread, so data reloads on
        // resume without waiting for the first scheduled tick.
        timerTask.run()
        // First timed tick comes 10 000 ms after resume, then one every 10 000 ms at a fixed rate.
        timer.scheduleAtFixedRate(timerTask, 10 * 1000, 10 * 1000)
    }

    /**
     * Cancelling the task stops later ticks; a message that is already queued on refreshHandler is
     * still handled.
     */
    private fun stopTimer() {
        timerTask.cancel()
    }

    /**
     * Order matters: initRecyclerView creates mainAdapter before initData starts queries, because
     * updateUI passes data only to an adapter that exists. The loading dialog is shown before any
     * query so queryProfile can dismiss it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        DiStatusBar.setStatusBar(this, true, Color.TRANSPARENT, true)

        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]

        loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        initView()
        initSeasonBg()

        initRecyclerView()

        initData()

        checkPermissions()
    }

    /**
     * Requests coarse and fine location together, and location starts only when every requested
     * permission is granted.
     */
    private fun checkPermissions() {
        DiPermissions.with(this)
            .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .request(object : OnPermissionCallback {
                override fun onGranted(
                    permissions: MutableList<String>?,
                    all: Boolean
                ) {
                    // A partial grant also shows the notice, with never = false, so its confirm
                    // button only closes it.
                    if (all) {
                        initLocation()
                    } else {
                        showIsGrantedDialog(false ,permissions)
                    }
                }

                // never is passed through, so the confirm button opens the permission screen only
                // when the permission can no longer be requested in-app.
                override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                    super.onDenied(permissions, never)
                    showIsGrantedDialog(never,permissions)
                }
            })
    }

    /**
     * Builds a one-button notice: the cancel button and its divider are hidden, so confirm is the
     * only way out, since outside taps are also disabled below.
     */
    private fun showIsGrantedDialog(never: Boolean, permissions: MutableList<String>?) {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(view)

        val tvTitle = view.findViewById<TextView>(R.id.title)
        val tvContent = view.findViewById<TextView>(R.id.content)
        val tvCancel = view.findViewById<TextView>(R.id.cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.confirm)
        val line = view.findViewById<View>(R.id.line)
        line.visibility = View.GONE
        tvCancel.visibility = View.GONE

        val dialog = builder.create()

        tvTitle.text = "授权提示"
        if (never) {
            tvContent.text = "请前往设置授权"
        } else {
            tvContent.text = "你未授权，部分功能将无法使用"
        }

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        tvConfirm.setOnClickListener {
            if(never) {
                DiPermissions.startPermissionActivity(this, permissions)
            }
            dialog.dismiss()
        }

        // Window width is set to 75% of screen width after show; on a 1080 px wide screen that is
        // 810 px. The attributes object is assigned back so the window applies the change.
        val dm: DisplayMetrics = resources.displayMetrics
        val widthPixels = dm.widthPixels
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = (widthPixels * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = layoutParams
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //判断是否通过
        when(requestCode) {
            // For request code 1025 both location permissions are checked again; if both are now
            // granted, location starts, otherwise the plain notice is shown with no settings link.
            1025 -> {
                if(DiPermissions.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION) && DiPermissions.isGranted(
                        this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    initLocation()
                } else {
                    showIsGrantedDialog(false, null)
                }
            }
        }
    }

    private fun queryHomeData() {
        // The observers from the previous call are removed first, so repeated timer ticks and bus
        // events keep only one observer for the home data.
        homeDataLiveData?.removeObservers(this)
        val liveData = viewModel.queryHomeData()
        homeDataLiveData = liveData
        // Results arrive on the main thread, and null values are skipped, so neither homeData nor
        // the list is cleared by a null result.
        liveData.observe(this) { it ->
            if (it != null) {
                homeData = it
                updateUI(it)
            }
        }
    }

    /**
     * Together with onPause, this means the ten-second refresh runs only while the screen is in
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        startTimer()
    }

    override fun onPause() {
        super.onPause()
        stopTimer()
    }

    /**
     * Loads home data and then the profile; also called when the adapter asks for a refresh.
     */
    private fun initData() {
        queryHomeData()
        queryProfile()
    }

    private fun initLocation() {
        val locationUtils = LocationUtils.getInstance(this)

        // Of the four callbacks, only UpdateLastLocation does anything; location, status and
        // GPS-status updates are ignored.
        locationUtils?.initLocation(object : LocationHelper {
            override fun UpdateLocation(location: Location) {

            }

            override fun UpdateStatus(provider: String, status: Int, extras: Bundle?) {

            }

            override fun UpdateGPSStatus(pGpsStatus: GpsStatus) {

            }

            override fun UpdateLastLocation(location: Location) {
                // Each last-location callback starts a weather and air query for that coordinate,
                // passed as decimal strings, and observes it with this activity as owner.
                viewModel.getWeatherAndAir(
                    location.latitude.toString(),
                    location.longitude.toString()
                )
                    .observe(this@MainActivity) { weather ->
                        updateWeather(weather, location)
                    }
            }
        })
    }

    @Suppress("DEPRECATION")
    private fun getAddressInfo(location: Location): AddressInfo? {
        // Reverse-geocodes the location to one result. Any exception, or a null or empty result,
        // gives null. For example, latitude 31.2 and longitude 121.5 give AddressInfo(locality,
        // subAdminArea, "121.5", "31.2"), with longitude placed before latitude.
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
        // A null weather leaves the address, air-quality and temperature texts unchanged.
        if (weather != null) {
            // The Geocoder lookup runs on a background thread, and the address text is set back
            // on the main thread.
            Thread {
                val addressInfo = getAddressInfo(location)
                runOnUiThread {
                    val tvAddress = findViewById<TextView>(R.id.tv_address)
                    // When the lookup returns null, the template prints the text "null" in place
                    // of the city.
                    tvAddress.text = "${addressInfo?.city} | ${weather.text}"
                }
            }.start()

            val tvAqi = findViewById<TextView>(R.id.tv_aqi)
            tvAqi.text = "PM2.5:${weather.pm2p5} | ${weather.category}"

            val tvTemp = findViewById<TextView>(R.id.tv_temp)
            tvTemp.text = weather.temp
        }
    }

    private fun updateUI(data: HomeData?) {
        // The empty view is shown when data is null or both lists are empty; with 0 devices and 1
        // group, the grid is shown and the adapter gets the data.
        if(data == null || (data.deviceVOList.isEmpty() && data.userGroupVOList.isEmpty())) {
            findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            return
        } else {
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            mainAdapter?.setData(data)
        }
    }

    private fun initRecyclerView() {
        // Two-column grid; the same item-click listener below handles both groups and devices.
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DiItemDecoration(2 ,4))
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER

        mainAdapter = MainAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mainAdapter

        mainAdapter!!.setOnItemClickListener(object : MainAdapter.OnItemClickListener {
            // The adapter reports whether the clicked id is a group. A group id opens
            // GroupActivity with the "group" extra, and any other id opens DeviceActivity with the
            // "device" extra, each taken from the adapter by that id.
            override fun onClickItem(isGroup: Boolean, id: String) {
                if (isGroup) {
                    val intent = Intent(this@MainActivity, GroupActivity::class.java)
                    intent.putExtra("group", mainAdapter!!.getGroupData(id))
                    startActivity(intent)
                } else {
                    val intent = Intent(this@MainActivity, DeviceActivity::class.java)
                    intent.putExtra("device", mainAdapter!!.getDeviceData(id))
                    startActivity(intent)
                }
            }

            // Adapter-triggered refresh reloads both home data and profile through initData.
            override fun refreshUI(isRefresh: Boolean) {
                if (isRefresh) {
                    initData()
                }
            }
        })

        // Touch handling for the grid is given by MainTouch, which wraps the same adapter, and is
        // attached through the project's ItemTouchHelper.
        val mTouch = MainTouch(mainAdapter!!)
        val touch = ItemTouchHelper(mTouch)
        touch.attachToRecyclerView(findViewById(R.id.recycler_view))
    }

    private fun initView() {
        // A userName event writes the name into the account text at once, then reloads the
        // profile, whose username then replaces that text.
        DiDataBus.with<String>("userName").observerSticky(this, true) { it ->
            Log.d("dcw", "userName: $it")

            findViewById<TextView>(R.id.home_account).text = it
            queryProfile()
        }

        // Only a true value triggers a reload; false is ignored.
        DiDataBus.with<Boolean>("isRefresh").observerSticky(this, true) { it ->
            if (it) {
                queryHomeData()
                queryProfile()
            }
        }

        // Any deviceStatus value triggers a home-data reload; the value itself is not read.
        DiDataBus.with<DeviceStatus>("deviceStatus").observerSticky(this, true) {
            queryHomeData()
        }

        //淘宝
        findViewById<ImageView>(R.id.home_goods).setOnClickListener {
            showIsOpenTaoBaoDialog()
        }

        //消息
        findViewById<ImageView>(R.id.home_msg).setOnClickListener {
            val intent = Intent(this@MainActivity, NotifyActivity::class.java)
            startActivity(intent)
        }

        //Account
        findViewById<TextView>(R.id.home_account).setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_out)
        }

        //设备界面添加设备
        findViewById<LinearLayout>(R.id.home_add).setOnClickListener {
            val intent = Intent(this, DeviceModelActivity::class.java)
            startActivity(intent)
        }

        //暂无设备
        findViewById<EmptyView>(R.id.empty_view).setDesc("暂无设备")
        findViewById<EmptyView>(R.id.empty_view).setButton("添加设备") {
            val intent = Intent(this, DeviceModelActivity::class.java)
            startActivity(intent)
        }
        findViewById<EmptyView>(R.id.empty_view).getButton()
            .setBackgroundColor(resources.getColor(R.color.colorPrimary, null))
        findViewById<EmptyView>(R.id.empty_view).setIcon(R.drawable.ic_no_device)

        //menu切换设备状态
        findViewById<ImageView>(R.id.home_menu).setOnClickListener {
            // Before the first home data arrives, the menu opens the add-device screen instead of
            // the switch dialog.
            if (homeData != null) {
                showSwitchDialog()
            } else {
                val intent = Intent(this, DeviceModelActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Each call adds a new observer on a new LiveData; the loading dialog from onCreate is
     * dismissed on the first non-null profile, and isShowing guards later results.
     */
    private fun queryProfile() {
        viewModel.queryProfile().observe(this) { it ->
            if(it != null) {
                findViewById<TextView>(R.id.home_account).text = it.username

                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    /**
     * Same layout rules as the permission notice: transparent background, 75% width, and no
     * dismissal on outside touch.
     */
    @Suppress("DEPRECATION")
    private fun showIsOpenTaoBaoDialog() {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_taobao_item, null)
        builder.setView(view)

        val tbCancel = view.findViewById<TextView>(R.id.tb_cancel)
        val tbConfirm = view.findViewById<TextView>(R.id.tb_confirm)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        tbCancel.setOnClickListener { dialog.dismiss() }

        tbConfirm.setOnClickListener {
            openTaoBao()
            dialog.dismiss()
        }

        val dm: DisplayMetrics = resources.displayMetrics
        val widthPixels = dm.widthPixels
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = (widthPixels * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = layoutParams
    }

    /**
     * If the target app is installed, a VIEW intent opens the fixed URI in it; otherwise a toast
     * is shown and the store page for that package is opened.
     */
    private fun openTaoBao() {
        if(DeviceUtil.checkPackage(this, "com.taobao.taobao")) {
            val uri = Uri.parse(
                "taobao://shop.example/shop/view_shop.htm?spm=a230r.7195193.1997079397.2.5f6c7e7blwD3mu")
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.data = uri
            startActivity(intent)
        } else {
            showToast("请先安装淘宝App")

            DeviceUtil.goToMarket(this, "com.taobao.taobao")
        }
    }

    /**
     * Background is chosen once, at creation, from DateUtil.getSeason; it does not change while
     * the activity is alive.
     */
    private fun initSeasonBg() {
        val currentSeason = DateUtil.getSeason()
        when (currentSeason) {
            Season.SPRING -> {
                findViewById<LinearLayout>(R.id.home_root).setBackgroundResource(R.drawable.ic_spring)
            }
            Season.SUMMER -> {
                findViewById<LinearLayout>(R.id.home_root).setBackgroundResource(R.drawable.ic_summer)
            }
            Season.AUTUMN -> {
                findViewById<LinearLayout>(R.id.home_root).setBackgroundResource(R.drawable.ic_autumn)
            }
            Season.WINTER -> {
                findViewById<LinearLayout>(R.id.home_root).setBackgroundResource(R.drawable.ic_winter)
            }
        }
    }

    /**
     * The bottom dialog's close and open actions send "0" and "1" to the all-device switch.
     */
    private fun showSwitchDialog() {
        val dialog = MainBottomDialog(this)
        dialog.setOnItemClickListener(object : MainBottomDialog.OnItemClickListener {
            override fun closeSwitch() {
                switchDeviceStatus("0")
            }

            override fun openSwitch() {
                switchDeviceStatus("1")
            }
        })
        dialog.show()
    }

    /**
     * The loading indicator is hidden once a result arrives; true reloads the home data to show
     * the new states, and false shows a failure toast.
     */
    private fun switchDeviceStatus(status: String) {
        showLoading()

        viewModel.switchAllDevice(status).observe(this) {
            hideLoading()

            if(it){
                queryHomeData()
            } else {
                showToast("操作失败")
            }
        }
    }

    /**
     * Removes the location listener registered in initLocation from the LocationUtils instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        val locationUtils = LocationUtils.getInstance(this)
        locationUtils?.removeLocationUpdatesListener()
    }

}
