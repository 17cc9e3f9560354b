/*
 * Makes a view draggable by touch and keeps it inside the area of a second view. Each gesture
 * starts by reading the dragged view's position on the first down. Each move then adds the
 * finger's offset from the down point, clamps the result to the bounds view and applies it.
 * Lifting the tracked finger hands tracking to another finger. Every event also goes through a
 * gesture detector whose tap callbacks consume taps.
 */
package com.elvalio.revechatsdk.ui;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public final class DragTouchListener implements View.OnTouchListener {

    GestureDetectorCompat gestureDetector;
    Activity activity;
    private float downX;
    private float downY;
    private float posX;
    private float posY;
    private int pointerId = -1;
    private View draggedView = null;
    private boolean dragEnabled;
    private final Context context;
    private View boundsView;
    /**
     * The four limits are recomputed on every move from the bounds view's current position and
     * size, so they follow layout changes.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    /**
     * Dragging is enabled from construction; the dragged view must be non-null, since a down event
     * reads its position.
     */
    public DragTouchListener(Context context, Activity activity, View draggedView,
                             View boundsView) {
        this.draggedView = draggedView;
        this.dragEnabled = true;
        this.context = context;
        this.boundsView = boundsView;
        gestureDetector = new GestureDetectorCompat(this.context, new TapConsumer());
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector sees every event, but its result is ignored; this listener returns true
        // regardless.
        gestureDetector.onTouchEvent(motionEvent);

        if (dragEnabled) {

            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = motionEvent.getPointerId(0);
                    float x = motionEvent.getX(pointerId);
                    float y = motionEvent.getY(pointerId);
                    downX = x;
                    downY = y;
                    // posX and posY are zero only before the first gesture or after ACTION_UP
                    // resets them, so a new gesture starts from the view's real position.
                    if (posX == 0) {
                        posX = draggedView.getX();
                    }
                    if (posY == 0) {
                        posY = draggedView.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the position here makes the next ACTION_DOWN re-read the view's
                    // coordinates rather than reuse stale ones.
                    downX = downY = posX = posY = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    final int pointerIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = motionEvent.getPointerId(pointerIndex);
                    // When the lifted finger is the tracked one, tracking moves to the other
                    // pointer (index 1 if index 0 lifted, else 0). The down point is rebased to
                    // that pointer so the view does not jump.
                    if (pointerId == this.pointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        this.pointerId = motionEvent.getPointerId(newPointerIndex);
                        downX = motionEvent.getX(newPointerIndex);
                        downY = motionEvent.getY(newPointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int pointerIndex_move = motionEvent.findPointerIndex(this.pointerId);
                    final float currentX = motionEvent.getX(pointerIndex_move);
                    final float currentY = motionEvent.getY(pointerIndex_move);
                    // The offset from the down point is added to the stored position; downX and
                    // downY are not updated here.
                    float distanceX = currentX - downX;
                    float distanceY = currentY - downY;
                    posX += distanceX;
                    posY += distanceY;

                    // Keep the dragged view inside the bounds view
                    try {
                        minX = boundsView.getX();
                        minY = boundsView.getY();
                        // Example: bounds at x=0 and 1000 wide with a 200-wide dragged view give
                        // maxX = 800, so posX 850 is clamped to 800.
                        maxX = minX + boundsView.getWidth() - draggedView.getWidth();
                        maxY = minY + boundsView.getHeight() - draggedView.getHeight();

                        if (posX < minX) {
                            posX = minX;
                        }
                        if (posX > maxX) {
                            posX = maxX;
                        }
                        if (posY < minY) {
                            posY = minY;
                        }
                        if (posY > maxY) {
                            posY = maxY;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    draggedView.setX(posX);
                    draggedView.setY(posY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.pointerId = -1;
                    break;
                default:
                    break;
            }
        }

        // Returning true consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Both tap callbacks return true, marking double taps and confirmed single taps as handled.
     */
    final class TapConsumer extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }
    }
}
