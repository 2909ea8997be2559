/*
 * Shows a list of device toggle rows and turns a user's flip of a row's switch into a command
 * string sent through the owning KTDeviceActivity. setData replaces the rows and redraws the list.
 * onBindViewHolder fills each row from its KtCommonData and attaches a listener. That listener
 * reads the activity's deviceInfo and deviceStatus at the moment of the flip, not at bind time.
 * When a precondition fails, the listener shows a toast, sets the switch state itself and sends
 * nothing.
 */
package com.pelsavio.xfj.device.control.kt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.showToast
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.model.KtCommonData
import java.util.Locale

class KTSwitchAdapter(private val mActivity: KTDeviceActivity) : RecyclerView.Adapter<KTSwitchAdapter.ViewHolder>() {

    /**
     * Rows in adapter position order. getDataList hands out this same mutable list, so edits made
     * through it are not drawn until the adapter is notified.
     */
    private val mDataList: MutableList<KtCommonData> = mutableListOf()

    /**
     * Caches no child views, so every bind looks each child up again with findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    // 获取加载数据集
    fun getDataList() = mDataList

    /**
     * Picks the row icon from the command code. A null view is skipped by the safe calls, and a
     * command outside these five cases leaves whatever icon was already set.
     */
    private fun loadLeftIcon(iv: ImageView?, command: String) {
        when (command) {
            KtCommand.KT_SWITCH_01.command -> {
                iv?.setImageResource(R.drawable.ic_switch_06)
            }
            KtCommand.KT_SWITCH_03.command -> {
                // 语音
                iv?.setImageResource(R.drawable.ic_voice)
            }
            KtCommand.KT_SWITCH_05.command -> {
                // 负离子
                iv?.setImageResource(R.drawable.ic_virus)
            }
            KtCommand.KT_SWITCH_07.command -> {
                // 辅热
                iv?.setImageResource(R.drawable.ic_hot)
            }
            KtCommand.KT_SWITCH_08.command -> {
                // 智能净化
                iv?.setImageResource(R.drawable.ic_max_jh)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mDataList[position]
        holder.itemView.run {

            findViewById<TextView>(R.id.tv_left_text).text = item.name
            // Default icon, so a recycled row whose command is null or unmatched by loadLeftIcon
            // does not keep the previous row's icon.
            findViewById<ImageView>(R.id.iv_left_icon).setImageResource(R.drawable.ic_virus)
            // Only the exact string "01" checks the switch; any other value, including null,
            // leaves it unchecked.
            findViewById<Switch>(R.id.right_switch).isChecked = item.value == "01"
            item.command?.let { loadLeftIcon(findViewById(R.id.iv_left_icon), it) }
            // 如果是智能净化
            findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
            if (item.command == KtCommand.KT_SWITCH_08.command) {
                findViewById<TextView>(R.id.tv_tips).text = "此功能将帮助您自动识别空气质量进入最大化净化模式"
                findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
            }
            // Each bind replaces the previous listener, and item is captured here, so the listener
            // acts on the row bound last.
            findViewById<Switch>(R.id.right_switch).setOnCheckedChangeListener { button, isChecked ->
                if (button != null && !button.isPressed) {
                    // Ignores changes not made by touch, such as the isChecked assignment above on
                    // rebind, which runs while the old row's listener is still attached.
                    return@setOnCheckedChangeListener
                }
                // Checked before any per-row rule: an online value of "00" shows the offline toast
                // and sets the switch back to its state before the touch.
                if (mActivity.deviceInfo.online == "00") {
                    this@KTSwitchAdapter.showToast("设备已离线")
                    button.isChecked = !isChecked
                    return@setOnCheckedChangeListener
                }
                // isChecked is the new state; for the same row, the on branch and the off branch
                // send different strings.
                if (isChecked) {
                    if (item.command == KtCommand.KT_SWITCH_08.command) {
                        // Rows other than KT_SWITCH_05 refuse to act while deviceStatus.open is
                        // "00". A null deviceStatus makes the comparison false, so the command is
                        // still sent.
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0C0108")
                        mActivity.showCustomDialog("设备将自动识别并调节功能进行室内空气净化。", false)
                    } else if (item.command == KtCommand.KT_SWITCH_01.command) {
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0B64")
                    } else if (item.command == KtCommand.KT_SWITCH_03.command) {
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0C0103")
                    } else if (item.command == KtCommand.KT_SWITCH_05.command) {
                        // The KT_SWITCH_05 row takes its strings from KtCommand and skips the
                        // power check, so it sends even when open is "00", though not when
                        // offline.
                        mActivity.sendCommandToDevice(KtCommand.KT_ANION_OPEN.command)
                    } else if (item.command == KtCommand.KT_SWITCH_07.command) {
                        // Switching this row on passes several gates in order: power,
                        // conditionerPattern exactly "02", and sleepTemperatureStatus exactly
                        // "00". A null deviceStatus fails the pattern gate because null != "02",
                        // so nothing is sent.
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        // 非制热模式下，不能开启辅热功能；
                        if (mActivity.deviceStatus?.conditionerPattern != "02") {
                            this@KTSwitchAdapter.showToast("非制热模式下，不能开启辅热功能")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        // 空调未启动下，不可启用辅热；
                        if (mActivity.deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT) == "FF") {
                            this@KTSwitchAdapter.showToast("空调未开启")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }

                        // 睡眠模式下不可开启辅热；
                        if (mActivity.deviceStatus?.sleepTemperatureStatus != "00") {
                            this@KTSwitchAdapter.showToast("睡眠模式下不可开启辅热")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0C0107")
                    }
                } else {
                    // Even when switching off, a device with open "00" gets the not-on toast and
                    // no command; setting false keeps the switch off.
                    if (item.command == KtCommand.KT_SWITCH_08.command) {
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0C0008")
                        mActivity.showCustomDialog("在任何状态下，设备都将不再启动此功能。", false)
                    } else if (item.command == KtCommand.KT_SWITCH_01.command) {
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0B00")
                    } else if (item.command == KtCommand.KT_SWITCH_03.command) {
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0C0003")
                    } else if (item.command == KtCommand.KT_SWITCH_05.command) {
                        mActivity.sendCommandToDevice(KtCommand.KT_ANION_CLOSE.command)
                    } else if (item.command == KtCommand.KT_SWITCH_07.command) {
                        if (mActivity.deviceStatus?.open == "00") {
                            this@KTSwitchAdapter.showToast("设备未开机")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        // Switching this row off checks only power and the pattern "FF".
                        // Upper-casing with Locale.ROOT makes "ff" match too. The heating-mode and
                        // sleep rules apply only when switching on.
                        if (mActivity.deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT) == "FF") {
                            this@KTSwitchAdapter.showToast("空调未开启")
                            button.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        mActivity.sendCommandToDevice("0C0007")
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
     * layout params are resolved against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.switch_recycler_item, parent, false)
        return ViewHolder(itemView)
    }

    // 设置数据源
    fun setData(list: List<KtCommonData>) {
        // Copies the entries rather than keeping the caller's list. Passing the list returned by
        // getDataList would clear it before the copy and leave no rows. notifyDataSetChanged then
        // rebinds every row.
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }
}
