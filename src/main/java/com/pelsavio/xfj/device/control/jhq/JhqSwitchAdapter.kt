/*
 * Shows one row per device switch with an icon, a name and a toggle reflecting its state. A user
 * toggle becomes a command sent through the owning activity: the switch code followed by "01" to
 * turn it on or "00" to turn it off. The toggle is refused and flipped back when the activity
 * reports the device offline or powered off. The rows come from setData, which rebinds the whole
 * list.
 */
package com.pelsavio.xfj.device.control.jhq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ext.showToast
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.JhqCommand
import com.pelsavio.xfj.device.model.SwitchData

/**
 * 开关列表
 */
class JhqSwitchAdapter(deviceActivity: JhqDeviceActivity) : RecyclerView.Adapter<JhqSwitchAdapter.ViewHolder>() {

    /**
     * Rows in display order, replaced as a whole by setData.
     */
    private val mDataList = mutableListOf<SwitchData>()
    private val mActivity: JhqDeviceActivity = deviceActivity

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mDataList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_left_text).text = data.name

        // The default icon is set on every bind because recycled rows could otherwise keep an icon
        // from a previous switch; loadLeftIcon then overrides it for known codes.
        holder.itemView.findViewById<ImageView>(R.id.iv_left_icon).setImageResource(R.drawable.ic_virus)  //默认icon
        // This runs while the listener from a previous bind is still attached; the isPressed guard
        // below stops that programmatic change from sending a command.
        holder.itemView.findViewById<Switch>(R.id.right_switch).isChecked = data.isOpen

        loadLeftIcon(holder.itemView.findViewById(R.id.iv_left_icon), data.switch)

        holder.itemView.findViewById<Switch>(R.id.right_switch).setOnCheckedChangeListener { compoundBut, isChecked ->
            if (compoundBut != null && !compoundBut.isPressed) {
                return@setOnCheckedChangeListener
            }

            // The online check comes before the power check, so an offline device reports offline
            // even if it is also off; either failure flips the switch back.
            if (!mActivity.getDeviceIsOnline()) {
                showToast("设备已离线")
                compoundBut?.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }
            if (!mActivity.getDeviceIsOpen()) {
                showToast("设备已关机")
                compoundBut?.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }

            // The command is the switch code with a state suffix, so a code "X" sends "X01" when
            // turned on and "X00" when turned off.
            if (isChecked) {
                //开
                mActivity.sendCommand(data.switch + "01")
            } else {
                //关
                mActivity.sendCommand(data.switch + "00")
            }

        }
    }

    /**
     * Only the child-lock and plasma codes get their own icons; any other code keeps the default
     * set during bind.
     */
    private fun loadLeftIcon(imageView: ImageView?, switch: String) {
        when (switch) {
            //童锁
            JhqCommand.JHQ_SWITCH_03.command -> {
                imageView?.setImageResource(R.drawable.ic_child_lock)
            }

            //等离子
            JhqCommand.JHQ_SWITCH_05.command -> {
                imageView?.setImageResource(R.drawable.ic_plasma)
            }
        }
    }

    /**
     * The list is copied in and every row is rebound, which also resets each toggle from its data.
     */
    fun setData(list: List<SwitchData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = mDataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.switch_recycler_item, parent, false))
    }

    /**
     * Returns the internal mutable list itself, not a copy.
     */
    fun getDataList(): List<SwitchData> = mDataList

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
