/*
 * Shows sensor readings as a row of cells whose width depends on how many there are. setData
 * replaces the backing list and rebinds every row. Each bind fills in the name and value, sizes
 * the cell from the screen width, forwards clicks on the cell to the listener given to
 * setOnItemClickListener, and hides the divider after the last cell.
 */
package com.pelsavio.xfj.device.control.xfj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.SensorData

import org.ralvanix.di.library.util.DiDisplayUtil

class XfjSensorAdapter(private val mActivity: XfjDeviceActivity) : RecyclerView.Adapter<XfjSensorAdapter.ViewHolder>() {

    private var mDataList: MutableList<SensorData> = mutableListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onClick(position: Int, sensorData: SensorData)
    }

    private var mOnItemClickListener: OnItemClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sensor_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sensorData = mDataList[position]

        holder.itemView.findViewById<TextView>(R.id.tv_sensor).text = sensorData.name
        holder.itemView.findViewById<TextView>(R.id.tv_value).text = sensorData.value
        val root = holder.itemView.findViewById<LinearLayout>(R.id.ll_root)
        // The usable width is the screen width less 28dp. With more than three readings each cell
        // gets a third of it, so a width of 1000 px and five readings gives 333 px cells and the
        // row scrolls. Two readings get 500 px each.
        val mainWidth = DiDisplayUtil.getDisplayWidthInPx(mActivity) - DiDisplayUtil.dp2px(28f);
        val width: Int
        val layoutParams = root.layoutParams
        // At most three items share the available width
        if (mDataList.size > 3) {
            width = (mainWidth / 3f).toInt()
        } else {
            width = (mainWidth / mDataList.size).toInt()
        }
        layoutParams.width = width
        root.layoutParams = layoutParams

        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener {
            // The position is captured when the row is bound; setData rebinds every row, so it
            // matches the new list after a replace.
            mOnItemClickListener?.onClick(position, sensorData)
        }
        if (position == mDataList.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }

    }

    fun setData(list: List<SensorData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    val dataList: List<SensorData> get() {
        return mDataList
    }

    private fun getTVOCLevel(value: String): String {
        // "--" is returned unchanged, and any other text must parse as an integer or toInt throws.
        // Above 150 gives the third level, 76 to 150 the second, and 75 or less the first, so 100
        // yields the second.
        if (value == "--") {
            return "--"
        }
        return if (value.toInt() > 150) {
            "三级"
        } else if (value.toInt() > 75) {
            "二级"
        } else {
            "一级"
        }
    }

}
