/*
 * Wraps ARouter navigation in one object: routes become postcards carrying an optional Bundle,
 * browser links go through a plain VIEW intent, and inject hands a target to ARouter.
 */
package com.pelsavio.common.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.alibaba.android.arouter.launcher.ARouter

import org.ralvanix.di.library.util.AppGlobals

/**
 * 封装ARouter使用
 */
object DiRoute {

    fun startActivity4Browser(url: String) {
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Nothing is launched when AppGlobals.get() returns null.
        AppGlobals.get()?.startActivity(intent)
    }


    fun startActivity(
        context: Context?,
        bundle: Bundle? = null,
        destination: String,
        requestCode: Int = -1,
    ) {

        val postcard = ARouter.getInstance()
            .build(destination)
            .with(bundle)

        when {
            // The result form is used only with a real requestCode and an Activity; requestCode 5
            // with a non-Activity context falls through to plain navigation.
            requestCode != -1 && context is Activity -> {
                postcard.navigation(context, requestCode)
            }

            else -> {
                postcard.navigation(context)
            }
        }
    }

    /**
     * 将注解的对象注入 必须调用此才能获取到参数
     *
     * @param target
     */
    fun inject(target: Any) {
        ARouter.getInstance().inject(target)
    }

}
