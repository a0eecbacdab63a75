/*
 * Shows a full-screen, top-anchored dialog that lists visible tags loaded from the database by id,
 * lets the user tick them, and reports the ticked ids to a SelectListener. The constructor does
 * all the database work first: it loads, filters, sorts and pre-checks the tags, and reads the
 * colors and a title. It then calls init, whose show() triggers onCreate, so every field onCreate
 * reads must already be set. onCreate wraps the tags in a TagsAdapter inside a section adapter
 * keyed by each tag's AND flag. Save and cancel both report the checked ids through
 * returnSelectedTags, while cancel-all reports null.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.TagsAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog for selecting tags
 */
public class SelectTagsForFloorsDialog extends ProgressDialog {
    private Button save,
            cancelAll;
    private SelectListener listener;
    private List<TagModel> tags;
    private int interactiveColor, actionBarColor;
    private SimpleSectionAdapter<TagModel> sectionAdapter;
    private String title;
    private boolean showCancelAllButton;

    /**
     * Groups rows by the tag's isAndConditional flag, so the section titles are the strings "true"
     * and "false".
     */
    private Sectionizer<TagModel> sectionizer = new Sectionizer<TagModel>() {
        @Override
        public String getSectionTitleForItem(TagModel tagModel) {
            return String.valueOf(tagModel.isAndConditional());
        }
    };

    public interface SelectListener {
        void selected(HashSet<Integer> tagIds);

        void cancel();
    }

    /**
     * tagIds are the candidate tags and selectedTagIds the ones to pre-check. The helper is
     * fetched once and released in finally, so it is released even when a query throws; a
     * SQLException is only printed, and init still runs.
     */
    public SelectTagsForFloorsDialog(Context context, int themeResId, int actionType, HashSet<Integer> tagIds,
                                     HashSet<Integer> selectedTagIds,
                                     SelectListener listener, boolean showCancelAllButton) {
        super(context, themeResId);
        this.listener = listener;
        this.showCancelAllButton = showCancelAllButton;

        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The ids are joined into one comma-separated string, e.g. {3, 7} becomes "3, 7",
            // which is passed as the value for the _id IN clause.
            tags = dataHelper.getTagsDAO().queryBuilder().where().in("_id", TextUtils.join(", ", tagIds)).query();
            // Hidden tags are removed through the iterator, because removing from the list inside
            // a for-each loop would throw ConcurrentModificationException.
            Iterator<TagModel> iterator = tags.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().isVisible()) iterator.remove();
            }
            // Sorted with the comparator built from BY_ORDER and BY_TITLE, in that order.
            Collections.sort(tags, TagModel.getComparator(TagModel.SortParameter.BY_ORDER, TagModel.SortParameter.BY_TITLE));

            // With a null or empty selection, the checked flags stay as loaded. Otherwise each tag
            // is checked exactly when its id is in the set; e.g. selection {7} over tags 3 and 7
            // checks 7 and unchecks 3.
            if (selectedTagIds != null && !selectedTagIds.isEmpty()) {
                for (TagModel tagModel : tags) {
                    tagModel.setChecked(selectedTagIds.contains(tagModel.getId()));
                }
            }
            // The header color for id 0 tints both the tag rows and the section headers.
            interactiveColor = LFUtils.getListHeaderColor(dataHelper, 0);
            actionBarColor = LFUtils.getActionBarColor(dataHelper);

            // Only action types 29 and 3 get a title; any other value leaves title null, and
            // onCreate keeps the header hidden.
            switch (actionType) {
                case 29:
                    title = LabelsModel.getLabel(dataHelper, "FilterTitle_Floors_For_Facility");
                    break;
                case 3:
                    title = LabelsModel.getLabel(dataHelper, "FilterTitle_Floors");
                    break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
        // Must come last, because show() inside init runs onCreate, which reads tags, colors and
        // title.
        init(context);
    }

    private void init(Context context) {
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        // A back press or outside tap reports the current checks the same way save does, rather
        // than discarding them.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                returnSelectedTags();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_tags);

        PinnedSectionListView list = (PinnedSectionListView) findViewById(R.id.list);
        list.setShadowColor(Color.WHITE);

        save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is reported before dismiss, and dismiss does not fire the cancel
                // listener, so each close path reports once.
                returnSelectedTags();
                dismiss();
            }
        });

        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends null rather than a set, which differs from the empty set
                    // returnSelectedTags sends when no tag is checked; the checked flags on the
                    // tags are left untouched.
                    listener.selected(null);
                }
                dismiss();
            }
        });

        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        // The same list instance is handed to the adapter, and returnSelectedTags later reads the
        // checked flags from these models.
        final TagsAdapter adapter = new TagsAdapter(getContext(), tags, true, 0, interactiveColor);

        sectionAdapter = new SimpleSectionAdapter<>(getContext(), adapter,
                R.layout.list_header_for_select_tags, R.id.title, sectionizer, interactiveColor, R.id.divider, true);
        list.setAdapter(sectionAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.clickOnItem(view);
            }
        });

        if (!TextUtils.isEmpty(title)) {
            TextView header = (TextView) findViewById(R.id.title);
            header.setText(title);
            header.setBackgroundColor(actionBarColor);
            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh set of the ids of checked tags and passes it even when it is empty. Nothing
     * is sent when there is no listener.
     */
    private void returnSelectedTags() {
        if (listener != null) {
            HashSet<Integer> tagIds = new HashSet<>();
            for (TagModel tagModel : tags) {
                if (tagModel.isChecked()) {
                    tagIds.add(tagModel.getId());
                }
            }
            listener.selected(tagIds);
        }
    }
}
