/*
 * Builds an input row in code from XML attributes. input_title becomes a label only when it is not
 * empty. The platform's android:hint and android:inputType are read through this view's styleable
 * and applied to an EditText that takes the remaining width. getEditText is the only way to reach
 * the field.
 */
package org.ralvanix.di.ui.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ralvanix.di.ui.R;

/**
 * An input row: an optional title on the left and the EditText taking the rest.
 */
public class InputItemLayout extends LinearLayout {

    private final EditText editText;

    public InputItemLayout(Context context) {
        this(context, null);
    }

    public InputItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputItemLayout);
        String title = a.getString(R.styleable.InputItemLayout_input_title);
        String hint = a.getString(R.styleable.InputItemLayout_android_hint);
        // -1 marks the attribute as absent, so the EditText keeps its default input type unless
        // one is given.
        int inputType = a.getInt(R.styleable.InputItemLayout_android_inputType, -1);
        a.recycle();

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.parseColor("#3E4157"));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.rightMargin = (int) (12 * density);
            addView(titleView, titleParams);
        }

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setHint(hint);
        if (inputType != -1) {
            editText.setInputType(inputType);
        }
        // A generated id never equals one from resources or another generated id, so several rows
        // never share one.
        editText.setId(View.generateViewId());
        // Width 0 with weight 1 lets the field take whatever width the title leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public EditText getEditText() {
        return editText;
    }
}
