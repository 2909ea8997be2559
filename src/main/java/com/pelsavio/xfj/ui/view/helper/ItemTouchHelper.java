/*
 * The callback tells the helper when a swipe starts, through the mHelper link set by the helper's
 * constructor. The helper records that row as open and closes any other first. A touch listener on
 * the attached RecyclerView checks each new gesture against the open row, and when it closes the
 * row it claims the gesture. Closing asks the callback to draw the row at zero offset.
 */
package com.pelsavio.xfj.ui.view.helper;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to sort and swipe to open a row's menu. A swiped row is not removed: the callback keeps
 * its front view slid aside so that the menu behind it shows. The row stays open until a touch
 * lands anywhere but on that menu, which slides the front view back and takes the touch.
 */
public class ItemTouchHelper extends androidx.recyclerview.widget.ItemTouchHelper {

    private final Callback mCallback;
    @Nullable
    private RecyclerView mRecyclerView;
    /**
     * The row last swiped, whose menu may be open.
     */
    @Nullable
    private RecyclerView.ViewHolder mPreOpened;

    /**
     * Returning true claims the whole gesture, so the tap that closes a row reaches no row beneath
     * it.
     */
    private final RecyclerView.OnItemTouchListener mCloseListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN || mPreOpened == null) {
                return false;
            }
            View itemView = mPreOpened.itemView;
            View front = mCallback.getItemFrontView(mPreOpened);
            if (front == null) {
                front = itemView;
            }
            // The front is already back at rest, so nothing is open: forget the row and let the
            // touch through.
            if (front.getTranslationX() == 0) {
                mPreOpened = null;
                return false;
            }
            // A touch on the uncovered menu of the open row goes to the menu
            float x = e.getX() - itemView.getLeft();
            float y = e.getY() - itemView.getTop();
            boolean inRow = x >= 0 && x < itemView.getWidth() && y >= 0 && y < itemView.getHeight();
            float frontLeft = front.getTranslationX();
            // Adds the left of each parent between the front and the row, giving the front's left
            // edge in row coordinates. With the front translated by -120 in a container at 0, a
            // touch at width - 60 falls on the menu and passes through.
            for (View v = front; v != itemView && v.getParent() instanceof View; v = (View) v.getParent()) {
                frontLeft += v.getLeft();
            }
            boolean onFront = x >= frontLeft && x < frontLeft + front.getWidth();
            if (inRow && !onFront) {
                return false;
            }
            close();
            return true;
        }
    };

    public ItemTouchHelper(@NonNull Callback callback) {
        super(callback);
        mCallback = callback;
        // Links the callback to this helper, so a callback serves one helper at a time.
        callback.mHelper = this;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mCloseListener);
        }
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // A row open in the old RecyclerView is forgotten, not closed.
        mPreOpened = null;
        if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(mCloseListener);
        }
    }

    /**
     * Draws the open row at rest through the callback, as the end of a swipe back would.
     */
    private void close() {
        RecyclerView.ViewHolder holder = mPreOpened;
        mPreOpened = null;
        if (holder != null && mRecyclerView != null) {
            // The fresh Canvas is never shown, so only what the callback does to the views, such
            // as resetting translation, takes effect.
            mCallback.onChildDraw(new Canvas(), mRecyclerView, holder, 0f, 0f, ACTION_STATE_SWIPE, false);
        }
    }

    void onSwipeStarted(@NonNull RecyclerView.ViewHolder holder) {
        // Keeps at most one row open.
        if (mPreOpened != null && mPreOpened != holder) {
            close();
        }
        mPreOpened = holder;
    }

    public abstract static class Callback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

        @Nullable
        ItemTouchHelper mHelper;

        /**
         * The part of the row that slides on a swipe; null stands for the whole row.
         */
        public View getItemFrontView(RecyclerView.ViewHolder holder) {
            return null;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Drags are not reported, and neither is the idle state with its null holder.
            if (actionState == ACTION_STATE_SWIPE && viewHolder != null && mHelper != null) {
                mHelper.onSwipeStarted(viewHolder);
            }
        }
    }
}
