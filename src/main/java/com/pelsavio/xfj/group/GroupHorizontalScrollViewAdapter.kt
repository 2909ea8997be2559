/*
 * Feeds Device items to an AdapterView as single status icons and reports icon taps, with their
 * position, to one listener. Inflated views are reused through a ViewHolder kept in each view's
 * tag.
 */
package com.pelsavio.xfj.group

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.Device

class GroupHorizontalScrollViewAdapter(mContext: Context?, mDataList: List<Device>) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mDataList: List<Device> = mDataList
    private var mOnClickListener: OnItemClickListener? = null
    override fun getCount(): Int {
        return mDataList.size
    }

    override fun getItem(position: Int): Any {
        return mDataList.get(position)
    }

    /**
     * The position serves as the id, so ids shift when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var convertView: View? = convertView
        // A view is inflated only when none is offered for reuse; storing its holder in the tag
        // lets later calls skip findViewById.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.hor_scroll_view_item, parent, false)
            holder.imageView = convertView.findViewById(R.id.image_view)
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val device: Device = mDataList.get(position)
        // Positional data-class accessors: the eighth and ninth properties are read as online and
        // switch status.
        val onlineStatus = device.component8()
        val switchStatus = device.component9()
        // Both checks run in order, so the online status overrides the switch icon: online "00"
        // always shows offline, even if the switch is "01".
        if (switchStatus == "00") {
            holder.imageView?.setImageResource(R.drawable.ic_device_close)
        } else if (switchStatus == "01") {
            holder.imageView?.setImageResource(R.drawable.ic_device_online)
        }

        if (onlineStatus == "00") {
            holder.imageView?.setImageResource(R.drawable.ic_device_offline)
        } else if (onlineStatus == "10") {
            holder.imageView?.setImageResource(R.drawable.ic_device_online)
        }
        // The listener is reset on every getView, so it reports the current position; with no
        // listener set, the tap is ignored.
        holder.imageView?.setOnClickListener(View.OnClickListener {
            mOnClickListener?.onClick(holder.imageView, position)
        })
        return convertView!!
    }

    /**
     * 用于记录每个item组件
     *
     */
    private class ViewHolder {
        var imageView: ImageView? = null
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnClickListener = listener
    }


    interface OnItemClickListener {
        fun onClick(view: View?, position: Int)
    }
}
