/*
 * Shows a full-screen tag picker that lays out the tags for an action type and event as chips in a
 * ChipGroup. The constructor reads colors and a title and counts the tag groups. init's show()
 * then runs onCreate, which builds the chips through ViewUtils.createTags from the cursor that
 * getCursor returns. The listener's selected() carries no ids. The cancel-all button writes
 * unchecked state through saveTag for every tag, then triggers save, which notifies the listener
 * and dismisses.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.chip.ChipGroup;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

/**
 * Dialog for selecting tags
 */
public class SelectTagsWithGroupsDialog2 extends ProgressDialog {
    private int actionType;
    private boolean showCancelAllButton;
    private int listHeaderColor, interactiveColor, actionBarColor;
    private SelectListener listener;
    private String tagsWithoutGroupHeader, title;
    private Button save,
            cancelAll;
    private ChipGroup chipGroup;
    /**
     * Set by tagsListener on the first reported change and never reset.
     */
    private boolean isSaveVisible = false;
    /**
     * groupsCount feeds only the last argument of getTagsIds here.
     */
    private int eventId, groupsCount;


    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            if (!isSaveVisible) isSaveVisible = true;
        }
    };

    /**
     * Maps a cursor row to its localized group title, falling back to the tags_without_group
     * string for null or empty titles.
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

    public SelectTagsWithGroupsDialog2(Context context, int themeResId, int actionType,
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
            // Both color fields read the same header color for this event.
            interactiveColor = LFUtils.getListHeaderColor(dataHelper, eventId);
            actionBarColor = LFUtils.getActionBarColor(dataHelper);

            // Only action types 66 and 62 set a title; other values keep the header hidden.
            switch (actionType) {
                case 66:
                    title = LabelsModel.getLabel(dataHelper, "FilterTitle_Timeline");
                    break;
                case 62:
                    title = LabelsModel.getLabel(dataHelper, "FilterTitle_Users");
                    break;
            }

            // Only the row count is used, and the cursor is closed in finally before the helper is
            // released.
            cursor = dataHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, actionType == 62, actionType == 66);
            groupsCount = cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
        // Must run last, because show() in init triggers onCreate, which reads title,
        // actionBarColor and groupsCount.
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
        setContentView(R.layout.dialog_select_tags2);

        chipGroup = (ChipGroup) findViewById(R.id.chip_group);

        save = (Button) findViewById(R.id.save);
        // Removing the transformation keeps the label from showing in capitals, and the typeface
        // is set to the plain default.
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
                // The helper is released before save.performClick, so the listener runs after the
                // writes finish.
                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    // Each tag id gets saveTag with false: three ids give three writes, and zero
                    // ids give none, but save still runs.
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

        // This reference stays held while createTags reads the cursor. getCursor releases its own
        // reference before returning, so without this outer one the helper's usage count could
        // drop to zero while the cursor is still in use.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            ViewUtils.createTags(getContext(), actionType, eventId, dataHelper, chipGroup, null, getCursor());
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
        if (!TextUtils.isEmpty(title)) {
            TextView header = (TextView) findViewById(R.id.title);
            header.setText(title);
            header.setBackgroundColor(actionBarColor);
            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the id, localized tag title, localized group title and color, in that projection
     * order, for the ids from getTagsIds.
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
     * Gets the tag ids for this action type, event and language. The last flag is true when any
     * tag groups exist, and the eighth is always false.
     */
    private Set<Integer> getTagsIds(SQLiteDataHelper dataHelper) {
        return dataHelper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId, Global.currentLanguage, false, false, false, null, groupsCount > 0);
    }
}
