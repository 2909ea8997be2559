/*
 * RecyclerView adapter for the device's feature rows, each showing a name, a value and an icon
 * chosen by the row's feature command. It owns one list, replaced by setData and exposed by
 * getDataList so callers can change row values in place and then call notifyDataSetChanged. The
 * mesh helpers look up the JHQ_FEATURE_01 row, and row taps go to a single OnItemClickListener.
 */
package com.pelsavio.xfj.device.control.jhq

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.JhqCommand
import com.pelsavio.xfj.device.model.FeatureData
import java.util.ArrayList

class JhqFeatureAdapter : RecyclerView.Adapter<JhqFeatureAdapter.ViewHolder>() {

    /**
     * Filled only by copying in setData, so later changes to the caller's list don't reach it; the
     * row objects themselves are shared.
     */
    private val mDataList: MutableList<FeatureData> = ArrayList()

    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onClick(position: Int, featureData: FeatureData)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * Returns the first FEATURE_01 row's name, which may be null, or "滤网维护" when the list has no
     * such row.
     */
    fun getMeshTitle(): String? {
        for (e in mDataList) {
            if (e.feature == JhqCommand.JHQ_FEATURE_01.command) {
                return e.name
            }
        }
        return "滤网维护"
    }

    /**
     * Every matching row gets "--" and a full refresh; an empty list or no match changes nothing.
     */
    fun setMeshValueIsEmpty() {
        for (e in mDataList) {
            if (e.feature == JhqCommand.JHQ_FEATURE_01.command) {
                e.value = "--"
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mDataList[position]

        val itemView = holder.itemView

        val tv_left_text = itemView.findViewById<TextView>(R.id.tv_left_text)
        tv_left_text.text = data.name

        val tv_right_text = itemView.findViewById<TextView>(R.id.tv_right_text)
        tv_right_text.text = data.value

        /**
         * FEATURE_04 and FEATURE_05 rows never show a value, whatever data.value holds.
         */
        if (data.feature.equals(JhqCommand.JHQ_FEATURE_04.command)) {
            tv_right_text.text = ""
        }

        if (data.feature.equals(JhqCommand.JHQ_FEATURE_05.command)) {
            tv_right_text.text = ""
        }

        val iv_left_icon = itemView.findViewById<ImageView>(R.id.iv_left_icon)
        loadLeftIcon(iv_left_icon, data.feature)

        /**
         * position is captured at bind time; each rebind replaces the previous listener on the
         * holder.
         */
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onClick(position, data)
                }
            }
        })

        /**
         * Only the last row hides its divider; the else branch restores it, because a recycled
         * holder may have been the last row before.
         */
        if(position == mDataList.size - 1) {
            itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.tv_right_text0).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.tv_right_text1).visibility = View.GONE
    }

    /**
     * Only features 01 to 04 set an image; for any other feature the ImageView is left as it is.
     */
    private fun loadLeftIcon(iv_left_icon:ImageView?, feature:String?) {
        if (feature.equals(JhqCommand.JHQ_FEATURE_01.command)) {
            iv_left_icon?.setImageResource(R.drawable.ic_mesh)
        } else if (feature.equals(JhqCommand.JHQ_FEATURE_02.command)) {
            iv_left_icon?.setImageResource(R.drawable.ic_light)
        } else if (feature.equals(JhqCommand.JHQ_FEATURE_03.command)) {
            iv_left_icon?.setImageResource(R.drawable.ic_alarm)
        } else if (feature.equals(JhqCommand.JHQ_FEATURE_04.command)) {
            iv_left_icon?.setImageResource(R.drawable.ic_history)
        }
    }

    fun setData(list: List<FeatureData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.feature_recycler_item, parent, false)
        return ViewHolder(view)
    }

    fun getDataList(): MutableList<FeatureData> {
        return mDataList
    }
}
