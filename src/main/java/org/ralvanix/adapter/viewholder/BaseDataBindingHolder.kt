/*
 * View holder that creates a data binding for its item view once, at construction, kept in a
 * nullable property.
 */
package org.ralvanix.adapter.viewholder

import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

open class BaseDataBindingHolder<BD : ViewDataBinding> constructor(view: View) :
    BaseViewHolder(view) {
    val dataBinding: BD? = DataBindingUtil.bind(view)
}
