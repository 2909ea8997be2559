/*
 * Lists on/off switches for the device and turns each user toggle into a command sent through the
 * activity. setData replaces the rows and rebinds them. Each bind sets the label, icon and checked
 * state, then installs a listener. If the device is online and powered on, the listener sends the
 * row's switch code followed by 01 for on or 00 for off; otherwise it shows a toast and flips the
 * switch back.
 */
package com.pelsavio.xfj.device.control.xfj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ext.showToast
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.SwitchData

class XfjSwitchAdapter(deviceActivity: XfjDeviceActivity) :
    RecyclerView.Adapter<XfjSwitchAdapter.ViewHolder>() {

    private var mDataList: MutableList<SwitchData> = mutableListOf()
    private val mActivity = deviceActivity

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.switch_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val switchData = mDataList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_left_text).text = switchData.name
        // The default icon is set first so a recycled row does not keep the child-lock or plasma
        // icon from a row it showed before; loadLeftIcon replaces it only for those two switch
        // codes.
        holder.itemView.findViewById<ImageView>(R.id.iv_left_icon).setImageResource(R.drawable.ic_virus)
        // Setting the checked state here can fire the listener still attached from this view's
        // earlier binding; the isPressed check in that listener ignores such calls.
        holder.itemView.findViewById<Switch>(R.id.right_switch).isChecked = switchData.isOpen
        loadLeftIcon(holder.itemView.findViewById<ImageView>(R.id.iv_left_icon), switchData.switch)
        holder.itemView.findViewById<Switch>(R.id.right_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            // Only react to changes made by the user
            if (buttonView != null && !buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            if (!mActivity.getDeviceIsOnline()) {
                showToast("设备已离线")
                // Flipping the switch back keeps the view in step with the device, which received
                // no command.
                buttonView.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }
            if (!mActivity.getDeviceIsOpen()) {
                showToast("设备已关机")
                buttonView.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }
            if (isChecked) {
                mActivity.sendCommand("${switchData.switch}01")
            } else {
                mActivity.sendCommand("${switchData.switch}00")
            }
        }

    }

    private fun loadLeftIcon(imageView: ImageView?, s: String?) {
        if (s == XfjCommand.XFJ_SWITCH_03.command) {
            imageView?.setImageResource(R.drawable.ic_child_lock)
        } else if (s == XfjCommand.XFJ_SWITCH_05.command) {
            imageView?.setImageResource(R.drawable.ic_plasma)
        }
    }

    fun setData(list: List<SwitchData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    val dataList: List<SwitchData> get() {
        return mDataList
    }

}
