/*
 * Supplies a ViewPager's banner pages. Every instantiateItem inflates a fresh page from the
 * layout, wraps it in a HiBannerViewHolder, lets the IBindAdapter fill it from the matching data
 * item and adds it to the container. destroyItem removes the page again, and the page view serves
 * as its own key object.
 */
package org.ralvanix.di.ui.banner.core;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of a banner: each page is inflated from one layout and filled by an
 * {@link IBindAdapter}.
 */
public class DiBannerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Kept as given, not copied; after changing it, callers must call notifyDataSetChanged. A null
     * list becomes an empty one, which gives zero pages.
     */
    private final List<? extends DiBannerMo> data;
    private final int layoutResId;
    private final IBindAdapter bindAdapter;

    public DiBannerAdapter(Context context, List<? extends DiBannerMo> data, int layoutResId, IBindAdapter bindAdapter) {
        this.context = context;
        this.data = data != null ? data : new ArrayList<DiBannerMo>();
        this.layoutResId = layoutResId;
        this.bindAdapter = bindAdapter;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(layoutResId, container, false);
        // A new holder for every page instantiation; nothing is recycled between pages.
        HiBannerViewHolder holder = new HiBannerViewHolder(view);
        if (bindAdapter != null) {
            bindAdapter.onBind(holder, data.get(position), position);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Holds the root view of one page and remembers the child views found in it.
     */
    public static class HiBannerViewHolder {
        public final View rootView;
        private final SparseArray<View> views = new SparseArray<>();

        public HiBannerViewHolder(View rootView) {
            this.rootView = rootView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(int id) {
            // Found views are cached by id. An id that isn't found is not cached and is searched
            // again next time. The cast is unchecked, so a wrong target type fails where the
            // result is assigned.
            View view = views.get(id);
            if (view == null) {
                view = rootView.findViewById(id);
                if (view != null) {
                    views.put(id, view);
                }
            }
            return (V) view;
        }
    }
}
