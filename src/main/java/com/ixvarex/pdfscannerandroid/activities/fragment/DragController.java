/*
 * Lets the user drag a RecyclerView item onto another. Touches are watched in
 * onInterceptTouchEvent until a drag starts; returning true from then on sends the rest of the
 * gesture to onTouchEvent, which moves the snapshot and reports the item under the finger. On lift
 * or cancel the overlay is hidden and the listener gets the from and to positions. setListener
 * must be called before a drag can start, and setEnableDrag(true) before the finger goes down.
 */
package com.ixvarex.pdfscannerandroid.activities.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drags an item of the RecyclerView onto another. A drag starts when a finger that went down on
 * an item while drag was enabled moves after being held for the long-press timeout; a snapshot of
 * the item then follows the finger in the overlay until the finger is lifted. Other touches reach
 * the items as before.
 */
public class DragController implements RecyclerView.OnItemTouchListener {

    public interface OnListener {
        void onDragStart(int position);

        void onDragging(int position);

        /**
         * to is RecyclerView.NO_POSITION when the gesture was cancelled or the finger was lifted
         * over no item.
         */
        boolean onDrop(int from, int to);
    }

    private final RecyclerView mRecyclerView;
    private final ImageView mOverlay;
    /**
     * Distance in pixels, scaled to the screen density, that a finger must travel to count as
     * moving.
     */
    private final int mTouchSlop;
    private final int mLongPressTimeout;
    private OnListener mListener;
    private boolean mEnableDrag;
    private boolean mIsDragging;
    /**
     * The item under the finger at down, or NO_POSITION when drag was disabled or no item was hit;
     * a drag can start only while this is set.
     */
    private int mFromPosition = RecyclerView.NO_POSITION;
    private float mDownX;
    private float mDownY;
    /**
     * The finger's offset inside the item at down time, so the snapshot stays under the same point
     * of the item it was grabbed by.
     */
    private float mOffsetX;
    private float mOffsetY;

    public DragController(Context context, RecyclerView recyclerView, ImageView overlay) {
        mRecyclerView = recyclerView;
        mOverlay = overlay;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setListener(OnListener listener) {
        mListener = listener;
    }

    public void setEnableDrag(boolean enableDrag) {
        mEnableDrag = enableDrag;
    }

    private int getPositionUnder(MotionEvent e) {
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        // NO_POSITION when the point falls between or beyond items.
        return child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFromPosition = mEnableDrag ? getPositionUnder(e) : RecyclerView.NO_POSITION;
                mDownX = e.getX();
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger must have been down at least the long-press timeout and be further
                // than the slop from where it went down. For example, with a 500 ms timeout and a
                // 24 px slop, a finger 30 px away at 600 ms starts a drag, while the same move at
                // 300 ms does not.
                if (mFromPosition != RecyclerView.NO_POSITION
                        && e.getEventTime() - e.getDownTime() >= mLongPressTimeout
                        && Math.hypot(e.getX() - mDownX, e.getY() - mDownY) > mTouchSlop) {
                    startDrag(e);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mFromPosition = RecyclerView.NO_POSITION;
                break;
        }
        // Once true, RecyclerView stops passing events to its children and sends them to
        // onTouchEvent instead.
        return mIsDragging;
    }

    private void startDrag(MotionEvent e) {
        View child = mRecyclerView.findViewHolderForAdapterPosition(mFromPosition).itemView;
        // A copy of the item at its current size; ARGB_8888 uses 4 bytes per pixel, so a 1080 by
        // 200 item takes about 864 KB.
        Bitmap snapshot = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(snapshot));
        mOverlay.setImageBitmap(snapshot);
        // Example: a down at (120, 300) on an item whose top-left is (100, 250) gives an offset of
        // (20, 50).
        mOffsetX = mDownX - child.getLeft();
        mOffsetY = mDownY - child.getTop();
        moveOverlay(e);
        mOverlay.setVisibility(View.VISIBLE);
        mIsDragging = true;
        mListener.onDragStart(mFromPosition);
    }

    private void moveOverlay(MotionEvent e) {
        // Adds the RecyclerView's own position to turn its touch coordinates into those of its
        // parent. With the list at (0, 80), offset (20, 50) and the finger at (200, 400), the
        // overlay goes to (180, 430).
        mOverlay.setX(mRecyclerView.getX() + e.getX() - mOffsetX);
        mOverlay.setY(mRecyclerView.getY() + e.getY() - mOffsetY);
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveOverlay(e);
                mListener.onDragging(getPositionUnder(e));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared first, so the next gesture starts in onInterceptTouchEvent
                // again.
                mIsDragging = false;
                mOverlay.setVisibility(View.GONE);
                // Drops the overlay's reference to the snapshot bitmap.
                mOverlay.setImageDrawable(null);
                int to = e.getActionMasked() == MotionEvent.ACTION_UP ? getPositionUnder(e) : RecyclerView.NO_POSITION;
                // The start position is saved and cleared before onDrop, so the listener always
                // sees the position the drag started from.
                int from = mFromPosition;
                mFromPosition = RecyclerView.NO_POSITION;
                mListener.onDrop(from, to);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
