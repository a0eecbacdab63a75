package com.zalsano.emerceupdate2voice.adapters.sectionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a header row before each run of items with the same section title.
 * Headers are pinned by PinnedSectionListView and show the title on the given colour. With
 * dividersOnly the header is a plain divider line in that colour, without title, and the first
 * section gets none. Header rows are not clickable; getIndexForPosition maps a list position back
 * to the wrapped adapter's index.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private BaseAdapter adapter;
    private LayoutInflater inflater;
    private int headerLayout;
    private int titleId;
    private int dividerId;
    private Sectionizer<T> sectionizer;
    private int color;
    private boolean dividersOnly;
    /**
     * List positions of the header rows, ascending, and the title of each.
     */
    private List<Integer> headerPositions = new ArrayList<>();
    private List<String> headerTitles = new ArrayList<>();

    public SimpleSectionAdapter(Context context, BaseAdapter adapter, int headerLayout, int titleId, Sectionizer<T> sectionizer,
                                int color, int dividerId, boolean dividersOnly) {
        this.adapter = adapter;
        this.inflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.titleId = titleId;
        this.sectionizer = sectionizer;
        this.color = color;
        this.dividerId = dividerId;
        this.dividersOnly = dividersOnly;
        findSections();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                findSections();
                notifyDataSetInvalidated();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void findSections() {
        headerPositions.clear();
        headerTitles.clear();
        String previous = null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            String title = sectionizer.getSectionTitleForItem((T) adapter.getItem(i));
            if (i == 0 || (title == null ? previous != null : !title.equals(previous))) {
                if (!dividersOnly || i > 0) {
                    headerPositions.add(i + headerPositions.size());
                    headerTitles.add(title);
                }
            }
            previous = title;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        findSections();
        super.notifyDataSetChanged();
    }

    private boolean isHeader(int position) {
        return headerPositions.contains(position);
    }

    /**
     * Index in the wrapped adapter of the item at this list position; for a header row, the index
     * of the first item below it.
     */
    public int getIndexForPosition(int position) {
        int headers = 0;
        for (int headerPosition : headerPositions) {
            if (headerPosition > position) {
                break;
            }
            headers++;
        }
        return position - headers;
    }

    @Override
    public int getCount() {
        return adapter.getCount() + headerPositions.size();
    }

    @Override
    public Object getItem(int position) {
        return isHeader(position) ? headerTitles.get(headerPositions.indexOf(position)) : adapter.getItem(getIndexForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isHeader(position) ? -1 : adapter.getItemId(getIndexForPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(getIndexForPosition(position));
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return !dividersOnly && viewType == adapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position) && adapter.isEnabled(getIndexForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return adapter.getView(getIndexForPosition(position), convertView, parent);
        }
        View view = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        TextView title = (TextView) view.findViewById(titleId);
        if (dividersOnly) {
            title.setVisibility(View.GONE);
            View divider = view.findViewById(dividerId);
            divider.setVisibility(View.VISIBLE);
            divider.setBackgroundColor(color);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(headerTitles.get(headerPositions.indexOf(position)));
            view.setBackgroundColor(color);
        }
        return view;
    }
}
