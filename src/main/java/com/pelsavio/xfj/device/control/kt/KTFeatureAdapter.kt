/*
 * Shows feature rows, each with a name, a grey value text, an icon picked by command string and a
 * divider line. setData replaces the whole backing list and redraws every row, and clicks go to a
 * single optional listener with the row's position and data. getDataList returns the internal list
 * itself, not a copy.
 */
package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.model.KtCommonData

/**
 * <p>功能adapter</p>
 *
 */

class KTFeatureAdapter : RecyclerView.Adapter<KTFeatureAdapter.ViewHolder>() {

    /**
     * 数据集
     */
    private val mDataList = ArrayList<KtCommonData>()

    /**
     * 点击事件监听
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId = R.layout.feature_recycler_item
        val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ktCommonData = mDataList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_left_text).text = ktCommonData.name
        holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = ktCommonData.value
        // The value colour is set again on every bind, so every row shows the same grey whatever
        // it held before.
        holder.itemView.findViewById<TextView>(R.id.tv_right_text).setTextColor(Color.parseColor("#A6AAB8"))

        val command = ktCommonData.command
        // Rows without a command skip the icon call entirely.
        if (command != null) loadLeftIcon(holder.itemView.findViewById(R.id.iv_left_icon), command)

        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound. It stays correct because setData
            // redraws every row after any change.
            mOnItemClickListener?.onClick(position, ktCommonData)
        }

        // Both branches are needed because holders are reused. For example, with 3 items only
        // position 2 hides its divider, and positions 0 and 1 show it.
        if (position == mDataList.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }
        // The two extra right-hand texts are hidden on every row.
        holder.itemView.findViewById<TextView>(R.id.tv_right_text0).visibility = View.GONE
        holder.itemView.findViewById<TextView>(R.id.tv_right_text1).visibility = View.GONE
    }

    /**
     * 加载左侧图标
     */
    private fun loadLeftIcon(iv: ImageView?, feature: String) {
        // A command matching none of these cases leaves the image view unchanged, and a null view
        // is skipped through the safe calls.
        when (feature) {
            KtCommand.KT_FEATURE_V_LOCK.command -> iv?.setImageResource(R.drawable.ic_child_lock)
            KtCommand.KT_FEATURE_SELF_CLEAN.command -> iv?.setImageResource(R.drawable.ic_self_clean)
            KtCommand.KT_FEATURE_MESH.command -> iv?.setImageResource(R.drawable.ic_mesh)
            KtCommand.KT_FEATURE_TIME.command -> iv?.setImageResource(R.drawable.ic_alarm)
            KtCommand.KT_FEATURE_HISTORY.command -> iv?.setImageResource(R.drawable.ic_history)
            KtCommand.KT_FEATURE_LINK.command -> iv?.setImageResource(R.drawable.ic_link_device)
            KtCommand.KT_FEATURE_SLEEP_DIY.command -> iv?.setImageResource(R.drawable.ic_sleep)
            KtCommand.KT_FEATURE_ELECTRIC.command -> iv?.setImageResource(R.drawable.ic_electric)
        }
    }

    override fun getItemCount(): Int = mDataList.size

    /**
     * 设置数据
     * @param list 数据集
     */
    fun setData(list: List<KtCommonData>) {
        // The old items are cleared before the new ones are copied in, so the list always matches
        // the last list passed.
        this.mDataList.clear()
        this.mDataList.addAll(list)
        notifyDataSetChanged()
    }

    fun getDataList(): List<KtCommonData> {
        return mDataList
    }

    /**
     * 设置点击事件监听
     * @param onItemClickListener 事件监听
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    /**
     * Implemented by the screen using this adapter and set through setOnItemClickListener. Until
     * one is set, clicks do nothing.
     */
    interface OnItemClickListener {
        fun onClick(position: Int, ktCommonData: KtCommonData)
    }
}
