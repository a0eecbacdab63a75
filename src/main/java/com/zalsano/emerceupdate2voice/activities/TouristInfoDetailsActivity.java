/*
 * Shows the detail screen for one tourist-info record, loading its data from SQLite on a
 * background task and then building the page out of inflated rows in code. onCreate starts
 * InitDataTask, whose doInBackground calls initData to fill the fields from the model and the
 * prepared queries, and whose onPostExecute calls setData to rebuild the views from those fields.
 * Row clicks all go through one shared listener, which switches on the view id and reads row data
 * back from view tags. Favorite changes are written straight to the DAO and reported to the caller
 * through the result intent built in onBackPressed. When a diff update arrives, the activity
 * checks whether the record still exists, then either reruns InitDataTask or reports removal and
 * finishes.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TouristInfoDetailsActivity extends DetailsYouTubeActivity {
    /**
     * Intent extra that marks a screen opened from a tourist row of another details screen; with
     * it, a map request is sent to the module by action type rather than returned as a result.
     */
    public static final String ARG_CAME_FROM_OTHER_MODULE = "came_from_other_module";
    /**
     * Intent extra with the group the record was listed in; initData defaults it to -1 when
     * absent, which selects the plain per-id lookup in onPerformDiffUpdatedResult.
     */
    public static final String GROUP_ID = "group_id";

    private TouristInfoModel model;

    /**
     * Set when the address row is tapped with valid coordinates; onBackPressed sends it as
     * show_map and then clears it.
     */
    private boolean goToMap = false;
    /**
     * Gate for InitDataTask.onPostExecute: set just before each task run and cleared by
     * onBackPressed, so a screen being left does not rebuild its views.
     */
    private boolean initDataRun = false;
    private boolean cameFromOtherModule = false;
    /**
     * Favorite flag as first loaded by initData; onBackPressed compares it with the current model
     * to report whether the favorite state changed.
     */
    private boolean isFavoriteFromStart;
    /**
     * Whether the user has expanded the full description; it survives setData reruns, so the
     * layout listener in initWebView can reopen the text after a refresh.
     */
    private boolean fullInfoOpen = false;
    /**
     * Collapsed height of the description web view in pixels, set in initData from the default
     * text size.
     */
    private int maxFullInfoHeight;
    private String fullInfo;
    private String title;
    private TextView titleView;
    private LayoutInflater inflater;
    private ImageView image;
    private int id;
    private int groupId;
    /**
     * Scrolling container that setData clears and refills on every run; every row builder appends
     * to it in call order.
     */
    private ViewGroup itemsContainer;
    /**
     * Container that holds only the share and favorite bar; setData clears it too, so the bar is
     * rebuilt rather than duplicated.
     */
    private ViewGroup stickyContainer;
    private Button favoriteAdd;
    private Button favoriteRemove;
    private String moreInfoUrl;
    private String youtube;
    private DetailsWebView fullDescriptionWebView;
    private ImageView fullDescriptionArrow;
    private int status;
    private String phone;
    private String webSite;
    private String address;
    private SpannableStringBuilder tags;
    private String email;
    private int interactiveColor;
    private String actionBarTitle;
    private boolean shareEnabled;

    /**
     * Current data-loading task; it is replaced with a new instance on every diff-driven reload.
     */
    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An explicit title from the caller wins; otherwise the title stored for action type 15 is
        // used.
        String tempTitle = getIntent().getStringExtra("title");
        cameFromOtherModule = getIntent().getBooleanExtra(ARG_CAME_FROM_OTHER_MODULE, false);

        // The helper is released in finally on every path; the same acquire and release pattern is
        // used by every database access in this class.
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            actionBarTitle = TextUtils.isEmpty(tempTitle) ? LFUtils.getTitle(15, databaseHelper) : tempTitle;
            shareEnabled = ConfigUnits.getBoolean(databaseHelper, "sharingEnabled");
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }
        setTitle(actionBarTitle);

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        // initDataRun must be true before the task runs, or onPostExecute would skip setData.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag stops a pending InitDataTask from building views after the user has
        // left.
        if (initDataTask != null)
            initDataRun = false;
        // Nothing is reported while the model has not been loaded yet.
        if (model == null)
            return;
        Intent returnIntent = getResultIntent();
        if (returnIntent == null)
            returnIntent = new Intent();
        // The result tells the caller whether the favorite flag differs from its value at load
        // time, whether a map view was requested, and which record this was.
        returnIntent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
        returnIntent.putExtra("show_map", goToMap);
        returnIntent.putExtra("id", id);
        setResult(REQUEST_DETAILS, returnIntent);

        // A screen opened from another details screen starts the module with show_map and the id
        // in a bundle, so the map opens there instead of on the screen that opened this one.
        if (cameFromOtherModule && goToMap) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_map", true);
            bundle.putInt("id", id);
            ActivityUnits.goToModuleByActionType(15, this, actionBarTitle, bundle);
        } else {
            // This branch sets the result again with the same three extras before the normal back
            // handling finishes the activity.
            setResult(REQUEST_DETAILS, new Intent().putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite()).putExtra("show_map", goToMap).putExtra("id", id));
            super.onBackPressed();
        }
        goToMap = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both favorite buttons are created only by createShareAndFavorites inside setData, so
        // this refresh is skipped until the first build has finished.
        if (favoriteAdd == null || favoriteRemove == null)
            return;
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            // The model is read again so that a favorite change made on a screen opened from this
            // one shows on return.
            model = databaseHelper.getTouristDAO().queryForId(id);
            if (model != null)
                updateFavoritesButtons();
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Runs on the InitDataTask worker thread and only fills fields; the views are touched later by
     * setData on the main thread.
     */
    private void initData() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            Bundle params = getIntent().getExtras();
            // The id extra is read with getInt and no default, so a missing extra gives 0, and the
            // model lookup below is expected to find a row.
            id = params.getInt("id");
            groupId = params.getInt(GROUP_ID, -1);
            model = databaseHelper.getTouristDAO().queryForId(id);
            isFavoriteFromStart = model.isFavorite();
            // Collapsed height is 6.9 text lines: with a default text size of 20 px this is 138 px
            // after the cast truncates.
            maxFullInfoHeight = (int) (getResources().getDimension(R.dimen.default_text_size) * 6.9);
            interactiveColor = LFUtils.getInteractiveColor(databaseHelper);

            status = model.getStatus();
            phone = model.getPhone();
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEMail();
            fullInfo = model.getFullDescription();
            title = model.getTitle();

            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();
            // Tags come back as styled text for the current language and action type 15, and are
            // shown as a plain row further down.
            tags = databaseHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 15, false);
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Builds the page in a fixed order: title, image, description, navigate button, programs,
     * related tourist items, item relations, contact rows, more-info button, PDFs, video, then the
     * sticky share and favorite bar.
     */
    private void setData() {
        // Both containers are emptied first so that a rerun after a diff update does not add a
        // second copy of every row.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else
            titleView.setVisibility(View.GONE);
        // An image id of 0 means the record has no image, so the view is hidden instead of being
        // loaded.
        if(model.getImageId() == 0)
            image.setVisibility(View.GONE);
        else
            AsyncImageLoader.displayImage(image, model.getImageId());

        if (isVisible(fullInfo))
            initWebView();

        // Only records with valid coordinates get a navigate button, and its main divider is added
        // with it.
        if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
            addDivider(true, false);
            createNavigate();
        }

        createPrograms();
        createTourists();

        ViewUtils.createItemRelations(this, 0, true, id, 15, 77, inflater, itemsContainer);

        // One main divider covers the whole contact block, so it is added only when at least one
        // of its rows will be shown.
        boolean isStatusVisible = status != 0;
        if (isVisible(email) || isVisible(phone) || isVisible(webSite) || isVisible(address) || isStatusVisible || isVisible(tags))
            addDivider(true, false);

        if (isStatusVisible) {
            int imgId = 0;
            String statusTitle = null;

            SQLiteDataHelper databaseHelper = getHelperInternal(this);
            try {
                // Only statuses 1 to 3 have a label and icon; any other nonzero value leaves
                // statusTitle null, and initDetailsButton then adds no row for it.
                switch (status) {
                    case 1:
                        statusTitle = LabelsModel.getLabel(databaseHelper, "TouristInfoStatus_Free");
                        imgId = R.drawable.ic_tourist_status_1;
                        break;
                    case 2:
                        statusTitle = LabelsModel.getLabel(databaseHelper, "TouristInfoStatus_Busy");
                        imgId = R.drawable.ic_tourist_status_2;
                        break;
                    case 3:
                        statusTitle = LabelsModel.getLabel(databaseHelper, "TouristInfoStatus_Full");
                        imgId = R.drawable.ic_tourist_status_3;
                        break;
                }
            } finally {
                if (databaseHelper != null)
                    releaseHelperInternal();
            }
            // Each contact row asks for a thin divider under it only if a row after it will be
            // shown; for example with just a phone and an email, the phone row gets a divider and
            // the email row does not.
            initDetailsButton(statusTitle, -1, false, imgId, onClickListener, isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(email) || isVisible(tags), false);
        }

        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address) || isVisible(webSite) || isVisible(email) || isVisible(tags), true);
        // The address row is shown in the interactive color only when coordinates are valid,
        // because a tap on it leads to the map.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.address, onClickListener, isVisible(webSite) || isVisible(email) || isVisible(tags), true);
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(email) || isVisible(tags), true);
        initDetailsButton(email, R.id.email, true, R.drawable.email, onClickListener, isVisible(tags), true);
        // The tags row has no id and no listener, so it is display-only and never draws a divider
        // after it, being last in the block.
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false, true);

        if (isVisible(moreInfoUrl)) {
            addDivider(true, false);
            createMoreInfo();
        }

        createPdfs();
        // The YouTube layout is inflated into the container before instantiateYoutube is called
        // with the stored value.
        if (isVisible(youtube)) {
            addDivider(true, false);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // The last main divider sits above the sticky bar, which createShareAndFavorites adds to
        // the other container.
        addDivider(true, false);
        createShareAndFavorites();
    }

    /**
     * One listener serves every clickable view built here; it dispatches on the view id, so rows
     * created with id -1 in initDetailsButton do not match any case.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.website:
                    ActivityUnits.goToWebSite(TouristInfoDetailsActivity.this, webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(TouristInfoDetailsActivity.this, phone);
                    break;
                case R.id.address:
                    // Without valid coordinates the tap does nothing; with them the screen closes
                    // with show_map set so the map can be shown.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        goToMap = true;
                        onBackPressed();
                    }
                    break;
                case R.id.google_map:
                    ActivityUnits.goToMapRoute(TouristInfoDetailsActivity.this, (float) model.getLatitude(), (float) model.getLongitude());
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(TouristInfoDetailsActivity.this, email);
                    break;
                case R.id.full_description_arrow:
                    // Toggles the description: if the web view is taller than the collapsed height
                    // it is cut to that height, otherwise it returns to wrap content; the arrow is
                    // chosen from the same height read before the layout change takes effect.
                    fullDescriptionWebView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            fullDescriptionWebView.getHeight() > maxFullInfoHeight ? maxFullInfoHeight : LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageResource(fullDescriptionWebView.getHeight() > maxFullInfoHeight
                            ? R.drawable.arrow_down_black : R.drawable.arrow_up_black);
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.more_info:
                    startActivityForResult(new Intent(TouristInfoDetailsActivity.this, WebViewActivity.class)
                            .putExtra("url", moreInfoUrl).putExtra("title", actionBarTitle), 0);
                    break;
                case R.id.pdf:
                    // A PDF row carries its id, title and link in keyed tags set by
                    // createPdfButton.
                    tryToShowPdf((Integer) view.getTag(R.id.id), (String) view.getTag(R.id.title), (String) view.getTag(R.id.link), false);
                    break;
                case R.id.favorite_add: {
                    // The button stays disabled while the DAO update and button swap run, and is
                    // enabled again after.
                    view.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper databaseHelper = getHelperInternal(TouristInfoDetailsActivity.this);
                    try {
                        // The favorite flag is written at once, so the change stays stored even if
                        // the user leaves by a path other than back.
                        databaseHelper.getTouristDAO().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (databaseHelper != null)
                            releaseHelperInternal();
                    }
                    view.setEnabled(true);
                }
                break;
                case R.id.favorite_remove: {
                    view.setEnabled(false);
                    model.setFavorite(false);
                    SQLiteDataHelper databaseHelper = getHelperInternal(TouristInfoDetailsActivity.this);
                    try {
                        databaseHelper.getTouristDAO().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (databaseHelper != null)
                            releaseHelperInternal();
                    }
                    view.setEnabled(true);
                }
                break;
                case R.id.share:
                    // The share object gets the title in two argument slots, the full HTML
                    // description, the site without scheme and the model image; the setters then
                    // add the remaining contact details.
                    final ObjectToShare message = new ObjectToShare(title,
                            fullInfo, webSite, title, model.getImage());
                    message.setBriefInfo(model.getBriefDescription());
                    message.setEmail(email);
                    message.setPhone(phone);
                    message.setPdfUrl(moreInfoUrl);
                    message.setAddress(address);

                    startActivityForResult(new Intent(TouristInfoDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", message).putExtra("quickshare", true), 0);
                    break;
                case R.id.tourists:
                    // A related item opens another instance of this activity for the tag's id,
                    // marked as coming from another module so its map request takes the module
                    // path in onBackPressed.
                    Intent intent = new Intent(TouristInfoDetailsActivity.this, TouristInfoDetailsActivity.class)
                            .putExtra("id", (Integer) view.getTag())
                            .putExtra(ARG_CAME_FROM_OTHER_MODULE, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The row's image is the shared element named image, so the image can
                        // animate into the new screen.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(TouristInfoDetailsActivity.this, view.findViewById(R.id.image), "image");
                        startActivityForResult(intent, REQUEST_DETAILS, options.toBundle());
                    } else
                        startActivityForResult(intent, REQUEST_DETAILS);
                    break;
                case R.id.program:
                    // A program row's tag holds the program id used by the program details screen.
                    startActivity(new Intent(TouristInfoDetailsActivity.this, ProgramDetailsActivity.class).putExtra("id", (Integer) view.getTag()));
                    break;
            }
        }
    };

    /**
     * Exactly one of the two favorite buttons is visible at a time, chosen from the model's
     * current flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void createShareAndFavorites() {
        LinearLayout linearLayout = new LinearLayout(this);
        // Weight 1 lets the visible favorite button and the share button split the bar's width;
        // the favorite button that is gone takes no space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        linearLayout.addView(favoriteAdd, params);
        linearLayout.addView(favoriteRemove, params);

        // set divider between the share and favorites buttons
        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));

        if (shareEnabled) {
            // The 2 dp separator has weight 0, so it keeps its fixed width while the buttons share
            // the rest.
            linearLayout.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LayoutParams.MATCH_PARENT, 0));
            linearLayout.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }
        // The visibility is set before the bar is attached, so the bar never shows both favorite
        // buttons at once.
        updateFavoritesButtons();

        stickyContainer.addView(linearLayout);
    }

    /**
     * Builds the button that opens the more-info URL in WebViewActivity; its icon, text color and
     * pressed background all come from the layout settings stored for code 110.
     */
    private void createMoreInfo() {
        String lfCode = String.valueOf(110);
        Button moreInfo = new DrawableAlignedButton(this);
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            moreInfo.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(this,
                    databaseHelper.getPreparedQueries().getLFImage(lfCode, 22, LFUtils.getScreenDpi(this))), null, null, null);
            moreInfo.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            moreInfo.setText(R.string.more_information);

            moreInfo.setTextColor(LFUtils.getFontColor(databaseHelper, lfCode));
            moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            moreInfo.setBackground(LFUtils.getMaskedSelector(databaseHelper.getPreparedQueries().getLFColor(lfCode, 1)));

            moreInfo.setId(R.id.more_info);
            moreInfo.setOnClickListener(onClickListener);
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }

        // The button is added after the helper has been released; it needs no database access once
        // built.
        itemsContainer.addView(moreInfo);
    }

    /**
     * Adds one icon-and-text row when value is non-empty; id -1 keeps the layout's own view id,
     * and isBorderNeeded adds a thin divider under the row.
     */
    private void initDetailsButton(CharSequence value, int id, boolean isLinkable, int imgResId, View.OnClickListener onClickListener, boolean isBorderNeeded, boolean mutateDrawable) {
        if (!TextUtils.isEmpty(value)) {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
            iconView.setImageResource(imgResId);
            TextView helperTextView = (TextView) layout.findViewById(R.id.text);
            helperTextView.setText(value);
            if (id != -1)
                helperTextView.setId(id);

            if (onClickListener != null)
                helperTextView.setOnClickListener(onClickListener);

            // Linkable rows use the interactive color for both text and links; the rest use the
            // plain details color.
            if (isLinkable) {
                helperTextView.setTextColor(interactiveColor);
                helperTextView.setLinkTextColor(interactiveColor);
            } else {
                helperTextView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // The drawable is mutated before tinting so the tint applies to this row's icon and
            // not to other views sharing the same resource drawable.
            if (mutateDrawable)
                DrawableCompat.setTint(((ImageView) layout.findViewById(R.id.icon)).getDrawable().mutate(), isLinkable ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(layout);
            if (isBorderNeeded)
                addDivider(false, false);
        }
    }

    /**
     * isMain picks the full-width divider with a shadow; the thin divider is recolored to the
     * interactive color, made 2 dp high and inset by the base margin only when useColor is true.
     */
    private void addDivider(boolean isMain, boolean useColor) {
        View view = inflater.inflate(isMain ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false);
        if (!isMain && useColor) {
            View dividerView = view.findViewById(R.id.divider);
            dividerView.setBackgroundColor(interactiveColor);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LFUtils.getPixelsFromDp(this, 2));
            int margin = (int) getResources().getDimension(R.dimen.base_margin);
            params.setMargins(margin, 0, margin, 0);
            dividerView.setLayoutParams(params);
        }
        itemsContainer.addView(view);
    }

    /**
     * Null and empty text both count as not visible, so such rows and their dividers are skipped.
     */
    private boolean isVisible(CharSequence s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * The web view is first laid out at match parent, and a layout listener then clamps it to the
     * collapsed height once its real height is known.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);

        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewTreeObserver vto = fullDescriptionWebView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The height is 0 until the HTML has been laid out; the listener stays attached
                // until a positive height arrives, and then removes itself.
                if (fullDescriptionWebView.getHeight() > 0) {
                    // Only text taller than the collapsed height gets the arrow; shorter text
                    // keeps its full height and no arrow.
                    if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                        fullDescriptionWebView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        // If the user had expanded the text before a reload, it is reopened at
                        // full height with the up arrow.
                        if (fullInfoOpen) {
                            fullDescriptionWebView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    }
                    fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // A pass with zero height hides a visible arrow and resets the expanded state.
                    if (fullDescriptionWebView.getHeight() != maxFullInfoHeight && fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                        fullInfoOpen = false;
                        fullDescriptionArrow.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The external storage directory is the base URL, so relative paths in the HTML resolve
        // against it.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The parent's diffUpdateRun is set here, and onPostExecute ignores the result if it has
        // been cleared by then.
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                SQLiteDataHelper databaseHelper = getHelperInternal(TouristInfoDetailsActivity.this);
                Cursor cursor = null;
                try {
                    Set<Integer> ids = new HashSet<>();
                    ids.add(id);
                    // With a known group the record counts as present only if the category query,
                    // limited to this one id, still returns a row.
                    if (groupId != -1) {
                        cursor = databaseHelper.getPreparedQueries().touristsByCategory(Global.currentLanguage, groupId, ids, false, null);
                        return cursor.getCount() != 0;
                    } else {
                        TouristInfoModel model = databaseHelper.getTouristDAO().queryForId(id);
                        // Without a group the record counts as present only if it still exists and
                        // is marked visible.
                        return !(model == null || !model.isVisible());
                    }
                } finally {
                    if (databaseHelper != null)
                        OpenHelperManager.releaseHelper();
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!diffUpdateRun)
                    return;

                // A present record is loaded and rendered again; a missing one is reported as
                // removed and the screen closes.
                if (result) {
                    initDataTask = null;
                    initDataRun = true;
                    initDataTask = new InitDataTask();
                    initDataTask.safeExecute();
                } else {
                    setResultRemoved();
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    /**
     * Adds the program list: one section header with title 1, then a bold date header in the
     * interactive color whenever the start day changes, with a thin divider between programs of
     * the same day.
     */
    private void createPrograms() {
        Cursor cursor = null;
        SQLiteDataHelper databaseHelper = getHelperInternal(this);

        try {
            String[] columns = new String[]{"L._id",
                    "localizedProgramsTitle",
                    "startTime",
                    "endTime"};
            cursor = databaseHelper.getPreparedQueries().programsInTourists(Global.currentLanguage, id, columns);

            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                Date dateOld = new Date();
                addDivider(true, false);
                ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
                TextView title = (TextView) headerView.findViewById(R.id.title);
                title.setText(LFUtils.getTitle(1, databaseHelper));
                itemsContainer.addView(headerView);
                for (int i = 0; i < count; i++) {
                    boolean day_changed = false;
                    // keeps the previous day if the start time can't be parsed
                    Date dateNew = dateOld;
                    try {
                        // Only the first ten characters of startTime are parsed, so rows are
                        // grouped by day and their time of day is ignored.
                        dateNew = DateUtils.parseSqlDateForTourist(cursor.getString(cursor.getColumnIndex("startTime")).substring(0, 10));
                        if (i == 0)
                            dateOld = dateNew;
                        // Comparing millisecond values of the parsed days tells whether this row
                        // starts a new day; the first row always gets a header.
                        day_changed = dateNew.getTime() != dateOld.getTime();
                        if (!day_changed && i != 0)
                            addDivider(false, false);
                        if (day_changed || i == 0) {
                            headerView = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
                            title = (TextView) headerView.findViewById(R.id.title);
                            title.setTextColor(interactiveColor);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                            String dateString = new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale(Global.currentLanguage)).format(dateNew);
                            // Only the first character is upper-cased and the rest lower-cased, so
                            // month names in the header come out in lower case.
                            title.setText(String.format("%s%s", dateString.substring(0, 1).toUpperCase(), dateString.substring(1).toLowerCase()));
                            title.setTypeface(null, Typeface.BOLD);
                            itemsContainer.addView(headerView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The day of this row becomes the reference for the next row's comparison.
                    dateOld = dateNew;
                    itemsContainer.addView(createProgramRow(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")),
                            cursor.getString(cursor.getColumnIndex("startTime")),
                            cursor.getString(cursor.getColumnIndex("endTime"))));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (databaseHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * The title parameter hides the field of the same name; the row shows the program's own title.
     */
    private View createProgramRow(int id, String title, String startTime, String endTime) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_tourist_schedules_list_row, itemsContainer, false);
        row.setId(R.id.program);
        row.setTag(id);
        row.setOnClickListener(onClickListener);
        TextView props = (TextView) row.findViewById(R.id.title);
        props.setText(title);

        try {
            // If either time string fails to parse, the exception is logged and the date text
            // keeps the layout's default.
            Date dateOld = DateUtils.parseSqlDate(startTime);
            Date dateNew = DateUtils.parseSqlDate(endTime);

            props = (TextView) row.findViewById(R.id.date);
            props.setText(String.format("%s - %s",
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, dateOld, false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, dateNew, false, null, Global.currentLanguage)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        SQLiteDataHelper databaseHelper = getHelperInternal(this);

        String speakers;

        try {
            // Speakers are queried once per program row, each time with its own helper acquire and
            // release.
            speakers = databaseHelper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }
        // The speakers line is hidden in the layout and shown only when the query returns text.
        if (isVisible(speakers)) {
            props = (TextView) row.findViewById(R.id.speakers);
            props.setText(speakers);
            props.setVisibility(View.VISIBLE);
        }
        return row;
    }

    /**
     * Lists related tourist items grouped by category title: a category change adds a main divider
     * and a header, and rows within a category are split by thin dividers.
     */
    private void createTourists() {
        Cursor cursor = null;
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            String[] columns = new String[]{"T._id",
                    "localizedTitle",
                    "T.image", "localizedCategoryTitle", "status"};

            cursor = databaseHelper.getPreparedQueries().touristsInTourist(Global.currentLanguage, id, columns);

            if (cursor.moveToFirst()) {
                String categoryOld = null;
                String categoryNew = null;
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    categoryNew = cursor.getString(cursor.getColumnIndex("localizedCategoryTitle"));
                    if (i == 0)
                        categoryOld = categoryNew;
                    // Grouping compares only with the previous row, so a category that appears
                    // again after another one gets a second header.
                    boolean category_changed = !categoryNew.equals(categoryOld);
                    if (!category_changed && i != 0)
                        addDivider(false, false);
                    if (category_changed || i == 0) {
                        addDivider(true, false);
                        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
                        TextView title = (TextView) headerView.findViewById(R.id.title);
                        title.setText(categoryNew);
                        itemsContainer.addView(headerView);
                    }
                    itemsContainer.addView(createTouristRow(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("image")),
                            cursor.getString(cursor.getColumnIndex("localizedTitle")),
                            cursor.getInt(cursor.getColumnIndex("status"))));
                    categoryOld = categoryNew;
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (databaseHelper != null)
                releaseHelperInternal();
        }
    }

    private View createTouristRow(int id, int image, String title, int statusId) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_tourist_list_row, itemsContainer, false);
        // The tourists id and the tag holding the row's id make a tap open that item's own details
        // screen.
        row.setId(R.id.tourists);
        row.setTag(id);
        row.setOnClickListener(onClickListener);
        TextView props = (TextView) row.findViewById(R.id.title);
        props.setText(title);

        ImageView imageView = (ImageView) row.findViewById(R.id.image);
        AsyncImageLoader.displayImage(imageView, image);

        ImageView statusView = (ImageView) row.findViewById(R.id.status);
        if (statusId != 0) {
            // The status id is passed as the level of the background drawable, which picks the
            // status image; status 0 hides the indicator.
            statusView.getBackground().setLevel(statusId);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Builds the route button that starts map navigation to the model's coordinates; it is styled
     * from the code 110 layout settings like the more-info button.
     */
    private void createNavigate() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            String lfCode = String.valueOf(110);
            final DrawableAlignedButton navigate = new DrawableAlignedButton(this);
            navigate.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.map), null, null, null);
            navigate.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            navigate.setText(R.string.tourist_navigate);

            navigate.setTextColor(LFUtils.getFontColor(databaseHelper, lfCode));
            navigate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            navigate.setBackground(LFUtils.getMaskedSelector(
                    databaseHelper.getPreparedQueries().getLFColor(lfCode, 1)));
            navigate.setId(R.id.google_map);
            navigate.setOnClickListener(onClickListener);


            ViewTreeObserver vto = navigate.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The left icon is tinted only after the button has a positive height, and the
                    // listener then removes itself so the tint runs once.
                    if (navigate.getHeight() > 0) {
                        DrawableCompat.setTint(navigate.getLeftDrawable().mutate(),
                                getResources().getColor(R.color.black_icons));
                        navigate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            itemsContainer.addView(navigate);
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Adds one button per PDF for this record and action type 15, with a main divider before the
     * first and between buttons but none after the last.
     */
    private void createPdfs() {
        Cursor cursor = null;
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            String[] columns = new String[]{"_id",
                    "title",
                    "pdfLink"};
            cursor = dataHelper.getPreparedQueries().getPdfs(id, 15, columns);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                addDivider(true, false);
                for (int i = 0; i < count; i++) {
                    createPdfButton(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("pdfLink")));
                    if (i != count - 1) addDivider(true, false);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (dataHelper != null)
                releaseHelperInternal();
        }
    }

    private void createPdfButton(int id, String title, String link) {
        ViewGroup pdfButton = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);

        String lfCode = String.valueOf(110);

        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        Drawable icon;
        TextView textView;
        // A local copy of the interactive color is read from the database again and hides the
        // field of the same name.
        int interactiveColor;
        try {
            // set icon for button
            icon = LFUtils.getDrawableForImage(this, databaseHelper.getPreparedQueries().getLFImage(lfCode, 22, LFUtils.getScreenDpi(this)));
            pdfButton.findViewById(R.id.icon).setBackground(icon);

            // set text for button
            textView = (TextView) pdfButton.findViewById(R.id.text);
            textView.setText(title);

            // set color properties for button
            textView.setTextColor(LFUtils.getFontColor(databaseHelper, lfCode));
            pdfButton.setBackground(LFUtils.getMaskedSelector(databaseHelper.getPreparedQueries().getLFColor(lfCode, 1)));
            interactiveColor = LFUtils.getInteractiveColor(databaseHelper);
        } finally {
            if (databaseHelper != null)
                releaseHelperInternal();
        }

        pdfButton.setId(R.id.pdf);
        // The id, title and link are stored under keyed tags that the click handler passes to
        // tryToShowPdf.
        pdfButton.setTag(R.id.id, id);
        pdfButton.setTag(R.id.title, title);
        pdfButton.setTag(R.id.link, link);

        View fixedState = pdfButton.findViewById(R.id.fixed_state_indicator);
        ProgressBar loadingState = (ProgressBar) pdfButton.findViewById(R.id.loading_state_indicator);
        loadingState.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
        // A download in progress shows the spinner; otherwise the fixed indicator's level shows
        // whether the file is already stored, 1 if it exists and 0 if not.
        boolean isFileDownloadingInProcess = FilesLoader.getInstance().isTaskInProgress(id);
        if (isFileDownloadingInProcess) {
            fixedState.setVisibility(View.GONE);
            loadingState.setVisibility(View.VISIBLE);
        } else {
            loadingState.setVisibility(View.GONE);
            fixedState.setVisibility(View.VISIBLE);
            fixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(this, id) ? 1 : 0);
        }

        pdfButton.setOnClickListener(onClickListener);
        itemsContainer.addView(pdfButton);
    }

    /**
     * Runs initData off the main thread between showing and hiding the progress bar, and builds
     * the views only while initDataRun is still set.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // initDataRun is set before the task starts; onPostExecute skips setData() when
            // onBackPressed() has cleared it, so a screen being left never gets its views rebuilt.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the run has been cancelled by going back, the progress bar is left as it is and
            // no views are built.
            if (!initDataRun)
                return;
            setData();
            updateProgressBarVisibility(false);
        }
    }
}
