/*
 * Shows a popup list of KtCommonData names just below an anchor view. The constructor sizes and
 * configures the window, inflates the layout, fills the RecyclerView through initViews, then sets
 * the content. A tap on a row goes from the adapter's listener to the caller's
 * PopWindowOnClickListener, along with this popup, so the caller can dismiss it. When the popup is
 * dismissed, the host activity's window alpha is set back to 1, so the context must be an
 * Activity.
 */
package com.pelsavio.xfj.device.control.kt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.xfj.R;
import com.pelsavio.xfj.device.model.KtCommonData;

import java.util.List;

import org.ralvanix.di.library.util.DiDisplayUtil;

public class KTCommonCardPop extends PopupWindow {

    private RecyclerView recyclerView;
    private Context mContext;
    private View outerView;
    private View anchor;
    private PopWindowOnClickListener mOnClickListener;

    /**
     * The listener must be non-null because a row tap calls it without a check. The adapter keeps
     * this list reference rather than a copy.
     */
    public KTCommonCardPop(Context context, View anchor, List<KtCommonData> list, PopWindowOnClickListener mOnClickListener) {
        mContext = context;
        this.anchor = anchor;
        this.mOnClickListener = mOnClickListener;
        //设置弹窗的宽和高
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a touch outside the popup, or the back key,
        // dismiss it, which runs the dismiss listener below.
        setFocusable(true);
        setOutsideTouchable(true);
        // 设置PopupWindow退出监听
        setOnDismissListener(() -> {
            // 当popupWindow消失时更改背景透明度
            changeWindowAlpha(1f, KTCommonCardPop.this.mContext);
        });
        // Inflated with no parent, so the popup's size comes from the WRAP_CONTENT values set
        // above.
        outerView = LayoutInflater.from(context).inflate(R.layout.kt_pop_common_card, null);
        // Must run after inflation, because initViews looks up the recycler inside outerView.
        initViews(list);
        setContentView(outerView);
    }

    private void initViews(List<KtCommonData> list) {
        recyclerView = outerView.findViewById(org.ralvanix.mqtt.R.id.recycler_view);

        MyAdapter adapter = new MyAdapter(list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Bridges the adapter's two-argument callback to the outer listener and adds this popup as
        // the third argument.
        adapter.setOnItemClickListener((position, data) -> {
            mOnClickListener.onClick(position, data, KTCommonCardPop.this);
        });
    }


    /**
     * yAlpha scales the upward shift: 0 gives no offset, 1 shifts up 40dp, and 0.5 shifts up 20dp
     * (converted to px and truncated). Gravity sets the alignment against the anchor.
     */
    public void showPop(float yAlpha, int gravity) {
        //在anchor下方弹出，向上偏移 40dp 乘以系数
        showAsDropDown(anchor, 0, (int) (-DiDisplayUtil.dp2px(40) * yAlpha), gravity);
    }

    /**
     * 改变窗口背景透明度
     */
    private void changeWindowAlpha(float alpha, Context context) {
        // Throws ClassCastException if the context is not an Activity.
        Activity activity = (Activity) context;
        // The attributes are read, changed, then passed back through setAttributes, because
        // changing the field alone does not apply it to the window.
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = alpha;
        activity.getWindow().setAttributes(layoutParams);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvCommand;
        private final View viewLine;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvCommand = itemView.findViewById(R.id.tv_command);
            viewLine = itemView.findViewById(R.id.view_line);
        }
    }

    public interface PopWindowOnClickListener {
        /**
         * @param pop      用于点击内部手动关闭弹窗
         */
        void onClick(int position, KtCommonData data, KTCommonCardPop pop);
    }

    /**
     * Binds each KtCommonData to one row and reports taps through mOnItemClickListener, which must
     * be set before any row is tapped.
     */
    static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private List<KtCommonData> data;

        public MyAdapter(List<KtCommonData> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kt_pop_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final KtCommonData ktCommonData = data.get(position);
            holder.tvCommand.setText(ktCommonData.getName());
            // Only the last row hides its divider line. The text colour is black in both branches.
            if (position == data.size() - 1) {
                holder.viewLine.setVisibility(View.GONE);
                holder.tvCommand.setTextColor(Color.BLACK);
            } else {
                holder.viewLine.setVisibility(View.VISIBLE);
                holder.tvCommand.setTextColor(Color.BLACK);
            }


            // The listener captures the position and item of this bind. It calls the outer
            // callback first and then marks the tapped text view as selected.
            holder.tvCommand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClick(position, ktCommonData);
                    v.setSelected(true);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        interface OnItemClickListener {
            void onClick(int position, KtCommonData data);
        }

        private OnItemClickListener mOnItemClickListener;

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}
