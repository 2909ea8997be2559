/*
 * Lists BLE scan results as rows, each showing a display name derived from the device's advertised
 * name and an icon chosen per row. For names without "BLEWIFI", the icon comes from a getBySubType
 * lookup on DeviceViewModel. That lookup is observed with the activity as lifecycle owner, and the
 * found entry's customData is parsed for an icon URL. For "BLEWIFI" names, or when the lookup
 * yields null, a fixed device drawable is shown instead. Taps hand the listener the raw ScanResult
 * and its position.
 */
package com.pelsavio.xfj.device.add

import android.bluetooth.le.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.blufi.DeviceSearch1Activity
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.gson.Gson
import org.ralvanix.di.ui.common.DiCommonItem

class DeviceSearchAdapter(
    activity: DeviceSearch1Activity,
    deviceViewModel: DeviceViewModel,
    data: List<ScanResult>
) : RecyclerView.Adapter<DeviceSearchAdapter.ViewHolder>() {
    private var mOnItemClickListener: OnItemClickListener? = null
    private val mData: List<ScanResult> = data
    private val mDeviceViewModel: DeviceViewModel = deviceViewModel
    private val mActivity: DeviceSearch1Activity = activity

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.device_recycler_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mData[position]
        val device = data.device
        // Names prefixed with "BRI-" are shown without the prefix
        var subType = if (device.name.contains("BLEWIFI")) {
            device.name
        } else {
            if (device.name.startsWith("BRI-")) {
                device.name.subSequence(4, device.name.length).toString()
            } else {
                device.name
            }
        }

        // The displayed name also serves as the sub-type key for the icon lookup, so getBySubType
        // is queried with the same text the row shows.
        loadDeviceIcon(subType.toString(),holder.commonItem.leftIcon)

        holder.commonItem.setLeftText(subType.toString())
        holder.commonItem.setLeftTextStyle(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)

        holder.commonItem.setOnClickListener {
            mOnItemClickListener?.onClick(position, data)

        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * The observer callback can run after onBindViewHolder has returned, so the icon may be set
     * later than the text.
     */
    private fun loadDeviceIcon(subType: String,imageView: ImageView?){
        if (!subType.contains("BLEWIFI")) {
            mDeviceViewModel.getBySubType(subType).observe(mActivity) {
                // A null lookup result falls to the run branch and shows the generic device
                // drawable. A found entry still goes through loadUrl with shape_load_error as the
                // error image, even if its customData has no icon URL.
                it?.let {
                    val config = Gson().fromJson(it.customData, CustomConfigData::class.java) as CustomConfigData?
                    imageView?.loadUrl(config?.iconUrl,R.drawable.shape_load_error)
                } ?: kotlin.run {
                    imageView?.setImageResource(R.drawable.ic_device)
                }
            }
        } else {
            imageView?.setImageResource(R.drawable.ic_device)
        }
    }

    interface OnItemClickListener {
        fun onClick(position: Int, scanResult: ScanResult)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item)

    }
}
