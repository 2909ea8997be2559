package org.ralvanix.di.ui.refresh

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Pull-to-refresh over its one content child: pulling down while the content is at its top
 * moves the content down and shows the over view above it.
 */
class DiRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DiRefresh {

    private var overView: DiOverView? = null
    private var refreshListener: DiRefresh.HiRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var dragging = false

    /** How far the content is moved down, in pixels. */
    private var offset = 0
    private var animator: ValueAnimator? = null

    override fun setRefreshListener(listener: DiRefresh.HiRefreshListener?) {
        refreshListener = listener
    }

    override fun setRefreshOverView(overView: DiOverView) {
        this.overView?.let { removeView(it) }
        this.overView = overView
        addView(overView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun refreshFinished() {
        val head = overView ?: return
        head.onFinish()
        head.state = DiOverView.DiRefreshState.STATE_INIT
        animateOffset(0)
    }

    private fun content(): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !== overView) return child
        }
        return null
    }

    private fun refreshing(): Boolean = overView?.state == DiOverView.DiRefreshState.STATE_REFRESH

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (overView == null) return super.onInterceptTouchEvent(ev)
        checkDragStart(ev)
        return dragging
    }

    /**
     * A pull starts when the finger moves down past the touch slop while the content is at its
     * top, no refresh runs and the listener allows it.
     */
    private fun checkDragStart(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && !refreshing() && ev.y - downY > touchSlop
                    && content()?.canScrollVertically(-1) != true
                    && refreshListener?.enableRefresh() != false
                ) {
                    animator?.cancel()
                    downY = ev.y - offset * 2
                    dragging = true
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val head = overView ?: return super.onTouchEvent(event)
        if (!dragging) {
            // Reached when the content did not take the gesture: keep it to look for a pull.
            checkDragStart(event)
            if (!dragging) return event.actionMasked == MotionEvent.ACTION_DOWN || super.onTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The content follows the finger at half speed.
                setOffset(((event.y - downY) / 2).toInt().coerceAtLeast(0))
                if (offset >= head.pullRefreshHeight) {
                    if (head.state != DiOverView.DiRefreshState.STATE_OVER) {
                        head.state = DiOverView.DiRefreshState.STATE_OVER
                        head.onOver()
                    }
                } else if (head.state != DiOverView.DiRefreshState.STATE_VISIBLE) {
                    head.state = DiOverView.DiRefreshState.STATE_VISIBLE
                    head.onVisible()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (head.state == DiOverView.DiRefreshState.STATE_OVER) {
                    head.state = DiOverView.DiRefreshState.STATE_REFRESH
                    head.onRefresh()
                    animateOffset(head.pullRefreshHeight)
                    refreshListener?.onRefresh()
                } else {
                    head.state = DiOverView.DiRefreshState.STATE_INIT
                    animateOffset(0)
                }
            }
        }
        return true
    }

    private fun setOffset(value: Int) {
        offset = value
        overView?.onScroll(offset, overView?.pullRefreshHeight ?: 0)
        requestLayout()
    }

    private fun animateOffset(target: Int) {
        animator?.cancel()
        if (offset == target) return
        animator = ValueAnimator.ofInt(offset, target).apply {
            duration = 200
            addUpdateListener { setOffset(it.animatedValue as Int) }
            start()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val head = overView
        val child = content()
        if (head == null || child == null) {
            super.onLayout(changed, left, top, right, bottom)
            return
        }
        val width = right - left
        head.layout(0, offset - head.measuredHeight, width, offset)
        child.layout(0, offset, width, offset + child.measuredHeight)
    }
}
