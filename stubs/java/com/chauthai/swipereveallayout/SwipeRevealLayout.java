// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout from swipe-reveal-layout (not
// served by any Maven registry). Written from the app's callers (EmailCursorAdapter) and
// ViewBinderHelper.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two children: the secondary view first (behind, give it layout_gravity="end" to sit on
 * the right), the main view second (on top, with an opaque background). Swiping the main view to
 * the left reveals the secondary view; on release the main view opens fully when it was dragged
 * past half of the secondary view's width, else it closes.
 */
public class SwipeRevealLayout extends FrameLayout {
    private static final int ANIMATION_MILLIS = 200;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;
    private boolean opened;
    private DragStateChangeListener dragStateChangeListener;

    /** Told where the layout settles (opened or closed); ViewBinderHelper keeps that per row. */
    interface DragStateChangeListener {
        void onDragStateChanged(boolean opened);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Slides the main view back over the secondary view.
     */
    public void close(boolean animation) {
        moveMainTo(false, animation);
    }

    /**
     * Slides the main view aside, revealing the secondary view.
     */
    public void open(boolean animation) {
        moveMainTo(true, animation);
    }

    public boolean isOpened() {
        return opened;
    }

    void setDragStateChangeListener(DragStateChangeListener listener) {
        dragStateChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStarted(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStarted(event)) {
                    float translation = downTranslation + event.getX() - downX;
                    getMainView().setTranslationX(Math.max(-getSecondaryWidth(), Math.min(0, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean open = -getMainView().getTranslationX() > getSecondaryWidth() / 2f;
                    moveMainTo(open, true);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downTranslation = getMainView().getTranslationX();
        dragging = false;
    }

    // A drag starts once the finger has moved sideways past the touch slop, more than up or down.
    // From then on the list around this layout may no longer take the gesture.
    private boolean checkDragStarted(MotionEvent event) {
        if (!dragging) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                dragging = true;
                getMainView().animate().cancel();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    // Before the first layout the secondary view has no width yet; onLayout then puts the main
    // view where the state says.
    private void moveMainTo(boolean open, boolean animation) {
        opened = open;
        if (dragStateChangeListener != null) {
            dragStateChangeListener.onDragStateChanged(open);
        }
        if (getChildCount() < 2) {
            return;
        }
        float translation = open ? -getSecondaryWidth() : 0;
        View main = getMainView();
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(translation).setDuration(ANIMATION_MILLIS);
        } else {
            main.setTranslationX(translation);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2 && !dragging) {
            getMainView().animate().cancel();
            getMainView().setTranslationX(opened ? -getSecondaryWidth() : 0);
        }
    }

    private View getMainView() {
        return getChildAt(1);
    }

    private int getSecondaryWidth() {
        return getChildAt(0).getWidth();
    }
}
