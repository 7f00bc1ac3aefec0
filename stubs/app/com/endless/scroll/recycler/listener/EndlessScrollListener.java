package com.endless.scroll.recycler.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for the endless-scroll helper library the app was built with, which no registry
 * serves. It watches a RecyclerView's scrolling and calls onLoadMore once the last visible item
 * comes within visibleThreshold items of the end, once for each list length.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final int visibleThreshold;
    private final RecyclerView.LayoutManager layoutManager;
    private int calledAtCount = -1;

    public EndlessScrollListener(int visibleThreshold, RecyclerView.LayoutManager layoutManager) {
        this.visibleThreshold = visibleThreshold;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (totalItemCount != calledAtCount && lastVisible + visibleThreshold >= totalItemCount) {
            calledAtCount = totalItemCount;
            onLoadMore(totalItemCount);
        }
    }

    /** Asked for the next page; totalItemCount is the number of items loaded so far. */
    public abstract void onLoadMore(int totalItemCount);
}
