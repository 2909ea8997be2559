/*
 * Shows a list of device features as rows with an icon, a name, a value and a divider, and reports
 * row clicks to one listener. `setData` replaces the rows; `updateAirCount` and `updateRemoteData`
 * rewrite the value of their matching rows in place and then redraw everything. Binding picks the
 * icon and the value styling by comparing each row's feature string with `XfjCommand` codes.
 */
package com.pelsavio.xfj.device.control.xfj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.FeatureData

import org.ralvanix.di.library.util.AppGlobals

class XfjFeatureAdapter : RecyclerView.Adapter<XfjFeatureAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Adapter-owned copy of the rows; the getter at the end exposes this same list, so any outside
     * change needs a notify call to be shown.
     */
    private val mDataList: MutableList<FeatureData> = ArrayList()

    private var mOnItemClickListener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The views are looked up by id on each bind, so every property set in one branch below is
        // also set in the other branch for recycled rows.
        val data: FeatureData = mDataList[position]

        holder.itemView.findViewById<TextView>(R.id.tv_left_text).text = data.name

        loadLeftIcon(holder.itemView.findViewById(R.id.iv_left_icon), data.feature)

        // The click reports the position as it was at bind time, together with its item; it does
        // nothing until `setOnItemClickListener` has been called.
        holder.itemView.setOnClickListener   {
            mOnItemClickListener?.onClick(position, data)
        }

        // The last item has no divider line
        if (position == mDataList.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        }

        holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = data.value

        // Feature 04 and feature 05 rows never show a value, even if `data.value` is set.
        if (data.feature == XfjCommand.XFJ_FEATURE_04.command) {
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = ""
        }
        if (data.feature == XfjCommand.XFJ_FEATURE_05.command) {
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).text = ""
        }

        // Feature 01 gets the brand color, 20 sp text and the two extra right-hand views. Any
        // other feature gets 16 sp text with those views hidden.
        if (data.feature == XfjCommand.XFJ_FEATURE_01.command) {
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).setTextColor(
                AppGlobals.get()!!.resources.getColor(R.color.color_brand)
            )
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).textSize = 20.0f

            holder.itemView.findViewById<TextView>(R.id.tv_right_text0).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_right_text1).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_right_text0).visibility =
                View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_right_text).textSize = 16.0f

            holder.itemView.findViewById<TextView>(R.id.tv_right_text1).visibility =
                View.GONE
        }
    }

    /**
     * Maps a feature code to its left icon through an if-chain. Features 03, 05, 08 and 09 share
     * the alarm icon. An unmatched code sets no image, and a null view is skipped.
     */
    private fun loadLeftIcon(view: ImageView?, feature: String) {
        if (feature == XfjCommand.XFJ_FEATURE_01.command) {
            view?.setImageResource(R.drawable.ic_mesh)
        } else if (feature == XfjCommand.XFJ_FEATURE_02.command) {
            view?.setImageResource(R.drawable.ic_light)
        } else if (feature == XfjCommand.XFJ_FEATURE_03.command) {
            view?.setImageResource(R.drawable.ic_alarm)
        } else if (feature == XfjCommand.XFJ_FEATURE_04.command) {
            view?.setImageResource(R.drawable.ic_history)
        } else if (feature == XfjCommand.XFJ_FEATURE_05.command) {
            view?.setImageResource(R.drawable.ic_alarm)
        } else if (feature == XfjCommand.XFJ_FEATURE_06.command) {
            view?.setImageResource(R.drawable.ic_remote)
        } else if (feature == XfjCommand.XFJ_FEATURE_07.command) {
            view?.setImageResource(R.drawable.ic_air_count)
        }  else if (feature == XfjCommand.XFJ_FEATURE_08.command) {
            view?.setImageResource(R.drawable.ic_alarm)
        } else if (feature == XfjCommand.XFJ_FEATURE_09.command) {
            view?.setImageResource(R.drawable.ic_alarm)
        }
    }

    /**
     * Copies the given list into the adapter, so later changes to the caller's list are not seen,
     * and then redraws all rows.
     */
    fun setData(list: List<FeatureData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Only feature 07 rows change. A negative count shows "--". Any other count shows the float's
     * text plus a unit suffix, so 12f becomes "12.0次".
     */
    fun updateAirCount(airCount: Float) {
        for (data in mDataList) {
            if (data.feature == XfjCommand.XFJ_FEATURE_07.command) {
                if (airCount < 0) {
                    data.value = "--"
                } else {
                    data.value = airCount.toString() + "次"
                }
            }
        }
        notifyDataSetChanged()
    }

    fun updateRemoteData(remoteName: String) {
        for (data in mDataList) {
            if (data.feature == XfjCommand.XFJ_FEATURE_06.command) {
                // An empty name shows "--" rather than a blank value.
                if (remoteName.isEmpty()) {
                    data.value = "--"
                } else {
                    data.value = remoteName
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.feature_recycler_item, parent, false)
        return ViewHolder(view)
    }

    val dataList: MutableList<FeatureData> get() {
        return mDataList
    }

    interface OnItemClickListener {
        fun onClick(position: Int, featureData: FeatureData)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }
}
