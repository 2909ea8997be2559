/*
 * RecyclerView adapter that shows each notification's formatted time, title and content. It reads
 * from a list owned by the caller, so the caller changes that list and then notifies the adapter.
 * Row taps go to an optional listener together with the position and the message.
 */
package com.pelsavio.xfj.notify

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.xfj.R
import com.pelsavio.xfj.notify.model.NotifyMessage

class NotifyAdapter(private val mData: List<NotifyMessage>) :
    RecyclerView.Adapter<NotifyAdapter.ViewHolder>() {
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.notify_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = mData.get(position)
        holder.apply {
            // parseDateString throws if updateTime has no "T", which would fail the bind.
            time.text = parseDateString(data.updateTime)
            title.text = data.title
            content.text = data.content
            root.setOnClickListener {
                // The position is captured when the row is bound, so it can be stale if items move
                // without a rebind.
                mOnItemClickListener?.onClick(position, data)
            }
        }

    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    // "日期T时间.毫秒" 转为 "日期 时间 "
    fun parseDateString(str: String): String {
        val dateStrs = str.split("T")
        val timeStrs = dateStrs[1].split(".")
        return "${dateStrs[0]} ${timeStrs[0]} "
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each row's views are looked up once per holder rather than on every bind.
         */
        val root = itemView.findViewById<LinearLayout>(R.id.ll_root)
        val time = itemView.findViewById<TextView>(R.id.tv_time)
        val title = itemView.findViewById<TextView>(R.id.tv_title)
        val content = itemView.findViewById<TextView>(R.id.tv_content)
    }

    interface OnItemClickListener {
        fun onClick(position: Int, message: NotifyMessage)
    }
}
