/*
 * Shows device modes as a row of radio buttons for a scene timer editor. setData parses a JSON
 * mode config with Gson, appends a power-off entry, marks which entry is selected from the scene
 * clock and rebinds the list. Each bind tags its button with the position, picks a top icon from
 * the mode command and sizes the item from the screen width. Clicks go to the registered listener,
 * and updateStatus checks buttons against the tags set during binding, so it only reaches buttons
 * bound since the last setData.
 */
package com.pelsavio.xfj.time

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceModeGroup
import com.pelsavio.xfj.device.model.ModeData
import com.pelsavio.xfj.time.model.SceneClockData
import com.google.gson.Gson

import org.ralvanix.di.library.util.DiDisplayUtil

/**
 * Class: [ScenarioModeAdapter]
 *
 * Description: 智能场景模式适配器
 */
class ScenarioModeAdapter(activity: ScenarioTimerEditActivity) : RecyclerView.Adapter<ScenarioModeAdapter.ViewHolder>() {

    /**
     * Receives the position and ModeData captured when that item was bound.
     */
    interface OnItemClickListener {
        fun onClick(position: Int, modeData: ModeData)
    }

    private var mOnItemClickListener: OnItemClickListener? = null
    private var mDataList: MutableList<ModeData> = ArrayList()
    private var mActivity: ScenarioTimerEditActivity = activity
    /**
     * Collects each distinct RadioButton seen while binding. Recycled views bring back the same
     * button, so the list grows only with new views, and a rebind just updates that button's tag.
     */
    private val rbIDList: MutableList<RadioButton> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.timer_mode_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val boundButton = holder.itemView.findViewById<RadioButton>(R.id.rb_mode)
        // The position tag is what updateStatus compares against, so it must be set on every bind,
        // including rebinds of recycled views.
        boundButton.tag = position
        if (!rbIDList.contains(boundButton)) rbIDList.add(boundButton)
        val modeData = mDataList[position]
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).isChecked = modeData.isSelected
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).setOnClickListener {
            mOnItemClickListener?.onClick(position, modeData)
        }
        holder.itemView.findViewById<RadioButton>(R.id.rb_mode).let { mRadioButton ->
            //加载UI
            refreshUI(modeData, mRadioButton)
        }
        //设置条目宽度
        val layoutParams = holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams
        // Width example: with a 1080 px screen and 28dp converting to 84 px, totalWidth is 996.
        // With six items each is 996 / 4.5 = 221 px, so a half item shows at the edge. With three
        // items each is 332 px and they fill the row.
        val screenWidth = DiDisplayUtil.getDisplayWidthInPx(mActivity)
        val padding = DiDisplayUtil.dp2px(28f)
        val totalWidth = screenWidth - padding
        if (mDataList.size > 4) { //条目超过4个时每屏显示4.5个
            layoutParams.width = (totalWidth / 4.5f).toInt()
        } else {
            // Float division spreads the width evenly. Binding only happens when the list has
            // items, so size is at least 1 here.
            layoutParams.width = (totalWidth.toFloat() / mDataList.size).toInt()
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ll_root).layoutParams = layoutParams
    }

    private fun refreshUI(data: ModeData, mRadioButton: RadioButton) {
        mRadioButton.text = data.name
        // Stays as the mode-01 icon when the mode matches none of the cases below.
        var drawable: Drawable? = mActivity.getDrawable(R.drawable.shape_01_select)
        // The mode is upper-cased before matching, so lower-case codes still match. Each 0x code
        // and its 8x partner share one icon.
        when (data.mode.uppercase()) {
            XfjCommand.XFJ_MODE_01.command, XfjCommand.XFJ_MODE_81.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_01_select)
            }
            XfjCommand.XFJ_MODE_02.command, XfjCommand.XFJ_MODE_82.command -> {
                //型号中含 7B200F 时使用另一图标
                drawable = if (mActivity.deviceModel!!.contains("7B200F")){
                    mActivity.getDrawable(R.drawable.shape_04_select)
                } else {
                    mActivity.getDrawable(R.drawable.shape_02_select)
                }
            }
            XfjCommand.XFJ_MODE_03.command, XfjCommand.XFJ_MODE_83.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_03_select)
            }
            XfjCommand.XFJ_MODE_04.command, XfjCommand.XFJ_MODE_84.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_04_select)
            }
            XfjCommand.XFJ_MODE_05.command, XfjCommand.XFJ_MODE_85.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_05_select)
            }
            XfjCommand.XFJ_MODE_06.command, XfjCommand.XFJ_MODE_86.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_06_select)
            }
            XfjCommand.XFJ_MODE_07.command, XfjCommand.XFJ_MODE_87.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_07_select)
            }
            XfjCommand.XFJ_MODE_08.command, XfjCommand.XFJ_MODE_88.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_08_select)
            }
            XfjCommand.XFJ_MODE_09.command, XfjCommand.XFJ_MODE_89.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_09_select)
            }
            XfjCommand.XFJ_MODE_0A.command, XfjCommand.XFJ_MODE_8A.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape2_02_select)
            }
            XfjCommand.XFJ_CLOSE_DEVICE.command -> {
                drawable = mActivity.getDrawable(R.drawable.shape_switch_select)
            }
        }
        // Places the icon above the button text at its natural size.
        mRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)

    }

    /**
     * 设置数据
     */
    fun setData(data: String, sceneClockData: SceneClockData?) {
        // Clears the stored buttons so later updateStatus calls only touch buttons bound after
        // this call.
        rbIDList.clear()
        // An empty string parses to null and leaves the modes as they are.
        val configData = Gson().fromJson(data, CustomConfigData::class.java) as CustomConfigData? ?: return
        val deviceModeData: MutableList<DeviceModeGroup> = mutableListOf()
        // Appending the power-off entry changes only this new list. The ModeData objects inside
        // are the parsed ones, so changing isSelected changes them too.
        val modeArray = configData.modeArray.toMutableList()
        if (sceneClockData != null) {
            // When open is "00", only the power-off entry is marked. The other entries keep the
            // isSelected values parsed from the JSON.
            if (sceneClockData.open == "00") { //关机
                modeArray.add(ModeData("关机", XfjCommand.XFJ_CLOSE_DEVICE.command, true))
            } else {
                modeArray.add(ModeData("关机", XfjCommand.XFJ_CLOSE_DEVICE.command, false))
                // This loop also covers the power-off entry just added, so a pattern equal to its
                // command would select it.
                modeArray.forEach { modeData: ModeData ->
                    modeData.isSelected = modeData.mode == sceneClockData.pattern
                }
            }
        } else {
            // Without a scene clock the parsed selection flags stay as they are.
            modeArray.add(ModeData("关机", XfjCommand.XFJ_CLOSE_DEVICE.command, false))
        }
        deviceModeData.add(DeviceModeGroup(modeArray))
        mDataList.clear()
        mDataList.addAll(modeArray)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    /**
     * Only changes the checked state on screen, not ModeData.isSelected. A later rebind sets each
     * button back from its data flag.
     */
    fun updateStatus(position: Int) {
        rbIDList.forEach {
            // Buttons are matched by the position tagged at bind. Only the button bound at position
            // ends up checked and every other stored button is cleared.
            it.isChecked = it.tag == position
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
