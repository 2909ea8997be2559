/*
 * Fills a horizontal row of sensor cells, each showing a name, a value and an optional level
 * indicator sized to the screen width. The owning activity pushes readings in through setData and
 * toggles indicator visibility through setIsShowProgress; both rebind every row. Each bind runs
 * three steps in order: showDataValue sets the value text, initProgress chooses and fills the
 * indicator, and initView sizes the cell and wires its click. The activity is also asked whether
 * the JHQ_SENSOR_01 value should appear as a grade instead of a number.
 */
package com.pelsavio.xfj.device.control.jhq

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.JhqCommand
import com.pelsavio.xfj.device.model.SensorData
import com.pelsavio.xfj.ui.view.SectionProgressBar
import com.pelsavio.xfj.ui.view.SegmentProgressBar

import org.ralvanix.di.library.util.DiDisplayUtil

/**
 * 传感器数据列表
 */
class JhqSensorAdapter(activity: JhqDeviceActivity) : RecyclerView.Adapter<JhqSensorAdapter.ViewHolder>() {

    /**
     * Rows in display order; replaced wholesale by setData and read by position in every bind.
     */
    private val mDataList = mutableListOf<SensorData>()
    private val mActivity: JhqDeviceActivity = activity
    private var mOnItemClickListener: OnItemClickListener? = null
    private var isShow = false //是否显示进度，等级条

    /**
     * The order matters: showDataValue resets the value color to the default, so initProgress must
     * run after it for its level colors to stick.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mDataList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_sensor).text = data.name

        //数据状态显示
        showDataValue(data, holder)

        //进度条初始化
        initProgress(data, holder)

        //初始化视图
        initView(holder, position, data)
    }

    private fun initProgress(data: SensorData, holder: ViewHolder) {
        // When indicators are hidden, the section bar stays INVISIBLE and keeps its space, while
        // the segment bar is GONE and collapses.
        if (!isShow) {
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.INVISIBLE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE

            holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
            return
        }

        // Chooses the indicator by sensor code: JHQ_SENSOR_00 and JHQ_SENSOR_08 use the
        // three-segment bar, JHQ_SENSOR_01 uses the section bar, and all others show none.
        when (data.sensor) {
            JhqCommand.JHQ_SENSOR_00.command -> {
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.GONE
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.VISIBLE

                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setCurrentSegment(data.level)
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setOneColor(Color.parseColor("#3CCB85"))
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setTwoColor(Color.parseColor("#FFC400"))
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setThreeColor(Color.parseColor("#FF5F59"))

                // The text color matches the segment for the level, so level 2 takes the same
                // color as the bar's second segment; any level outside 1 to 3 falls back to the
                // default color.
                val color = when (data.level) {
                    1 -> Color.parseColor("#3CCB85")
                    2 -> Color.parseColor("#FFC400")
                    3 -> Color.parseColor("#FF5F59")
                    else -> Color.parseColor("#A6AAB8")
                }
                holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(color)
            }
            JhqCommand.JHQ_SENSOR_01.command -> {
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.VISIBLE
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE

                // The bar is scaled from 0 to 500, and the raw value is parsed as an integer to
                // set the fill.
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setMaxValue(500)
                // Empty or "--" readings leave the bar unfilled; in both branches the text keeps
                // the default color.
                if (!TextUtils.isEmpty(data.value) && data.value != "--") {
                    holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setCurrent(data.value.toInt())
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
                }
            }
            // Same layout as JHQ_SENSOR_00, but the second and third segments, and the matching
            // text colors, use a different palette.
            JhqCommand.JHQ_SENSOR_08.command -> {
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.GONE
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.VISIBLE

                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setCurrentSegment(data.level)
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setOneColor(Color.parseColor("#3CCB85"))
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setTwoColor(Color.parseColor("#00B9D7"))
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setThreeColor(Color.parseColor("#FFC400"))

                val color = when (data.level) {
                    1 -> Color.parseColor("#3CCB85")
                    2 -> Color.parseColor("#00B9D7")
                    3 -> Color.parseColor("#FFC400")
                    else -> Color.parseColor("#A6AAB8")
                }
                holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(color)
            }
            else -> {
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.GONE
                holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE

                // Sensors with no indicator keep the default text color whether or not a value is
                // present.
                if (TextUtils.isEmpty(data.value) || data.value == "--") {
                    holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
                }
            }
        }
    }

    //初始化视图
    private fun initView(holder: ViewHolder, position: Int, data: SensorData) {
        val linearParams = holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams
        // Cell width is the display width less 28dp, split evenly among up to three cells; for
        // example, 990 px left over gives 330 px per cell when there are more than three items and
        // 495 px when there are two.
        val width = DiDisplayUtil.getDisplayWidthInPx(mActivity) - DiDisplayUtil.dp2px(28F)
        if (mDataList.size > 3) {
            linearParams.width = (width / 3F).toInt()
        } else {
            // Binding happens only when the list has at least one item, so the size is never zero
            // here.
            linearParams.width = (width / mDataList.size).toInt()
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams = linearParams

        // The listener captures the position and data from this bind, so a click reports the row
        // as it was when last bound.
        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener {
            mOnItemClickListener?.onClick(position, data)
        }

        // The divider is hidden only after the last cell, so every other cell shows a separator on
        // its right.
        if (position == mDataList.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }
    }

    private fun showDataValue(data: SensorData, holder: ViewHolder) {
        // For JHQ_SENSOR_01, when the activity's isRemovePmDro() is true, the number is replaced
        // by a grade from getTVOCLevel; otherwise the raw value is shown as it is.
        if (data.sensor == JhqCommand.JHQ_SENSOR_01.command && mActivity.isRemovePmDro()) {
            holder.itemView.findViewById<TextView>(R.id.tv_value).text = getTVOCLevel(data.value)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_value).text = data.value
        }

        // The default color is always applied first; initProgress may then override it for
        // level-based sensors.
        holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
    }

    /**
     * Above 150 gives "差", above 75 gives "良", otherwise "优"; for example 100 gives "良". Empty
     * text and "--" are let through.
     */
    private fun getTVOCLevel(value: String): String {
        if (value.isNullOrEmpty() || value == "--") return value
        return when {
            Integer.parseInt(value) > 150 -> "差"
            Integer.parseInt(value) > 75 -> "良"
            else -> "优"
        }
    }

    /**
     * The list is copied in, so later changes to the caller's list do not affect this adapter
     * until setData is called again.
     */
    fun setData(list: List<SensorData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Changing the flag rebinds every row so all cells show or hide their indicators together.
     */
    fun setIsShowProgress(isShow: Boolean) {
        this.isShow = isShow
        notifyDataSetChanged()
    }

    override fun getItemCount() = mDataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sensor_recycler_item, parent, false))
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * Returns the internal mutable list itself, not a copy, so it reflects later setData calls.
     */
    fun getDataList(): List<SensorData> = mDataList

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Called with the bound position and its reading when a cell is tapped.
     */
    interface OnItemClickListener {
        fun onClick(position: Int, sensorData: SensorData)
    }
}
