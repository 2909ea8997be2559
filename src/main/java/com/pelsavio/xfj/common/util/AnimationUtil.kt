/*
 * Bottom-bar slide animations; with() just returns this object so calls can be chained.
 */
package com.pelsavio.xfj.common.util

import android.view.View

/**
 * 底部操作栏的出现与收起动画
 */
object AnimationUtil {

    fun with(): AnimationUtil = this

    /**
     * 从视图当前位置移到底部之下，结束后隐藏
     */
    fun moveToViewBottom(view: View, duration: Long) {
        view.animate().translationY(view.height.toFloat()).setDuration(duration).withEndAction {
            view.visibility = View.GONE
            // Reset so the next show starts from the laid-out position.
            view.translationY = 0f
        }.start()
    }

    /**
     * 显示视图，并从底部之下移到它的位置
     */
    fun bottomMoveToViewLocation(view: View, duration: Long) {
        // Cancelling drops a running hide, whose end action would otherwise hide the view again.
        view.animate().cancel()
        view.visibility = View.VISIBLE
        view.translationY = view.height.toFloat()
        view.animate().translationY(0f).setDuration(duration).start()
    }
}
