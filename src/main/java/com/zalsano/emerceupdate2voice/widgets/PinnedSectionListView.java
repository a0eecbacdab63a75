package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;

/**
 * ListView that keeps the header of the section at the top pinned over the list, pushed up by the
 * next header as it arrives, with a short shadow below it in the shadow colour. Its adapter tells
 * which view types are pinned headers.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by adapters whose header rows should be pinned.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private GradientDrawable shadow;
    private int shadowHeight;
    private ListAdapter observedAdapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearPinned();
        }

        @Override
        public void onInvalidated() {
            clearPinned();
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowHeight = (int) getResources().getDimension(R.dimen.widget_pinned_shadow);
        setShadowColor(Color.GRAY);
    }

    /**
     * Colour the shadow below the pinned header starts with; it fades out downwards.
     */
    public void setShadowColor(int color) {
        shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color & 0x80ffffff, color & 0x00ffffff});
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(observer);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        clearPinned();
        super.setAdapter(adapter);
    }

    private void clearPinned() {
        pinnedView = null;
        pinnedPosition = -1;
        invalidate();
    }

    /**
     * Position of the pinned header row at or above position, or -1.
     */
    private int findHeaderAbove(PinnedSectionListAdapter adapter, int position) {
        for (int i = position; i >= 0; i--) {
            if (adapter.isItemViewTypePinned(adapter.getItemViewType(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!(observedAdapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) observedAdapter;
        int first = getFirstVisiblePosition();
        int header = first < adapter.getCount() ? findHeaderAbove(adapter, first) : -1;
        // A header that is itself the first row and still fully in place needs no pinned copy.
        if (header == -1 || (header == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (header != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(header, pinnedView, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
            pinnedPosition = header;
        }
        int height = pinnedView.getMeasuredHeight();
        // The next header pushes the pinned one up as it reaches it.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        shadow.setBounds(0, height, pinnedView.getWidth(), height + shadowHeight);
        shadow.draw(canvas);
        canvas.restore();
    }
}
