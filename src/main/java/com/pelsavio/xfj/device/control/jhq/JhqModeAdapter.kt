/*
 * Shows a list of ModeData as radio buttons, each labelled with the mode name and an icon above it
 * chosen by matching the uppercased mode against the JhqCommand codes. setData replaces the list
 * and forgets the buttons collected so far. onBindViewHolder fills each row, remembers its button,
 * and sends clicks to the listener along with the last position given to updateStatus.
 * updateStatus then changes checked states directly on the remembered buttons, without rebinding
 * any row.
 */
package com.pelsavio.xfj.device.control.jhq

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.JhqCommand
import com.pelsavio.xfj.device.model.ModeData

import java.util.ArrayList
import java.util.Locale

import org.ralvanix.di.library.util.DiDisplayUtil

@SuppressLint("NotifyDataSetChanged")
class JhqModeAdapter(activity: JhqDeviceActivity) : RecyclerView.Adapter<JhqModeAdapter.ViewHolder>() {
    /**
     * setData refills this same list in place, and getDataList hands out this list itself.
     */
    private var mDataList: MutableList<ModeData> = ArrayList()
    private var mActivity = activity
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Only a non -1 call to updateStatus changes this, so any click before such a call reports 0
     * as the old position.
     */
    private var mOldPosition: Int = 0
    private val rbIDList: MutableList<RadioButton> = ArrayList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each button is kept once and tagged with the position it currently shows, so a
        // recycled row is matched by its tag rather than by its index in this list.
        val rbMode = holder.itemView.findViewById<RadioButton>(R.id.rb_mode)
        rbMode.tag = position
        if (!rbIDList.contains(rbMode)) rbIDList.add(rbMode)
        val itemBean = mDataList[position]
        // updateStatus never touches isSelected, so rebinding a row sets its button back to the
        // model's flag.
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).isChecked = itemBean.isSelected;
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).setOnClickListener {
            // The position is fixed when the row is bound, but mOldPosition is read only when the
            // click happens.
            mOnItemClickListener?.onClick(position, mOldPosition, itemBean)
        }
        refreshUI(itemBean, holder.itemView.findViewById(R.id.rb_mode))

        val linearLayout = holder.itemView.findViewById<LinearLayout>(R.id.ll_root)
        val linearLayoutParams = linearLayout.layoutParams
        // With more than four modes, size items so four and a half fit on screen
        val width = DiDisplayUtil.getDisplayWidthInPx(mActivity) - DiDisplayUtil.dp2px(28f)
        // For example, if the width after the 28dp margin is 900 px, six modes give rows of 200 px
        // (900 / 4.5) and three modes give rows of 300 px.
        if (mDataList.size > 4) {
            linearLayoutParams.width = (width / 4.5f).toInt()
        } else {
            linearLayoutParams.width = (width / mDataList.size).toInt()
        }
        linearLayout.layoutParams = linearLayoutParams
    }

    private fun refreshUI(itemBean: ModeData, rbItem: RadioButton) {
        rbItem.text = itemBean.name
        // Mode 01's shape is the default, so a mode matching none of the codes below still gets
        // this icon.
        var drawableRight: Drawable? = mActivity.getDrawable(R.drawable.shape2_01_select)
        // Locale.ROOT keeps the uppercase result the same on every device locale.
        var mode = itemBean.mode.uppercase(Locale.ROOT)
        if (mode == JhqCommand.JHQ_MODE_01.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_01_select)
        } else if (mode == JhqCommand.JHQ_MODE_02.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_02_select)
        } else if (mode == JhqCommand.JHQ_MODE_03.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_03_select)
        } else if (mode == JhqCommand.JHQ_MODE_04.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_04_select)
        } else if (mode == JhqCommand.JHQ_MODE_05.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_05_select)
        } else if (mode == JhqCommand.JHQ_MODE_06.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_06_select)
        } else if (mode == JhqCommand.JHQ_MODE_FF.command) {
            drawableRight = mActivity.getDrawable(R.drawable.shape2_ff_select)
        }
        // The null slots leave the left, right and bottom empty, so the icon sits only above the
        // label.
        rbItem.setCompoundDrawablesWithIntrinsicBounds(null, drawableRight, null, null);
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(modeDataList: List<ModeData>) {
        // Old buttons are dropped before the new data is bound, so updateStatus only reaches rows
        // that are bound again.
        rbIDList.clear()
        mDataList.clear()
        mDataList.addAll(modeDataList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.timer_mode_recycler_item, parent, false)
        return ViewHolder(view)
    }

    interface OnItemClickListener {
        fun onClick(position: Int, oldPosition: Int, modeData: ModeData)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * Pass -1 to clear every button. Any other value checks the button bound at that position, if
     * any, and becomes the old position reported on the next click.
     */
    fun updateStatus(position: Int) {
        if (position == -1) {
            rbIDList.forEach {
                it.isChecked = false
            }
        } else {
            rbIDList.forEach{
                // The tag holds a boxed Int, and == uses equals, so it matches the Int position by
                // value.
                it.isChecked = (it.tag == position)
            }
            // Passing -1 leaves mOldPosition at its earlier value.
            mOldPosition = position
        }
    }

    fun getDataList(): List<ModeData> {
        return mDataList
    }
}
