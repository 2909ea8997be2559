/*
 * Holds the refresh layout, recycler view and adapter, all wired in onViewCreated, and one page
 * number shared by pull-to-refresh and load-more. A refresh resets pageIndex to 1 and blocks
 * load-more until its result arrives. Load-more advances pageIndex before calling back.
 * finishRefresh then settles the page number and the adapter from the result. enableLoadMore works
 * only after onViewCreated, because recyclerView is null before it.
 */
package com.pelsavio.common.ui.component;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.common.R;

import java.util.List;

import org.ralvanix.di.ui.item.DiAdapter;
import org.ralvanix.di.ui.item.DiDataItem;
import org.ralvanix.di.ui.recyclerview.DiRecyclerView;
import org.ralvanix.di.ui.refresh.DiRefresh;
import org.ralvanix.di.ui.refresh.DiRefreshLayout;
import org.ralvanix.di.ui.refresh.DiTextOverView;

import kotlin.Unit;

/**
 * A fragment showing one paged list: pull down reloads page 1, scrolling near the end asks for
 * the next page. Subclasses load the page {@link #pageIndex} and hand the result to
 * {@link #finishRefresh}.
 */
public abstract class DiAbsListFragment extends DiBaseFragment implements DiRefresh.HiRefreshListener {

    /** How many items before the end the next page is asked for. */
    private static final int PREFETCH_SIZE = 5;

    /** The page being loaded, from 1. */
    protected int pageIndex = 1;
    /**
     * These four stay null until onViewCreated runs.
     */
    protected DiAdapter hiAdapter;
    protected DiRefreshLayout refreshLayout;
    protected DiRecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /** Whether page 1 is being reloaded: no next page is asked for until it is in. */
    private boolean refreshing;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fragment_list must hold views with these IDs; otherwise these fields are null and the
        // calls below throw.
        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout.setRefreshOverView(new DiTextOverView(requireContext()));
        refreshLayout.setRefreshListener(this);
        // Built before the adapter is attached; override createLayoutManager to lay the list out
        // differently.
        layoutManager = createLayoutManager();
        hiAdapter = new DiAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(hiAdapter);
    }

    public DiAdapter getHiAdapter() {
        return hiAdapter;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    /**
     * Asks for the next page through the callback when the list is scrolled near its end; the
     * page number is advanced first. While page 1 is reloaded the load waits for it to end.
     */
    public void enableLoadMore(Runnable callback) {
        // Example: page 2 is shown and the user scrolls near the end, so pageIndex becomes 3 and
        // callback loads page 3. If page 3 comes back empty, finishRefresh steps back to 2, so the
        // next scroll asks for page 3 again.
        recyclerView.enableLoadMore(PREFETCH_SIZE, () -> {
            // pageIndex is left alone, so no next-page result can land on a list that page 1 is
            // about to replace.
            if (refreshing) return Unit.INSTANCE;
            pageIndex++;
            callback.run();
            return Unit.INSTANCE;
        });
    }

    @Override
    public boolean enableRefresh() {
        return true;
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        refreshing = true;
        recyclerView.loadFinished(false);
    }

    /**
     * Ends a refresh or a load of the next page. Page 1 replaces the list, later pages are added
     * to it; an empty later page steps the page number back.
     */
    public void finishRefresh(@Nullable List<? extends DiDataItem<?, ? extends RecyclerView.ViewHolder>> dataItems) {
        // A null list and an empty list both count as failure.
        boolean success = dataItems != null && !dataItems.isEmpty();
        // Page 1 always ends the refresh and clears refreshing, even on failure, so load-more
        // works again; a failed page 1 keeps the old items.
        if (pageIndex == 1) {
            refreshing = false;
            refreshLayout.refreshFinished();
            if (success) {
                hiAdapter.clearItems();
                hiAdapter.addItems(dataItems, true);
            }
        } else if (success) {
            hiAdapter.addItems(dataItems, true);
        } else {
            pageIndex--;
        }
        // Runs on every path and reports whether new items arrived.
        recyclerView.loadFinished(success);
    }
}
