/*
 * Shows scheduled power-off and power-on entries in a RecyclerView, one row per ClockData in the
 * caller's list. onBindViewHolder fills each row from its item, using the private helpers to turn
 * four-digit times and comma-separated weekday codes into readable text. The row's switch writes
 * its state back into the item's status and then reports the item to the click listener. Row
 * clicks and long presses report the position and the item, and are dropped when no listener is
 * set.
 */
package com.pelsavio.xfj.time

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.xfj.R
import com.pelsavio.xfj.time.model.ClockData

/**
 * The list is held by reference, so switch toggles change the caller's ClockData objects, and
 * getItemCount follows the list's current size.
 */
class TimerAdapter(private val mData: MutableList<ClockData>) :
    RecyclerView.Adapter<TimerAdapter.TimerViewHolder>() {

    interface OnItemClickListener {
        fun onClick(position: Int, clockData: ClockData)
        fun switchStatus(clockData: ClockData)
    }

    interface OnItemLongClickListener {
        fun onLongClick(position: Int, clockData: ClockData)
    }


    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimerViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.timer_recycler_item, parent, false)
        return TimerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: TimerViewHolder, position: Int) {
        val data = mData[position]
        holder.tips.text = data.name
        holder.times.text = getWeakDay(data.weekDay)
        holder.closeTime.text = "关机：${stringCovertTime(data.turnOffTime)}"
        holder.openTime.text = "开机：${stringCovertTime(data.turnOnTime)}"
        // Drop the listener of a recycled holder so setting the state does not report it for the previous item
        holder.switch.setOnCheckedChangeListener(null)
        // Status "10" checks the switch and "00" unchecks it; any other value leaves the switch as
        // it already was.
        if (data.status == "10") {
            holder.switch.isChecked = true
        } else if (data.status == "00") {
            holder.switch.isChecked = false
        }

        holder.root.setOnClickListener {
            mOnItemClickListener?.onClick(position, data)
        }
        // Attached only after the checked state is set, so that programmatic change does not
        // trigger switchStatus; a user toggle stores "10" or "00" before notifying.
        holder.switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) data.status = "10" else data.status = "00"
            mOnItemClickListener?.switchStatus(data)
        }
        holder.root.setOnLongClickListener {
            mOnItemLongClickListener?.onLongClick(position, data)
            // Returning true consumes the long press so it is not also delivered as a click.
            true
        }
    }

    /**
     * 0830 - >08:30
     */
    private fun stringCovertTime(string: String): String {
        // Only four-character input is split: "0830" chunks into "08" and "30" and joins as
        // "08:30", while "830" is returned unchanged.
        if (string.length != 4){
            return string
        }
        return string.chunked(2).joinToString(":")
    }

    private fun getWeakDay(weekDay: String): String {
        if (weekDay.isEmpty()){
            return ""
        }
        if (weekDay.length == 1){
            return stringCovertWeakDay(weekDay)
        }
        // Each comma-separated code is converted and followed by a space, so "1,3" gives "周一 周三 "
        // with a trailing space; unknown codes contribute only the space.
        val stringBuilder = StringBuilder()
        weekDay.split(",").forEach {
            stringBuilder.append(stringCovertWeakDay(it)).append(" ")
        }
        return stringBuilder.toString()
    }

    private fun stringCovertWeakDay(string: String): String {
        when (string) {
            "1" -> return "周一"
            "2" -> return "周二"
            "3" -> return "周三"
            "4" -> return "周四"
            "5" -> return "周五"
            "6" -> return "周六"
            "7" -> return "周日"
        }
        // Codes outside 1 to 7 map to an empty string.
        return ""
    }

    inner class TimerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val times: TextView = itemView.findViewById(R.id.timer_times)
        val closeTime: TextView = itemView.findViewById(R.id.timer_close_time)
        val openTime: TextView = itemView.findViewById(R.id.timer_open_time)
        val switch: SwitchCompat = itemView.findViewById(R.id.timer_switch)
        /**
         * This id comes from the org.ralvanix.mqtt resource class, not the app's own R.
         */
        val root: LinearLayout = itemView.findViewById(org.ralvanix.mqtt.R.id.ll_root)
        val tips: TextView = itemView.findViewById(R.id.timer_tips)
    }

    /**
     * Each setter replaces any earlier listener, so only one listener of each kind is kept.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    fun setOnItemLongClickListener(onItemLongClickListener: OnItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener
    }
}
