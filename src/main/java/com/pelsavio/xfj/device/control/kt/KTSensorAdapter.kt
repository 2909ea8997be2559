/*
 * Shows a list of sensor readings, each cell with a name and a value in grey text. setData
 * replaces the adapter's own copy of the items and redraws everything. onBindViewHolder fills the
 * text, then sizes each cell so that at most three share the screen width less 28dp, and hides the
 * divider on the last cell. Taps are passed to the listener set through setOnItemClickListener.
 */
package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.model.KtCommonData

import org.ralvanix.di.library.util.DiDisplayUtil

class KTSensorAdapter(private val mActivity: KTDeviceActivity) : RecyclerView.Adapter<KTSensorAdapter.ViewHolder>() {

    private val mDataList: MutableList<KtCommonData> = ArrayList()
    private var isShow: Boolean = false
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemData = mDataList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_sensor).text = itemData.name
        showDataValue(itemData, holder)
        initView(holder, position, itemData)
    }

    private fun initView(holder: ViewHolder, position: Int, ktCommonData: KtCommonData) {
        val layoutParams = holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams
        val mainPadding = DiDisplayUtil.dp2px(28f)
        // Example: a 1080px display at 3x density gives 1080 - 84 = 996px, so two items get 498px
        // each and four or more get 332px each.
        val screenWidth = DiDisplayUtil.getDisplayWidthInPx(mActivity) - mainPadding

        // At most three items share the available width
        layoutParams.width = if (mDataList.size > 3) {
            val raw = screenWidth / 3f
            raw.toInt()
        } else {
            // Binding only happens for an existing position, so the size here is at least one and
            // never zero.
            val raw = screenWidth / mDataList.size.toFloat()
            raw.toInt()
        }

        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams = layoutParams
        // The listener field is read when the tap happens, so a listener set after binding still
        // gets the click. The position passed is the one captured at bind time.
        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener {
            mOnItemClickListener?.onClick(
                position,
                ktCommonData
            )
        }

        // Both branches set visibility because a recycled holder keeps whatever state its previous
        // item left.
        if (position == mDataList.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE

        }
    }

    private fun showDataValue(
        ktCommonData: KtCommonData,
        holder: ViewHolder
    ) {
        if (ktCommonData.command == KtCommand.KT_SENSOR_00.command) {
            holder.itemView.findViewById<TextView>(R.id.tv_value).text = ktCommonData.value

        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_value).text = ktCommonData.value
        }
        holder.itemView.findViewById<TextView>(R.id.tv_value)
            .setTextColor(Color.parseColor("#A6AAB8"))
    }

    fun setData(list: List<KtCommonData>) {
        // The items are copied into the internal list, so later changes to the caller's list do
        // not show until setData is called again.
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    fun setIsShowProgress(isShow: Boolean) {
        this.isShow = isShow
        notifyDataSetChanged()
    }

    fun getDataList(): List<KtCommonData> {
        // This returns the live internal list rather than a copy.
        return mDataList
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.sensor_recycler_item, parent, false)
        )
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    /**
     * A null itemView throws here.
     */
    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    interface OnItemClickListener {
        fun onClick(
            position: Int,
            ktCommonData: KtCommonData
        )
    }

}
