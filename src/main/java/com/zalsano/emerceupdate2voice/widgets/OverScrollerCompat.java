/*
 * Each method forwards to the one OverScroller created in the constructor, so callers start a
 * fling or scroll, then poll computeScrollOffset on each frame and read getCurrX and getCurrY
 * until it returns false.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The scroller behind flings in zoomable views: a thin wrapper around OverScroller.
 */
public class OverScrollerCompat {

    private final OverScroller scroller;

    public OverScrollerCompat(Context context) {
        scroller = new OverScroller(context);
    }

    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    public int getCurrX() {
        return scroller.getCurrX();
    }

    public int getCurrY() {
        return scroller.getCurrY();
    }

    public float getCurrVelocity() {
        return scroller.getCurrVelocity();
    }

    public boolean isOverScrolled() {
        return scroller.isOverScrolled();
    }

    public boolean isFinished() {
        return scroller.isFinished();
    }

    /**
     * Passing true stops the animation where it is, and computeScrollOffset then returns false.
     */
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        scroller.startScroll(startX, startY, dx, dy);
    }

    /**
     * The min and max values bound where the fling may come to rest, and the scroller keeps its
     * position within them.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }
}
