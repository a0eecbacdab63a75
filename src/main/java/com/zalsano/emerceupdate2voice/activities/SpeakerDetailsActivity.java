/*
 * Shows the details screen for one speaker. onCreate binds the fixed views and starts
 * InitDataTask, whose worker thread runs initData to load the speaker row and derived strings into
 * fields. Its onPostExecute then calls setData on the main thread, which builds the header, the
 * collapsible description, related-item lists, contact rows, social icons and a sticky favorite
 * bar from those fields. Worker and main thread share these fields, and the initDataRun flag
 * decides whether a finished load may still touch the views. One click listener serves every
 * interactive view by its id. A child screen that reports an update or a removal triggers
 * onPerformDiffUpdatedResult, which reloads the screen, closes it, or navigates away.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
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
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ZoomInImageDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SpeakerDetailsActivity extends BaseActivity {

    private ViewGroup stickyContainer;
    private LinearLayout header;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private ViewGroup itemsContainer;
    private CircularImageView image;
    private LayoutInflater inflater;
    /**
     * Tag text built by getTagsListForDetails; shown as a plain row, and whether it is empty also
     * decides which dividers setData adds above and between the contact rows.
     */
    private SpannableStringBuilder tags;
    /**
     * From the "filter_mode" extra; when true, a diff update also requires the speaker to still
     * match the tag query, otherwise the screen closes.
     */
    private boolean filterMode;
    /**
     * Speaker row id from the "id" extra, used for the DAO lookup, the email screen extra, the
     * relation lists and the diff-update queries.
     */
    private int id;
    /**
     * Copied from the loaded model; drives the header image, the relation lists and the event
     * availability check.
     */
    private int eventId;
    private int baseMarginHalf;
    private int interactiveColor;
    /**
     * Only decides whether the email icon is shown; the email screen receives the speaker id, not
     * an address.
     */
    private boolean hasEmail;
    private String address;
    private String phone;
    private String webSite;
    /**
     * Both favorite buttons stay null until createFavorites runs inside setData; onResume and
     * updateFavoritesButtons depend on that order.
     */
    private Button favoriteAdd;
    private Button favoriteRemove;
    private SpeakerModel model;
    /**
     * Favorite state at load time, compared with the current state in onBackPressed to report a
     * change to the caller.
     */
    private boolean isFavoriteFromStart;
    private boolean fromSearchByTag = false;
    private String twitter;
    private String linkedIn;
    private String fullInfo;
    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;
    /**
     * Expanded state of the description; it survives a reload, so setData's posted runnable
     * reopens the text if it was expanded before.
     */
    private boolean fullInfoOpen = false;
    private TextView titleView;
    private String title;
    private String position;
    private String company;
    /**
     * Set true on the main thread before InitDataTask runs; onBackPressed clears it so a late
     * onPostExecute does not fill the views of a closing screen.
     */
    private boolean initDataRun = false;
    /**
     * Set in onCreate and replaced on each reload; onBackPressed only uses it to know that a load
     * was started.
     */
    private InitDataTask initDataTask = null;

    /**
     * Shared by the image, the description arrow, the website and phone rows, the social icons and
     * both favorite buttons. Every click takes a database helper and the finally block releases
     * it, even for branches that never use it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            SQLiteDataHelper sqLiteDataHelper = getHelperInternal(SpeakerDetailsActivity.this);
            try {
                switch (view.getId()) {
                    case R.id.favorite_add:
                        // The button is disabled only for the synchronous DAO write; updating the
                        // whole model persists the flag, and updateFavoritesButtons then swaps
                        // which of the two buttons is visible.
                        view.setEnabled(false);
                        SpeakerDetailsActivity.this.model.setFavorite(true);
                        sqLiteDataHelper.getSpeakersDAO().update(SpeakerDetailsActivity.this.model);
                        SpeakerDetailsActivity.this.updateFavoritesButtons();
                        view.setEnabled(true);
                        break;
                    case R.id.favorite_remove:
                        view.setEnabled(false);
                        SpeakerDetailsActivity.this.model.setFavorite(false);
                        sqLiteDataHelper.getSpeakersDAO().update(SpeakerDetailsActivity.this.model);
                        SpeakerDetailsActivity.this.updateFavoritesButtons();
                        view.setEnabled(true);
                        break;
                    case R.id.telephone:
                        ActivityUnits.makeCall(SpeakerDetailsActivity.this, SpeakerDetailsActivity.this.phone);
                        break;
                    case R.id.website:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, SpeakerDetailsActivity.this.webSite);
                        break;
                    case R.id.email:
                        // Opens the email screen for this speaker id with action type 4, the same
                        // value this class passes to its title, tag and relation queries; the
                        // result comes back through onActivityResult.
                        SpeakerDetailsActivity.this.startActivityForResult(new Intent(SpeakerDetailsActivity.this, SendEmailActivity.class).putExtra("id", SpeakerDetailsActivity.this.id).putExtra("action_type", 4), 0);
                        break;
                    case R.id.linkedin:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, SpeakerDetailsActivity.this.linkedIn);
                        break;
                    case R.id.twitter:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, SpeakerDetailsActivity.this.twitter);
                        break;
                    case R.id.full_description_arrow:
                        // Toggles between the five-line collapsed view and unlimited lines,
                        // flipping the arrow icon to match before the state flag is inverted.
                        if (SpeakerDetailsActivity.this.fullInfoOpen) {
                            SpeakerDetailsActivity.this.fullInfoView.setMaxLines(5);
                            SpeakerDetailsActivity.this.fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        } else {
                            SpeakerDetailsActivity.this.fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            SpeakerDetailsActivity.this.fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                        SpeakerDetailsActivity.this.fullInfoOpen = !SpeakerDetailsActivity.this.fullInfoOpen;
                        break;
                    case R.id.image:
                        // With no model or an image id of -1 the listener returns early; the
                        // return still runs the finally block, so the helper is released.
                        if (SpeakerDetailsActivity.this.model != null && SpeakerDetailsActivity.this.model.getImageId() != -1) {
                            new ZoomInImageDialog(SpeakerDetailsActivity.this, SpeakerDetailsActivity.this.model.getImageId(), SpeakerDetailsActivity.this.image, null);
                            break;
                        } else {
                            return;
                        }
                }
            } finally {
                if (sqLiteDataHelper != null) {
                    SpeakerDetailsActivity.this.releaseHelperInternal();
                }
            }
        }
    };

    /**
     * Layout inflated for this screen; the two methods below return fixed flags for this activity.
     */
    public int getContentViewId() {
        return R.layout.speaker_details;
    }

    public boolean isActivityContainsPdf() {
        return true;
    }

    public boolean isHidingActionBar() {
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the header image with event id 0 first; setData replaces it with the speaker's real
        // event id once the data has loaded.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        String passedTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        try {
            // An intent with no "title" extra, or an empty one, falls back to LFUtils.getTitle(4,
            // ...) read from the database.
            setTitle(TextUtils.isEmpty(passedTitle) ? LFUtils.getTitle(4, sqLiteDataHelper) : passedTitle);
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
        this.itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        this.stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        this.titleView = (TextView) findViewById(R.id.title);
        this.image = (CircularImageView) findViewById(R.id.image);
        this.image.setOnClickListener(this.onClickListener);
        this.companyView = (LinearLayout) findViewById(R.id.company);
        this.positionView = (LinearLayout) findViewById(R.id.position);
        // The header is the title's parent layout; its height is what
        // getTopImageHeightForAbAnimation reports.
        this.header = (LinearLayout) this.titleView.getParent();
        this.fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        this.fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        this.fullDescriptionArrow.setOnClickListener(this.onClickListener);
        this.inflater = LayoutInflater.from(this);
        // The flag must be true before the task starts, because onPostExecute ignores its result
        // when the flag is false.
        this.initDataRun = true;
        this.initDataTask = new InitDataTask();
        this.initDataTask.safeExecute();
    }

    /**
     * Reacts to any request code, but only when the returned data reports that something was
     * updated or removed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    public void onBackPressed() {
        // Clearing the flag stops a still-running load from filling the views or toggling the
        // progress bar after the screen starts closing.
        if (this.initDataTask != null) {
            this.initDataRun = false;
        }
        // No result is set when model is null, which is the case after a diff update removed the
        // speaker. Example: false at load and true now puts favorite_is_changed = true into the
        // result intent.
        if (this.model != null) {
            Intent resultIntent = getResultIntent();
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra("favorite_is_changed", this.isFavoriteFromStart != this.model.isFavorite());
            setResult(REQUEST_DETAILS, resultIntent);
        }
        super.onBackPressed();
    }

    protected void onResume() {
        super.onResume();
        // The buttons exist only after setData, so the first resume while the load is still
        // running skips this; later resumes re-read the row to reflect favorite changes made on
        // other screens.
        if (this.favoriteAdd != null && this.favoriteRemove != null) {
            SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
            try {
                this.model = sqLiteDataHelper.getSpeakersDAO().queryForId(this.id);
                // A row that has gone leaves model null and the buttons as they were.
                if (this.model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (sqLiteDataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    public int getTopImageHeightForAbAnimation() {
        return this.header.getHeight();
    }

    /**
     * Runs on the worker thread and only reads data into fields. Any exception, including a
     * missing row that leaves model null, is printed and swallowed, so setData then runs with
     * whatever fields were assigned, provided model is not null.
     */
    private void initData() {
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        try {
            Bundle bundle = getIntent().getExtras();
            // Extras are read before the query because id selects the row; a missing row makes the
            // next line throw, and model stays null.
            this.id = bundle.getInt("id");
            this.filterMode = bundle.getBoolean("filter_mode", false);
            this.fromSearchByTag = bundle.getBoolean("from_search_by_tag", false);
            this.model = sqLiteDataHelper.getSpeakersDAO().queryForId(this.id);
            this.eventId = this.model.getEventId();
            this.isFavoriteFromStart = this.model.isFavorite();
            this.baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            this.interactiveColor = LFUtils.getInteractiveColor(sqLiteDataHelper);
            this.phone = this.model.getPhoneNumber();
            this.webSite = this.model.getWebsite().replaceAll("https?://", "");
            this.address = this.model.getAddress();
            this.tags = sqLiteDataHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, this.id, 4, false);
            this.hasEmail = this.model.isHasEmail();
            this.twitter = this.model.getTwitterUrl();
            this.linkedIn = this.model.getLinkedinUrl();
            this.fullInfo = this.model.getFullInfo();
            this.position = this.model.getPosition();
            this.company = this.model.getCompanyName();
            // Joins name parts with single spaces. Example: title T, first F, insertion I, last L
            // gives "T F I L"; with empty title and insertion it gives "F L", and an empty first
            // name leaves a leading space, as in " L".
            this.title = String.format("%s%s %s%s", new Object[]{TextUtils.isEmpty(this.model.getNameTitle()) ? "" : String.format("%s ", new Object[]{this.model.getNameTitle()}), !TextUtils.isEmpty(this.model.getFirstName()) ? this.model.getFirstName() : "", TextUtils.isEmpty(this.model.getInsertion()) ? "" : String.format("%s ", new Object[]{this.model.getInsertion()}), this.model.getLastName()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the main thread after initData. Clearing both containers first keeps a reload after
     * a diff update from duplicating rows, and the order of the add calls below is the on-screen
     * order.
     */
    private void setData() {
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), this.eventId);
        updateEventId(this.eventId);
        this.itemsContainer.removeAllViews();
        this.stickyContainer.removeAllViews();
        if (isVisible(this.title)) {
            this.titleView.setText(this.title);
        } else {
            // 8 is View.GONE and 0 is View.VISIBLE here and in the visibility calls below; 4 is
            // View.INVISIBLE.
            this.titleView.setVisibility(8);
        }
        this.image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        this.image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        // An image id of 0 hides the portrait; any other id is loaded asynchronously into the
        // circular view.
        if (this.model.getImageId() == 0) {
            this.image.setVisibility(8);
        } else {
            this.image.setVisibility(0);
            AsyncImageLoader.displayImage(this.image, this.model.getImageId());
        }
        // The company and position rows are fixed layouts reused on reload; their icons are tinted
        // through mutate() so the shared drawable is left untinted elsewhere, and their arrows are
        // hidden.
        if (isVisible(this.company)) {
            ((TextView) this.companyView.findViewById(R.id.text)).setText(this.company);
            ImageView imageView = (ImageView) this.companyView.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.company);
            DrawableCompat.setTint(imageView.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            this.companyView.findViewById(R.id.arrow).setVisibility(8);
            this.companyView.setVisibility(0);
        } else {
            this.companyView.setVisibility(8);
        }
        if (isVisible(this.position)) {
            ((TextView) this.positionView.findViewById(R.id.text)).setText(this.position);
            ImageView imageView2 = (ImageView) this.positionView.findViewById(R.id.icon);
            imageView2.setImageResource(R.drawable.position_white);
            DrawableCompat.setTint(imageView2.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            this.positionView.findViewById(R.id.arrow).setVisibility(8);
            this.positionView.setVisibility(0);
        } else {
            this.positionView.setVisibility(8);
        }
        if (isVisible(this.fullInfo)) {
            // Unlimited lines must be set before measuring, or the runnable would count a previous
            // five-line collapse instead of the full text.
            this.fullInfoView.setMaxLines(Integer.MAX_VALUE);
            // Once laid out, collapse long descriptions to five lines and show the expand arrow
            this.fullInfoView.post(new Runnable() {
                public void run() {
                    if (SpeakerDetailsActivity.this.fullInfoView.getLineCount() > 5) {
                        SpeakerDetailsActivity.this.fullInfoView.setMaxLines(5);
                        SpeakerDetailsActivity.this.fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        SpeakerDetailsActivity.this.fullDescriptionArrow.setVisibility(0);
                        // Restores the expanded view when the user had opened it before a reload.
                        if (SpeakerDetailsActivity.this.fullInfoOpen) {
                            SpeakerDetailsActivity.this.fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            SpeakerDetailsActivity.this.fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else if (SpeakerDetailsActivity.this.fullDescriptionArrow.getVisibility() == 0) {
                        SpeakerDetailsActivity.this.fullInfoOpen = false;
                        SpeakerDetailsActivity.this.fullDescriptionArrow.setVisibility(8);
                    }
                    ((View) SpeakerDetailsActivity.this.fullInfoView.getParent()).setBackgroundColor(SpeakerDetailsActivity.this.getResources().getColor(R.color.white));
                    SpeakerDetailsActivity.this.fullInfoView.setVisibility(0);
                }
            });
            // The posted runnable runs only after this method returns and layout happens, so the
            // text is set here while the view stays invisible yet still takes space and can be
            // measured.
            this.fullInfoView.setVisibility(4);
            this.fullInfoView.setText(this.fullInfo);
            ViewUtils.setWebUrlPattern(this.fullInfoView);
            this.fullInfoView.setLinkTextColor(this.interactiveColor);
        }
        // Four relation lists are added in this fixed order, each for this speaker and action type
        // 4 but a different relation kind.
        ViewUtils.createItemRelations(this, this.eventId, false, this.id, 1, 4, this.inflater, this.itemsContainer);
        ViewUtils.createItemRelations(this, this.eventId, false, this.id, 13, 4, this.inflater, this.itemsContainer);
        ViewUtils.createItemRelations(this, this.eventId, false, this.id, 2, 4, this.inflater, this.itemsContainer);
        ViewUtils.createItemRelations(this, this.eventId, false, this.id, 71, 4, this.inflater, this.itemsContainer);
        // A shadowed divider opens the contact group only if at least one of its four rows will
        // show.
        if (isVisible(this.webSite) || isVisible(this.phone) || isVisible(this.address) || isVisible(this.tags)) {
            addDivider(true);
        }
        // Each row gets a thin divider below only when a later row in the group is visible.
        // Example: website and tags shown, phone and address empty, so the website row gets a
        // divider and the tags row none.
        boolean z = false;
        if (isVisible(this.phone) || isVisible(this.address) || isVisible(this.tags)) {
            z = true;
        }
        initDetailsButton(this.webSite, R.id.website, true, R.drawable.web, this.onClickListener, z);
        z = false;
        if (isVisible(this.address) || isVisible(this.tags)) {
            z = true;
        }
        initDetailsButton(this.phone, R.id.telephone, true, R.drawable.phone, this.onClickListener, z);
        z = false;
        if (isVisible(this.tags)) {
            z = true;
        }
        // Address and tags are plain text: id -1 keeps the layout's own id and no listener is
        // attached.
        initDetailsButton(this.address, -1, false, R.drawable.address, null, z);
        initDetailsButton(this.tags, -1, false, R.drawable.tags, null, false);
        // The socials block and its divider appear only when at least one of email, LinkedIn or
        // Twitter is available.
        if (this.hasEmail || isVisible(this.linkedIn) || isVisible(this.twitter)) {
            addDivider(true);
            createSocials();
        }
        // The favorites bar is always built and goes into the sticky container, not the scrolling
        // list.
        addDivider(true);
        createFavorites();
        updateActionBarAlpha();
    }

    /**
     * Requires model and both buttons to be non-null; exactly one of the two is visible, chosen by
     * the favorite flag.
     */
    private void updateFavoritesButtons() {
        this.favoriteAdd.setVisibility(this.model.isFavorite() ? 8 : 0);
        this.favoriteRemove.setVisibility(this.model.isFavorite() ? 0 : 8);
    }

    /**
     * Icons appear in the order email, LinkedIn, Twitter, each clickable through the shared
     * listener by the id createSocial gives it.
     */
    private void createSocials() {
        LinearLayout container = new LinearLayout(this);
        container.setPadding(this.baseMarginHalf, this.baseMarginHalf, this.baseMarginHalf, this.baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));
        if (this.hasEmail) {
            container.addView(createSocial(R.id.email, R.drawable.share_email));
        }
        if (isVisible(this.linkedIn)) {
            container.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        }
        if (isVisible(this.twitter)) {
            container.addView(createSocial(R.id.twitter, R.drawable.twitter));
        }
        this.itemsContainer.addView(container);
    }

    private ImageView createSocial(int id, int resId) {
        ImageView imageView = new ImageView(this);
        imageView.setId(id);
        imageView.setPadding(this.baseMarginHalf, this.baseMarginHalf, this.baseMarginHalf, this.baseMarginHalf);
        imageView.setImageResource(resId);
        imageView.setOnClickListener(this.onClickListener);
        return imageView;
    }

    /**
     * Both buttons share weight 1 in one row; only one is visible at a time, so the visible one
     * fills the row. The row color comes from the database.
     */
    private void createFavorites() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this.favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, this.onClickListener);
        this.favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, this.onClickListener);
        container.addView(this.favoriteAdd, layoutParams);
        container.addView(this.favoriteRemove, layoutParams);
        new ImageView(this).setBackgroundColor(getResources().getColor(R.color.background));
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        try {
            container.setBackgroundColor(sqLiteDataHelper.getPreparedQueries().getLFColor(String.valueOf(LFModel.MODULE_DET_FAV), 1));
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
        updateFavoritesButtons();
        this.stickyContainer.addView(container);
    }

    /**
     * Skips null or empty text entirely, so hidden rows add neither a row nor a divider. The row
     * is inflated unattached to take the container's layout params, then added.
     */
    private void initDetailsButton(CharSequence text, int id, boolean interactive, int imageId, View.OnClickListener listener, boolean addBottomDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup linearLayout = (ViewGroup) this.inflater.inflate(R.layout.details_item, this.itemsContainer, false);
            ((ImageView) linearLayout.findViewById(R.id.icon)).setImageResource(imageId);
            TextView textView = (TextView) linearLayout.findViewById(R.id.text);
            textView.setText(text);
            // The text view gets the caller's id so the shared listener's switch can recognise the
            // click.
            if (id != -1) {
                textView.setId(id);
            }
            if (listener != null) {
                textView.setOnClickListener(listener);
            }
            if (interactive) {
                textView.setTextColor(this.interactiveColor);
                textView.setLinkTextColor(this.interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // Interactive rows take the interactive color for icon and text; mutate() keeps the
            // tint off other users of the same drawable.
            DrawableCompat.setTint(((ImageView) linearLayout.findViewById(R.id.icon)).getDrawable().mutate(), interactive ? this.interactiveColor : getResources().getColor(R.color.details_button_color));
            this.itemsContainer.addView(linearLayout);
            if (addBottomDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean withShadow) {
        // Shadowed full-width dividers separate groups; plain dividers separate rows inside a
        // group.
        this.itemsContainer.addView(this.inflater.inflate(withShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, this.itemsContainer, false));
    }

    /**
     * Null and empty text both count as not visible.
     */
    private boolean isVisible(CharSequence sequence) {
        return !TextUtils.isEmpty(sequence);
    }

    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Set before the task starts and checked in onPostExecute before any navigation or reload.
        SpeakerDetailsActivity.this.diffUpdateRun = true;
        new AsyncTaskCompat<Void, Void, Boolean>() {
            // null: event no longer available, false: speaker removed or filtered out, true: reload
            protected Boolean doInBackground(Void... voids) {
                SQLiteDataHelper sqLiteDataHelper = SpeakerDetailsActivity.this.getHelperInternal(SpeakerDetailsActivity.this);
                Cursor cursor = null;
                try {
                    // An event that is no longer available yields null, which makes onPostExecute
                    // leave for the module of action type 27.
                    if (!sqLiteDataHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, SpeakerDetailsActivity.this.eventId)) {
                        return null;
                    }
                    Set<Integer> selectedTags = null;
                    Set<Integer> itemIds = new HashSet<>();
                    itemIds.add(Integer.valueOf(SpeakerDetailsActivity.this.id));
                    // When opened from a tag search, the tags checked there become the filter for
                    // the match test below.
                    if (SpeakerDetailsActivity.this.fromSearchByTag) {
                        selectedTags = new HashSet<>();
                        selectedTags.addAll(SpeakerDetailsActivity.this.getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }
                    // In filter mode, an empty tag result means the speaker no longer matches the
                    // current filter, so the screen treats it as removed.
                    if (SpeakerDetailsActivity.this.filterMode && sqLiteDataHelper.getPreparedQueries().tagsByActionType(4, itemIds, selectedTags, SpeakerDetailsActivity.this.eventId, Global.currentLanguage, !SpeakerDetailsActivity.this.fromSearchByTag, false, false).isEmpty()) {
                        return Boolean.valueOf(false);
                    }
                    // Looks up only this speaker id, passing the model's current favorite flag; an
                    // empty cursor means the row is gone and yields false.
                    cursor = sqLiteDataHelper.getPreparedQueries().getSpeakers(Global.currentLanguage, SpeakerDetailsActivity.this.eventId, SpeakerDetailsActivity.this.model.isFavorite(), itemIds, null, null, "_id");
                    boolean z;
                    if (cursor.getCount() == 0) {
                        z = false;
                    } else {
                        z = true;
                    }
                    return Boolean.valueOf(z);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    return Boolean.valueOf(false);
                } finally {
                    if (sqLiteDataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Results that arrive after the flag has been cleared do nothing.
                if (SpeakerDetailsActivity.this.diffUpdateRun) {
                    if (aBoolean == null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, SpeakerDetailsActivity.this, "", bundle);
                    } else if (aBoolean.booleanValue()) {
                        // Reloads by starting a fresh InitDataTask with the flag set, so its
                        // onPostExecute rebuilds every view through setData.
                        SpeakerDetailsActivity.this.initDataTask = null;
                        SpeakerDetailsActivity.this.initDataRun = true;
                        SpeakerDetailsActivity.this.initDataTask = new InitDataTask();
                        SpeakerDetailsActivity.this.initDataTask.safeExecute();
                    } else {
                        // Marks the result as removed and clears model before finishing.
                        SpeakerDetailsActivity.this.setResultRemoved();
                        SpeakerDetailsActivity.this.model = null;
                        SpeakerDetailsActivity.this.finish();
                    }
                }
            }
        }.safeExecute();
    }

    /**
     * Shows the progress bar, runs initData off the main thread, then applies the fields to the
     * views.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        private InitDataTask() {
        }

        protected void onPreExecute() {
            SpeakerDetailsActivity.this.updateProgressBarVisibility(true);
        }

        protected Void doInBackground(Void... voids) {
            SpeakerDetailsActivity.this.initData();
            return null;
        }

        /**
         * Both setData and hiding the progress bar are skipped once the flag has been cleared;
         * setData also needs a loaded model.
         */
        protected void onPostExecute(Void aVoid) {
            if (SpeakerDetailsActivity.this.initDataRun) {
                if (SpeakerDetailsActivity.this.model != null) {
                    SpeakerDetailsActivity.this.setData();
                }
                SpeakerDetailsActivity.this.updateProgressBarVisibility(false);
            }
        }
    }
}
