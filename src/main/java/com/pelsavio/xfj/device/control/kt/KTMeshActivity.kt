/*
 * Shows a filter's remaining life and lets the user reset it, open help, or go to the replacement
 * page. Device, filter and percentage arrive as intent extras and are read in onCreate before any
 * view is filled in. Reset runs in three steps: a confirmation dialog, then mapping the filter
 * type to a command code, then sending that command through DeviceViewModel and observing the
 * result. On success the percentage is set to 100% and a sticky "isRefresh" flag is posted on
 * DiDataBus.
 */
package com.pelsavio.xfj.device.control.kt

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.KtMesh
import com.pelsavio.xfj.ui.web.WebActivity
import com.google.android.material.button.MaterialButton
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 滤网
 */
class KTMeshActivity : DiBaseActivity() {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var deviceInfo: DeviceInfo
    /**
     * Nullable, so code reading the type, name or URL uses safe calls; an unknown or null type
     * makes reset and the image selection do nothing.
     */
    private var ktMesh : KtMesh?= null
    //滤网剩余寿命
    private lateinit var meshPercent : String
    /**
     * initIntent has to run first, because initNav and the click handlers read the lateinit fields
     * it sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mesh_kt)
        initIntent()
        initNav()
        initEvent()

    }

    private fun initEvent() {
        //使用帮助
        findViewById<TextView>(R.id.tv_mesh_tips).setOnClickListener {
            skipToMeshDescPage()
        }
        //购买滤网
        findViewById<MaterialButton>(R.id.btn_buy_mesh).setOnClickListener {
            skipToBuyMeshPage()
        }
        //更换滤网
        findViewById<MaterialButton>(R.id.btn_replace_mesh).setOnClickListener {
            skipToReplaceMeshPage()
        }
        //重置滤网
        findViewById<MaterialButton>(R.id.btn_reset_mesh).setOnClickListener {
            showConfirmResetDialog()
        }
    }

    /**
     * Maps type "01" to "04" onto command codes "0D01" to "0D04". For example, type "03" sends
     * "0D03". Any other type, or a null ktMesh, sends nothing.
     */
    private fun resetMesh(){
        when (ktMesh?.type){
            "01" -> {
                //杀菌净化滤芯
                startResetMesh("0D01")
            }
            "02" ->{
                startResetMesh("0D02")
                //吸附滤芯
            }
            "03" ->{
                //PM2.5过滤滤芯
                startResetMesh("0D03")
            }
            "04" ->{
                startResetMesh("0D04")
                //活性炭滤芯
            }
        }
    }

    private fun showConfirmResetDialog(){
        val dialogBuilder = android.app.AlertDialog.Builder(this)
        // 设置dialog内容view
        val inflater = android.view.LayoutInflater.from(this)
        // Reuses the layout dialog_logout_item and only swaps in the title and message text.
        val customLayout = inflater.inflate(R.layout.dialog_logout_item, null)
        dialogBuilder.setView(customLayout)
        //初始化控件
        val tvTitle = customLayout.findViewById<TextView>(R.id.tv_title)
        val tvContent = customLayout.findViewById<TextView>(R.id.tv_content)
        val tvCancel = customLayout.findViewById<TextView>(R.id.cancel)
        val tvConfirm = customLayout.findViewById<TextView>(R.id.confirm)
        tvTitle.text = "重置滤网"	//设置标题
        tvContent.text = "确认是否重置滤网？"	//设置内容
        val dialog = dialogBuilder.create()
        // A transparent window background lets the custom layout's own shape show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        //取消事件
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        //确定事件
        tvConfirm.setOnClickListener {
            // The dialog is dismissed before the reset starts, so the reset result appears over
            // this screen and not over the dialog.
            dialog.dismiss()
            //重置滤网
            resetMesh()
        }
        // 获取屏幕的宽度
        val screenWidth = resources.displayMetrics.widthPixels
        // 设置对话框的宽度
        val layoutParams = dialog.window!!.attributes
        // Width is 75% of the screen. On a 1080 px wide screen that is 810 px. The attributes are
        // set after show() and written back further down.
        layoutParams.width = (screenWidth * 0.75).toInt()
        //取消点击其他区域，消失
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = layoutParams
    }

