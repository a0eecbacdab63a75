/*
 * Stand-in for the daimajia SwipeLayout: a small working replacement. A FrameLayout whose bottom
 * view (registered with addDrag) sits at its right edge; swiping the surface (the last other
 * child) to the left reveals it, and on release the layout snaps open when more than half of the
 * bottom view shows, else closed. In PullOut mode the bottom view slides in beside the surface; in
 * LayDown mode it lies still under it.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    public enum DragEdge {
        Right
    }

    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private View bottomView;
    /** How far the surface is moved left, from 0 (closed) to the bottom view's width (open). */
    private int offset;
    private int offsetAtDown;
    private float downX;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    /**
     * Only the right edge is known, so the view is the one revealed by a swipe to the left.
     */
    public void addDrag(DragEdge dragEdge, View bottomView) {
        this.bottomView = bottomView;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (bottomView == null || surface == null) {
            return;
        }
        int width = right - left;
        int bottomWidth = bottomView.getMeasuredWidth();
        offset = Math.min(offset, bottomWidth);
        int bottomLeft = showMode == ShowMode.PullOut ? width - offset : width - bottomWidth;
        bottomView.layout(bottomLeft, bottomView.getTop(), bottomLeft + bottomWidth, bottomView.getBottom());
        surface.layout(-offset, surface.getTop(), width - offset, surface.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (bottomView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                offsetAtDown = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bottomView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                offsetAtDown = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                setOffset(offsetAtDown + (int) (downX - event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setOffset(offset * 2 > bottomView.getMeasuredWidth() ? bottomView.getMeasuredWidth() : 0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void setOffset(int newOffset) {
        offset = Math.max(0, Math.min(newOffset, bottomView.getMeasuredWidth()));
        requestLayout();
    }

    private View getSurfaceView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != bottomView) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
