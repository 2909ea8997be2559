package com.pelsavio.xfj.message

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelsavio.common.ui.component.adapter.ViewHolder
import com.pelsavio.common.ui.component.adapter.base.CommonBaseAdapter
import com.pelsavio.xfj.message.model.MessageList
import com.pelsavio.xfj.ui.view.CenterCheckBox
import com.bumptech.glide.Glide
import org.ralvanix.di.library.util.DiDisplayUtil
import org.ralvanix.mqtt.R

/**
 * Adapter for the message list; in edit mode each row shows a check box and its item is tracked in
 * selectDataList.
 */
class MessageAdapter(
    context: Context,
    dataList: List<MessageList>,
    isLoadMore: Boolean
) : CommonBaseAdapter<MessageList>(context, dataList, isLoadMore) {
    private var isShow // 是否显示编辑模式
            = false
    private var isSelect // 是否选中
            = false
    /**
     * Holds the checked items; add and remove only happen when absent or present, so no item
     * appears twice.
     */
    private var selectDataList = mutableListOf<MessageList> ()
    private var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    override fun convert(
        holder: ViewHolder,
        data: MessageList,
        position: Int
    ) {
        // The listener is read at click time, so setting it after binding still takes effect.
        holder.getView<View>(R.id.ll_root).setOnClickListener {
            mOnItemClickListener?.onClick(position, data)
        }
        holder.getView<View>(R.id.ll_root)
            .setOnLongClickListener(View.OnLongClickListener {
                mOnItemClickListener?.onLongClick(position, data)
                // Returning true consumes the long press so the plain click does not also fire.
                true
            }
            )
        // Only "00" shows the red dot; any other value, including null, clears it, which also
        // resets a recycled row.
        if (data.isRead == "00") {
            holder.getView<TextView>(R.id.tv_series_name)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    mContext.getDrawable(com.pelsavio.xfj.R.drawable.shape_dot_red), null
                )
        } else {
            holder.getView<TextView>(R.id.tv_series_name)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        val type = data.type
        loadTypeIcon(
            type,
            holder.getView<View>(com.pelsavio.xfj.R.id.iv_series_icon) as ImageView,
            holder.getView<View>(R.id.tv_series_name) as TextView
        )
        // Set before isChecked is assigned below, so that assignment fires this listener for the
        // current item rather than for the item this recycled row showed before.
        holder.getView<CenterCheckBox>(com.pelsavio.xfj.R.id.cb_switch).setOnCheckedChangeListener {
            _, isChecked ->
            if (isChecked) {
                if (!selectDataList.contains(data)) {
                    selectDataList.add(data)
                }
            } else {
                if (selectDataList.contains(data)) {
                    selectDataList.remove(data)
                }
            }
        }
        (holder.getView<View>(com.pelsavio.xfj.R.id.tv_time) as TextView).setText(data.createTime)
        (holder.getView<View>(com.pelsavio.xfj.R.id.tv_content) as TextView).setText(data.title)
        // The check state follows the adapter-wide isSelect, so a bind overwrites any single tap;
        // the list is synced to match.
        if (isShow) {
            holder.getView<View>(com.pelsavio.xfj.R.id.cb_switch).visibility = View.VISIBLE
            (holder.getView<View>(com.pelsavio.xfj.R.id.cb_switch) as CenterCheckBox).isChecked = isSelect
            // In edit mode the check box takes the left space, so only the right padding remains.
            holder.getView<View>(com.pelsavio.xfj.R.id.ll_left_root).setPadding(
                0, 0,
                DiDisplayUtil.dp2px(10f), 0
            )
            if (isSelect) {
                if (!selectDataList.contains(data)) {
                    selectDataList.add(data)
                }
            } else {
                if (selectDataList.contains(data)) {
                    selectDataList.remove(data)
                }
            }
        } else {
            // Hiding does not touch selectDataList, so selections made in edit mode survive
            // leaving it.
            holder.getView<View>(com.pelsavio.xfj.R.id.cb_switch).visibility = View.GONE
            holder.getView<View>(com.pelsavio.xfj.R.id.ll_left_root).setPadding(
                DiDisplayUtil.dp2px(10f),
                0,
                DiDisplayUtil.dp2px(10f),
                0
            )
        }
    }

    /**
     * Codes "30"/"40" and "20"/"10" have their own icon and title; every other code, including an
     * unknown one, falls back to the system message style.
     */
    private fun loadTypeIcon( type:String, iconView: ImageView, titleView:TextView) {
        when(type){
            "30", "40" -> {
                Glide.with(mContext).load(com.pelsavio.xfj.R.drawable.ic_share_message)
                    .centerCrop()
                    .placeholder(com.pelsavio.xfj.R.drawable.ic_site_bitmap)
                    .into(iconView)
                // This overwrites the title text that carries the unread dot set in convert.
                titleView.text = "共享消息"
            }
            "20", "10" -> {
                Glide.with(mContext).load(com.pelsavio.xfj.R.drawable.ic_action_message)
                    .centerCrop()
                    .placeholder(com.pelsavio.xfj.R.drawable.ic_site_bitmap)
                    .into(iconView)
                titleView.text = "活动消息"
            }
            else -> {
                Glide.with(mContext).load(com.pelsavio.xfj.R.drawable.ic_notify_message)
                    .centerCrop()
                    .placeholder(com.pelsavio.xfj.R.drawable.ic_site_bitmap)
                    .into(iconView)
                titleView.text = "系统消息"
            }
        }

    }

    override fun getItemLayoutId(): Int {
        return com.pelsavio.xfj.R.layout.message_recycler_item
    }

    interface OnItemClickListener {
        fun onClick(
            position: Int,
            message: MessageList
        )

        fun onLongClick(
            position: Int,
            message: MessageList
        )
    }

    /**
     * 设置多选框是否显示
     * @param isShow 是否显示
     */
    fun setCheckBoxVisibility(isShow: Boolean) {
        this.isShow = isShow
    }

    /**
     * 设置多选框是否选择
     * @param isSelect 是否选择
     */
    fun setCheckBoxIsSelect(isSelect: Boolean) {
        this.isSelect = isSelect
    }

    /**
     * 获取当前已选择项数据
     * @return 已选择的数据列表
     */
    fun getSelectDataList(): List<MessageList> {
        // Returns the live backing list, so later selection changes show up in the returned list.
        return selectDataList
    }

    /**
     * 设置已选择的数据列表
     * @param dataList 要设置的数据
     */
    fun setSelectDataList(dataList: List<MessageList>?) {
        selectDataList.clear()
        if (dataList != null) {
            selectDataList.addAll(dataList)
        }
    }

}
