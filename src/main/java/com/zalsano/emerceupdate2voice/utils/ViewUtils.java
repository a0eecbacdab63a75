/*
 * Builds the detail screens' shared views from the database and the look and feel, and holds small
 * view, input and device helpers. Each method that builds views from data gets the ORMLite helper
 * through OpenHelperManager and releases it in a finally block, so every getHelper is paired with
 * a releaseHelper even when a query throws; the exceptions are createTags and
 * createTimelineImages, which use a helper the caller passes in and controls. Related-item
 * sections flow from createItemRelations through createRelationRow, which stores each row's id in
 * its tag, to openRelatedItem, which reads it back on a tap. Tag sections flow from
 * createItemTagGroups through getTagTitles and addTagGroup. All of these append to the given
 * container, in call order.
 */
package com.zalsano.emerceupdate2voice.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.chip.Chip;
import android.support.design.chip.ChipGroup;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.DownloadImageActivity;
import com.zalsano.emerceupdate2voice.activities.ExhibitorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.FacilityDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.NoveltyDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.QualificationsDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.RegisterActivity;
import com.zalsano.emerceupdate2voice.activities.SelectTagsActivity;
import com.zalsano.emerceupdate2voice.activities.SpeakerDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.SponsorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * View helpers shared by the screens: the detail screens' sticky buttons, related items and tag
 * groups, the header image, input styling and validation patterns, the keyboard and a few
 * actions.
 */
public class ViewUtils {

    /** An e-mail address in the common subset of RFC 2822. */
    public static final Pattern RFC_2822_PATTERN = Pattern.compile(
            "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Each of these three patterns matches a single character, so find() on a string tells whether
     * it holds at least one capital, one small letter or one digit.
     */
    public static final Pattern CAPITAL_LETTERS_PATTERN = Pattern.compile("[A-Z]");
    public static final Pattern SMALL_LETTERS_PATTERN = Pattern.compile("[a-z]");
    public static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]");

    /** Image type of the look and feel's button icons. */
    private static final int LF_BUTTON_IMAGE = 22;

