/*
 * Places radio-group children in a grid of four equal-width cells per row, centring each child
 * horizontally in its cell. A new row starts when the next cell would pass the right padding.
 * onMeasure first works out a natural width by flowing the children at their own widths, which is
 * used only when the width spec is not EXACTLY. The height always comes from getRowsHeight, which
 * repeats onLayout's cell placement so that measured and laid-out rows agree. Each row is as tall
 * as its tallest child including vertical margins.
 */
package org.ralvanix.di.ui.view.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class DiRadioGroup extends RadioGroup {
    private final static String TAG = "DiRadioGroup";

    public DiRadioGroup(Context context) {
        super(context);
    }

    public DiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取最大宽高及模式
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int wModel = MeasureSpec.getMode(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int hModel = MeasureSpec.getMode(heightMeasureSpec);

        //mRealWidth，mRealHeight是用来记录最大宽高，用来在非EXACTLY情况下确定布局宽高
        int mRealWidth = 0;
        int mRealHeight = 0;

        //测量子控件
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        //记录行宽、高
        int mLineWidth = 0;
        int mLineHeight = 0;
        //获取子View的数量
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {

            View childView = getChildAt(i);

            //得到子控件的宽高
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
            int childWidth = childView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            //换行情况，如果行宽度大于maxWdith，则换行
            if (mLineWidth + childWidth + getPaddingLeft() + getPaddingRight() >
                    maxWidth) {

                //记录最大行宽度
                mRealWidth = Math.max(mLineWidth, mRealWidth);
                //增高
                mRealHeight += mLineHeight;
                //新行的行高从该子View开始计算
                mLineHeight =
                        childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

                mLineWidth = childWidth;
                Log.d(TAG, "maxLineHeight:" + mLineHeight + ",maxWidth:" + mRealWidth);
            } else {
                mLineHeight = Math.max(mLineHeight, childHeight);

                mLineWidth = mLineWidth + childWidth;
            }

            //最后一行，因为最后一行没有机会比较，控件增高
            if (i == childCount - 1) {
                //mRealHeight 增加最后一行的高度
                mRealHeight += mLineHeight;
                //最大宽度
                mRealWidth = Math.max(mLineWidth, mRealWidth);
            }
        }
        //加上内边距
        mRealWidth += getPaddingLeft() + getPaddingRight();
        // With EXACTLY the given width wins; otherwise the flowed width including padding is used,
        // and the cells are then a quarter of that.
        int finalWidth = (wModel == MeasureSpec.EXACTLY) ? maxWidth : mRealWidth;
        // Overwrites the flowed height so that it matches the grid onLayout will build at
        // finalWidth.
        mRealHeight = getRowsHeight(finalWidth) + getPaddingTop() + getPaddingBottom();
        //根据测量模式重置控件的真实大小
        setMeasuredDimension(finalWidth,
                (hModel == MeasureSpec.EXACTLY) ? maxHeight : mRealHeight);
    }

    // Sum of the row heights when the children are placed in cells as onLayout places them.
    private int getRowsHeight(int width) {
        int childWidth = getChildWidth(width - getPaddingLeft() - getPaddingRight(), 4);
        int startX = getPaddingLeft();
        int height = 0;
        int oneHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Same wrap test as onLayout: at 400 px with no padding or margins, cells are 100 px,
            // so children at startX 0, 100, 200 and 300 fit (300 + 100 is not over 400), and the
            // fifth, at 400, starts a new row.
            if (startX + childWidth + lp.leftMargin + lp.rightMargin + getPaddingRight() > width) {
                startX = getPaddingLeft();
                // The finished row adds its tallest height, and the wrapping child opens the new
                // row's height.
                height += oneHeight;
                oneHeight = childHeight;
            } else {
                oneHeight = Math.max(oneHeight, childHeight);
            }
            startX += lp.leftMargin + childWidth + lp.rightMargin;
        }
        // The last row is never closed inside the loop, so its height is added here; with no
        // children both values are 0.
        return height + oneHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childCount = getChildCount();
        int startX = getPaddingLeft();
        int startY = getPaddingTop();
        // The cell width is a quarter of the width inside the padding: for 400 px without padding
        // each cell is 100 px.
        int childWidth=getChildWidth(getWidth() - getPaddingLeft() - getPaddingRight(), 4);
        int oneHeight=0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams)
                    child.getLayoutParams();

            //换行
            if ((startX + childWidth + lp.leftMargin +
                    lp.rightMargin + getPaddingRight()) > (r - l)) {

                startX = getPaddingLeft();
                // Moving down by the previous row's tallest child keeps rows from overlapping when
                // child heights differ.
                startY += oneHeight;

                oneHeight =
                        getChildAt(i).getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }else {
                oneHeight= Math.max(oneHeight, getChildAt(i).getMeasuredHeight() +
                        lp.topMargin + lp.bottomMargin);
            }

            //确定子View的位置
            int left = startX + lp.leftMargin+(childWidth-child.getMeasuredWidth())/2;
            int top = startY + lp.topMargin;
            int right = left + child.getMeasuredWidth();
            int bottom = top + child.getMeasuredHeight();


            //View布局
            child.layout(left, top, right, bottom);
            // Advances by the full cell plus margins, whatever the child's own width, so every row
            // keeps the same column positions.
            startX += lp.leftMargin + childWidth + lp.rightMargin;
        }
    }
    //按列数平分的每个子控件宽度
    private int getChildWidth(int width, int spanCount) {
        // Integer division drops the remainder: 402 px over four columns gives 100 px cells and
        // leaves 2 px unused.
        return width / spanCount;
    }
}
