/*
 * Shows one participant's details. A background task loads the row named by the "id" extra into
 * plain fields, and the main thread then builds the header, the company and position rows, an
 * expandable description, contact rows, social icons and a sticky favorites bar. One shared click
 * listener routes taps by view id to calls, web links, the email screen, favorite toggling, image
 * zoom and description expansion; favorite changes are written straight to the participants DAO.
 * Each database access borrows a helper and releases it in a finally block. When a diff update
 * arrives, a background check decides whether to reload the screen, open another module, or report
 * the participant as removed and finish.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ParticipantModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ZoomInImageDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class ParticipantDetailsActivity extends BaseActivity {
    private int interactiveColor;
    private int baseMarginHalf;

    private boolean filterMode;
    private boolean fromSearchByTag;

    private ParticipantModel model;

    private String fullInfo;
    /**
     * Whether the description is expanded; it survives reloads, so setData re-expands a long
     * description that was open.
     */
    private boolean fullInfoOpen = false;
    private String company;
    private String position;
    private String phone;
    private String webSite;
    private String address;
    private boolean hasEmail;
    private String twitter;
    private String linkedIn;
    private String facebook;
    private String title;

    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private CircularImageView image;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;
    private LinearLayout header;

    /**
     * Participant id read from the extras in initData; it is passed to the email screen and used
     * as the single id in the diff-update queries.
     */
    private int id;
    private TextView titleView;
    /**
     * Cleared by onBackPressed so that a pending InitDataTask result is not bound.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;
    private Button favoriteAdd;
    private Button favoriteRemove;

    private boolean isFavoriteFromStart;

    /**
     * Shared by the image, the description arrow, contact rows, social icons and both favorite
     * buttons; a helper is borrowed on every click, even for cases that don't touch the database,
     * and released in finally.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SQLiteDataHelper databaseHelper = getHelperInternal(ParticipantDetailsActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.telephone:
                        ActivityUnits.makeCall(ParticipantDetailsActivity.this, phone);
                        break;
                    case R.id.website:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, webSite);
                        break;
                    case R.id.email:
                        startActivityForResult(new Intent(ParticipantDetailsActivity.this, SendEmailActivity.class).putExtra("id", id).putExtra("action_type", 14), 0);
                        break;
                    case R.id.twitter:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, twitter);
                        break;
                    case R.id.linkedin:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, linkedIn);
                        break;
                    case R.id.facebook:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, facebook);
                        break;
                    case R.id.favorite_add:
                        // The button stays disabled during the synchronous DAO update on the main
                        // thread; updateFavoritesButtons then hides the tapped button and shows
                        // its counterpart.
                        v.setEnabled(false);
                        model.setFavorite(true);
                        databaseHelper.getParticipantsDAO().update(model);
                        updateFavoritesButtons();
                        v.setEnabled(true);
                        break;
                    case R.id.favorite_remove:
                        v.setEnabled(false);
                        model.setFavorite(false);
                        databaseHelper.getParticipantsDAO().update(model);
                        updateFavoritesButtons();
                        v.setEnabled(true);
                        break;
                    case R.id.image:

                        // An image id of -1 means no image, so no zoom dialog opens.
                        if (model != null && model.getImageId() != -1) {
                            new ZoomInImageDialog(ParticipantDetailsActivity.this, model.getImageId(), image, null);
                        }
                        break;
                    case R.id.full_description_arrow:
                        // Switches between a five-line preview and unlimited lines; the arrow icon
                        // points the way the next tap will go.
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        } else {

                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }

                        fullInfoOpen = !fullInfoOpen;
                        break;
                }
            } finally {
                if (databaseHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.speaker_details;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // header is the title's parent view, so this height is meaningful only after layout.
        return header.getHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Event id 0 here gives an initial header; setData replaces it with the header for the
        // participant's event.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);

        String actionBarTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper databaseHelper = getHelperInternal(ParticipantDetailsActivity.this);
        try {
            // A missing or empty "title" extra falls back to the title stored for action type 14,
            // the same type used for the email screen and the tag query.
            setTitle(TextUtils.isEmpty(actionBarTitle) ? LFUtils.getTitle(14, databaseHelper) : actionBarTitle);
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);

        image = (CircularImageView) findViewById(R.id.image);
        image.setOnClickListener(onClickListener);

        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);

        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);

        // Started last so every view field is bound before onPostExecute calls setData.
        initDataTask  = new InitDataTask();
        initDataTask.safeExecute();
    }

    /**
     * Fills the fields off the main thread in initData, then binds views in setData on the main
     * thread.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            // Set on the main thread before loading so that a back press before or during loading,
            // which clears it, causes onPostExecute to skip binding.
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // False when the user pressed back while loading, so views and the progress bar are
            // left untouched.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a pending onPostExecute skip setData.
        if (initDataTask != null)
        {
            initDataRun = false;
        }
        // Sends a result only if a model was loaded. For example, if the participant was not a
        // favorite on first load and the user added it, "favorite_is_changed" is true.
        if (model != null) {
            Intent resultIntent = getResultIntent();
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(REQUEST_DETAILS, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons exist only after setData has run createFavorites, so an onResume that comes
        // before the first load finishes does nothing here. Later resumes re-read the row so the
        // buttons match the stored favorite flag.
        if(favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper databaseHelper = getHelperInternal(ParticipantDetailsActivity.this);
            try {
                model = databaseHelper.getParticipantsDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (databaseHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs on the background thread. The fields it sets are read by setData after onPostExecute,
     * and by the click listener.
     */
    private void initData() {
        SQLiteDataHelper databaseHelper = getHelperInternal(ParticipantDetailsActivity.this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            // True only before the first successful query; reloads triggered by a diff update keep
            // the original favorite baseline.
            boolean firstLoad = model == null;
            model = databaseHelper.getParticipantsDAO().queryForId(id);

            // Baseline for the "favorite_is_changed" result and the favorite filter used in the
            // diff update query, taken on the first load only.
            if (firstLoad) {
                isFavoriteFromStart = model.isFavorite();
            }
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(databaseHelper);
            phone = model.getPhoneNumber();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getAddress();

            hasEmail = model.isHasEmail();
            twitter = model.getTwitterUrl();
            linkedIn = model.getLinkedinUrl();
            facebook = model.getFacebook();
            fullInfo = model.getFullInfo();
            position = model.getPosition();
            company = model.getCompanyName();
            // Empty optional parts drop out together with their trailing space: title "Dr", first
            // "First", insertion "van", last "Last" gives "Dr First van Last"; without title and
            // insertion it gives "First Last".
            title = String.format("%s%s %s%s",
                    TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle()),
                    model.getFirstName(),
                    TextUtils.isEmpty(model.getInsertion()) ? "" : String.format("%s ", model.getInsertion()),
                    model.getLastName());
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the main thread after each load; the containers are emptied first so a reload after
     * a diff update doesn't duplicate rows.
     */
    private void setData() {
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), model.getEventId());
        updateEventId(model.getEventId());

        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, model.getImageId());

        // The company row is a prebuilt layout: its text is filled, its icon is tinted, and its
        // arrow is hidden. mutate() keeps the tint from spreading to other users of the same
        // drawable resource.
        if (isVisible(company))
        {
            ((TextView)companyView.findViewById(R.id.text)).setText(company);
            ImageView icon = (ImageView) companyView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.company);
            DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
            companyView.setVisibility(View.VISIBLE);
        }
        else
        {
            companyView.setVisibility(View.GONE);
        }

        // Same treatment as the company row, with the position icon.
        if (isVisible(position)) {
            ((TextView)positionView.findViewById(R.id.text)).setText(position);
            ImageView icon = (ImageView) positionView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.position_white);
            DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
            positionView.setVisibility(View.VISIBLE);
        } else {
            positionView.setVisibility(View.GONE);
        }

        // Shows the text with unlimited lines first so its real line count can be measured after
        // layout in the posted runnable. Text of more than five lines is cut to five and gets a
        // down arrow, or stays fully open if fullInfoOpen is set. Shorter text hides the arrow and
        // resets the flag. For example, eight lines collapse to five with the arrow shown.
        if (isVisible(fullInfo)) {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else {
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                    }
                    ((View)fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));

                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // INVISIBLE rather than GONE, so the view is still laid out and getLineCount reports a
            // real value before it is revealed.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // One full divider opens the contact block if any of website, phone or address is present.
        if (isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }

        // The last argument adds a thin divider only when another contact row follows. For
        // example, with a website and an address but no phone, the result is a website row, a thin
        // divider, then the address row.
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address));
        // The address row is not clickable; an id of -1 keeps the inflated view's own id.
        initDetailsButton(address, -1, false, R.drawable.address, null, false);

        // The social row appears only if at least one icon will go into it.
        if (hasEmail || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }
        // The favorites bar is built on every setData and goes into the sticky container, not the
        // scrolling items.
        addDivider(true);
        createFavorites();

        updateActionBarAlpha();
    }

    /**
     * Exactly one of the two buttons is visible, chosen by the model's current favorite flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Icons are added in a fixed order: email, LinkedIn, Twitter, Facebook. Each icon's view id
     * selects its branch in the click listener.
     */
    private void createSocials() {
        LinearLayout socialButtonsContainer = new LinearLayout(this);
        socialButtonsContainer.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialButtonsContainer.setBackgroundColor(getResources().getColor(R.color.white));
        if (hasEmail) {
            socialButtonsContainer.addView(createSocial(R.id.email, R.drawable.share_email));
        }
        if (isVisible(linkedIn)) {
            socialButtonsContainer.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        }
        if (isVisible(twitter)) {
            socialButtonsContainer.addView(createSocial(R.id.twitter, R.drawable.twitter));
        }
        if (isVisible(facebook)) {
            socialButtonsContainer.addView(createSocial(R.id.facebook, R.drawable.facebook));
        }
        itemsContainer.addView(socialButtonsContainer);
    }

    /**
     * The id parameter hides the field of the same name; it becomes the view id that the click
     * listener switches on.
     */
    private ImageView createSocial(int id, int icon) {
        ImageView result = new ImageView(ParticipantDetailsActivity.this);
        result.setId(id);
        result.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        result.setImageResource(icon);
        result.setOnClickListener(onClickListener);
        return result;
    }

    /**
     * Both buttons get weight 1, but one is always GONE, so the visible button fills the width.
     */
    private void createFavorites()
    {
        LinearLayout socialButtonsContainer = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite,  onClickListener);

        socialButtonsContainer.addView(favoriteAdd, layoutParams);
        socialButtonsContainer.addView(favoriteRemove, layoutParams);

        SQLiteDataHelper databaseHelper = getHelperInternal(ParticipantDetailsActivity.this);
        try {
            // The bar's background is the color stored for the details-favorites module.
            socialButtonsContainer.setBackgroundColor(databaseHelper.
                    getPreparedQueries().getLFColor(String.valueOf(LFModel.MODULE_DET_FAV), 1));
        }
        finally
        {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }

        // This call must come after both buttons are assigned, because it sets visibility on each
        // of them.
        updateFavoritesButtons();

        stickyContainer.addView(socialButtonsContainer);
    }


    /**
     * Adds nothing, not even the divider, when text is empty, so callers can pass absent values
     * unchecked.
     */
    private void initDetailsButton(String text, int id, boolean interactive, int icon, View.OnClickListener onClickListener, boolean showDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup detailsButton = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) detailsButton.findViewById(R.id.icon)).setImageResource(icon);
            TextView field = (TextView) detailsButton.findViewById(R.id.text);
            field.setText(text);
            // The id given here is what routes a tap to the phone or website branch of the
            // listener.
            if (id != -1) {
                field.setId(id);
            }
            if (onClickListener != null) {
                field.setOnClickListener(onClickListener);
            }
            if (interactive) {
                field.setTextColor(interactiveColor);
                field.setLinkTextColor(interactiveColor);
            }
            else {
                field.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // The icon tint follows the same interactive or plain color rule as the text.
            DrawableCompat.setTint(((ImageView) detailsButton.findViewById(R.id.icon)).getDrawable().mutate(), interactive ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(detailsButton);
            if (showDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * true selects the full divider with a shadow that separates blocks; false selects the thin
     * divider between rows inside a block.
     */
    private void addDivider(boolean show) {
        itemsContainer.addView(inflater.inflate(show ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String field) {
        return !TextUtils.isEmpty(field);
    }

    /**
     * The background check returns one of three values: null when the event is unavailable, true
     * to reload, false when the participant no longer qualifies.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                // Set when the check starts; onPostExecute acts only while this flag is still
                // true.
                diffUpdateRun = true;
                // The helper is obtained through OpenHelperManager and released the same way in
                // finally, which also runs on the early returns.
                SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(ParticipantDetailsActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    int eventId = model.getEventId();
                    // Event id 0 skips the availability check. An unavailable event returns null,
                    // which leads to module 27 with "clear_top_flag".
                    if (eventId != 0 && !databaseHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) return null;
                    Set<Integer> speakersIds = new HashSet<Integer>();
                    speakersIds.add(id);
                    Set<Integer> checkedTagIds = null;
                    if (fromSearchByTag) {
                        checkedTagIds = new HashSet<Integer>();
                        // Tag ids from the search screen; the set stays null when the screen was
                        // not opened from a tag search.
                        checkedTagIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    // In filter mode, a participant with no remaining matching tags counts as
                    // removed.
                    if (filterMode && databaseHelper.getPreparedQueries().tagsByActionType(14, speakersIds, checkedTagIds, 0, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }
                    // The query filters on the favorite flag from the first load and this
                    // participant's id; any matching row means the participant is still listed, so
                    // the screen reloads.
                    cursor = databaseHelper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, isFavoriteFromStart, speakersIds, null, null, "_id");
                    return cursor.getCount() != 0;
                } catch (SQLiteException ex) {
                    ex.printStackTrace();
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // null opens module 27, true reruns InitDataTask to rebind fresh data, and
                    // false reports the removal and closes the screen.
                    if (result == null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ParticipantDetailsActivity.this, "", bundle);
                    } else if (result) {
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    public boolean isHidingActionBar() {
        // Reports to the base activity that this screen hides its action bar.
        return true;
    }
}
