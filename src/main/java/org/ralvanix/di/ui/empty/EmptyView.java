/*
 * Builds a vertical, centred column in code: icon, description and button. The icon and button
 * stay gone until setIcon or setButton is called. Gone views take no space and their margins don't
 * count, so a view with only a description shows just the text.
 */
package org.ralvanix.di.ui.empty;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Placeholder for an empty page: an icon, a line of text and an optional button, centred.
 */
public class EmptyView extends LinearLayout {

    private final ImageView icon;
    private final TextView desc;
    private final Button button;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Margins are dp multiplied by density and truncated: 12dp at density 2.625 is 31.5, so
        // 31px.
        float density = getResources().getDisplayMetrics().density;

        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The description is always visible, even with no text, and keeps its 12dp top margin.
        desc = new TextView(context);
        desc.setTextColor(Color.parseColor("#999999"));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        desc.setGravity(Gravity.CENTER);
        LayoutParams descParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.topMargin = (int) (12 * density);
        addView(desc, descParams);

        button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setVisibility(View.GONE);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = (int) (20 * density);
        addView(button, buttonParams);
    }

    /**
     * Nothing here hides the icon or the button again once they are shown.
     */
    public void setIcon(int resId) {
        icon.setImageResource(resId);
        icon.setVisibility(View.VISIBLE);
    }

    public void setDesc(String text) {
        desc.setText(text);
    }

    public void setButton(String text) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Exposed so callers can set the click listener and styling.
     */
    public Button getButton() {
        return button;
    }
}
