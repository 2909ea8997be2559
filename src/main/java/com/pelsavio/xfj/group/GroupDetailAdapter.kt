/*
 * Binds each DeviceInfo in a list to a row with a status icon, a name and an unbind label, and
 * forwards row and unbind taps to one listener set by the host. The list is kept by reference, not
 * copied, so the host changes its contents and calls notifyDataSetChanged to refresh the rows.
 */
package com.pelsavio.xfj.group

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceInfo

class GroupDetailAdapter(data: List<DeviceInfo>) :
    RecyclerView.Adapter<GroupDetailAdapter.ViewHolder>() {
    /**
     * The same object the caller passed in; getItemCount and onBindViewHolder read it on every
     * call.
     */
    private val mData: List<DeviceInfo> = data
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(
            R.layout.group_recycler_item,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val deviceInfo: DeviceInfo = mData[position]
        // Online "00" always gives the offline icon, whatever open holds.
        if (deviceInfo.online == "00") {
            holder.ivIcon.setImageResource(R.drawable.ic_device_offline)
        } else {
            // Draws the online icon when open is "01" or online is "10". When online is not "00" and open
            // is "00", the close icon is used. Any other pair leaves the recycled icon as it was.
            if (deviceInfo.open == "01" || deviceInfo.online == "10") {
                holder.ivIcon.setImageResource(R.drawable.ic_device_online)
            } else if (deviceInfo.open == "00") {
                holder.ivIcon.setImageResource(R.drawable.ic_device_close)
            }
        }
        holder.tvName.setText(deviceInfo.deviceName)

        // Both listeners are replaced on each bind and capture that bind's position and item. If
        // no listener has been set, taps do nothing.
        holder.tvUnbind.setOnClickListener(View.OnClickListener {
            mOnItemClickListener?.unbind(position, deviceInfo)
        })

        holder.llRoot.setOnClickListener(View.OnClickListener {
            mOnItemClickListener?.onClick(position, deviceInfo)
        })

    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onClick(position: Int, deviceInfo: DeviceInfo)
        fun unbind(position: Int, deviceInfo: DeviceInfo)
    }

    // 自定义的ViewHolder，持有每个Item的的所有界面元素
    inner class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder, not on every bind.
         */
        val llRoot: LinearLayout = view.findViewById<LinearLayout>(R.id.ll_root)
        val ivIcon: ImageView = view.findViewById<ImageView>(R.id.iv_series_icon)
        val tvName: TextView = view.findViewById<TextView>(R.id.tv_device_name)
        val tvUnbind: TextView = view.findViewById<TextView>(R.id.tv_unbind)
    }
}
