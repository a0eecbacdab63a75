/*
 * Draws up to seven rows per frame, the current item and three items on each side, all shifted by
 * the base class's scrollingOffset, so rows sliding in at the edges are drawn before they fully
 * arrive. The item height is measured once from item 0 and cached in itemHeight; setViewAdapter
 * clears that cache and the reused row views before handing the adapter to the base class.
 * onMeasure asks for five rows' height plus padding.
 */
package com.zalsano.emerceupdate2voice.widgets.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalsano.emerceupdate2voice.R;

/**
 * Vertical wheel: shows the current item in the middle between two lines, with the neighbouring
 * items above and below it, and is turned by dragging up or down.
 */
public class WheelVerticalView extends AbstractWheel {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint linePaint = new Paint();
    /**
     * Item views reused from one drawing to the next, one per row on screen.
     */
    private final View[] rowViews = new View[VISIBLE_ITEMS + 2];
    private int itemHeight;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getResources().getColor(R.color.widget_wheel_line));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        itemHeight = 0;
        for (int i = 0; i < rowViews.length; i++) {
            rowViews[i] = null;
        }
        super.setViewAdapter(adapter);
    }

    @Override
    protected int getItemDimension() {
        if (itemHeight == 0) {
            if (getItemsCount() > 0) {
                // Item 0 stands for every row, so items of other heights are still drawn at this
                // height.
                View item = viewAdapter.getItem(0, null, null);
                item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = item.getMeasuredHeight();
            }
            // With no items, or an item measuring 0, the height falls back to 40 dp, keeping it
            // positive for the base class's division by the item size.
            if (itemHeight <= 0) {
                itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            }
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getItemDimension() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemSize = getItemDimension();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Top of the middle row, centred in the padded height: a 200 pixel content height with 40
        // pixel items gives paddingTop + 80.
        float centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemSize) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        int count = getItemsCount();
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            // The slot maps i from -3..3 to 0..6, so each screen row reuses its own cached view.
            int slot = i + half;
            View view = viewAdapter.getItem(index, rowViews[slot], null);
            rowViews[slot] = view;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemSize);
            canvas.save();
            canvas.translate(getPaddingLeft(), centerTop + i * itemSize + scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(getPaddingLeft(), centerTop, getPaddingLeft() + width, centerTop, linePaint);
        canvas.drawLine(getPaddingLeft(), centerTop + itemSize, getPaddingLeft() + width, centerTop + itemSize, linePaint);
    }
}
