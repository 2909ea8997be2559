/*
 * Connects the project's ItemTouchHelper callback to an IMoveAndSwipeCallback listener. It allows
 * vertical dragging and left swipes. It passes moves and swipes on as adapter positions, and each
 * frame's draw offsets together with the view holder. It also asks the listener for the view that
 * the swipe animation moves. Every forwarding step checks for a listener first, so none has to be
 * set.
 */
package com.pelsavio.xfj.group;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.xfj.ui.view.helper.ItemTouchHelper;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private IMoveAndSwipeCallback iMoveAndSwipeCallback;

    public ItemTouchHelperCallback() {
    }

    public void setIMoveAndSwipeCallback(IMoveAndSwipeCallback iMoveAndSwipeCallback) {
        this.iMoveAndSwipeCallback = iMoveAndSwipeCallback;
    }

    /**
     * get item view flag
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //允许上下拖动，向左侧滑
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.LEFT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * item view to move
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
        if (iMoveAndSwipeCallback != null) {
            iMoveAndSwipeCallback.onMove(srcViewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
        }
        // Returns true even when no listener is set, so the helper treats each move as accepted.
        return true;
    }

    /**
     * item view swiped
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        if (iMoveAndSwipeCallback != null) {
            iMoveAndSwipeCallback.onSwiped(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        //只在纯上下拖动时执行默认绘制
        if (dY != 0 && dX == 0) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        if (iMoveAndSwipeCallback != null) {
            iMoveAndSwipeCallback.onChildDraw(viewHolder, dX, dY);
        }
    }

    @Override
    public View getItemFrontView(RecyclerView.ViewHolder holder) {
        if (iMoveAndSwipeCallback != null) {
            return iMoveAndSwipeCallback.getItemFrontView(holder);
        }
        // Returns null when no listener is set.
        return null;
    }
}
