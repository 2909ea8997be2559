package com.pelsavio.xfj.group;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface IMoveAndSwipeCallback {

    /**
     * Receives adapter positions of the dragged item and the item it is dropped onto.
     */
    void onMove(int srcPosition, int targetPosition);

    void onSwiped(int adapterPosition);

    /**
     * Called when a View is rendered during a swipe/move based on user interaction.
     */
    void onChildDraw(RecyclerView.ViewHolder viewHolder, float dX, float dY);

    /**
     * this view will do swipe animation
     */
    View getItemFrontView(RecyclerView.ViewHolder holder);
}
