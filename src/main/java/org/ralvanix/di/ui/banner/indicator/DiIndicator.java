package org.ralvanix.di.ui.banner.indicator;

import android.view.View;

public interface DiIndicator<T extends View>  {

    /**
     * 初始化
     */
    void onInflate(int pointCount);

    /**
     * 页选择的位置变化
     * @param pos 位置
     * @param positionOffset 偏移量
     */
    void onPointChange(int pos, int positionOffset);


    /**
     * Returns the view that hosts the indicator so callers can attach it to a parent.
     */
    T get();

}
