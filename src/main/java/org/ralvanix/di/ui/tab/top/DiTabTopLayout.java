package org.ralvanix.di.ui.tab.top;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ralvanix.di.ui.tab.common.IDiTabLayout;

/**
 * A scrollable row of text tabs; the selected one is drawn bold in its tint colour.
 */
public class DiTabTopLayout extends HorizontalScrollView implements IDiTabLayout<DiTabTopInfo<?>> {

    private final LinearLayout container;
    private final List<DiTabTopInfo<?>> infoList = new ArrayList<>();
    private final List<OnTabSelectedListener<DiTabTopInfo<?>>> listeners = new ArrayList<>();
    private DiTabTopInfo<?> selectedInfo;

    public DiTabTopLayout(Context context) {
        this(context, null);
    }

    public DiTabTopLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiTabTopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void inflateInfo(List<DiTabTopInfo<?>> infos) {
        container.removeAllViews();
        infoList.clear();
        infoList.addAll(infos);
        selectedInfo = null;
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < infoList.size(); i++) {
            final DiTabTopInfo<?> info = infoList.get(i);
            TextView tab = new TextView(getContext());
            tab.setText(info.name);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(v -> onSelected(info));
            container.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            render(tab, info, false);
        }
    }

    @Override
    public void defaultSelected(DiTabTopInfo<?> defaultInfo) {
        onSelected(defaultInfo);
    }

    @Override
    public void addTabSelectedChangeListener(OnTabSelectedListener<DiTabTopInfo<?>> listener) {
        listeners.add(listener);
    }

    private void onSelected(DiTabTopInfo<?> nextInfo) {
        int index = infoList.indexOf(nextInfo);
        if (index < 0 || nextInfo == selectedInfo) {
            return;
        }
        DiTabTopInfo<?> prevInfo = selectedInfo;
        selectedInfo = nextInfo;
        for (int i = 0; i < container.getChildCount(); i++) {
            render((TextView) container.getChildAt(i), infoList.get(i), i == index);
        }
        View tab = container.getChildAt(index);
        // Brings the selected tab fully into view.
        smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        for (OnTabSelectedListener<DiTabTopInfo<?>> listener : new ArrayList<>(listeners)) {
            listener.onTabSelectedChange(index, prevInfo, nextInfo);
        }
    }

    private static void render(TextView tab, DiTabTopInfo<?> info, boolean selected) {
        Object color = selected ? info.tintColor : info.defaultColor;
        tab.setTextColor(color instanceof Integer ? (Integer) color : Color.BLACK);
        tab.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
