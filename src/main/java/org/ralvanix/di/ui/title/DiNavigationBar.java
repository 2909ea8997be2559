package org.ralvanix.di.ui.title;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Title bar: a back button on the left and the title in the middle. The back button finishes the
 * hosting activity until a listener is set with {@link #setNavListener}.
 */
public class DiNavigationBar extends FrameLayout {

    private final ImageView backView;
    private final TextView titleView;
    private OnClickListener navListener;

    public DiNavigationBar(Context context) {
        this(context, null);
    }

    public DiNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        int barHeight = (int) (48 * density);
        setMinimumHeight(barHeight);

        backView = new ImageView(context);
        int padding = (int) (12 * density);
        backView.setPadding(padding, padding, padding, padding);
        backView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backView.setContentDescription("返回");
        LayoutParams backParams = new LayoutParams(barHeight, barHeight, Gravity.START | Gravity.CENTER_VERTICAL);
        addView(backView, backParams);
        backView.setOnClickListener(v -> {
            if (navListener != null) {
                navListener.onClick(v);
                return;
            }
            Activity activity = findActivity(getContext());
            if (activity != null) {
                activity.finish();
            }
        });

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.CENTER);
        titleParams.leftMargin = barHeight;
        titleParams.rightMargin = barHeight;
        addView(titleView, titleParams);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * @param listener replaces the default back action (finishing the activity)
     * @param isMore   false: the listener belongs to the back button, the only one the bar has
     */
    public void setNavListener(OnClickListener listener, boolean isMore) {
        this.navListener = listener;
    }

    public ImageView getBackView() {
        return backView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
