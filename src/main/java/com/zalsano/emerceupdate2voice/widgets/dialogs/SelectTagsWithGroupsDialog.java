/*
 * Shows a full-screen tag picker for an action type and event, reading tags through a database
 * cursor and grouping rows under their tag-group title. The constructor reads colors and a title
 * and counts the tag groups. init's show() then runs onCreate, which uses that count to pick the
 * header layout, the shadow color and the id query. The listener's selected() carries no ids, and
 * cancel-all writes unchecked state with saveTag before acting like save. The list cursor and the
 * extra helper reference taken in onCreate stay open until onStop.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

/**
 * Dialog for selecting tags
 */
public class SelectTagsWithGroupsDialog extends ProgressDialog {
    private int actionType;
    private boolean showCancelAllButton;
    private int listHeaderColor, interactiveColor, actionBarColor;
    private SelectListener listener;
    private String tagsWithoutGroupHeader, title;
    private Button save,
            cancelAll;
    private TagsCursorAdapter mTagsAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    /**
     * Turned on by tagsListener once the adapter reports a change; it is never reset.
     */
    private boolean isSaveVisible = false;
    /**
     * groupsCount is the number of tag groups for this action type. Zero switches onCreate to the
     * flat header layout and changes the last argument of getTagsIds.
     */
    private int eventId, groupsCount;
    private Cursor tagsCursor;


    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            if (!isSaveVisible) isSaveVisible = true;
        }
    };

    /**
     * A row's section title is its localized group title, or the tags_without_group string when
     * that title is null or empty.
     */
    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String tagGroupTitle = cursor.getString(cursor.getColumnIndex("localizedTagGroupTitle"));
            return TextUtils.isEmpty(tagGroupTitle) ? tagsWithoutGroupHeader : tagGroupTitle;
        }
    };

    public interface SelectListener {
        void selected();
        void cancel();
    }

    public SelectTagsWithGroupsDialog(Context context, int themeResId, int actionType,
                                      SelectListener listener, int eventId,
                                      boolean showCancelAllButton) {
        super(context, themeResId);
        this.actionType = actionType;
        this.listener = listener;
        this.eventId = eventId;
        this.showCancelAllButton = showCancelAllButton;

        tagsWithoutGroupHeader = getContext().getString(R.string.tags_without_group);

        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            listHeaderColor = LFUtils.getListHeaderColor(dataHelper, eventId);
            // Both fields get the same header color for this event. listHeaderColor tints the
            // sections and the shadow, and interactiveColor tints the tag rows.
            interactiveColor = LFUtils.getListHeaderColor(dataHelper, eventId);
            actionBarColor = LFUtils.getActionBarColor(dataHelper);

            // Only action types 66 and 62 get a title; other values leave it null, so the header
            // stays hidden.
            switch (actionType) {
                case 66:
                    title = LabelsModel.getLabel(dataHelper, "FilterTitle_Timeline");
                    break;
                case 62:
                    title = LabelsModel.getLabel(dataHelper, "FilterTitle_Users");
                    break;
            }

            // Action type 62 passes true, false for the two flags, and 66 passes false, true. Only
            // the row count is used, and the cursor is closed in finally before the helper is
            // released.
            cursor = dataHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, actionType == 62, actionType == 66);
            groupsCount = cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
        // Must run last, because show() inside init runs onCreate, which needs groupsCount, the
        // colors and the title.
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
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling is reported through selected(), the same as saving.
                if (listener != null) listener.selected();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_tags);

        PinnedSectionListView list = (PinnedSectionListView) findViewById(R.id.list);
        // With no groups the shadow is white, otherwise it uses listHeaderColor.
        if (groupsCount == 0) {
            list.setShadowColor(Color.WHITE);
        } else {
            list.setShadowColor(listHeaderColor);
        }

        save = (Button) findViewById(R.id.save);
        // A null transformation method keeps the button theme from showing the label in capitals,
        // and the typeface is set to the plain default.
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.selected();
                dismiss();
            }
        });

        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This helper reference covers only this click and is released before
                // save.performClick, so the listener runs after all writes finish.
                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    // Every tag id for this action type and event gets saveTag with false, and the
                    // save click then notifies the listener and dismisses. For example, ids {4, 9}
                    // make two saveTag calls, and an empty set makes none but still saves.
                    Set<Integer> tagsIds = getTagsIds(dataHelper);
                    for (int target : tagsIds) {
                        dataHelper.getPreparedQueries().saveTag(target, actionType, eventId, false);
                    }
                } finally {
                    if (dataHelper != null) OpenHelperManager.releaseHelper();
                }
                save.performClick();
            }
        });

        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        // The adapter receives an open cursor from getCursor(). A helper reference is held while
        // it is open; both are released in onStop.
        OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        tagsCursor = getCursor();
        // The adapter reports each change to tagsListener.
        mTagsAdapter = new TagsCursorAdapter(getContext(), tagsCursor, actionType, eventId, true, interactiveColor);
        mTagsAdapter.setListener(tagsListener);

        // With no groups, the select-tags header layout and a true flag are used; with one or more
        // groups, list_header and false. listHeaderColor tints the headers either way.
        sectionAdapter = new SimpleSectionAdapter<>(getContext(), mTagsAdapter,
                groupsCount == 0 ? R.layout.list_header_for_select_tags : R.layout.list_header,
                R.id.title, sectionizer, listHeaderColor, R.id.divider, groupsCount == 0);
        list.setAdapter(sectionAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's row id is narrowed to int and passed along with the row view.
                mTagsAdapter.clickOnItem(view, (int) id);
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
     * Closes the list cursor and releases the helper taken in onCreate. Nulling the field makes a
     * second onStop skip both steps, so there is one release per acquisition.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (tagsCursor != null) {
            tagsCursor.close();
            tagsCursor = null;
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Queries the tags for the ids from getTagsIds, with the four columns read by the sectionizer
     * and the adapter. The helper taken here is released before the cursor is used, which leaves
     * the reference from onCreate holding the helper while the cursor lives.
     */
    private Cursor getCursor() {
        String[] projection = {
                "T._id",
                "localizedTagsTitle",
                "localizedTagGroupTitle",
                "color"
        };
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return dataHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage,
                    getTagsIds(dataHelper), -1, false,
                    true, false, false,
                    projection);
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Asks for the tag ids for the action type, event and current language. The eighth argument is
     * true only for action type 1, and the last is true when any tag groups exist.
     */
    private Set<Integer> getTagsIds(SQLiteDataHelper dataHelper) {
        return dataHelper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId, Global.currentLanguage, false, false, actionType == 1, null, groupsCount > 0);
    }
}
