/*
 * Shows feature rows in a RecyclerView, each with a name, a right-hand value and an icon chosen by
 * its feature command. setData replaces the backing list. Callers may also edit rows through
 * dataList and then call notifyDataSetChanged themselves, as the confirm listeners do. Clicks go
 * to one optional listener with the row position and its data.
 */
package com.pelsavio.xfj.device.control.xdj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.device.model.FeatureData

class XdjFeatureAdapter : RecyclerView.Adapter<XdjFeatureAdapter.ViewHolder>() {

    private var mDataList = arrayListOf<FeatureData>()
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.feature_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mDataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //数据显示
        val data = mDataList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_left_text).text = data.name
        holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = data.value
        // Rows for XDJ_FEATURE_04 and XDJ_FEATURE_05 always show an empty value, whatever
        // data.value holds.
        if (data.feature == XdjCommand.XDJ_FEATURE_04.command) {
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = ""
        }

        if (data.feature == XdjCommand.XDJ_FEATURE_05.command) {
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = ""
        }

        loadLeftIcon(
            holder.itemView.findViewById(R.id.iv_left_icon),
            data.feature
        )
        //点击事件
        holder.itemView.setOnClickListener {
            // position is captured at bind time, so it stays accurate only until the list changes
            // without a rebind.
            mOnItemClickListener?.onClick(position, data)
        }
        //分割线处理
        if (position == mDataList.size - 1) {
            // Only the last row hides its divider; the else branch is needed because a recycled
            // view may still carry GONE from an earlier bind.
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        }else{
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }
        //预留布局
        holder.itemView.findViewById<TextView>(R.id.tv_right_text0).visibility = View.GONE
        // Both spare text views are always hidden in this adapter.
        holder.itemView.findViewById<TextView>(R.id.tv_right_text1).visibility = View.GONE
    }

    /**
     * Returns the name of the first XDJ_FEATURE_01 row, or the fixed fallback title when no row
     * matches.
     */
    fun getMeshTitle(): String? {
        for (data in mDataList) {
            if (data.feature == XdjCommand.XDJ_FEATURE_01.command) {
                return data.name
            }
        }
        return "滤网维护"
    }

    /**
     * Sets every XDJ_FEATURE_01 row to "--" and refreshes; when no row matches, nothing is
     * redrawn.
     */
    fun setMeshValueIsEmpty() {
        for (data in mDataList) {
            if (data.feature == XdjCommand.XDJ_FEATURE_01.command) {
                data.value = "--"
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Features without a branch here, such as XDJ_FEATURE_05, keep whatever image the recycled
     * view already had.
     */
    private fun loadLeftIcon(iconView: ImageView?, feature: String?) {
        if (feature == XdjCommand.XDJ_FEATURE_01.command) {
            iconView?.setImageResource(R.drawable.ic_mesh)
        } else if (feature == XdjCommand.XDJ_FEATURE_02.command) {
            iconView?.setImageResource(R.drawable.ic_light)
        } else if (feature == XdjCommand.XDJ_FEATURE_03.command) {
            iconView?.setImageResource(R.drawable.ic_alarm)
        } else if (feature == XdjCommand.XDJ_FEATURE_04.command) {
            iconView?.setImageResource(R.drawable.ic_history)
        }
    }

    /**
     * Exposes the live backing list, not a copy; edits made through it are not shown until
     * notifyDataSetChanged.
     */
    val dataList: MutableList<FeatureData>
        get() = mDataList

    /**
     * Clears first so the new list fully replaces the old one; duplicates in list are kept.
     */
    fun setData(list: List<FeatureData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onClick(position: Int, featureData: FeatureData)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }
}
