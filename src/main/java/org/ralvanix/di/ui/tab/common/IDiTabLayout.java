package org.ralvanix.di.ui.tab.common;

import java.util.List;

/**
 * A row of tabs made from a list of tab infos.
 *
 * @param <D> the tab info type
 */
public interface IDiTabLayout<D> {

    void inflateInfo(List<D> infoList);

    void defaultSelected(D defaultInfo);

    void addTabSelectedChangeListener(OnTabSelectedListener<D> listener);

    interface OnTabSelectedListener<D> {
        void onTabSelectedChange(int index, D prevInfo, D nextInfo);
    }
}
