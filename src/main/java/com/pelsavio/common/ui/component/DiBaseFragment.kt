/*
 * Each helper does nothing when the host is not a DiBaseActivity or the fragment is not attached,
 * since the safe cast then yields null.
 */
package com.pelsavio.common.ui.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates getLayoutId() and passes loading and dialog calls to its DiBaseActivity.
 */
abstract class DiBaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    fun showLoading() {
        (activity as? DiBaseActivity)?.showLoading()
    }

    fun hideLoading() {
        (activity as? DiBaseActivity)?.hideLoading()
    }

    fun showCustomDialog(message: String) {
        (activity as? DiBaseActivity)?.showCustomDialog(message, false)
    }
}
