/*
 * Shows a full-screen dialog listing tags for one action type and event, grouped into sections by
 * each row's and_conditional value. The constructor reads the theme colours and a title chosen by
 * action type, then calls show(), which triggers onCreate, where the list is built from a cursor.
 * That cursor stays open until onStop, backed by an extra helper reference. Save, back-cancel and
 * "cancel all" all end by calling the listener's selected(). "Cancel all" first saves every listed
 * tag as false, for both types 27 and 1003 when the action type is 27.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SelectTagsDialog extends ProgressDialog {

    public interface SelectListener {
        void selected();

        void cancel();
    }

    private SelectListener listener;
    private int actionType;
    private int eventId;
    private Button cancelAll;
    private Button save;
    private TagsCursorAdapter mTagsAdapter;
    private int interactiveColor;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private int actionBarColor;
    private String title;
    private boolean isSaveVisible = false;
    private boolean showCancelAllButton;
    /**
     * Open from onCreate to onStop, and set to null once it is closed so the helper reference is
     * released only once.
     */
    private Cursor tagsCursor;

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            if (!isSaveVisible) {
                isSaveVisible = true;
            }
        }
    };

    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor item) {
            // The integer in and_conditional, as text, becomes the section header, so rows that
            // share a value share a section.
            return String.valueOf(item.getInt(item.getColumnIndex("and_conditional")));
        }
    };

    public SelectTagsDialog(Context context, int theme, int actionType, SelectListener listener, int eventId, boolean showCancelAllButton) {
        super(context, theme);
        this.actionType = actionType;
        this.listener = listener;
        this.eventId = eventId;
        this.showCancelAllButton = showCancelAllButton;
        // Colours and title are loaded before init(), because show() inside init runs onCreate,
        // which reads them.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            interactiveColor = LFUtils.getListHeaderColor(helper, 0);
            actionBarColor = LFUtils.getActionBarColor(helper);
            // Action types other than 27, 15 and 29 leave title null, and onCreate then keeps the
            // title view hidden.
            switch (actionType) {
                case 27:
                    title = LabelsModel.getLabel(helper, "FilterTitle_Events");
                    break;
                case 15:
                    title = LabelsModel.getLabel(helper, "FilterTitle_TouristInfoA");
                    break;
                case 29:
                    title = LabelsModel.getLabel(helper, "FilterTitle_Facilities");
                    break;
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        init(context);
    }

    private void init(Context context) {
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        // Cancelling, for example with the back button, also reports selected() rather than
        // cancel(), so the caller refreshes just as it does after Save.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (SelectTagsDialog.this.listener != null) {
                    SelectTagsDialog.this.listener.selected();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_tags);
        PinnedSectionListView list = (PinnedSectionListView) findViewById(R.id.list);
        // The shadow colour value -1 is passed through as it stands.
        list.setShadowColor(-1);
        save = (Button) findViewById(R.id.save);
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selected();
                }
                dismiss();
            }
        });
        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    // Uses the same id set as the list cursor, so every listed tag is cleared. For
                    // action type 27 the extra save under 1003 clears the same ids stored under
                    // that type.
                    Set<Integer> tagsIds = getTagsIds(helper);
                    for (int id : tagsIds) {
                        helper.getPreparedQueries().saveTag(id, actionType, eventId, false);
                        if (actionType == 27) {
                            helper.getPreparedQueries().saveTag(id, 1003, eventId, false);
                        }
                    }
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                // Reuses the Save handler to notify the listener and dismiss after clearing.
                save.performClick();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);
        // Hold a helper reference while the tags cursor is open; it is released in onStop.
        OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        tagsCursor = getCursor();
        mTagsAdapter = new TagsCursorAdapter(getContext(), tagsCursor, actionType, eventId, true, interactiveColor);
        mTagsAdapter.setListener(tagsListener);
        sectionAdapter = new SimpleSectionAdapter<>(getContext(), mTagsAdapter, R.layout.list_header_for_select_tags, R.id.title, sectionizer,
                interactiveColor, R.id.divider, true);
        list.setAdapter(sectionAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast row id is passed to the adapter, which toggles that tag.
                mTagsAdapter.clickOnItem(view, (int) id);
            }
        });
        // The title bar appears only when a label was found for the action type.
        if (!TextUtils.isEmpty(title)) {
            TextView listTitle = (TextView) findViewById(R.id.title);
            listTitle.setText(title);
            listTitle.setBackgroundColor(actionBarColor);
            listTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the list cursor and drops the reference taken in onCreate. Without it, each
        // dialog would leave one helper reference held.
        if (tagsCursor != null) {
            tagsCursor.close();
            tagsCursor = null;
            OpenHelperManager.releaseHelper();
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The helper taken here is released right after the query returns. The returned cursor
            // still relies on the separate reference taken in onCreate.
            return helper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, getTagsIds(helper), -1, true, false,
                    false, false, TagModel.COLUMNS);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private Set<Integer> getTagsIds(SQLiteDataHelper helper) {
        // For other action types the lookup is scoped to eventId. The type 27 branch queries with
        // 0 instead.
        if (actionType != 27) {
            return helper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId, Global.currentLanguage,
                    false, false, false, null, null);
        } else {
            // Action type 27 also covers tags stored under action type 1003
            Set<Integer> tagIds = new HashSet<>();
            tagIds.addAll(helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, Global.currentLanguage,
                    false, false, false, null, null));
            tagIds.addAll(helper.getPreparedQueries().tagsByActionType(1003, null, null, 0,
                    Global.currentLanguage, false, false, false, null, null));
            return tagIds;
        }
    }
}