    private fun startResetMesh(dpCode:String) {
        // The LiveData is observed with this activity as owner, so the callback only runs while
        // the screen is active.
        viewModel.sendCommand(deviceInfo.deviceId,dpCode).observe(this){
            if(it == true){
                showToast("重置成功")
                // The UI is updated locally to 100% in the normal colour, without fetching the
                // value again from the device.
                findViewById<TextView>(R.id.tv_mesh_percent).text = "100%"
                findViewById<TextView>(R.id.tv_mesh_percent).setTextColor(Color.parseColor("#00B9D7"))
                // Sticky data stays available for observers that subscribe later under the
                // "isRefresh" key.
                DiDataBus.with<Boolean>("isRefresh").postStickyData(true)
            }else if(it == false){
                showToast("网络错误")
                return@observe
            }else{
                // Any result that is neither true nor false is shown as text in a custom dialog.
                showCustomDialog(it.toString(),false)
                return@observe
            }
        }
    }

    private fun skipToReplaceMeshPage() {
        val intent = Intent(this,KTReplaceMeshActivity::class.java)
        // Forwards only the device, not the filter or the percentage.
        intent.putExtra("deviceInfo",deviceInfo)
        startActivity(intent)
    }

    private fun skipToBuyMeshPage() {
        showToast("购买滤网")
    }

    private fun initIntent() {
        // Expects "deviceInfo", "ktMesh" and "meshPercent" extras of these exact types.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        ktMesh = intent.getSerializableExtra("ktMesh") as KtMesh
        meshPercent = intent.getSerializableExtra("meshPercent") as String
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    private fun initNav() {
        //设置标题
        ktMesh?.let {
            //判断it.name是否为空
            if(it.name != null){
                findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(it.name)
            }
        }
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        //导航
        val leftView = findViewById<DiNavigationBar>(R.id.nav_bar).backView
        leftView?.setImageResource(R.drawable.ic_back_new)
        //标题
        val titleView = findViewById<DiNavigationBar>(R.id.nav_bar).titleView
        titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        // Strips "%" and parses an integer. "8%" gives 8, which is 10 or below, so the text turns
        // red. "45%" gives 45 and uses #00B9D7.
        if(meshPercent.replace("%","").toInt() <= 10){
            //字体颜色为红色
            findViewById<TextView>(R.id.tv_mesh_percent).setTextColor(Color.RED)
        }else{
            findViewById<TextView>(R.id.tv_mesh_percent).setTextColor(Color.parseColor("#00B9D7"))
        }
        findViewById<TextView>(R.id.tv_mesh_percent).text = meshPercent

        //设置图片
        when (ktMesh?.type){

            "01" -> {
                //杀菌净化滤芯
                findViewById<ImageView>(R.id.iv_mesh_img).setImageResource(R.drawable.ic_kt_ifd)
            }
            "02" ->{
                //吸附滤芯
                findViewById<ImageView>(R.id.iv_mesh_img).setImageResource(R.drawable.ic_kt_xf_mesh)
            }
            "03" ->{
                //PM2.5过滤滤芯
                findViewById<ImageView>(R.id.iv_mesh_img).setImageResource(R.drawable.ic_kt_pf_mesh)
            }
            "04" ->{
                //活性炭滤芯
                findViewById<ImageView>(R.id.iv_mesh_img).setImageResource(R.drawable.ic_kt_hot)
            }
        }

    }
    //使用帮助
    private fun skipToMeshDescPage() {
        if(ktMesh == null){
            showToast("未配置该型号的滤网小知识")
            return
        }
        //跳转WebActivity
        val intent = Intent(this,WebActivity::class.java)
        // Hands the help URL to WebActivity under the route key's name, with the filter name as
        // the page title.
        intent.putExtra(RouteKeys.URL.name,ktMesh?.url)
        intent.putExtra("title",ktMesh?.name)
        startActivity(intent)
    }
}
