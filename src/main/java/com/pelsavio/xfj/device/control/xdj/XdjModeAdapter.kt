/*
 * Shows the device's modes as a row of radio buttons in a RecyclerView, each with a top drawable
 * chosen by its mode code. Every bound button is kept in rbIDList and tagged with its position, so
 * updateStatus can check one mode and uncheck the rest without a rebind. A click reports the
 * clicked position, the last position passed to updateStatus, and the mode data. The click itself
 * never changes mOldPosition; only updateStatus does.
 */
package com.pelsavio.xfj.device.control.xdj

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.device.model.ModeData

import java.util.Locale

import org.ralvanix.di.library.util.DiDisplayUtil

class XdjModeAdapter(private val mActivity: XdjDeviceActivity) : RecyclerView.Adapter<XdjModeAdapter.ViewHolder>() {

    private var mDataList = arrayListOf<ModeData>()
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Holds each RadioButton seen by onBindViewHolder, without duplicates; only setData clears it.
     */
    private val rbIDList = arrayListOf<RadioButton>()
    /**
     * Last position other than -1 given to updateStatus; it starts at 0 and is passed to the click
     * listener as oldPosition.
     */
    private var mOldPosition: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.timer_mode_recycler_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = mDataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each bind tags the button with its position and adds the button only once;
        // setData clears the list.
        val rbMode = holder.itemView.findViewById<RadioButton>(R.id.rb_mode)
        rbMode.tag = position
        if (!rbIDList.contains(rbMode)) rbIDList.add(rbMode)

        val data = mDataList[position]
        // The initial checked state comes from data.isSelected, and updateStatus later overrides
        // it directly on the views.
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).isChecked = data.isSelected
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).setOnClickListener {
            mOnItemClickListener?.onClick(position, mOldPosition, data)
        }
        refreshUI(data, holder.itemView.findViewById(R.id.rb_mode))

        //特殊处理，当个数大于4个时，显示4.5个item，最后一个只露出一半
        val lp = holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams
        // The usable width is the display width minus 28dp; on a 1080px display at density 3 that
        // is 1080 - 84 = 996px.
        val width = DiDisplayUtil.getDisplayWidthInPx(mActivity) - DiDisplayUtil.dp2px(28F)
        // With more than four modes each item is 996 / 4.5 ≈ 221px, so the fifth is half visible;
        // with three modes each is 332px. An empty list never binds, so the division by size
        // cannot be by zero here.
        if (mDataList.size > 4) {
            //4.5个滑动显示
            lp.width = (width / 4.5F).toInt()
        } else {
            //平铺显示
            lp.width = (width / mDataList.size).toInt()
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams = lp
    }


    private fun refreshUI(data: ModeData, rbMode: RadioButton) {
        rbMode.text = data.name
        // Defaults to the XDJ_MODE_01 drawable, so an unknown mode code still gets an icon.
        var drawable: Drawable? = mActivity.getDrawable(R.drawable.shape2_01_select)

        // data.mode is upper-cased with Locale.ROOT, so a lower-case code still matches a command
        // stored in upper case.
        if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_01.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_01_select)
        } else if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_02.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_02_select)
        } else if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_03.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_03_select)
        } else if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_04.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_04_select)
        } else if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_05.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_05_select)
        } else if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_06.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_06_select)
        } else if (data.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_FF.command) {
            drawable = mActivity.getDrawable(R.drawable.shape2_ff_select)
        }
        rbMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    fun setData(modeDataList: List<ModeData>) {
        // The button list is cleared with the data so buttons from the old list are no longer
        // touched by updateStatus; the rebind that follows adds the bound ones back.
        rbIDList.clear()
        mDataList.clear()
        mDataList.addAll(modeDataList)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onClick(position: Int, oldPosition: Int, modeData: ModeData)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    /**
     * Checks the button whose tag equals position and unchecks all the others; -1 unchecks every
     * button and leaves mOldPosition unchanged.
     */
    fun updateStatus(position: Int) {
        if (position == -1) {
            for (rb in rbIDList) {
                rb.isChecked = false
            }
        } else {
            for (rb in rbIDList) {
                // Only the button currently bound to the position is checked.
                if (rb.tag == position) {
                    rb.isChecked = true
                } else {
                    rb.isChecked = false
                }
            }
            // Only a real selection is remembered, so the next click reports it as oldPosition.
            mOldPosition = position
        }
    }

    /**
     * Live backing list, not a copy.
     */
    val dataList: MutableList<ModeData>
        get() = mDataList
}
