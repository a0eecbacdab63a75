/*
 * Lists news for one event id in one of three modes: all items, favorites only, or items filtered
 * by the tag ids of an optional tag list. Each query also applies the current language, the
 * personalNewsEnabled config flag and an optional search pattern. In FILTERS mode onCreateView
 * builds the tag panel when tagsIsVisible allows it. A tag change re-queries through update() and
 * pushes subTitle to the hosting BaseActivity. Mode and event id come from setData and are
 * restored from saved state; tapping a row opens the news details.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.NewsDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.NewsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.HashSet;
import java.util.Set;

public class NewsListFragment extends BaseFragment {

    public enum Mode {
        FULL,
        FAVORITE,
        FILTERS
    }

    /**
     * Columns requested from the news query, and so the only ones NewsCursorAdapter can read.
     */
    private final String[] COLUMNS = new String[]{"_id", "localizedNewsTitle", "localizedNewsBriefDescription",
            "localizedNewsFullDescription", "date_column", "image", "favorite"};
    private ListView listView;
    private NewsCursorAdapter adapter;

    private Mode mode = Mode.FULL;
    private int eventId;
    private ListView tagsList;
    private TagsCursorAdapter tagsAdapter;
    /**
     * Search pattern built by updateSearch, or null for no text filter.
     */
    private String currentQuery;
    private LinearLayout tagsContainer;

    /**
     * Set by getCursor in FILTERS mode and read by tagsListener and getSubTitle.
     */
    private String subTitle;

    public NewsListFragment setData(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.get("mode");
            eventId = savedInstanceState.getInt("event_id");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("mode", mode);
        outState.putInt("event_id", eventId);
        super.onSaveInstanceState(outState);
    }

    private TextView emptyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.news_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);

        emptyView = (TextView) v.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        if (mode == Mode.FILTERS) {
            emptyView.setText(R.string.no_data_by_tag);
        }

        // The helper is held only while the tag panel is built and is released in finally.
        final SQLiteDataHelper helper = getHelperInternal();
        try {
            if (mode == Mode.FILTERS) {
                // When this returns false, tagsList, tagsContainer and tagsAdapter stay null. That
                // turns showTags into a no-op and makes update skip the tag refresh.
                if (helper.getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false)) {
                    tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                    // The panel is taken to be the list's direct parent, cast to LinearLayout;
                    // showTags toggles its visibility.
                    tagsContainer = (LinearLayout) tagsList.getParent();
                    tagsContainer.setVisibility(View.VISIBLE);
                    tagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(helper), 5, eventId, false, LFUtils.getInteractiveColor(helper));
                    tagsAdapter.setListener(tagsListener);
                    tagsList.setAdapter(tagsAdapter);
                    tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            tagsAdapter.clickOnItem(view, (int) id);
                        }
                    });
                }
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In FILTERS mode with an empty tag set, getCursor returns null, so the adapter starts
        // with no rows and the empty view shows.
        adapter = new NewsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the cursor each adapter currently holds.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        if (tagsAdapter != null) {
            tagsAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * Builds the news cursor for the current mode. In FILTERS mode an empty tag id set ends early
     * with null, and the finally block still releases the helper on that path.
     */
    private Cursor getCursor() {
        Cursor result = null;

        final SQLiteDataHelper helper = getHelperInternal();
        try {
            Set<Integer> tagsIds = null;
            if (mode == Mode.FILTERS) {
                tagsIds = helper.getPreparedQueries().tagsByActionType(5, null, null, eventId, Global.currentLanguage, true, true, false);

                // subTitle is set before the early return, so when the set becomes empty the
                // listener sees null instead of a stale filter label.
                subTitle = tagsIds.isEmpty() ? null : getString(R.string.tags_filter_on);

                if (tagsIds.isEmpty()) {
                    return null;
                }
            }

            // Only FAVORITE restricts to favorites, and only FILTERS passes the tag ids; the other
            // modes pass null.
            result = helper.getPreparedQueries().getNews(5, eventId, mode == Mode.FAVORITE, true,
                    ConfigUnits.getBoolean(helper, "personalNewsEnabled"), Global.currentLanguage, mode == Mode.FILTERS ? tagsIds : null, currentQuery, COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return result;
    }

    /**
     * Uses the caller's helper and does not release it. It first collects tag ids for the event,
     * then queries those tags' rows.
     */
    private Cursor getTagsCursor(SQLiteDataHelper helper) {

        HashSet<Integer> tagsIds = helper.getPreparedQueries().tagsByActionType(5, null, null,
                eventId, Global.currentLanguage, false, false, false);
        return helper.getPreparedQueries().tagsByIds(5, Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.COLUMNS);
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // update() must run first because it recomputes subTitle through getCursor; reading it
            // earlier would push the previous value.
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Acts only when the tag panel was built. It also switches the empty text, so an empty list
     * reads either as no tag match or as plain no data.
     */
    public void showTags(boolean visible) {
        if (tagsContainer != null) {
            tagsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            emptyView.setText(visible ? R.string.no_data_by_tag : R.string.nothing_to_show);
        }
    }

    /**
     * Re-queries the news list, then in FILTERS mode refreshes the tag list under a separate
     * helper acquisition.
     */
    public void update() {
        if (adapter == null) {
            return;
        }
        adapter.changeCursor(getCursor());

        if (mode == Mode.FILTERS) {
            final SQLiteDataHelper helper = getHelperInternal();
            try {
                if (tagsAdapter != null && helper.getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false)) {
                    tagsAdapter.changeCursor(getTagsCursor(helper));
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Non-empty text is wrapped in % wildcards, so "cup" becomes "%cup%". TextUtils.isEmpty treats
     * null and "" alike, and either clears the filter.
     */
    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }

        update();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
            // Passes the row id as the news id, whether FILTERS mode is active, and the host
            // activity's title.
            Intent intent = new Intent(getActivity(), NewsDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("filter_mode", mode == Mode.FILTERS)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // Same rule as elsewhere: the shared-element transition runs only on API 16 and above
            // with a visible row image.
            if (v.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= 16) {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
            }
        }
    };
}
