package com.pelsavio.xfj.device.control.xfj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.WindData

import org.ralvanix.di.library.util.DiDisplayUtil

class XfjWindAdapter(private var mActivity: XfjDeviceActivity) : RecyclerView.Adapter<XfjWindAdapter.ViewHolder>() {

    private var mDataList: MutableList<WindData> = mutableListOf()
    /**
     * Holds the bound radio buttons, each tagged with its position, so updateStatus can reach them
     * outside of binding. It is cleared only in setData.
     */
    private val rbIDList: MutableList<RadioButton> = mutableListOf()

    interface OnItemClickListener {
        fun onClick(position: Int, windData: WindData)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.timer_mode_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each button is kept once and tagged with the position it currently shows, so a
        // recycled row is matched by its tag rather than by its index in this list.
        val rbMode = holder.itemView.findViewById<RadioButton>(R.id.rb_mode)
        rbMode.tag = position
        if (!rbIDList.contains(rbMode)) rbIDList.add(rbMode)
        val modeData = mDataList[position]
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).isChecked = modeData.isSelected
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).setOnClickListener {
            mOnItemClickListener?.onClick(position, modeData)
        }
        refreshUI(modeData, holder.itemView.findViewById<RadioButton>(R.id.rb_mode))
        val root = holder.itemView.findViewById<LinearLayout>(R.id.ll_root)
        val mainWidth = DiDisplayUtil.getDisplayWidthInPx(mActivity) - DiDisplayUtil.dp2px(28f);
        val layoutParams = root.layoutParams
        val width: Int
        // With more than three items, show three and a half so the list looks scrollable
        if (mDataList.size > 3) {
            // Dividing by 3.5 leaves half an item showing at the edge.
            width = (mainWidth / 3.5f).toInt()
        } else {
            // Splits the width evenly when there are three items or fewer; binding never happens
            // for an empty list, so the divisor is never zero.
            width = (mainWidth / mDataList.size).toInt()
        }
        layoutParams.width = width
        root.layoutParams = layoutParams
    }

    private fun refreshUI(modeData: WindData, rbMode: RadioButton) {
        rbMode.text = modeData.name
        // The default icon is used when the speed matches none of the three wind commands.
        var drawable = mActivity.getDrawable(R.drawable.shape2_01_select)
        when (modeData.speed) {
            XfjCommand.XFJ_WIND_01.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_weak01_select)
            }
            XfjCommand.XFJ_WIND_02.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_medium02_select)
            }
            XfjCommand.XFJ_WIND_03.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_strong03_select)
            }
        }
        rbMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    fun setData(modeDataList: List<WindData>) {
        // Buttons from the old rows are dropped; the new rows add theirs as they are bound.
        rbIDList.clear()
        mDataList.clear()
        mDataList.addAll(modeDataList)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    fun updateStatus(position: Int) {
        // A position of -1 clears every selection. Any other position checks the button bound at
        // that position, if any.
        if (position == -1) {
            rbIDList.forEach {
                it.isChecked = false
            }
        } else {
            rbIDList.forEach { radioButton ->
                radioButton.isChecked = radioButton.tag == position
            }
        }
    }

    val dataList: List<WindData> get() {
        return mDataList
    }
}
