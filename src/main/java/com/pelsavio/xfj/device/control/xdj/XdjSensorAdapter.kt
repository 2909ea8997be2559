/*
 * Shows a list of SensorData as cells of a RecyclerView for XdjDeviceActivity. Each bind writes
 * the value text first. Only when progress display is on, it then picks by sensor command a
 * segmented bar colored by level, a section bar capped at 500, or no bar. Last, it sizes the cell
 * so at most three cells share the screen width. setData and setIsShowProgress replace the state
 * and redraw every row, and a tap on a cell goes to the registered OnItemClickListener with its
 * position and data.
 */
package com.pelsavio.xfj.device.control.xdj

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.device.model.SensorData
import com.pelsavio.xfj.ui.view.SectionProgressBar
import com.pelsavio.xfj.ui.view.SegmentProgressBar

import org.ralvanix.di.library.util.DiDisplayUtil

class XdjSensorAdapter(private val mActivity: XdjDeviceActivity) :
    RecyclerView.Adapter<XdjSensorAdapter.ViewHolder>() {
    /**
     * Owned by the adapter and replaced as a whole only through setData. Its size drives cell
     * width and which row hides its divider.
     */
    private val mDataList: MutableList<SensorData> = ArrayList()
    /**
     * Stays null until setOnItemClickListener is called. Taps before that are ignored.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    private var isShow: Boolean = false //是否需要显示不同颜色
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.sensor_recycler_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Order matters here. showDataValue resets the text and its neutral color before initProgress
     * may override the color, so a recycled view never keeps a color from an earlier row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mDataList.get(position)
        holder.itemView.findViewById<TextView>(R.id.tv_sensor).text = data.name


        showDataValue(data, holder)
        initProgress(data, holder)
        initView(holder, position, data)
    }

    /**
     * Every branch sets the visibility of both bars, because views are recycled and would
     * otherwise keep the bar of the row they last showed.
     */
    private fun initProgress(data: SensorData, holder: ViewHolder) {
        // With progress off, the section bar stays INVISIBLE and keeps its space, while the
        // segment bar is GONE.
        if (!isShow){
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.INVISIBLE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
            return
        }

        if (data.sensor == XdjCommand.XDJ_SENSOR_00.command) {
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.GONE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.VISIBLE
            // level is passed straight through as the current segment. The colors below are for
            // segments one to three.
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setCurrentSegment(data.level)
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setOneColor(Color.parseColor("#3CCB85"))
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setTwoColor(Color.parseColor("#FFC400"))
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setThreeColor(Color.parseColor("#FF5F59"))
            // Levels 1 to 3 take the color of their segment. Level 0 and any other value fall back
            // to the neutral color.
            val color = when (data.level) {
                0 -> {
                    Color.parseColor("#A6AAB8")
                }

                1 -> {
                    Color.parseColor("#3CCB85")
                }

                2 -> {
                    Color.parseColor("#FFC400")
                }

                3 -> {
                    Color.parseColor("#FF5F59")
                }

                else -> {
                    Color.parseColor("#A6AAB8")
                }
            }
            holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(color)
        } else if (data.sensor == XdjCommand.XDJ_SENSOR_01.command) {
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.VISIBLE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE
            // Both section-bar sensors share a maximum of 500. The bar is not updated when the
            // value is empty or "--".
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setMaxValue(500)
            if (data.value.isNullOrEmpty() || data.value == "--") {
                holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
                return
            }
            // A decimal string is scaled by 1000 before it reaches the bar, so "0.12" gives 120 of
            // 500, while "120" is used as is.
            if(data.value.contains(".")){
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setCurrent((data.value.toDouble()*1000).toInt())
            }else{
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setCurrent(data.value.toInt())
            }

        } else if (data.sensor == XdjCommand.XDJ_SENSOR_03.command) {
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.VISIBLE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setMaxValue(500)
            if (data.value.isNullOrEmpty() || data.value == "--") {
                holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
                return
            }
            if(data.value.contains(".")){
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setCurrent((data.value.toDouble()*1000).toInt())
            }else{
                holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).setCurrent(data.value.toInt())
            }

        } else if (data.sensor == XdjCommand.XDJ_SENSOR_08.command) {
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.GONE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.VISIBLE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setCurrentSegment(data.level)
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setOneColor(Color.parseColor("#3CCB85"))
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setTwoColor(Color.parseColor("#00B9D7"))
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).setThreeColor(Color.parseColor("#FFC400"))
            // Unlike sensor 00, level 0 has no case here and reaches the else branch. The result
            // is the same neutral color.
            val color = when (data.level) {
                1 -> {
                    Color.parseColor("#3CCB85")
                }
                2 -> {
                    Color.parseColor("#00B9D7")
                }

                3 -> {
                    Color.parseColor("#FFC400")
                }
                else -> {
                    Color.parseColor("#A6AAB8")
                }
            }
            holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(color)
        }else{
            holder.itemView.findViewById<SectionProgressBar>(R.id.section_progress_bar).visibility = View.GONE
            holder.itemView.findViewById<SegmentProgressBar>(R.id.segment_progress_bar).visibility = View.GONE
            if (data.value.isNullOrEmpty() || data.value == "--") {
                holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
                return
            }
        }
    }

    private fun initView(holder: ViewHolder, position: Int, data: SensorData) {
        val root = holder.itemView.findViewById<LinearLayout>(R.id.ll_root)
        val params = root.layoutParams
        // Usable width is the display width minus 28dp. For example, if that leaves 900px, five
        // items get 300px each and two items get 450px each.
        val width = DiDisplayUtil.getDisplayWidthInPx(mActivity).toFloat() - DiDisplayUtil.dp2px(28f).toFloat()
        // With more than three items, each cell takes a third of the width and the row scrolls.
        // Otherwise the cells split the width evenly.
        if (mDataList.size > 3) {
            params.width = (width / 3).toInt()
        } else {
            params.width = (width / mDataList.size).toInt()
        }
        root.layoutParams = params

        // A new listener is set on each bind. It captures the position and data of this bind.
        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onClick(position, data)
                }
            }
        })
        // Only the last cell hides its divider line. Every other cell shows it again, in case the
        // view was recycled from a last position.
        if (position == mDataList.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }
    }

    private fun showDataValue(data: SensorData, holder: ViewHolder) {
        // The label replaces the number only for sensor 01, and only while the activity's
        // isRemovePmDro flag is set. Other sensors always show the raw value.
        if (data.sensor == XdjCommand.XDJ_SENSOR_01.command && mActivity.isRemovePmDro) {
            holder.itemView.findViewById<TextView>(R.id.tv_value).text = getTVOCLevel(data.value)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_value).text = data.value
        }
        holder.itemView.findViewById<TextView>(R.id.tv_value).setTextColor(Color.parseColor("#A6AAB8"))
    }

    /**
     * The value may be empty, "--", an integer string, or a decimal string, which is scaled by 1000
     * as in the progress bar. Values above 150 get the first label, above 75 the second, and 75 or
     * below the third, so 150 maps to the second label.
     */
    private fun getTVOCLevel(value: String): String {
        if (value.isNullOrEmpty() || value == "--") {
            return value
        }
        val level = if (value.contains(".")) (value.toDouble() * 1000).toInt() else value.toInt()
        if (level > 150) {
            return "差"
        } else if (level > 75) {
            return "良"
        } else {
            return "优"
        }
    }

    /**
     * The old contents are cleared and a copy of the given elements is added, then every row is
     * rebound.
     */
    fun setData(list: List<SensorData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Rebinding all rows is what applies the new flag, since initProgress reads it on each bind.
     */
    fun setIsShowProgress(isShow:Boolean){
        this.isShow = isShow
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    /**
     * Returns the adapter's own backing list as a read-only view, so it reflects later setData
     * calls.
     */
    fun getDataList(): List<SensorData> {
        return mDataList
    }

    /**
     * Implemented by the caller. It gets the bound position and the SensorData of the tapped cell.
     */
    interface OnItemClickListener {
        fun onClick(position: Int, sensorData: SensorData)
    }
}
