/*
 * Shows a list of switch rows, each with a name, an icon picked by its switch code and a toggle,
 * and turns user toggles into device commands. setData replaces the held rows and redraws, and
 * each bind sends commands through the owning activity only while it reports the device online and
 * powered on.
 */
package com.pelsavio.xfj.device.control.xdj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.showToast
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.device.model.SwitchData

class XdjSwitchAdapter(deviceActivity: XdjDeviceActivity) : RecyclerView.Adapter<XdjSwitchAdapter.ViewHolder>() {

    private val mActivity = deviceActivity

    /**
     * Backing rows. getDataList hands out this same list, so a caller that changes it must notify
     * the adapter itself.
     */
    private val mDataList = mutableListOf<SwitchData>()

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {}

    fun setData(list: List<SwitchData>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    fun getDataList():MutableList<SwitchData> = this.mDataList


    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.switch_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mDataList[position]
        val tvLeftText = holder.itemView.findViewById<TextView>(R.id.tv_left_text)
        tvLeftText.text = data.name
        val ivLeftIcon = holder.itemView.findViewById<ImageView>(R.id.iv_left_icon)
        // Default icon. loadLeftIcon below replaces it only for the four known switch codes, so
        // any other code keeps this one.
        ivLeftIcon.setImageResource(R.drawable.ic_virus)
        val rightSwitch = holder.itemView.findViewById<Switch>(R.id.right_switch)
        // This is set before the new listener is attached. A recycled view's old listener may
        // still fire here, but the isPressed check below ignores changes made in code.
        rightSwitch.isChecked = data.isOpen

        loadLeftIcon(holder.itemView.findViewById(R.id.iv_left_icon), data.switch)

        holder.itemView.findViewById<Switch>(R.id.right_switch).setOnCheckedChangeListener { button, isChecked ->
            // 是否手动点击
            if(button != null && !button.isPressed){
                return@setOnCheckedChangeListener
            }

            // When a check fails, the switch is flipped back so it matches the device, and no
            // command is sent.
            if (!mActivity.deviceIsOnline) {
                showToast("设备已离线")
                button.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }

            if (!mActivity.deviceIsOpen) {
                showToast("设备已关机")
                button.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }

            // The command is the row's switch code plus a state suffix: checked appends 01 and
            // unchecked appends 00.
            if (isChecked) {
                mActivity.sendCommand("${data.switch}01")
            } else {
                mActivity.sendCommand("${data.switch}00")
            }
        }
    }

    /**
     * Compares the code with the commands of XDJ_SWITCH_03 to 06. A null view or an unmatched code
     * leaves the icon unchanged.
     */
    private fun loadLeftIcon(imageView: ImageView?, s: String) {
        if(s == XdjCommand.XDJ_SWITCH_03.command){
            imageView?.setImageResource(R.drawable.ic_child_lock)
        }else if(s == XdjCommand.XDJ_SWITCH_04.command){
            imageView?.setImageResource(R.drawable.ic_switch_04)
        }else if(s == XdjCommand.XDJ_SWITCH_05.command){
            imageView?.setImageResource(R.drawable.ic_plasma)
        }else if(s == XdjCommand.XDJ_SWITCH_06.command){
            imageView?.setImageResource(R.drawable.ic_switch_06)
        }
    }


}
