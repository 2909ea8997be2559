/*
 * Shows a horizontal row of rectangular page dots, one ImageView per page, centred at the bottom
 * of this FrameLayout. onInflate rebuilds the row and gives only the first dot the selected
 * drawable. onPointChange then walks that same row, read back as child 0, and swaps each dot's
 * drawable so that only the dot at the given position looks selected. onInflate must therefore run
 * with a positive count before onPointChange is called.
 */
package org.ralvanix.di.ui.banner.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.ralvanix.di.library.util.DiDisplayUtil;
import org.ralvanix.di.ui.R;

/**
 * 矩形小圆点
 */
public class DiRectIndicator extends FrameLayout implements DiIndicator<FrameLayout>{
    //圆点未选中的状态
    private int mRectNormal = R.drawable.shape_rect_normal;
    //圆点所选中的状态
    private int mRectSelected = R.drawable.shape_rect_select;

    /**
     * Field initializers run after the FrameLayout constructor, so getContext() is already set
     * here. These values become each dot's margins: 10dp on each side, so neighbouring dots sit
     * 20dp apart.
     */
    private int mRectLeftRightPadding = DiDisplayUtil.dp2px(10,getContext().getResources());
    private int mRectTopBottomPadding = DiDisplayUtil.dp2px(3,getContext().getResources());
    private static final int VWC = ViewGroup.LayoutParams.WRAP_CONTENT;
    public DiRectIndicator(Context context) {
        this(context,null);
    }

    public DiRectIndicator(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DiRectIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflate(int pointCount) {
        // Clearing first lets a repeated call replace the old row instead of stacking a second
        // one. A count of zero or less leaves the indicator empty.
        removeAllViews();
        if(pointCount <= 0){
            return ;
        }
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        //设置圆点
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(VWC,VWC);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(mRectLeftRightPadding, mRectTopBottomPadding, mRectLeftRightPadding, mRectTopBottomPadding);
        for (int i = 0;i < pointCount;i ++){
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(lp);
            if(i == 0 ){
                imageView.setImageResource(mRectSelected);
            }else {
                imageView.setImageResource(mRectNormal);
            }
            container.addView(imageView);
        }

        LayoutParams containerLp = new LayoutParams(VWC, VWC);
        containerLp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        addView(container,containerLp);
    }

    @Override
    public void onPointChange(int pos, int positionOffset) {
        //获取到 矩形容器
        ViewGroup container = (ViewGroup) this.getChildAt(0);
        // Every dot is reset on each call, so only the dot at pos ends up selected; a pos outside
        // the row leaves all of them normal.
        for (int i=0;i<container.getChildCount();i++){
            ImageView childItem = (ImageView) container.getChildAt(i);
            if (i == pos){
                childItem.setImageResource(mRectSelected);
            }else {
                childItem.setImageResource(mRectNormal);
            }
            //图片切换后重新布局
            childItem.requestLayout();
        }
    }

    @Override
    public FrameLayout get() {
        return this;
    }
}
