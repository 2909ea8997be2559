/*
 * Shows a list of DeviceInfo rows in a RecyclerView, each drawn by a DiCommonItem whose left text
 * is the device name. The adapter reads the list it was given on every bind and count, so the
 * owner can change that list in place and call notifyDataSetChanged to refresh. Taps go to the
 * single OnItemClickListener set through setOnItemClickListener, along with the row position and
 * its DeviceInfo.
 */
package com.pelsavio.xfj.device.control

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceInfo

import org.ralvanix.di.ui.common.DiCommonItem

class RelationAdapter(private val mData: List<DeviceInfo>) :
    RecyclerView.Adapter<RelationAdapter.ViewHolder>() {
    
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item)
    }

    
    interface OnItemClickListener {
        fun onClick(position: Int, deviceInfo: DeviceInfo)
    }

    /**
     * Stays null until setOnItemClickListener is called, and the safe call in onBindViewHolder
     * then ignores taps.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val deviceInfo = mData[position]
        holder.commonItem.setLeftText(deviceInfo.deviceName)
        holder.commonItem.setOnClickListener {
            mOnItemClickListener?.onClick(position, deviceInfo)
        }
    }
    
    override fun getItemCount(): Int {
        return mData.size
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating against the parent without attaching keeps the root layout params from the item XML.
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.device_model_recycler_item, parent, false)
        return ViewHolder(inflate)
    }
    
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }
    
}
