/*
 * Binds a fixed list of SubTypeData into RecyclerView rows, each showing the sub-type name and an
 * icon whose URL is parsed from the item's customData JSON. The list is read by position on every
 * bind. Taps go to a listener set through setOnItemClickListener, which can be set at any time
 * because the click handler reads the field only when the row is tapped.
 */
package com.pelsavio.xfj.device.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.gson.Gson
import org.ralvanix.di.library.util.DiDisplayUtil
import org.ralvanix.di.ui.common.DiCommonItem

class DeviceModelAdapter(data: List<SubTypeData>) :
    RecyclerView.Adapter<DeviceModelAdapter.ViewHolder>() {
    /**
     * Null until setOnItemClickListener is called; taps before then are dropped by the safe call.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Holds the caller's list reference as is. The adapter never adds to or removes from it, so
     * the row count always equals the list size.
     */
    private val mData: List<SubTypeData> = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.device_model_recycler_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mData[position]
        val icon = holder.commonItem.leftIcon
        // customData is parsed again on every bind. The nullable cast lets a null or blank JSON
        // string give a null config instead of failing, and iconUrl then reads as null.
        val config = Gson().fromJson(
            data.customData, CustomConfigData::class.java
        ) as CustomConfigData?
        icon?.loadUrl(config?.iconUrl, R.drawable.ic_load_error)
        // The icon is hidden when there is no config or icon URL, so rows without one show text only.
        icon?.visibility = if (config?.iconUrl.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Caps the icon at 41 dp in both directions, converted by dp2px before being applied.
        icon?.maxHeight = DiDisplayUtil.dp2px(41.0f)
        icon?.maxWidth = DiDisplayUtil.dp2px(41.0f)

        holder.commonItem.setLeftText(data.subType)
        holder.commonItem.setLeftTextStyle(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)
        holder.commonItem.setOnClickListener {
            // The listener receives the position and item captured when this row was bound.
            mOnItemClickListener?.onClick(position, data)

        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onClick(position: Int, subTypeData: SubTypeData)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item)

    }
}
