/*
 * Launch screen that fetches app configuration, stores each entry in SPUtil, and then decides
 * where the user goes next. After a one-second delay it asks the same ProfileViewModel for upgrade
 * data and compares the remote versions against the installed versionName. It then either shows an
 * upgrade dialog that leads to an app store or browser, or runs checkLoginStatus, which opens
 * login or home depending on a stored "authorization" value. The configuration request and the
 * upgrade request run independently, so nothing here orders saving the config before the version
 * check. onStop finishes the activity, so the launch screen closes as soon as another screen
 * covers it.
 */
package com.pelsavio.xfj.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.SystemUtil
import com.pelsavio.xfj.home.HomeActivity
import com.pelsavio.xfj.profile.LoginActivity
import com.pelsavio.xfj.profile.ProfileViewModel
import com.pelsavio.xfj.profile.model.AppConfig
import com.google.gson.Gson
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.library.util.MainHandler

/**
 * app 启动页
 */
class LaunchActivity:DiBaseActivity() {

    /**
     * Assigned in onCreate before initAppConfig and the delayed checkAppVersion, both of which
     * read it.
     */
    private lateinit var viewModel:ProfileViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_launch)
        DiStatusBar.setStatusBar(this, false, 0, true)
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        initAppConfig()
        // The one-second delay keeps the launch layout visible before any dialog or navigation can
        // happen.
        MainHandler.postDelay(1000, Runnable {
            checkAppVersion()
        })
    }

    // 获取参数配置信息
    private fun initAppConfig() {
        val deviceBrand = SystemUtil.getSystemModel()
        val sysVersion = SystemUtil.getSystemVersion()
        // A null result is skipped, so nothing is written to SPUtil in that case.
        viewModel.getConfig(deviceBrand,sysVersion, "all").observe(this, Observer { it ->
            it?.let {
                saveConfigInfo(it.configInfo)
            }
        })
    }

    // 存储配置信息
    private fun saveConfigInfo(configs:List<AppConfig.ConfigInfo>){
       for (configInfo in configs){
           // Each entry is stored whole as JSON under its own key, so if two entries share a key
           // the later one wins.
           SPUtil.putString(configInfo.key, Gson().toJson(configInfo))
       }

    }

    private fun checkLoginStatus() {
            // Posting with zero delay puts navigation on a later main-thread turn instead of
            // running it inside the current callback.
            MainHandler.postDelay(0, Runnable {
                val authorization = SPUtil.getString("authorization")
                // A null or empty token goes to LoginActivity and anything else goes to
                // HomeActivity; this activity is then closed by onStop rather than here.
                if (authorization.isNullOrEmpty()) {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                }
            })
    }
    /**
     * 检查app 版本
     */
    private fun checkAppVersion() {
        val deviceBrand = SystemUtil.getDeviceBrand()
        val sysVersion = SystemUtil.getSystemVersion()
        // The order is v1 first (forced dialog), then v2 (optional dialog), then navigation; a
        // null result or null upInfo goes straight to navigation.
        viewModel.getConfig(deviceBrand,sysVersion, "upgrade").observe(this, Observer { it ->
            it?.let {
                it.upInfo?.let { upInfo ->
                    upInfo.v1?.let {
                        if (!it.isNullOrEmpty() && needUpgradeApp(it)) {
                            showUpgradeDiaLog(upInfo, true)
                            // Returning from the Observer skips the v2 check and the navigation
                            // below, so the dialog's buttons decide what happens next.
                            return@Observer
                        }
                    }
                    upInfo.v2?.let {
                        if (!it.isNullOrEmpty() && needUpgradeApp(it)) {
                            showUpgradeDiaLog(upInfo, false)
                            return@Observer
                        }
                    }
                    checkLoginStatus()
                }?:let {
                    checkLoginStatus()
                }

            }?:let {
                checkLoginStatus()
            }
        })
    }

    private fun getVersion():String{
        return try {
            val packageManager = this.packageManager
            // If the lookup throws, the version falls back to "1.0.0".
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            "1.0.0"
        }
    }

    /**
     * Compares only the first three dot-separated numeric parts, major first. Local 1.2.9 against
     * remote 1.3.0 returns true at the second part. Missing parts count as zero, and only the
     * leading digits of each part are read.
     */
    private fun needUpgradeApp(remoteVersion: String): Boolean {
            var local = getVersion()
            // The three appended zeros make sure indices 0 to 2 always exist; "2" becomes [2, 0,
            // 0, 0]. Local 1.3.0 against remote 1.2.9 gives false, because the second part is
            // higher locally, and equal versions also give false.
            var localParts = local.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0);
            var remoteParts = remoteVersion.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0);
            if (localParts[0] < remoteParts[0])
                return true;
            else if(localParts[0] == remoteParts[0]){
                if (localParts[1] < remoteParts[1])
                    return true;
                else if (localParts[1] == remoteParts[1]
                ) {
                    if (localParts[2] < remoteParts[2])
                        return true;
                }
            }
        return false
    }

    override fun onStop() {
        super.onStop()
        // Finishing here also closes the launch screen when the app goes to the background, not
        // only after navigation.
        finish()
    }

    private fun showUpgradeDiaLog(upInfo: AppConfig.UpInfo,isForce:Boolean) {
        var builder = AlertDialog.Builder(this)
        var contentView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_upgrade_item, null)
        builder.setView(contentView)
        var content = contentView.findViewById<TextView>(R.id.content)
        var cancel = contentView.findViewById<TextView>(R.id.cancel)
        var line = contentView.findViewById<View>(R.id.line)
        var confirm = contentView.findViewById<TextView>(R.id.confirm)
        // A forced upgrade hides the cancel button and its divider, so confirm is the only way out
        // of the dialog.
        if (isForce){
            cancel.visibility = View.GONE
            line.visibility = View.GONE
        }else{
            cancel.visibility = View.VISIBLE
            line.visibility = View.VISIBLE
        }
        var dialog = builder.create()
        dialog.setCancelable(!isForce)
        // Only the optional dialog can be cancelled (back key). dismiss() does not fire this
        // listener, which is why the cancel button calls checkLoginStatus itself.
        dialog.setOnCancelListener { checkLoginStatus() }
        content.text = upInfo.desc
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        confirm.setOnClickListener {
            dialog.dismiss()
            // Confirm never navigates to login or home; skipToAppStore finishes the activity
            // instead.
            skipToAppStore(upInfo.url)
        }
        cancel.setOnClickListener {
            dialog.dismiss()
            checkLoginStatus()
        }
        var width= resources.displayMetrics.widthPixels
        val layoutParams = dialog.window!!.attributes
        // The width is set after show() to 75% of the screen width, so a 1080 px screen gives an
        // 810 px dialog.
        layoutParams.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = layoutParams
    }

    private fun skipToAppStore(url: String) {
        // A store page for this package is preferred, and the server URL is opened in a browser
        // only when no market handler exists.
        if (hasInstallMarket()){
            skipToMarket()
        }else{
            val uri = Uri.parse(url)
            try {
                startActivity(Intent(Intent.ACTION_VIEW,uri))
            } catch (e: ActivityNotFoundException) {
                // No installed app opens the link.
            }
        }
        // The activity is finished whether or not any app opened the link.
        finish()
    }
    private fun hasInstallMarket():Boolean {
        val uri: Uri = Uri.parse("market://details?id=android.browser");
        val intent: Intent = Intent();
        intent.data = uri;
        val packageManager: PackageManager = packageManager;
        // Any activity that resolves the market intent counts as an installed store.
        val resolveInfos: List<ResolveInfo>  = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.isNotEmpty();
    }
    private fun skipToMarket(){
        // Points at this app's own package name, not at the probe id used in hasInstallMarket.
        val uri: Uri = Uri.parse("market://details?id=$packageName");
        val intent: Intent = Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


}
