/*
 * Binds a list of SubTypeData to rows built on a DiCommonItem, each showing a type label and an
 * optional icon read from the item's customData JSON. Row clicks are passed to an
 * OnItemClickListener. The constructor keeps the caller's list without copying it, so the owner
 * changes that list and calls notifyDataSetChanged. The listener is read when a click happens, so
 * it can be set after rows are bound.
 */
package com.pelsavio.xfj.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.CustomData
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.gson.Gson
import org.ralvanix.di.library.util.DiDisplayUtil
import org.ralvanix.di.ui.common.DiCommonItem

class DeviceModelAdapter :
    RecyclerView.Adapter<DeviceModelAdapter.ViewHolder> {
    /**
     * This is the caller's list itself; changes the caller makes show up after it notifies the
     * adapter.
     */
    private val mData: List<SubTypeData>
    private var mOnItemClickListener: OnItemClickListener? = null
    interface OnItemClickListener {
        fun onClick(position: Int, subTypeData: SubTypeData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.getContext())
        val item: View = inflater.inflate(R.layout.device_model_recycler_item, parent, false)
        val holder = ViewHolder(item)
        return holder
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subTypeData = mData[position]
        // The label is the type joined with the sub type. For deviceType "01" and subType "A2" the
        // label becomes "新风机A2"; any other type code is shown as it is.
        var deviceType = subTypeData.deviceType;
        // Device type "01" is shown as fresh-air unit
        if (subTypeData.deviceType == "01"){
            deviceType = "新风机"
        }
        val icon = holder.commonItem.getLeftIcon()
        // customData is parsed on every bind; a missing customData or iconUrl is treated as empty.
        val customData: CustomData? = Gson().fromJson(subTypeData.customData, CustomData::class.java)
        val iconUrl: String? = customData?.iconUrl
        icon?.loadUrl(iconUrl ?: "");
        // When the URL is null or empty, the icon is hidden, though loadUrl is still called with
        // "".
        icon?.setVisibility(if (iconUrl.isNullOrEmpty()) View.GONE else View.VISIBLE)
        // The icon is capped at 41 dp in both height and width.
        icon?.maxHeight = DiDisplayUtil.dp2px(41f)
        icon?.maxWidth = DiDisplayUtil.dp2px(41f)
        holder.commonItem.setLeftText(deviceType + subTypeData.subType)
        holder.commonItem.leftTextStyle = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        holder.commonItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The position passed on is the one captured when this row was last bound.
                mOnItemClickListener?.onClick(position,subTypeData)
            }

        })

    }
    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row layout must contain common_item as a DiCommonItem, or the cast throws.
         */
        val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item) as DiCommonItem
    }

    constructor(
        data: List<SubTypeData>) : super() {
        mData = data
    }
}
