/*
 * Shows a horizontal row of mode radio buttons, each with a mode-specific top shape drawable, and
 * tracks which one is checked. The activity supplies the drawables, the device model and the
 * display size. Every bound button is also kept in `rbIDList` with its position as tag.
 * `updateStatus` checks buttons through that list, and clicks pass both the clicked position and
 * the last position recorded by `updateStatus` to the listener. `setData` resets both lists before
 * a rebind.
 */
package com.pelsavio.xfj.device.control.xfj

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.ModeData

import java.util.Locale

import org.ralvanix.di.library.util.DiDisplayUtil

class XfjModeAdapter(xfjDeviceActivity: XfjDeviceActivity) :
    RecyclerView.Adapter<XfjModeAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Set once in `init` and used with `!!` during binding, so it must stay non-null while the
     * adapter is bound.
     */
    private var mActivity: XfjDeviceActivity? = null

    private val mDataList: MutableList<ModeData> = ArrayList()

    /**
     * This list holds the bound RadioButtons, each tagged with its position, and is used by
     * updateStatus. It is cleared only in setData.
     */
    private val rbIDList: MutableList<RadioButton> = ArrayList()

    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * Last position passed to `updateStatus` other than -1. It starts at 0 and is sent to the
     * listener as `oldPosition`.
     */
    private var mOldPosition = 0

    init {
        mActivity = xfjDeviceActivity
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rbMode = holder.itemView.findViewById<RadioButton>(R.id.rb_mode)
        // The tag is rewritten on every bind, so a recycled button always carries its latest
        // position for `updateStatus` to match.
        rbMode.tag = position
        // A recycled holder returns the same RadioButton, and the contains check keeps it from
        // being listed twice.
        if (!rbIDList.contains(rbMode)) rbIDList.add(rbMode)

        val data: ModeData = mDataList[position]

        holder.itemView.findViewById<RadioButton>(R.id.rb_mode)!!.isChecked = data.isSelected

        // The listener only receives the click. Checked state changes through `updateStatus` or
        // the next bind from `isSelected`.
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode)!!.setOnClickListener {
            mOnItemClickListener?.onClick(
                position, mOldPosition, data
            )
        }

        refreshUI(data, holder.itemView.findViewById(R.id.rb_mode))

        // Item width: screen width minus margins, split evenly, or 4.5 items per screen when there are more than 5
        val layoutParams: ViewGroup.LayoutParams = holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams
        // Usable width is the screen width less 28 dp of margin. If that leaves 1000 px, 6 modes
        // give 222 px each (1000 / 4.5, so the row scrolls) and 4 modes give 250 px each.
        val displayWidthInPx = DiDisplayUtil.getDisplayWidthInPx(mActivity!!) - DiDisplayUtil.dp2px(28.0f)

        if (mDataList.size > 5) {
            layoutParams.width = (displayWidthInPx / 4.5f).toInt()
        } else {
            layoutParams.width = (displayWidthInPx / mDataList.size).toInt()
        }

        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams = layoutParams
    }

    /**
     * Sets the label and picks the top drawable from the mode code. A null or unmatched mode keeps
     * the `shape_01` default.
     */
    private fun refreshUI(data: ModeData, rbMode: RadioButton?) {
        rbMode?.text = data.name

        var drawable: Drawable? = mActivity?.getDrawable(R.drawable.shape_01_select)

        val mode: String? = data.mode
        if (mode != null) {
            // Upper-casing with `Locale.ROOT` makes the match independent of the device locale.
            // Each branch maps two command codes to the same shape.
            when (mode.uppercase(Locale.ROOT)) {
                XfjCommand.XFJ_MODE_01.command, XfjCommand.XFJ_MODE_81.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_01_select)
                }
                XfjCommand.XFJ_MODE_02.command, XfjCommand.XFJ_MODE_82.command -> {
                    // On a device model containing "B200F", mode 02 uses the `shape_04` drawable
                    // instead of `shape_02`.
                    drawable = if (mActivity!!.getDeviceModel().contains("B200F")) {
                        mActivity?.getDrawable(R.drawable.shape_04_select)
                    } else {
                        mActivity?.getDrawable(R.drawable.shape_02_select)
                    }
                }

                XfjCommand.XFJ_MODE_03.command, XfjCommand.XFJ_MODE_83.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_03_select)
                }
                XfjCommand.XFJ_MODE_04.command, XfjCommand.XFJ_MODE_84.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_04_select)
                }
                XfjCommand.XFJ_MODE_05.command, XfjCommand.XFJ_MODE_85.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_05_select)
                }
                XfjCommand.XFJ_MODE_06.command, XfjCommand.XFJ_MODE_86.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_06_select)
                }
                XfjCommand.XFJ_MODE_07.command, XfjCommand.XFJ_MODE_87.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_07_select)
                }
                XfjCommand.XFJ_MODE_08.command, XfjCommand.XFJ_MODE_88.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_08_select)
                }
                XfjCommand.XFJ_MODE_09.command, XfjCommand.XFJ_MODE_89.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_09_select)
                }
                XfjCommand.XFJ_MODE_0A.command, XfjCommand.XFJ_MODE_8A.command -> {
                    drawable = mActivity?.getDrawable(R.drawable.shape_0a_select)
                }
            }
        }

        rbMode?.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    fun setData(modeDataList: List<ModeData>) {
        // The old buttons are dropped because rebinding will tag them with new positions and add
        // them again.
        rbIDList.clear()
        mDataList.clear()
        mDataList.addAll(modeDataList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.timer_mode_recycler_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    val dataList: MutableList<ModeData> get() {
        return mDataList
    }

    interface OnItemClickListener {
        fun onClick(position: Int, oldPosition: Int, modeData: ModeData)
    }

    /**
     * Passing -1 unchecks every button and leaves mOldPosition unchanged. Any other position checks
     * the button bound at that position, if any.
     */
    fun updateStatus(position: Int) {

        if (position == -1) {
            for (i in rbIDList) {
                i.isChecked = false
            }
        } else {
            for (i in rbIDList) {
                // The tag is a boxed `Int`, so `==` compares values and checks only the button
                // whose latest bound position equals `position`.
                i.isChecked = (i.tag == position)
            }
            mOldPosition = position
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }
}
