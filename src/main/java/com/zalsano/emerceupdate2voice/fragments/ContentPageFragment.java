/*
 * Shows one content page read from the local database by its id. A background task fetches the
 * record and copies its fields into strings. Back on the main thread, setData builds a scrolling
 * list: title, image, HTML body, contact rows, social icons, a more-info button, an optional
 * YouTube block and a sticky share bar. One click listener dispatches by view id to calls, mail,
 * maps, web pages, sharing and back navigation. The id and flags must come from setData or saved
 * state before onActivityCreated starts loading. The YouTube player is created only when its start
 * button is tapped.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ShareActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewActivity;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ContentPageFragment extends BaseFragment {

    /**
     * Bundle keys for the four values given to setData; onSaveInstanceState writes them and
     * onCreate reads them back, so a recreated fragment reloads the same page with the same
     * options.
     */
    public static final String ARG_ID = "id";
    private int                 id;
    public static final String ARG_DEFAULT = "default";
    /**
     * When false, the title view stays hidden even if the record has a title.
     */
    private boolean             defaultContentPage;
    public static final String ARG_STICKY  = "sticky";
    /**
     * Together with the sharingEnabled config flag, decides whether the share bar is added to the
     * sticky container.
     */
    private boolean             showStickyButtons;
    public static final String ARG_CANCEL  = "cancel";

    /**
     * When true, onActivityCreated reveals the cancel view, whose click calls the host activity's
     * onBackPressed.
     */
    private boolean       showCancelButton;

    /**
     * Assigned in initData on the background thread, then read by setData and the click handlers
     * after the task has posted its result.
     */
    private ContentPageModel                        model;
    private ViewGroup                               itemsContainer;
    private ViewGroup                               stickyContainer;
    private ViewGroup                               scrollContainer;
    private TextView                                titleView;
    private TextView                                emptyView;
    private ImageView                               image;
    private ImageView                               youtubePreview;
    private DetailsWebView                          fullDescriptionWebView;
    private LayoutInflater                          inflater;
    /**
     * Half the base margin in pixels, used as padding around each social icon and around the row
     * that holds them.
     */
    private int                                     baseMarginHalf;
    private boolean                                 initDataRun;
    private InitDataTask                            mInitDataTask;
    private String                                  title;
    private View                                    view;
    private boolean                                 shareEnabled;
    /**
     * Text and icon colour for tappable detail rows, also handed to the web view for its links.
     */
    private int                                     interactiveColor;

    /** Detail Strings **/
    private String                                  phone;
    private String                                  webSite;
    private String                                  address;
    private String                                  email;
    private String                                  twitter;
    private String                                  linkedIn;
    private String                                  facebook;
    private String                                  youtube;
    /**
     * The location title from getFloor, or null when the locations row should not appear.
     */
    private String                                  locations;
    private String                                  moreInfoUrl;
    private String fullInfo;

    /**
     * The raw link last passed to instantiateYoutube; it is parsed again when the player finishes
     * initialising.
     */
    private String mTubeLink;
    /**
     * Mirrors the player's fullscreen state from the fullscreen listener; onBackPressed uses it to
     * leave fullscreen instead of leaving the page.
     */
    private boolean tubeFullScreen;
    /**
     * True when the extracted id still carries a '?' part containing rel=0; the player is then
     * removed when the video ends.
     */
    private boolean hideTubePlayerAtTheEnd;
    /**
     * Set when a video ends while in fullscreen, so the hide happens once fullscreen is left; a
     * newly started video clears it.
     */
    private boolean hidePlayerAfterReturnFromFullscreen;
    /**
     * Non-null while a player is live; the start button ignores taps in that state, and
     * hideYoutubePlayer resets it to null.
     */
    private YouTubePlayer tubePlayer;
    private YouTubePlayerSupportFragment youTubePlayerFragmentSet;
    private View youtubeStartButton;
    private ScrollView vMainScroll;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ids matched here are assigned to the detail rows, social icons, more-info
            // button, share button and cancel view built below, so any new clickable row needs its
            // own case.
            switch (v.getId()) {
                case R.id.locations:
                    // Only reachable when the location is not fictive, because setData gives the
                    // locations row no listener otherwise.
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocation().getId());
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(getActivity(), facebook);
                    break;
                case R.id.address:
                    // The address row always has this listener, but the map opens only for valid
                    // coordinates; otherwise the tap does nothing.
                    if(ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(getActivity(), model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(getActivity(), twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(getActivity(), linkedIn);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(getActivity(), email);
                    break;
                case R.id.telephone:
                    // phone was already trimmed and passed through clearNumber in initData.
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;
                case R.id.share:
                    // The title is passed twice, along with the full HTML content, the stripped
                    // website and the model image.
                    ObjectToShare message = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    message.setEmail(email);
                    message.setPhone(phone);
                    message.setAddress(address);
                    message.setPdfUrl(moreInfoUrl);
                    // Started from the host activity with request code 0, so any result reaches
                    // the activity's onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(new Intent(getActivity(), ShareActivity.class)
                            .putExtra("message_object", message)
                            .putExtra("quickshare", true), 0);
                    break;
                case R.id.more_info:
                    getActivity().startActivityForResult(new Intent(getActivity(), WebViewActivity.class)
                            .putExtra("url", moreInfoUrl).putExtra("title", title), 0);
                    break;
                case R.id.cancel:
                    activity.onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };
    private YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
            // Looked up on first use, because the fullscreen listener below scrolls this view.
            if (vMainScroll == null) {
                vMainScroll = (ScrollView) view.findViewById(R.id.scroll);
            }
            // The flag is the YouTube API's wasRestored value, so listeners are attached and the
            // video loaded only for a freshly created player.
            if (!b) {
                tubePlayer = youTubePlayer;
                tubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean b) {
                        tubeFullScreen = b;

                        if (!b) {
                            // smooth scroll to bottom
                            vMainScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    vMainScroll.fullScroll(View.FOCUS_DOWN);
                                    // Removing itself after the first layout means the scroll runs
                                    // once per exit from fullscreen, not on every later layout
                                    // pass.
                                    vMainScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });

                            // A video that ended in fullscreen deferred its hide until now.
                            if (hidePlayerAfterReturnFromFullscreen) {
                                hideYoutubePlayer();
                            }
                        }
                    }
                });
                tubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override public void onLoading() { }
                    @Override public void onLoaded(String s) { }
                    @Override public void onAdStarted() { }
                    @Override public void onVideoStarted() { hidePlayerAfterReturnFromFullscreen = false; }
                    @Override
                    public void onVideoEnded() {
                        // In fullscreen, the player first leaves fullscreen; the fullscreen
                        // listener then does the hide because of the flag set next.
                        if (hideTubePlayerAtTheEnd) {
                            if (!tubeFullScreen) {
                                hideYoutubePlayer();
                            } else {
                                tubePlayer.setFullscreen(false);
                                hidePlayerAfterReturnFromFullscreen = true;
                            }
                        }
                    }
                    @Override public void onError(YouTubePlayer.ErrorReason errorReason) { }
                });
                tubePlayer.setFullscreenControlFlags(2);
                String tube = getYouTubeId(Uri.parse(mTubeLink));
                int i = tube.indexOf('?');
                hideTubePlayerAtTheEnd = i >= 0 && tube.toLowerCase().contains("rel=0");
                tubePlayer.loadVideo(i >= 0 ? tube.substring(0, i) : tube);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            // On failure the failed player fragment is removed and the preview and start button
            // come back so the user can try again.
            if (youTubePlayerFragmentSet != null) {
                getChildFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
            }
            ((View)youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stores only the values the load needs and returns this for chaining. The title argument is
     * not kept; the shown title comes from the database record. Must run before onActivityCreated,
     * otherwise the id is 0 and every flag false.
     */
    public ContentPageFragment setData(int id, String title, boolean isDefaultContentPage, boolean showStickyButtons, boolean showCancelButton) {
        this.id = id;
        this.defaultContentPage = isDefaultContentPage;
        this.showStickyButtons = showStickyButtons;
        this.showCancelButton = showCancelButton;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // After recreation, restored values replace whatever setData supplied.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt(ARG_ID);
            defaultContentPage = savedInstanceState.getBoolean(ARG_DEFAULT);
            showStickyButtons = savedInstanceState.getBoolean(ARG_STICKY);
            showCancelButton = savedInstanceState.getBoolean(ARG_CANCEL);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(ARG_ID, id);
        outState.putBoolean(ARG_DEFAULT, defaultContentPage);
        outState.putBoolean(ARG_STICKY, showStickyButtons);
        outState.putBoolean(ARG_CANCEL, showCancelButton);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because later lookups, including those in player callbacks, search this
        // root view.
        view = i.inflate(R.layout.tourist_details, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            id = savedInstanceState.getInt(ARG_ID);
        }

        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) view.findViewById(R.id.sticky_container);
        scrollContainer = (ViewGroup) view.findViewById(R.id.scroll);
        titleView = (TextView) view.findViewById(R.id.title);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        image = (ImageView) view.findViewById(R.id.image);
        // Used by the row builders to inflate detail rows, dividers and the YouTube block into
        // itemsContainer.
        inflater = LayoutInflater.from(getActivity());
        if (showCancelButton) {
            View cancelView = view.findViewById(R.id.cancel);
            cancelView.setOnClickListener(onClickListener);
            cancelView.setVisibility(View.VISIBLE);
        }

        // Loading starts each time the activity is created; update() starts another run the same
        // way.
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Set on the main thread before loading so onPostExecute applies results; onBackPressed
            // clears it so a task finishing after the user leaves does not touch the views.
            initDataRun = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread and returns false when the fragment has no activity or the
            // record is missing.
            return initData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (initDataRun) {
                // Both containers are cleared first, so a rerun started by update() replaces the
                // rows instead of duplicating them.
                itemsContainer.removeAllViews();
                stickyContainer.removeAllViews();
                // A false result hides the list and scroll view and shows the empty view.
                itemsContainer.setVisibility(result ? View.VISIBLE : View.GONE);
                if (result) {
                    setData();
                }
                scrollContainer.setVisibility(result ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(!result ?  View.VISIBLE : View.GONE);
            }
        }
    }

    private boolean initData() {
        if (getActivity() == null) {
            return false;
        }
        // The helper is released in the finally block on every path, including the early return
        // when no record matches.
        SQLiteDataHelper helper = getHelperInternal();
        try {
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");

            // Matches on the _id column; only the first returned row is used.
            List<ContentPageModel> contentPageModelList = helper.getContentPagesDAO().queryForEq("_id", id);
            boolean contentIsAvailable = contentPageModelList != null && !contentPageModelList.isEmpty();

            if (!contentIsAvailable) {
                return false;
            }

            model = contentPageModelList.get(0);
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(helper);
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            webSite = model.getWebSite().replaceAll("https?://","");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitter();
            linkedIn = model.getLinkedIn();
            facebook = model.getFacebook();
            fullInfo = model.getContent();
            title = model.getTitle();
            // getFloor reads model, so it must come after model is assigned above.
            locations = getFloor();
            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        return true;
    }

    private void setData() {
        // The title appears only when it is non-empty and this page is the default content page.
        if (isVisible(title) && defaultContentPage) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // set image;
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // add webview;
        if (isVisible(fullInfo)) {
            initWebView();
        }

        // add details;
        if(isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }

        // A fictive location's row is drawn in the plain colour and gets no listener.
        boolean isFictiveFloor = model.getLocation() != null && model.getLocation().isFictive();

        // The last argument adds a thin divider after a row only when a later row in the block
        // exists. For example, with only locations and webSite present, the locations row gets a
        // divider and the webSite row, being last, never does.
        initDetailsButton(locations, R.id.locations, !isFictiveFloor, R.drawable.map,
                !isFictiveFloor ? onClickListener : null, isVisible(phone) || isVisible(address) || isVisible(webSite));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address) || isVisible(webSite));
        // The address text is coloured as interactive only for valid coordinates, yet the listener
        // is always attached.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.address, onClickListener, isVisible(webSite));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, false);

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        if (isVisible(moreInfoUrl)) {
            addDivider(true);
            createMoreInfo();
        }
        if(isVisible(youtube)) {
            addDivider(true);
            // The YouTube layout is inflated into the list first, because instantiateYoutube finds
            // its views by id from the root view.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // The share bar goes into the sticky container, outside the scrolling list.
        if (showStickyButtons && shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    /**
     * A LinearLayout is horizontal by default, so the icons sit in one row, ordered email,
     * LinkedIn, Twitter, Facebook.
     */
    private void createSocials() {
        LinearLayout wrappingLayout = new LinearLayout(getActivity());
        wrappingLayout.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        wrappingLayout.setBackgroundColor(getResources().getColor(R.color.white));
        if (isVisible(email)) {
            wrappingLayout.addView(createSocial(R.id.email, R.drawable.share_email));
        }
        if (isVisible(linkedIn)) {
            wrappingLayout.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        }
        if (isVisible(twitter)) {
            wrappingLayout.addView(createSocial(R.id.twitter, R.drawable.twitter));
        }
        if (isVisible(facebook)) {
            wrappingLayout.addView(createSocial(R.id.facebook, R.drawable.facebook));
        }
        itemsContainer.addView(wrappingLayout);
    }

    /**
     * The id parameter shadows the field; it becomes the view id that onClickListener switches on.
     */
    private ImageView createSocial(int id, int imageRes) {
        ImageView socialView = new ImageView(getActivity());
        socialView.setId(id);
        socialView.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialView.setImageResource(imageRes);
        socialView.setOnClickListener(onClickListener);
        return socialView;
    }

    private void createMoreInfo() {
        // The icon, font colour and background all come from look-and-feel entries for this
        // section id.
        String sectionId = String.valueOf(110);
        Button moreInfo = new DrawableAlignedButton(getActivity());
        SQLiteDataHelper helper = getHelperInternal();
        try {
            moreInfo.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(getActivity(),
                    helper.getPreparedQueries().getLFImage(sectionId, 22, LFUtils.getScreenDpi(getActivity()))), null, null, null);
            // 8dp is converted to pixels for the current screen density.
            moreInfo.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 8));
            moreInfo.setText(R.string.more_information);
            moreInfo.setTextColor(LFUtils.getFontColor(helper, sectionId));
            moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            moreInfo.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(sectionId, 1)));
            moreInfo.setId(R.id.more_info);
            moreInfo.setOnClickListener(onClickListener);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer.addView(moreInfo);
    }

    /**
     * Returns the location title only when a location exists, has a floor and is visible; null
     * keeps the row out of the list.
     */
    private String getFloor() {
        return model.getLocation() == null
                || model.getLocation().getFloor() == null || !model.getLocation().isVisible() ?
                null : model.getLocation().getTitle();
    }

    private void createShareView() {
        LinearLayout wrappingLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        wrappingLayout.addView(ViewUtils.createShareButton(getActivity(), onClickListener), params);
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // The background colour comes from the share module's look-and-feel entry.
            wrappingLayout.setBackgroundColor(helper.getPreparedQueries().getLFColor(String.valueOf(LFModel.MODULE_DET_SHARE), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(wrappingLayout);
    }

    /**
     * Null or empty text adds nothing, not even a divider. An id of -1 keeps the layout's own text
     * id, and a null listener leaves the row without a click handler.
     */
    private void initDetailsButton(String text, int id, boolean interactive, int iconRes, View.OnClickListener onClickListener, boolean showDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup detailsItem = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) detailsItem.findViewById(R.id.icon)).setImageResource(iconRes);
            TextView details = (TextView) detailsItem.findViewById(R.id.text);
            details.setText(text);
            if (id != -1) {
                details.setId(id);
            }
            if (onClickListener != null) {
                details.setOnClickListener(onClickListener);
            }
            if (interactive) {
                details.setTextColor(interactiveColor);
                details.setLinkTextColor(interactiveColor);
            } else {
                details.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate() lets the tint apply to this icon only, not to other users of the same
            // drawable resource.
            Drawable icon = ((ImageView) detailsItem.findViewById(R.id.icon)).getDrawable().mutate();
            DrawableCompat.setTint(icon, interactive ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(detailsItem);
            if (showDivider) addDivider(false);
        }
    }

    private void addDivider(boolean showShadow) {
        // The full divider with shadow separates blocks; the plain one separates rows within a
        // block.
        View divider = inflater.inflate(showShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false);
        itemsContainer.addView(divider);
    }

    private boolean isVisible(String string) {
        return !TextUtils.isEmpty(string);
    }

    /**
     * The web view sits in the inflated layout and stays hidden until its parent is made visible.
     * The HTML loads with a base URL under external storage, so relative references resolve
     * against that directory.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) view.findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);

        ((View)fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);

        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(),
                fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Starts a fresh load whose onPostExecute clears and rebuilds both containers.
     */
    public void update() {
        mInitDataTask = null;
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    public boolean getTubeFullScreen() {
        return tubeFullScreen;
    }

    /**
     * While in fullscreen, a back press only pauses the video and leaves fullscreen. Otherwise it
     * clears initDataRun so a load still in flight does not touch the views.
     */
    public void onBackPressed() {
        if (tubeFullScreen) {
            tubePlayer.pause();
            tubePlayer.setFullscreen(false);
            tubeFullScreen = false;
        } else {
            if (mInitDataTask != null) {
                initDataRun = false;
            }
        }
    }

    private String getYouTubeId(Uri uri) {
        String youTubeId = uri.getQueryParameter("v");
        if (youTubeId == null) {
            String[] split = uri.toString().split("/");
            youTubeId = split[split.length - 1];
        }
        return youTubeId;
    }

    /**
     * Does nothing unless the player, its fragment, the start button and the preview all exist.
     */
    public void hideYoutubePlayer() {
        if ((tubePlayer != null) && (youTubePlayerFragmentSet != null)
                && (youtubeStartButton != null) && (youtubePreview != null)) {
            getChildFragmentManager().beginTransaction()
                    .remove(youTubePlayerFragmentSet)
                    .commit();
            ((View)youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
            // Clearing the player lets the start button create a new one on the next tap.
            tubePlayer = null;
        }
    }

    public void instantiateYoutube(String url) {
        if (TextUtils.isEmpty(url)) {
            // setData calls this only with a non-empty link, so this check guards other callers.
            throw new IllegalArgumentException("Youtube link can not be empty");
        }
        mTubeLink = url;
        String youTubeId = getYouTubeId(Uri.parse(mTubeLink));
        int i = youTubeId.indexOf('?');

        youtubePreview = (ImageView) view.findViewById(R.id.youtube_preview);
        // The thumbnail URL is built from the id with any query part cut off.
        ImageLoader.getInstance().displayImage(String.format("http://img.youtube.com/vi/%s/maxresdefault.jpg",
                i >= 0 ? youTubeId.substring(0, i) : youTubeId), youtubePreview);

        int margin = (int) getResources().getDimension(R.dimen.zero);
        // The width is the full window width minus two margins, taken from the zero dimen
        // resource.
        int width = (int) (ImageUtils.getXWindowSize(getActivity()) - 2 * margin);

        // The height is the width times a fixed factor; for example, a width of 1080 px gives a
        // height of 607 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int)(width*0.5620689655172414));
        params.setMargins(margin, margin, margin, margin);

        ViewGroup ytFrameContainer = (ViewGroup) view.findViewById(R.id.youtube_frame_container);
        ytFrameContainer.setLayoutParams(params);
        ytFrameContainer.setVisibility(View.VISIBLE);

        GradientDrawable shape = (GradientDrawable) view.findViewById(R.id.youtube_start_background).getBackground();
        // The cast requires the start button's background to be a GradientDrawable; it is filled
        // with the action bar colour.
        shape.setColor(activity.getActionBarBgColor());

        youtubeStartButton = view.findViewById(R.id.youtube_start);
        ((View)youtubeStartButton.getParent()).setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        youtubeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a player exists, taps are ignored.
                if (tubePlayer == null) {
                    ((View)youtubeStartButton.getParent()).setVisibility(View.GONE);
                    youtubePreview.setVisibility(View.GONE);

                    youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
                    // The result arrives in onInitializedListener, which either loads the video or
                    // restores the preview and start button.
                    youTubePlayerFragmentSet.initialize(getString(R.string.api_key), onInitializedListener);
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.youtube_frame_container, youTubePlayerFragmentSet)
                            .commit();
                }
            }
        });
    }
}
