package com.zalsano.emerceupdate2voice.widgets.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the wheel pickers: holds the adapter, the current item and the scroll state. Dragging
 * moves the items, a fling keeps them turning, and when the wheel stops it settles on the nearest
 * item and tells the scrolling listeners. Subclasses lay out and draw the items along their axis.
 */
public abstract class AbstractWheel extends View {

    private static final int SETTLE_DURATION = 300;

    protected AbstractWheelTextAdapter viewAdapter;
    protected int currentItem;
    /**
     * How far the items are moved from their rest position, less than half an item; positive
     * towards the earlier items.
     */
    protected int scrollingOffset;

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private int lastScrollY;
    private boolean scrollingPerformed;
    private boolean settling;

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            boolean running = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (running && !scroller.isFinished()) {
                postDelayed(this, 16);
            } else if (settling || scrollingOffset == 0) {
                settling = false;
                finishScrolling();
            } else {
                settle();
            }
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int range = getItemsCount() * getItemDimension();
                lastScrollY = 0;
                startScrolling();
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -range, range);
                post(animationStep);
                return true;
            }
        });
    }

    /**
     * Height of one item, at least 1.
     */
    protected abstract int getItemDimension();

    protected int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    /**
     * Shows the adapter's items, starting at the first.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        stopAnimation();
        viewAdapter = adapter;
        currentItem = 0;
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to the item at index, kept within the items.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        stopAnimation();
        currentItem = Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    /**
     * Moves the items by delta pixels, changing the current item each time the movement passes
     * half an item; the wheel stops at the first and the last item.
     */
    private void doScroll(int delta) {
        int itemSize = getItemDimension();
        int count = getItemsCount();
        scrollingOffset += delta;
        int position = currentItem - scrollingOffset / itemSize;
        int rest = scrollingOffset % itemSize;
        if (rest > itemSize / 2) {
            position--;
            rest -= itemSize;
        } else if (rest < -itemSize / 2) {
            position++;
            rest += itemSize;
        }
        if (position < 0 || (position == 0 && rest > 0)) {
            position = 0;
            rest = 0;
            scroller.forceFinished(true);
        } else if (position > count - 1 || (position == count - 1 && rest < 0)) {
            position = count - 1;
            rest = 0;
            scroller.forceFinished(true);
        }
        currentItem = position;
        scrollingOffset = rest;
        invalidate();
    }

    /**
     * Brings the nearest item to rest in the middle, then ends the scrolling.
     */
    private void settle() {
        if (scrollingOffset == 0) {
            finishScrolling();
            return;
        }
        settling = true;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_DURATION);
        post(animationStep);
    }

    private void stopAnimation() {
        scroller.forceFinished(true);
        removeCallbacks(animationStep);
        settling = false;
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }
}
