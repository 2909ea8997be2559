/*
 * Builds a settings row entirely in code. The constructor reads left_text, right_text, left_icon
 * and show_arrow from XML attributes, then adds an icon, a left label, a right label and, if
 * asked, an arrow character, in that order from left to right. The icon, the right label and both
 * texts stay reachable through getters and setters; the arrow exists only when set in XML.
 */
package org.ralvanix.di.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ralvanix.di.ui.R;

/**
 * A settings row: optional icon and text on the left, text on the right, an optional arrow after
 * it.
 */
public class DiCommonItem extends LinearLayout {

    private final ImageView leftIcon;
    private final TextView leftView;
    private final TextView rightView;

    public DiCommonItem(Context context) {
        this(context, null);
    }

    public DiCommonItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiCommonItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are dp multiplied by density; at density 3 the row is at least 156px tall, with
        // 48px side padding.
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (52 * density));
        int padding = (int) (16 * density);
        setPadding(padding, 0, padding, 0);

        // Values are copied into locals before recycle() releases the TypedArray. Unset texts come
        // back null, and a missing icon comes back as 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiCommonItem);
        String leftText = a.getString(R.styleable.DiCommonItem_left_text);
        String rightText = a.getString(R.styleable.DiCommonItem_right_text);
        int icon = a.getResourceId(R.styleable.DiCommonItem_left_icon, 0);
        boolean showArrow = a.getBoolean(R.styleable.DiCommonItem_show_arrow, false);
        a.recycle();

        leftIcon = new ImageView(context);
        leftIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        leftIcon.setAdjustViewBounds(true);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.rightMargin = (int) (12 * density);
        // The icon view is added even without a resource. Empty, it takes no width, but its 12dp
        // margin still shifts the left label.
        addView(leftIcon, iconParams);
        if (icon != 0) {
            leftIcon.setImageResource(icon);
        }

        leftView = new TextView(context);
        leftView.setTextColor(Color.parseColor("#3E4157"));
        leftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        leftView.setSingleLine(true);
        leftView.setEllipsize(TextUtils.TruncateAt.END);
        leftView.setText(leftText);
        // Width 0 with weight 1 gives the left label all the space the other views leave, which
        // pushes the right label and the arrow to the end. A long left text is cut with an
        // ellipsis instead of squeezing them.
        addView(leftView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        rightView = new TextView(context);
        rightView.setTextColor(Color.parseColor("#999999"));
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightView.setSingleLine(true);
        rightView.setEllipsize(TextUtils.TruncateAt.END);
        rightView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rightView.setText(rightText);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.leftMargin = (int) (12 * density);
        addView(rightView, rightParams);

        // The arrow is not kept in a field, so it can only be added here, when the view is built.
        if (showArrow) {
            TextView arrow = new TextView(context);
            arrow.setText("›");
            arrow.setTextColor(Color.parseColor("#999999"));
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowParams.leftMargin = (int) (6 * density);
            addView(arrow, arrowParams);
        }
    }

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public TextView getRightView() {
        return rightView;
    }

    public String getLeftText() {
        // Returns an empty string when no text was set, because TextView turns a null text into an
        // empty one.
        return leftView.getText().toString();
    }

    public void setLeftText(String text) {
        leftView.setText(text);
    }

    public String getRightText() {
        return rightView.getText().toString();
    }

    public void setRightText(String text) {
        rightView.setText(text);
    }

    public void setLeftTextStyle(Typeface typeface) {
        leftView.setTypeface(typeface);
    }

    public void setRightTextStyle(Typeface typeface) {
        rightView.setTypeface(typeface);
    }
}
