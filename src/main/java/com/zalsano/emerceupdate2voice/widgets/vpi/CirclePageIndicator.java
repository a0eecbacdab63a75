/*
 * Draws one dot per page of a ViewPager and fills the dot of the selected page. setViewPager
 * registers the view as that pager's page-change listener. Each page callback is passed on to the
 * optional listener, and a selection or scroll-state change redraws the view. In cyclic mode with
 * more than two adapter items, the first and last items count as copies: they get no dot and stand
 * for the last and first real pages. Measuring and drawing use the same geometry: dots of diameter
 * 2r spaced r apart.
 */
package com.zalsano.emerceupdate2voice.widgets.vpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zalsano.emerceupdate2voice.R;

/**
 * Row of dots under a ViewPager, one per page, the current page's dot filled in the fill colour.
 * For a cyclic pager (see CyclicViewPagerAdapter) the two copy pages at the ends get no dot of
 * their own and count as the pages they copy. Page changes are passed on to the listener set with
 * setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private boolean cyclic;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen.widget_indicator_radius);
        pagePaint.setColor(getResources().getColor(R.color.widget_indicator_page));
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so that pager no longer drives this view; the new pager
        // must be non-null because it is dereferenced right after.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // The dot count, and with it the measured width, depends on the adapter, so layout is
        // redone as well as the drawing.
        requestLayout();
        invalidate();
    }

    public void setCyclicPager(boolean cyclic) {
        this.cyclic = cyclic;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Needs more than two items, so a cyclic pager with one or two items shows every item as a
     * dot; callers must already know that viewPager and its adapter are non-null.
     */
    private boolean hasCopies() {
        return cyclic && viewPager.getAdapter().getCount() > 2;
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        int count = viewPager.getAdapter().getCount();
        return hasCopies() ? count - 2 : count;
    }

    private int getCurrentPage() {
        int current = viewPager.getCurrentItem();
        if (!hasCopies()) {
            return current;
        }
        int pages = getPageCount();
        // Example: 5 adapter items give 3 pages; item 0 maps to page 2, item 4 to page 0, and
        // items 1 to 3 to pages 0 to 2.
        return current == 0 ? pages - 1 : current > pages ? 0 : current - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pages = getPageCount();
        // Example with 3 pages, r = 4 and no padding: 24 for the dots plus 8 for the two gaps plus
        // 1 gives 33 px, the extra pixel covering the truncating cast.
        int width = (int) (getPaddingLeft() + getPaddingRight() + pages * 2 * radius + Math.max(0, pages - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pages = getPageCount();
        if (pages == 0) {
            return;
        }
        // Dots are 2r wide with r between them, centred in the view.
        float total = pages * 2 * radius + (pages - 1) * radius;
        // This is the centre of the first dot; each following centre is 3r further right, one
        // diameter plus one gap.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = getCurrentPage();
        for (int i = 0; i < pages; i++) {
            canvas.drawCircle(left + i * 3 * radius, cy, radius, i == current ? fillPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws so the filled dot follows the newly selected page.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        invalidate();
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
