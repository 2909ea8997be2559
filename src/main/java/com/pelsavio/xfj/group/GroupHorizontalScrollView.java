/*
 * Fills a horizontal scroll view from an adapter. Its first child must be a LinearLayout, and
 * initData appends one view per adapter item into it.
 */
package com.pelsavio.xfj.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class GroupHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout mContainer;

    public GroupHorizontalScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取容器
        mContainer=(LinearLayout) getChildAt(0);
    }

    /**
     * Looks up the container again here, so this works even before the first measure pass. Each
     * view is created with no recycled view and is added after any children already present.
     */
    public void initData(GroupHorizontalScrollViewAdapter mAdapter){

        //获取容器
        mContainer=(LinearLayout) getChildAt(0);

        int cCount=mAdapter.getCount();
        for(int i=0;i<cCount;i++){
            View view=mAdapter.getView(i,null,mContainer);
            mContainer.addView(view);
        }
    }
}
