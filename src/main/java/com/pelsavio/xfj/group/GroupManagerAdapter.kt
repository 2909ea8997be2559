/*
 * Binds each Group to one row of the group_manager_recycler_item layout, showing its name and
 * device count in a DiCommonItem, and forwards taps on the row, delete and edit views to one
 * OnItemEventListener. The mIsClickable flag, set through setIsClickable, decides which of those
 * taps reach the listener. The click lambdas read the flag when the tap happens, not when the row
 * is bound, so toggling it changes rows already on screen without rebinding them.
 */
package com.pelsavio.xfj.group

import android.content.Context
import android.view.View
import android.widget.TextView
import com.pelsavio.common.ui.component.adapter.ViewHolder
import com.pelsavio.common.ui.component.adapter.base.CommonBaseAdapter
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.group.model.Group
import org.ralvanix.di.ui.common.DiCommonItem

class GroupManagerAdapter(context: Context, dataList: List<Group>, isLoadMore: Boolean) :
    CommonBaseAdapter<Group>(context, dataList, isLoadMore) {
    /**
     * Optional; while it is null, every tap is silently ignored.
     */
    private var mOnItemClickListener: OnItemEventListener? = null
    /**
     * True enables delete and edit and disables the row tap; false does the reverse.
     */
    private var mIsClickable=false
    private var viewHolder: ViewHolder? = null
    fun setOnItemClickListener(listener: OnItemEventListener) {
        mOnItemClickListener = listener
    }
    fun setIsClickable(isClickable: Boolean) {
        mIsClickable=isClickable
    }
    protected override fun convert(holder: ViewHolder, group: Group, position: Int) {viewHolder = holder
        val diCommonItem = holder.getView<View>(R.id.common_item) as DiCommonItem
        val commonView = holder.getView<DiCommonItem>(R.id.common_item)
        // Stores the bound holder on the item view so code reading the view's tag can get back to
        // this row's holder.
        commonView.tag = holder
        diCommonItem.leftText = group.groupName
        // The count is shown with a fixed suffix, e.g. deviceCount 3 displays "3个设备".
        diCommonItem.setRightText(group.deviceCount.toString() + "个设备")
        diCommonItem.setLeftTextStyle(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)
        diCommonItem.setRightTextStyle(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)
        // Row click only acts outside edit mode; delete/edit only act in edit mode
        diCommonItem.setOnClickListener {
            if (!mIsClickable) {
                // position is captured when the row is bound, so it is the adapter position at
                // that moment.
                mOnItemClickListener?.onClick(position,group)
            }
        }
        val tvDelete=holder.getView<TextView>(R.id.tv_delete)
        tvDelete.setOnClickListener {
            if (mIsClickable) {
                mOnItemClickListener?.leftDelete(position,group)
            }
        }
        val tvEdit=holder.getView<TextView>(R.id.tv_edit)
        tvEdit.setOnClickListener {
            if (mIsClickable) {
                mOnItemClickListener?.leftEdit(position,group)
            }
        }
    }

    protected override fun getItemLayoutId() = R.layout.group_manager_recycler_item

    /**
     * Callbacks for the three tap targets; each receives the bound position and the Group shown in
     * that row.
     */
    interface OnItemEventListener {
        fun onClick(position: Int, group: Group)
        fun leftDelete(position: Int, group: Group)
        fun leftEdit(position: Int, group: Group)
    }

}