    /**
     * The "add to favourites" (id favorite_add) or "remove from favourites" (id favorite_remove)
     * button of a detail screen, styled by look and feel entry 105; the remove button is drawn in
     * the interactive colour.
     */
    public static Button createFavoriteButton(Context context, boolean add, int textId, View.OnClickListener listener) {
        // The look and feel ids are ints on LFModel, while the queries take them as strings, hence
        // the conversion; highlighted is the inverse of add.
        Button button = createLFButton(context, String.valueOf(LFModel.MODULE_DET_FAV), textId, !add);
        button.setId(add ? R.id.favorite_add : R.id.favorite_remove);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The share button (id share) of a detail screen, styled by look and feel entry 106.
     */
    public static Button createShareButton(Context context, View.OnClickListener listener) {
        // The share button is never highlighted, so it takes the font colour of its look and feel
        // entry.
        Button button = createLFButton(context, String.valueOf(LFModel.MODULE_DET_SHARE), R.string.utils_share, false);
        button.setId(R.id.share);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Shared by both detail buttons. The colour chosen here is used for the text and, when
     * highlighted, for the icon's tint too, so the text and the icon always match.
     */
    private static Button createLFButton(Context context, String lfId, int textId, boolean highlighted) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Highlighted buttons take the app-wide interactive colour; the others take the font
            // colour of their own look and feel entry.
            int color = highlighted ? LFUtils.getInteractiveColor(helper) : LFUtils.getFontColor(helper, lfId);
            // The icon is picked for the screen's density and comes from the look and feel's
            // images of type LF_BUTTON_IMAGE for this entry.
            Drawable icon = LFUtils.getDrawableForImage(context,
                    helper.getPreparedQueries().getLFImage(lfId, LF_BUTTON_IMAGE, LFUtils.getScreenDpi(context)));
            // mutate() gives this icon its own drawable state before tinting, so other users of
            // the same drawable keep their colour.
            if (highlighted) {
                DrawableCompat.setTint(icon.mutate(), color);
            }
            DrawableAlignedButton button = new DrawableAlignedButton(context);
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            button.setText(textId);
            button.setTextColor(color);
            // The background is a selector built from colour 1 of the same look and feel entry.
            button.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(lfId, 1)));
            return button;
        } finally {
            // Runs on return and on a thrown exception alike, keeping the helper's reference count
            // balanced.
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Adds a section listing the items related to one item through ItemRelations: a divider, a
     * header with the module's title and a row per item; a row opens that item. With direction the
     * item is the left side (leftActionType) and the rows are of rightActionType, else the other
     * way round. The event id limits program-to-exhibitor relations. Nothing is added when there
     * are no related items.
     */
    public static void createItemRelations(Context context, int eventId, boolean direction, int itemId, int leftActionType,
                                           int rightActionType, LayoutInflater inflater, ViewGroup container) {
        // The rows' type decides the columns, the row layout and the screen a tap opens. For
        // example, with direction true, leftActionType 4 and rightActionType 1, type is 1: rows
        // use the schedule layout and open ProgramDetailsActivity.
        final int type = direction ? rightActionType : leftActionType;
        String[] columns;
        // Every column list starts with I._id, which createRelationRow reads as _id for the row's
        // tag. Types 13 and any type not listed fall to the default title and image columns.
        switch (type) {
            case 1:
                columns = new String[]{"I._id", "localizedProgramsTitle", "startTime", "endTime"};
                break;
            case 4:
                columns = new String[]{"I._id", "localizedSpeakerFirstName", "localizedSpeakerFullName", "I.image"};
                break;
            case 29:
                columns = new String[]{"I._id", "localizedFacilityTitle", "I.image"};
                break;
            case 62:
                columns = new String[]{"I._id", "first_name", "name_insertion", "last_name", "full_name", "I.image"};
                break;
            case 71:
                columns = new String[]{"I._id", "ILOC.title", "url", "fileUrl"};
                break;
            case 77:
                // The aliased image column lets createRelationRow find this type's picture under
                // the same name as for the other types.
                columns = new String[]{"I._id", "ILOC.title", "Image.right_item_id AS image"};
                break;
            default:
                columns = new String[]{"I._id", "title", "I.image"};
                break;
        }
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().getItemRelations(direction, eventId, Global.currentLanguage, itemId,
                    leftActionType, rightActionType, columns);
            // A null or empty cursor returns before any view is added, so no divider or empty
            // header is left behind; the finally block still runs.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // The section title serves both as the header text and as the title extra of every
            // screen opened from these rows.
            final String sectionTitle = LFUtils.getTitle(type, helper);
            container.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, container, false));
            ViewGroup header = (ViewGroup) inflater.inflate(R.layout.details_header, container, false);
            ((TextView) header.findViewById(R.id.title)).setText(sectionTitle);
            container.addView(header);
            // One listener serves every row; it tells the rows apart by the id each row keeps in
            // its tag.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRelatedItem(v, type, sectionTitle);
                }
            };
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row.
            do {
                // Dividers go between rows only, never before the first one.
                if (!cursor.isFirst()) {
                    container.addView(inflater.inflate(R.layout.details_divider, container, false));
                }
                container.addView(createRelationRow(context, helper, type, cursor, inflater, container, listener));
            } while (cursor.moveToNext());
        } finally {
            // The cursor may be null when the query returns none, and it is closed only if still
            // open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Builds one row from the cursor's current position and does not move the cursor; the caller's
     * loop advances it.
     */
    private static View createRelationRow(Context context, SQLiteDataHelper helper, int type, Cursor cursor,
                                          LayoutInflater inflater, ViewGroup container, View.OnClickListener listener) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        ViewGroup row;
        // Type 1 rows show a title, a date line and speakers in the schedule layout; every other
        // type uses the list layout with a title and an optional image.
        if (type == 1) {
            row = (ViewGroup) inflater.inflate(R.layout.details_tourist_schedules_list_row, container, false);
            ((TextView) row.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));
            // A start or end that cannot be parsed skips the whole date line, leaving the layout's
            // own text, but the row is still added.
            try {
                Date start = DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("startTime")));
                // The line reads day | start - end; with a 24-hour device, a start at 09:30 and an
                // end at 10:15 give "... | 09:30 - 10:15". The times are in the device's zone,
                // since useTimeZone is false.
                Date end = DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("endTime")));
                ((TextView) row.findViewById(R.id.date)).setText(String.format("%s | %s - %s", DateUtils.PROGRAMS_TO_DATE.format(start),
                        DateUtils.format(context, DateUtils.Type.SCHEDULE, start, false, null, Global.currentLanguage),
                        DateUtils.format(context, DateUtils.Type.SCHEDULE, end, false, null, Global.currentLanguage)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The speakers view is made visible only when there are speakers; otherwise it keeps
            // the visibility set in the layout.
            String speakers = helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
            if (!TextUtils.isEmpty(speakers)) {
                TextView speakersView = (TextView) row.findViewById(R.id.speakers);
                speakersView.setText(speakers);
                speakersView.setVisibility(View.VISIBLE);
            }
        } else {
            row = (ViewGroup) inflater.inflate(R.layout.details_tourist_list_row, container, false);
            String title;
            switch (type) {
                case 4:
                    // Skips empty parts, so a speaker without a first name shows just the full
                    // name.
                    title = joinColumns(cursor, "localizedSpeakerFirstName", "localizedSpeakerFullName");
                    break;
                case 29:
                    title = cursor.getString(cursor.getColumnIndex("localizedFacilityTitle"));
                    break;
                case 62:
                    // When last_name is empty the stored full_name is shown as it is; otherwise
                    // the name is built from its parts, with empty parts left out.
                    title = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("last_name")))
                            ? cursor.getString(cursor.getColumnIndex("full_name"))
                            : joinColumns(cursor, "first_name", "name_insertion", "last_name");
                    break;
                default:
                    title = cursor.getString(cursor.getColumnIndex("title"));
                    break;
            }
            ((TextView) row.findViewById(R.id.title)).setText(title);
            // The status view is hidden for every related-item row.
            row.findViewById(R.id.status).setVisibility(View.GONE);
            ImageView image = (ImageView) row.findViewById(R.id.image);
            // getColumnIndex gives -1 when the query has no image column, as for type 71, and the
            // image is then hidden.
            int imageIndex = cursor.getColumnIndex("image");
            // Only an id above 0 is loaded; 0, a negative id or a NULL (which getInt reads as 0)
            // hides the image.
            if (imageIndex != -1 && cursor.getInt(imageIndex) > 0) {
                AsyncImageLoader.displayImage(image, cursor.getInt(imageIndex));
            } else {
                image.setVisibility(View.GONE);
            }
            // Type 71 rows also carry their link and title in keyed tags; the url is preferred,
            // and fileUrl is used only when url is empty.
            if (type == 71) {
                String url = cursor.getString(cursor.getColumnIndex("url"));
                // Keyed tags are stored apart from the plain tag set below, so the link, the title
                // and the id do not overwrite one another.
                row.setTag(R.id.link, !TextUtils.isEmpty(url) ? url : cursor.getString(cursor.getColumnIndex("fileUrl")));
                row.setTag(R.id.title, title);
            }
        }
        // The plain tag holds the Integer id that openRelatedItem casts back.
        row.setTag(id);
        row.setOnClickListener(listener);
        return row;
    }

    /**
     * Chooses the screen from the section's type and passes the section title, not the row's own
     * title, as the title extra.
     */
    private static void openRelatedItem(View row, int type, String title) {
        Context context = row.getContext();
        // Works because createRelationRow always sets the plain tag to an Integer before setting
        // the listener.
        int id = (Integer) row.getTag();
        Intent intent;
        switch (type) {
            case 1:
                intent = new Intent(context, ProgramDetailsActivity.class);
                break;
            case 4:
                intent = new Intent(context, SpeakerDetailsActivity.class);
                break;
            case 13:
                intent = new Intent(context, NoveltyDetailsActivity.class);
                break;
            case 29:
                intent = new Intent(context, FacilityDetailsActivity.class);
                break;
            case 62:
                // Profile screens take the id under user_id rather than id, so this case starts
                // its own activity and returns.
                context.startActivity(new Intent(context, UserProfileActivity.class).putExtra("user_id", id).putExtra("title", title));
                return;
            case 71:
                // Type 71 is handed over with the row, which carries the link and title in its
                // keyed tags.
                ActivityUnits.tryOpenMyContent(row, id);
                return;
            case 77:
                intent = new Intent(context, QualificationsDetailsActivity.class);
                break;
            // Any type not named here, including those built with the default columns, opens the
            // exhibitor details.
            default:
                intent = new Intent(context, ExhibitorDetailsActivity.class);
                break;
        }
        // Every screen reached through break gets the same two extras.
        context.startActivity(intent.putExtra("id", id).putExtra("title", title));
    }

    /**
     * Joins the non-empty columns with one space, so values "x", NULL and "y" give "x y", and
     * all-empty columns give "".
     */
    private static String joinColumns(Cursor cursor, String... columns) {
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            String value = cursor.getString(cursor.getColumnIndex(column));
            if (!TextUtils.isEmpty(value)) {
                builder.append(builder.length() > 0 ? " " : "").append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Adds one section per tag group with the item's tags in that group (actionType 62: user
     * groups, 66: timeline groups), each after a shadow divider when withDividers is set. Shown
     * for reading, only groups holding tags appear, and tags without a group follow last.
     * Editable, every group appears and opens the tag picker for it (request
     * RegisterActivity.ACTION_SELECT_TAGS); the picker works on the tags saved under action 1001,
     * which are set to the item's tags on the first build (tags null) and passed in as tags after
     * that.
     */
    public static void createItemTagGroups(final Context context, int actionType, int itemId, boolean editable,
                                           Set<Integer> tags, LayoutInflater inflater, ViewGroup container,
                                           boolean withDividers) {
        // The helper is released in the finally block below, after the groups cursor is closed.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor groups = null;
        try {
            SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
            // A null tags means the first build; later builds pass the picker's current selection
            // so that unsaved edits are shown.
            Set<Integer> selected = tags;
            if (selected == null) {
                selected = queries.getTagsIdsForItem(Global.currentLanguage, itemId, actionType, true, -1, false);
                if (selected == null) {
                    // A missing result is treated as no tags, so the code below never sees a null
                    // set.
                    selected = new HashSet<>();
                }
                // The saved-tag slot is cleared first, so tags saved by an earlier screen don't
                // mix with this item's; it is then refilled with exactly the item's tags for the
                // picker to start from.
                if (editable) {
                    helper.deleteSavedTags(LFModel.SAVED_TAGS_FOR_CURRENT_USER);
                    for (int tagId : selected) {
                        queries.saveTag(tagId, LFModel.SAVED_TAGS_FOR_CURRENT_USER, 0, true);
                    }
                }
            }
            // A read-only view of an item without tags adds nothing at all, not even a divider.
            if (!editable && selected.isEmpty()) {
                return;
            }
            // Editable groups use the interactive colour to show they can be tapped; read-only
            // groups use the plain details button colour.
            int color = editable ? LFUtils.getInteractiveColor(helper) : ContextCompat.getColor(context, R.color.details_button_color);
            // Editable views ask for every group (null filter); read-only views ask only for
            // groups that hold one of the selected tags.
            groups = queries.getTagGroups(Global.currentLanguage, editable ? null : selected, actionType == 62,
                    actionType == 66, "G._id", "localizedTagGroupTitle");
            if (groups.moveToFirst()) {
                do {
                    // Read by position, so the column list must keep G._id first and the title
                    // second.
                    final int groupId = groups.getInt(0);
                    final String groupTitle = groups.getString(1);
                    String tagTitles = getTagTitles(queries, actionType, selected, groupId);
                    // In a do-while, continue jumps to the loop condition, so the cursor still
                    // advances past the skipped group.
                    if (!editable && tagTitles.isEmpty()) {
                        continue;
                    }
                    // An editable group with no tags chosen shows the select-tags prompt in place
                    // of a title list.
                    View row = addTagGroup(context, inflater, container, withDividers, groupTitle,
                            tagTitles.isEmpty() ? context.getString(R.string.utils_select_tags) : tagTitles, color);
                    // The context must be an Activity here, since the click handler casts it to
                    // start the picker for a result.
                    if (editable) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Activity) context).startActivityForResult(new Intent(context, SelectTagsActivity.class)
                                        .putExtra(SelectTagsActivity.ARG_ACTION_TYPE, LFModel.SAVED_TAGS_FOR_CURRENT_USER)
                                        .putExtra(SelectTagsActivity.ARG_TAGS_GROUP, groupId)
                                        .putExtra("title", groupTitle), RegisterActivity.ACTION_SELECT_TAGS);
                            }
                        });
                    }
                } while (groups.moveToNext());
            }
            // Group id 0 gathers the tags without a group; they are listed only in read-only views
            // and always after the named groups.
            if (!editable) {
                String ungrouped = getTagTitles(queries, actionType, selected, 0);
                if (!ungrouped.isEmpty()) {
                    addTagGroup(context, inflater, container, withDividers, context.getString(R.string.tags_without_group), ungrouped, color);
                }
            }
        } finally {
            if (groups != null && !groups.isClosed()) {
                groups.close();
            }
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the titles of the given tags in one group, joined by ", "; for example three tags
     * give "a, b, c", and none give "".
     */
    private static String getTagTitles(SQLiteDataHelper.PreparedQueries queries, int actionType, Set<Integer> ids, int groupId) {
        Cursor cursor = queries.tagsByIds(actionType, Global.currentLanguage, ids, groupId, false, false, false, false,
                "localizedTagsTitle");
        try {
            StringBuilder titles = new StringBuilder();
            while (cursor.moveToNext()) {
                // Reads column 0, so the single requested column must stay localizedTagsTitle.
                titles.append(titles.length() > 0 ? ", " : "").append(cursor.getString(0));
            }
            return titles.toString();
        } finally {
            // Closed even when reading throws, since this cursor never leaves the method.
            cursor.close();
        }
    }

    private static View addTagGroup(Context context, LayoutInflater inflater, ViewGroup container, boolean withDivider,
                                    String title, String text, int color) {
        // The divider is added before the header, so the section appears as divider, header, row.
        if (withDivider) {
            container.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, container, false));
        }
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.details_header, container, false);
        ((TextView) header.findViewById(R.id.title)).setText(title);
        container.addView(header);
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, container, false);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tags);
        // mutate() keeps the tint from reaching other uses of the tags drawable.
        DrawableCompat.setTint(icon.getDrawable().mutate(), color);
        TextView textView = (TextView) row.findViewById(R.id.text);
        textView.setText(text);
        textView.setTextColor(color);
        container.addView(row);
        // Returned so that editable groups can attach their click listener to the row.
        return row;
    }

    /**
     * Adds a checkable chip per tag row of the cursor (columns _id and localizedTagsTitle), checked
     * when the tag is saved for the action and event; checking saves or unsaves it and tells the
     * listener, if any. The cursor is closed.
     */
    public static void createTags(final Context context, final int actionType, final int eventId, SQLiteDataHelper helper,
                                  ChipGroup chipGroup, final TagsCursorAdapter.TagsListener listener, Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                // The id is captured as a final local so that each chip's listener saves its own
                // tag.
                final int tagId = cursor.getInt(cursor.getColumnIndex("_id"));
                Chip chip = new Chip(context);
                chip.setText(cursor.getString(cursor.getColumnIndex("localizedTagsTitle")));
                chip.setCheckable(true);
                // Checked before the listener is attached, so setting the starting state does not
                // save the tag again or call the listener.
                chip.setChecked(helper.getPreparedQueries().isTagsSaved(tagId, actionType, eventId));
                chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener fetches a helper of its own when tapped instead of keeping
                        // the one passed in, whose lifetime the caller controls.
                        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            dataHelper.getPreparedQueries().saveTags(tagId, actionType, eventId, isChecked);
                        } finally {
                            OpenHelperManager.releaseHelper();
                        }
                        // The listener is called after the save, so it sees the saved state.
                        if (listener != null) {
                            listener.onChanged();
                        }
                    }
                });
                chipGroup.addView(chip);
            }
        } finally {
            // Closed here even when building a chip throws, so callers must not use the cursor
            // after this call.
            cursor.close();
        }
    }

    /**
     * Fills the container with the images of a timeline message (relations of action 66), full
     * width; it is hidden when there are none.
     */
    public static void createTimelineImages(Context context, SQLiteDataHelper helper, int messageId, ViewGroup container) {
        // Clearing first lets the same container be filled again for another message without
        // piling up old images.
        container.removeAllViews();
        Cursor cursor = helper.getPreparedQueries().getImages(messageId, 66, "I._id");
        try {
            while (cursor.moveToNext()) {
                ImageView image = new ImageView(context);
                // With adjustViewBounds and wrap_content height, each image keeps its aspect ratio
                // at full width.
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                AsyncImageLoader.displayImage(image, cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        // Visibility follows the number of images added, so a message without images leaves the
        // container hidden.
        container.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the look and feel's details header image behind the header, or, for an event or when
     * there is no such image, the event's (or app's) action bar colour.
     */
    public static void setDetailsHeaderImage(Context context, View header, int eventId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Drawable image = LFUtils.getDetailsHeaderImage(context, helper);
            // The image is used only outside an event (eventId 0) and only when it has a positive
            // intrinsic width and height; a drawable without a size falls back to the colour.
            if (eventId == 0 && image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0) {
                header.setBackground(image);
            } else {
                // The colour comes from the event when eventId is set and from the app otherwise.
                header.setBackground(new ColorDrawable(LFUtils.getListHeaderColor(helper, eventId)));
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Puts the image with the given id, scaled to 24 dp high, left of the button's text.
     */
    public static void scaleButtonDrawable(Context context, Button button, int imageId) {
        // A missing or unreadable file gives a null bitmap and leaves the button unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(ImageUtils.getImageFile(imageId).getAbsolutePath());
        if (bitmap != null) {
            int height = LFUtils.getPixelsFromDp(context, 24);
            // Keeps the aspect ratio: a 200 by 100 bitmap scaled to 48 px high becomes 96 px wide.
            // Math.max stops very tall images from rounding to a width of 0.
            int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
            button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(bitmap, width, height, true)), null, null, null);
        }
    }

    /**
     * A drawable resource, vector drawables included.
     */
    public static Drawable getVectorDrawable(Context context, int drawableId) {
        // AppCompatResources also loads vector drawables on older platforms, which a plain
        // resource lookup may not.
        return AppCompatResources.getDrawable(context, drawableId);
    }

    /**
     * Shows the view when the text is not empty, else removes it from the layout.
     */
    public static void setVisible(View view, String text) {
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns web addresses in the text into links ("http://" is added where no scheme is written).
     */
    public static void setWebUrlPattern(TextView textView) {
        Linkify.addLinks(textView, Patterns.WEB_URL, "http://");
    }

    /**
     * Gives the HTML's links the colour.
     */
    public static String changeLinkColorInHtml(String html, int color) {
        // Null or empty HTML is returned unchanged, without a style block.
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        // The alpha byte is masked off and the rest is written as six hex digits, so 0xFF3366CC
        // gives a { color: #3366CC; }.
        return String.format("<style>a { color: #%06X; }</style>%s", color & 0xFFFFFF, html);
    }

    /**
     * Draws the check box in the colour when checked, grey when not.
     */
    public static void initCheckBox(CheckBox checkBox, int color) {
        // State lists take the first entry that matches, and the empty state set matches anything,
        // so the checked entry must come before it.
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{color, ContextCompat.getColor(checkBox.getContext(), R.color.grey)}));
    }

    /**
     * Draws the field's underline and text selection in the colour.
     */
    public static void initEditText(EditText editText, int color) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
        // The selection uses the same colour at alpha 0x40, about a quarter opaque, so the
        // selected text stays readable.
        editText.setHighlightColor(Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Valid coordinates lie within the world's ranges and are not 0, 0 (unset); 999 marks "none".
     */
    public static boolean isCoordinatesValid(double latitude, double longitude) {
        // For example, 52.37, 4.89 is valid, while 999, 999 fails the range checks and 0, 0 is
        // refused explicitly.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    /**
     * Keeps the digits of a phone number and a leading "+".
     */
    public static String clearNumber(String number) {
        // Drops everything but digits, plus signs included, and then puts a single "+" back only
        // when the input began with one; "+1 (555) 010-0000" gives "+15550100000". A null number
        // throws.
        String digits = number.replaceAll("[^0-9]", "");
        return number.startsWith("+") ? "+" + digits : digits;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 ask for no extra package details; the call is used only to see whether it
            // throws NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A sponsor logo was tapped: opens the sponsor's details when it is linked to them, else its
     * web site, if it has one.
     */
    public static void sponsorFeedClicked(Context context, SponsorModel sponsor) {
        // Details take priority; a sponsor without details or a web site does nothing on a tap.
        if (sponsor.isLinkedToDetails()) {
            context.startActivity(new Intent(context, SponsorDetailsActivity.class).putExtra("id", sponsor.getId()));
        } else if (!TextUtils.isEmpty(sponsor.getWebsite())) {
            ActivityUnits.goToWebSite(context, sponsor.getWebsite());
        }
    }

    /**
     * Saves the image at the URL to the device's downloads.
     */
    public static void downloadImage(Context context, String url) {
        // The URL is passed as an extra; the download itself is left to DownloadImageActivity.
        context.startActivity(new Intent(context, DownloadImageActivity.class).putExtra(DownloadImageActivity.ARG_URL, url));
    }

    /**
     * Tells the server the app's language (POST user/language with user_token, user_id and
     * language), when the network is there; a failure is only logged.
     */
    public static void checkAndSendCurrentLanguageToServer(Context context, final String language) {
        // Without a network nothing is sent and nothing is retried later.
        if (!Network.isNetworkAvailable(context)) {
            return;
        }
        new BaseAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // This body names the token user_token and is built by hand; it does not go
                    // through UserCalls, so the reply is not read for error_id.
                    JSONObject body = new JSONObject()
                            .put("user_token", UsersUtils.getUserToken())
                            .put("user_id", UsersUtils.getCurrentUserId())
                            .put("language", language);
                    Network.callBackend("/user/language", body);
                } catch (Exception e) {
                    // Any failure, such as a network or JSON error, is only logged, and the task
                    // returns null either way.
                    e.printStackTrace();
                }
                return null;
            }
        }.safeExecute();
    }

    /**
     * Shows the app's resources in the language.
     */
    public static void setDefaultResourceLanguage(Context context, String language) {
        // Changes the configuration of this context's Resources object, so strings looked up
        // through it afterwards use the language.
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Makes a touch on the view, or on anything in it but a text field, hide the keyboard.
     */
    public static void setUpKeyBoardHider(View view, final Activity activity) {
        // Text fields get no listener, so touching one still lets the keyboard open.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still run.
                    return false;
                }
            });
        }
        // Walks the whole view tree, so views added after this call get no listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setUpKeyBoardHider(group.getChildAt(i), activity);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // The keyboard is tied to the focused view's window token; with nothing focused the call
        // does nothing.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Switches Bluetooth on or off, if the device has it.
     */
    public static void setBluetoothStatus(boolean enabled) {
        // getDefaultAdapter returns null on devices without Bluetooth, and the request is then
        // ignored.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        }
    }
}
