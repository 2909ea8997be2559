/*
 * Runs a countdown screen. The user picks hours, minutes and seconds on three wheels, and an
 * existing delay for a device or a group is loaded from TimeViewModel. onCreate must read the
 * intent before anything else, because initData needs ownerId. The wheel listeners keep three
 * per-unit second counts, and the start button adds them up and hands the total to
 * DiCountDownView. That view's callbacks move `status` through its states, update the button text
 * and switch, and on start, resume and pause ask the view model to add or stop the delay.
 */
package com.pelsavio.xfj.time

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.group.model.Group
import org.ralvanix.di.ui.timer.DiCountDownView
import org.ralvanix.di.ui.title.DiNavigationBar
import org.ralvanix.di.ui.view.wheel.Wheel3DView

class CountDownActivity : DiBaseActivity() {

    private lateinit var viewModel: TimeViewModel
    /**
     * Chooses what the start button does: set a new countdown, pause it or resume it.
     */
    private var status = Status.no
    /**
     * The three time fields hold seconds, not unit counts: hours times 3600, minutes times 60,
     * then plain seconds. That way their sum is the total duration.
     */
    private var currentHour: Int = 0
    private var currentMin: Int = 0
    private var currentSecond: Int= 0
    /**
     * Mirrors the switch. When it is false, startCountDown sends nothing, and the activity stays
     * open when the countdown ends.
     */
    private var isOpen: Boolean = true
    /**
     * Read from intent.type. "10" takes a deviceId extra and "00" takes a Group extra. ownerId is
     * set only in those two cases, yet initData reads it right after.
     */
    private lateinit var ownerType: String
    private lateinit var ownerId: String
    /**
     * Appended to "01" to build the command passed to addDelayData. It is set to the opposite of
     * the reported isOpen value: "00" gives "01", and "01" gives "00".
     */
    private var cmd = "01"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_count_down)
        viewModel = ViewModelProvider(this).get(TimeViewModel::class.java)
        initIntent()
        initData()
        initView()
        initNav()
    }

    private fun initIntent() {
        // initIntent uses findViewById, so it must run after setContentView.
        ownerType = intent.type as String
        if(ownerType == "10"){
            ownerId = intent.getSerializableExtra("deviceId").toString()
            val open = intent.getStringExtra("isOpen")
            if(open == "00"){
                findViewById<TextView>(R.id.time_desc).text = "计时结束时开机"
                findViewById<SwitchCompat>(R.id.count_switch).isChecked = true
                cmd = "01"
            }else if(open == "01"){
                findViewById<TextView>(R.id.time_desc).text = "计时结束时关机"
                findViewById<SwitchCompat>(R.id.count_switch).isChecked = true
                cmd = "00"
            }
        }else if(ownerType == "00"){
            ownerId = (intent.getSerializableExtra("group") as Group).groupId
        }

        // Read after the branches so the preset switch state is captured. Group owners get the
        // layout's default state.
        isOpen = findViewById<SwitchCompat>(R.id.count_switch).isChecked
    }


    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar)
            .setTitle("倒计时")
        findViewById<DiNavigationBar>(R.id.nav_bar)
            .setNavListener(View.OnClickListener {
                onBackPressed()
            }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    private fun initData() {
        showLoading()
        // Runs when the saved delay arrives. A null result leaves all three fields at their
        // previous values.
        viewModel.getDelayData(ownerId).observe(this, Observer {
            hideLoading()
            it?.apply {
                // Each part is kept in seconds, as the wheel listeners keep it: for example 3725
                // gives 3600, 120 and 5.
                if(it.totalSeconds >= 3600){
                    currentHour = it.totalSeconds / 3600 * 3600
                }
                // temp is the part below one hour. When it is 0, minutes and seconds keep their
                // earlier values.
                val temp = it.totalSeconds % 3600
                if(temp!=0){
                    if(temp >= 60){
                        currentMin = temp / 60 * 60
                        val leftSecond = temp % 60
                        if(leftSecond != 0){
                            currentSecond = leftSecond
                        }
                    }else{
                        currentSecond = temp
                    }
                }
                // updateUI turns them into wheel positions.
                updateUI()
            }
        })
    }

    /**
     * Divides the stored seconds back into unit counts and uses them as wheel indexes. For
     * example, 3600, 120 and 5 become 1, 2 and 5.
     */
    private fun updateUI() {
        findViewById<Wheel3DView>(R.id.wv_hour)
            .setCurrentIndex(currentHour / 3600 ,true)
        findViewById<Wheel3DView>(R.id.wv_minute)
            .setCurrentIndex(currentMin / 60 ,true)
        findViewById<Wheel3DView>(R.id.wv_second)
            .setCurrentIndex(currentSecond ,true)
    }

    private fun initView() {

        findViewById<Wheel3DView>(R.id.wv_hour)
            .setOnWheelChangedListener { view, oldValue, newValue ->
                val selectHour = findViewById<Wheel3DView>(R.id.wv_hour).getItem(newValue)
                // The selected item's text is parsed and scaled into seconds. For example, item
                // "3" gives 10800.
                currentHour = selectHour.toString().toInt() * 3600
            }
        findViewById<Wheel3DView>(R.id.wv_minute)
            .setOnWheelChangedListener { view, oldValue, newValue ->
                val selectMin = findViewById<Wheel3DView>(R.id.wv_minute).getItem(newValue)
                currentMin = selectMin.toString().toInt() * 60
            }
        findViewById<Wheel3DView>(R.id.wv_second)
            .setOnWheelChangedListener { view, oldValue, newValue ->
                currentSecond = findViewById<Wheel3DView>(R.id.wv_second).getItem(newValue).toString().toInt()
            }

        // These callbacks keep status and the button text in step with the view. The switch can't
        // be clicked while a countdown runs, so isOpen can't change mid-run.
        findViewById<DiCountDownView>(R.id.countDownView).setAddCountDownListener(object : DiCountDownView.OnCountDownFinishListener {
            override fun countDownFinished() {
                findViewById<LinearLayout>(R.id.picker_root).visibility = View.VISIBLE
                findViewById<DiCountDownView>(R.id.countDownView).visibility = View.GONE
                findViewById<View>(R.id.picker_bg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.start_count_down).text = "开始"
                status = Status.no
                // Leaves the screen at the end only when isOpen is set. Otherwise the pickers come
                // back for another run.
                if(isOpen){
                    finish()
                }
                findViewById<SwitchCompat>(R.id.count_switch).isClickable = true
            }

            override fun countDownCancel() {
                 findViewById<TextView>(R.id.start_count_down).text = "开始"
                 // The cancel state matches no branch of the start button, so the button does
                 // nothing until the cancel control resets status to no.
                 status = Status.cancel
                findViewById<SwitchCompat>(R.id.count_switch).isClickable = true
            }

            override fun countDownStart(time : Int) {
                findViewById<TextView>(R.id.start_count_down).text = "暂停"
                status = Status.start
                // A time of 0 sends nothing to the view model.
                if(time !=0){
                    startCountDown(time)
                }
                findViewById<SwitchCompat>(R.id.count_switch).isClickable = false
            }

            override fun countDownPause(time : Int) {
                findViewById<TextView>(R.id.start_count_down).text = "开始"
                status = Status.pause
                // Pausing asks the view model to stop the delay. Resuming sends the remaining time
                // again as a new delay.
                stopCountDown()
                findViewById<SwitchCompat>(R.id.count_switch).isClickable = true
            }

            override fun countDownResume(time : Int) {
                findViewById<TextView>(R.id.start_count_down).text = "暂停"
                status = Status.resume
                if(time !=0){
                    startCountDown(time)
                }
                findViewById<SwitchCompat>(R.id.count_switch).isClickable = false
            }

        })

        findViewById<TextView>(R.id.start_count_down).setOnClickListener(View.OnClickListener {
            // Nothing starts when every field is 0; a prompt dialog is shown instead.
            if(currentHour == 0 && currentMin == 0 && currentSecond == 0){
                showDialog("请选择倒计时时间")
                return@OnClickListener
            }
            when(status){
                Status.no -> {
                    // Since each field is already in seconds, a plain sum is the total. For
                    // example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
                    val totalSeconds = currentHour + currentMin + currentSecond
                    findViewById<LinearLayout>(R.id.picker_root).visibility = View.GONE
                    findViewById<View>(R.id.picker_bg).visibility = View.GONE
                    findViewById<DiCountDownView>(R.id.countDownView).visibility = View.VISIBLE
                    findViewById<DiCountDownView>(R.id.countDownView).setCountdownTime(totalSeconds)
                    findViewById<DiCountDownView>(R.id.countDownView).startCountDown()
                }
                // Both start and resume pause, and pause resumes, so one button toggles a running
                // countdown.
                Status.start -> {
                    findViewById<DiCountDownView>(R.id.countDownView).pause()
                }
                Status.pause -> {
                    findViewById<DiCountDownView>(R.id.countDownView).resume()
                }
                Status.resume -> {
                    findViewById<DiCountDownView>(R.id.countDownView).pause()
                }
                else -> {
                }
            }
        })

        findViewById<SwitchCompat>(R.id.count_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            isOpen = isChecked
        }

        // Acts only once a countdown has begun. It pauses the view, brings the pickers back and
        // resets status so the next tap starts fresh.
        findViewById<TextView>(R.id.cancel).setOnClickListener(View.OnClickListener {
            if(status != Status.no){
                findViewById<DiCountDownView>(R.id.countDownView).pause()
                findViewById<LinearLayout>(R.id.picker_root).visibility = View.VISIBLE
                findViewById<DiCountDownView>(R.id.countDownView).visibility = View.GONE
                findViewById<View>(R.id.picker_bg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.start_count_down).text = "开始"
                status = Status.no
            }
        })

    }

    private fun stopCountDown() {
        // The result is read three ways: true shows nothing, false shows a network-error toast,
        // and any other value is shown as its text in a dialog.
        viewModel.stopDelayData().observe(this, Observer {
            if(it == true){
            }else if(it == false){
               showToast("网络错误")
            }else{
                showCustomDialog(it.toString(), false)
            }
        })
    }

    private fun startCountDown(totalSecond :Int) {
        // Only sends the delay when isOpen is set. The command is "01" followed by cmd, so "0101"
        // or "0100".
        if(isOpen){
            showLoading()
            viewModel.addDelayData("01$cmd",ownerId, ownerType, totalSecond).observe(this, Observer {
                hideLoading()
                if(it == true){
                }else if(it == false){
                    showToast("网络错误")
                }else{
                    showCustomDialog(it.toString(), false)
                }
            })
        }
    }

    /**
     * Shows msg in a custom confirm layout with a transparent window background. The dialog can't
     * be dismissed by touching outside it, only by its confirm text.
     */
    private fun showDialog(msg: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this)
        val view =
            LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val textMessage = view.findViewById<TextView>(R.id.tv_content)
        val textConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        val dialog: AlertDialog = builder.create()
        textMessage.text = msg
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        textConfirm.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })

        val w = resources.displayMetrics.widthPixels
        val wlp: WindowManager.LayoutParams = dialog.window!!.attributes
        // The width is 75% of the screen. For example, 1080 px gives 810. It is applied to the
        // window attributes after show.
        wlp.width = (w * 0.75).toInt()

        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = wlp
    }

    /**
     * States of the start-button state machine. cancel is set only by countDownCancel.
     */
    enum class Status {
        no,start,pause,resume,cancel
    }

}
