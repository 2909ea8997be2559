/*
 * Adapts a list of scene timers to RecyclerView rows, showing each timer's name, weekdays, trigger
 * time, on/off switch and either its mode and wind level or an "off" row. onBindViewHolder runs
 * bindData and then bindEvent, and that order matters: bindData detaches the old switch listener
 * before setting the checked state, and bindEvent attaches the new one. Toggling the switch writes
 * the new status into the shared SceneClockData object before passing it to the click listener.
 * The labels and icons for mode and wind come from matching the item's strings against XfjCommand
 * values, with a fallback for unmatched input.
 */
package com.pelsavio.xfj.time

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand.*
import com.pelsavio.xfj.time.model.SceneClockData

/**
 * The list is read but never copied, so the row count always follows mData.size. Switching the
 * switch changes the status of its element in place. mIsB200F only changes the wind labels.
 */
class ScenarioTimerAdapter constructor(private val mData: List<SceneClockData>, private val mIsB200F: Boolean) :
    RecyclerView.Adapter<ScenarioTimerAdapter.TimerViewHolder>() {

    /**
     * Both listeners are optional. Until a setter is called, taps, toggles and long presses reach
     * nobody.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimerViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.scenario_timer_recycler_item, parent, false)
        return TimerViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: TimerViewHolder, position: Int) {
        val sceneClockData = mData[position]
        bindData(holder, sceneClockData)
        bindEvent(holder, position, sceneClockData)
    }

    private fun bindData(holder: TimerViewHolder, sceneClockData: SceneClockData) {
        holder.tvTips.text = sceneClockData.name

        // Gets a readable weekday string from the raw weekDay field, for example "1,3" or "*".
        holder.tvWeek.text = getWeakDay(sceneClockData.weekDay)

        // A recycled holder still carries the previous item's listener
        holder.switch_.setOnCheckedChangeListener(null)
        // Only "01" and "00" set the switch. Any other status leaves the check state the recycled
        // view already had.
        when (sceneClockData.status) {
            "01" -> {
                holder.switch_.isChecked = true
            }
            "00" -> {
                holder.switch_.isChecked = false
            }
        }

        holder.tvTime.text = stringCovertTime(sceneClockData.triggerTime)

        // "00" hides the mode and wind rows and shows the off row. Any other value, including an
        // empty one, shows mode and wind.
        when (sceneClockData.open) {
            "00" -> {
                holder.llMode.visibility = View.GONE
                holder.llWind.visibility = View.GONE
                holder.llOff.visibility = View.VISIBLE
            }
            else -> {
                holder.llMode.visibility = View.VISIBLE
                holder.llWind.visibility = View.VISIBLE
                holder.llOff.visibility = View.GONE
                holder.ivMode.setImageResource(getModeImage(sceneClockData.pattern))
                holder.ivWind.setImageResource(getWindImage(sceneClockData.wind))
                holder.tvMode.text = getModeName(sceneClockData.pattern)
                holder.tvWind.text = getWindName(sceneClockData.wind)
            }
        }


    }

    /**
     * With mIsB200F, the first two wind levels get other labels ("静音" and "低" in place of "弱" and
     * "中"). An unmatched value falls back to "弱" whatever the flag is.
     */
    private fun getWindName(wind: String): String {
        return when {
            wind == XFJ_WIND_01.command -> {
                if (mIsB200F) "静音" else "弱"
            }
            wind == XFJ_WIND_02.command -> {
                if (mIsB200F) "低" else "中"
            }
            wind == XFJ_WIND_03.command -> {
                "强"
            }
            else -> "弱"
        }
    }

    /**
     * The pattern is matched as given. An unmatched value falls back to the first mode's label,
     * "智能".
     */
    private fun getModeName(pattern: String): String {
        return when {
            pattern == XFJ_MODE_01.command -> {
                "智能"
            }
            pattern == XFJ_MODE_02.command -> {
                "新风"
            }
            pattern == XFJ_MODE_03.command -> {
                "净化"
            }
            pattern == XFJ_MODE_04.command -> {
                "送风"
            }
            pattern == XFJ_MODE_05.command -> {
                "排风"
            }
            pattern == XFJ_MODE_06.command -> {
                "除味"
            }
            pattern == XFJ_MODE_07.command -> {
                "节能"
            }
            pattern == XFJ_MODE_08.command -> {
                "除湿"
            }
            pattern == XFJ_MODE_09.command -> {
                "新风除湿"
            }
            pattern == XFJ_MODE_0A.command -> {
                "睡眠"
            }
            else -> "智能"
        }
    }

    /**
     * An unmatched wind value gets the same icon as the first wind level.
     */
    private fun getWindImage(wind: String): Int {
        return when {
            wind == XFJ_WIND_01.command -> {
                R.drawable.ic_weak_gray
            }
            wind == XFJ_WIND_02.command -> {
                R.drawable.ic_middle_grey
            }
            wind == XFJ_WIND_03.command -> {
                R.drawable.ic_strong_gray
            }
            else -> R.drawable.ic_weak_gray
        }
    }

    private fun getModeImage(pattern: String): Int {
        // The pattern is upper-cased before it is compared. The fifth and sixth modes share one
        // icon, and an unmatched value gets the first mode's icon.
        return when (pattern.uppercase()) {
            XFJ_MODE_01.command -> {
                R.drawable.ic_smart_01_gray
            }
            XFJ_MODE_02.command -> {
                R.drawable.ic_fresh_gray
            }
            XFJ_MODE_03.command -> {
                R.drawable.ic_purify_03_grey
            }
            XFJ_MODE_04.command -> {
                R.drawable.ic_supply_gray
            }
            XFJ_MODE_05.command -> {
                R.drawable.ic_exhaust_gray
            }
            XFJ_MODE_06.command -> {
                R.drawable.ic_exhaust_gray
            }
            XFJ_MODE_07.command -> {
                R.drawable.ic_power_07_gray
            }
            XFJ_MODE_08.command -> {
                R.drawable.ic_xeransis_08_grey
            }
            XFJ_MODE_09.command -> {
                R.drawable.ic_mode_09_grey
            }
            XFJ_MODE_0A.command -> {
                R.drawable.ic_mode2_02_grey
            }
            else -> R.drawable.ic_smart_01_gray
        }
    }

    private fun bindEvent(holder: TimerViewHolder, position: Int, sceneClockData: SceneClockData) {
        holder.llRoot.setOnClickListener {
            // The position is the one captured at bind time and is passed as it is.
            mOnItemClickListener?.onClick(position = position, sceneClockData)
        }

        // The new status is written into the list element first, so switchStatus receives the
        // object already updated.
        holder.switch_.setOnCheckedChangeListener { _, isChecked ->
            when (isChecked) {
                true -> {
                    sceneClockData.status = "01"
                }
                false -> {
                    sceneClockData.status = "00"
                }
            }
            mOnItemClickListener?.switchStatus(sceneClockData)
        }

        holder.llRoot.setOnLongClickListener {
            mOnItemLongClickListener?.onLongClick(position, sceneClockData)
            // Returning true consumes the long press, so a click does not also fire after it.
            true
        }
    }


    /**
     * 时间格式化
     */
    private fun stringCovertTime(string: String): String {
        // Only a four-character value is split into pairs: "0730" chunks to ["07","30"] and joins
        // to "07:30". Other lengths, including empty, come back unchanged.
        if (string.length == 4) {
            return string.chunked(2).joinToString(":")
        }
        return string
    }

    private fun getWeakDay(weekDay: String): String {
        // The empty and "*" cases are checked before the length test. Without that order, "*"
        // would go to stringCovertWeakDay as a single character and map to an empty label.
        if (weekDay.isEmpty()) {
            return ""
        }
        if (weekDay == "*") {
            return "仅一次"
        }
        if (weekDay.length == 1) {
            return stringCovertWeakDay(weekDay)
        }

        val sb = StringBuilder()
        weekDay.split(",").forEach { it -> sb.append(stringCovertWeakDay(it)).append("　") }
        return sb.toString()
    }

    private fun stringCovertWeakDay(string: String): String {
        // Days 1 to 7 map to Monday through Sunday. Any other string, including one with spaces
        // such as " 2", maps to an empty label.
        return when (string) {
            "1" -> {
                "周一"
            }
            "2" -> {
                "周二"
            }
            "3" -> {
                "周三"
            }
            "4" -> {
                "周四"
            }
            "5" -> {
                "周五"
            }
            "6" -> {
                "周六"
            }
            "7" -> {
                "周日"
            }
            else -> ""
        }
    }

    /**
     * Looks up each child view once, when the row is inflated, so binding only reads these fields.
     * The ids must exist in scenario_timer_recycler_item.
     */
    inner class TimerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val llRoot: LinearLayout = itemView.findViewById(R.id.ll_scene_root)
        val tvTips: TextView = itemView.findViewById(R.id.tv_scene_tips)
        val switch_: Switch = itemView.findViewById(R.id.switch_scene)
        val tvTime: TextView = itemView.findViewById(R.id.tv_scene_time)
        val llMode: LinearLayout = itemView.findViewById(R.id.ll_scene_mode)
        val ivMode: ImageView = itemView.findViewById(R.id.iv_scene_mode)
        val tvMode: TextView = itemView.findViewById(R.id.tv_scene_mode)
        val llWind: LinearLayout = itemView.findViewById(R.id.ll_scene_wind)
        val ivWind: ImageView = itemView.findViewById(R.id.iv_scene_wind)
        val tvWind: TextView = itemView.findViewById(R.id.tv_scene_wind)
        val llOff: LinearLayout = itemView.findViewById(R.id.ll_scene_off)
        val tvWeek: TextView = itemView.findViewById(R.id.tv_scene_times)
    }


    /**
     * onClick fires on a tap of the row root. switchStatus fires after every check change made by
     * the user on a bound row.
     */
    interface OnItemClickListener {
        fun onClick(position: Int, clockData: SceneClockData)
        fun switchStatus(clockData: SceneClockData)
    }

    /**
     * Setting a listener replaces any previous one. Rows that are already bound pick it up on
     * their next tap, since the lambdas read the field when they run.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    interface OnItemLongClickListener {
        fun onLongClick(position: Int, clockData: SceneClockData)
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        mOnItemLongClickListener = listener
    }


}
