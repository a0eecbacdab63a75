/*
 * Builds the home screen from configuration rows read through the SQLite helper: a cyclic pager of
 * button pages with an optional circle indicator, a top banner, a tags button that opens tag
 * search, and a sponsor strip shown as a static feed, an animated feed or a single logo. initUI
 * reads all data in one helper session, then posts a delayed runnable that fills the sponsor view
 * and reveals the other views through setItemsVisibility. Badges for two module groups are
 * refreshed on resume, on page selection after a failed update, and when three broadcast receivers
 * fire, and each refresh rebroadcasts an update intent. The whole screen is rebuilt by running
 * initUI again, keeping the current pager page, after an updated or removed result from another
 * activity, or on resume once more than a minute has passed since the last stamp.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.MainButtonsAdapter;
import com.zalsano.emerceupdate2voice.adapters.cyclicadapter.CyclicViewPagerHandler;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.MainButtonsFragment;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.loaders.UpdateChatsLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.tasks.GetLFTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.AnimatedSponsorFeed;
import com.zalsano.emerceupdate2voice.widgets.SponsorFeed;
import com.zalsano.emerceupdate2voice.widgets.vpi.CirclePageIndicator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity implements MainButtonsFragment.OpenNavigationDrawerInterface {

    /**
     * Static, so it is shared by every instance in the process; zero means no resume has stamped
     * it yet, so the first resume only records the time and does not refresh.
     */
    public static long lastUpdateTime = 0;

    private BroadcastReceiver notificationsBroadcast;
    private BroadcastReceiver invitationBroadcast;
    private BroadcastReceiver userMatchReceiver;

    /**
     * Set by updateBadge when the current page fragment did not apply the type 55 update; the
     * pager listener retries on the next page selection.
     */
    private boolean pendingUserMatchUpdate = false;
    /**
     * Same retry flag as above, for type 63.
     */
    private boolean messagesBadgeUpdate = false;
    /**
     * True when there are more button ids than fit on one page; it decides both indicator
     * visibility and the top margin of the sponsor views.
     */
    private boolean indicatorVisible = false;
    /**
     * Computed in initUI but only applied to the button in setItemsVisibility, so the button's
     * visibility changes only once a sponsor loader or callback runs.
     */
    private boolean tagsVisible = false;

    /**
     * Read from configuration; 0 selects the first button height and no pager side margins, while
     * 1 adds side margins to sponsor views, hides tags and leaves the banner layout untouched.
     */
    private int buttonType = 0;
    /**
     * Half the base margin when the indicator shows, otherwise the base margin; it keeps its
     * previous value (0 at first) when the button query returns no rows.
     */
    private int topSponsorFeedPadding = 0;
    private int baseMargin = 0;

    /**
     * Page saved before a rebuild and restored once by initUI if still in range; -1 means nothing
     * is pending.
     */
    private int currentButtonsPosition = -1;

    private ImageView topBannerView;
    private ViewPager buttonContainer;

    private MainButtonsAdapter adapter;

    private CirclePageIndicator indicator;

    private SponsorFeed sponsorFeed;
    private AnimatedSponsorFeed animatedSponsorFeed;
    private ImageView oneSponsor;

    private ViewGroup mainLayout;

    /**
     * Holds only home sponsors that report themselves visible, ordered by
     * FEED_SEQUENCE_COMPARATOR; element 0 drives the single-logo mode.
     */
    private List<SponsorModel> sponsors;
    private Drawable sponsorFeedBackground;

    private Button tags;
    private String tagsTitle;

    /**
     * Logos shown per line; the value 1 sends both loaders into the single-logo path.
     */
    private int sponsorFeedDisplayedItems;

    private GetLFTask getLFTask = null;

    /**
     * Kept so a rebuild can detach the previous cyclic handler; without it each initUI would stack
     * another handler on the same pager.
     */
    private ViewPager.OnPageChangeListener cyclicPagerHandler = null;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_tags:
                    ActivityUnits.sendGoogleAnalytics(MainActivity.this, tagsTitle);
                    // Request code 0; the result reaches onActivityResult, where an updated or
                    // removed flag triggers a full rebuild.
                    startActivityForResult(new Intent(MainActivity.this, SearchByTagsActivity.class), 0);
                    break;
                default:
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Retries only badges whose last update did not reach a fragment; updateBadge then
            // sets each flag again from the new result.
            if (messagesBadgeUpdate) {
                updateBadge(63);
            }
            if (pendingUserMatchUpdate) {
                updateBadge(55);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Posted by initUI when feed animation is off; runs 400 ms after the layout is configured.
     */
    private Runnable sponsorFeedLoader = new Runnable() {
        @Override
        public void run() {
            sponsorFeed.setBackground(sponsorFeedBackground);
            if (sponsorFeedDisplayedItems == 1) {
                loadOneSponsorWithFeedBack(false);
            } else {
                // In multi-logo mode the rest of the home views are revealed here, before the feed
                // images are requested.
                setItemsVisibility();

                sponsorFeed.loadImages(sponsors);
                // The strip stays visible only if loading produced children in the feed's first
                // LinearLayout, so an empty sponsor list leaves it gone.
                sponsorFeed.setVisibility((((LinearLayout)sponsorFeed.getChildAt(0)).getChildCount() > 0 ? View.VISIBLE : View.GONE));

                animatedSponsorFeed.setVisibility(View.GONE);
                oneSponsor.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Counterpart used when feed animation is on; the static feed and the single logo are hidden
     * in multi-logo mode.
     */
    private Runnable animatedSponsorFeedLoader = new Runnable() {
        @Override
        public void run() {
            animatedSponsorFeed.setBackground(sponsorFeedBackground);
            if (sponsorFeedDisplayedItems == 1) {
                loadOneSponsorWithFeedBack(true);
            } else {
                setItemsVisibility();

                animatedSponsorFeed.loadImages(sponsors, ViewGroup.LayoutParams.MATCH_PARENT, true);
                animatedSponsorFeed.setVisibility((animatedSponsorFeed.getChildCount() > 0 ? View.VISIBLE : View.GONE));

                sponsorFeed.setVisibility(View.GONE);
                oneSponsor.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the first sponsor; attached only when the sponsor list is not empty.
     */
    private View.OnClickListener oneSponsorFeedClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.sponsorFeedClicked(MainActivity.this, sponsors.get(0));
        }
    };

    /**
     * Used in non-animated single-logo mode: the home views are revealed when the logo bitmap
     * arrives, while failure or cancellation does nothing here and leaves that to the layout
     * callback.
     */
    private ImageLoadingListener oneLogoDefaultSponsorFeed = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            setItemsVisibility();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.main_main;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Settings.get().getBoolean("loggedInToApp")) {
            Settings.get().putBoolean("loggedInToApp", true);
        }

        mainLayout = (ViewGroup) findViewById(R.id.main_layout);

        topBannerView = (ImageView) findViewById(R.id.top_banner);

        tags = (Button) findViewById(R.id.main_tags);
        tags.setOnClickListener(onClickListener);
        tags.setTransformationMethod(null);
        tags.setTypeface(Typeface.DEFAULT);

        animatedSponsorFeed = (AnimatedSponsorFeed) findViewById(R.id.animated_sponsor_feed);
        sponsorFeed = (SponsorFeed) findViewById(R.id.sponsor_feed);

        oneSponsor = (ImageView) findViewById(R.id.logos_only_one);
        baseMargin = (int) getResources().getDimension(R.dimen.base_margin);

        initUI();
        registerReceivers();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The tutorial flag is set only when the tutorial query returns at least one row, so with
        // no content the check repeats on every start.
        if (!Settings.get(this).getBoolean("tutorial_shown")) {
            SQLiteDataHelper dataHelper = getHelperInternal(this);
            Cursor cursor = null;

            try {
                cursor = dataHelper.getPreparedQueries().tutorialContentListItems(Global.currentLanguage, "Contentlist._id");
                if (cursor.moveToFirst()) {
                    // The module is opened by the constant action type 67, with its title read
                    // through the same open helper.
                    ActivityUnits.goToModuleByActionType(67, MainActivity.this, LFUtils.getTitle(67, dataHelper), null);
                    Settings.get(MainActivity.this).putBoolean("tutorial_shown", true);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                if (dataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    private void updateHomeScreen() {
        getLFTask = null;
        // When the task finishes, the screen is rebuilt whatever its success value, so a failed
        // fetch still re-runs initUI on the existing data.
        getLFTask = new GetLFTask(this, false) {
            @Override
            protected void onPostExecute(Boolean mSuccess) {
                super.onPostExecute(mSuccess);
                onPerformDiffUpdatedResult();
            }
        };
        getLFTask.execute();
    }

    private void initUI() {
        // Everything runs inside one helper session; any exception is printed and swallowed,
        // leaving the screen configured up to the failing step, and the finally block closes the
        // cursor and releases the helper.
        SQLiteDataHelper helper = getHelperInternal(this);
        int[] lfModelsIdsOnTabs = null;
        int countOfButtonsOnPage;
        Drawable drawable;
        int stringId;
        LFModel lfModel;
        Cursor cursor = null;

        try {
            buttonType = LFUtils.getHomeButtonType(helper);
            countOfButtonsOnPage =LFUtils.getHomeButtonsCountOnPage(helper);

            sponsorFeedDisplayedItems = LFUtils.getSponsorFeedDisplayedItems(helper);


            sponsors = helper.getSponsorsDAO().queryBuilder().orderBy("sequence", true).where().eq("onHome", true).query();

            // Filtering happens after the query through the iterator, since removing from the list
            // directly while iterating would throw ConcurrentModificationException.
            Iterator<SponsorModel> it = sponsors.iterator();
            while (it.hasNext()){
                SponsorModel next = it.next();
                if (!next.isVisible()){it.remove();} 
            }

            // This sort replaces the query's ordering by sequence with the comparator's order.
            Collections.sort(sponsors, SponsorModel.FEED_SEQUENCE_COMPARATOR);

            // The same id string keys both the layout background image and the sponsor feed
            // colour.
            String sponsorFeedId = String.valueOf(101);

            drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLFImage(sponsorFeedId, 21, LFUtils.getScreenDpi(this)));

            sponsorFeedBackground = LFUtils.getDrawableForColor(helper, sponsorFeedId);
            mainLayout.setBackground(drawable);

            // Id 103 keys the tags button's title row, selector colour and font colour.
            stringId = 103;
            lfModel = helper.getLFDAO().queryForId(stringId);
            tags.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(String.valueOf(stringId), 1)));
            tags.setTextColor(LFUtils.getFontColor(helper, String.valueOf(stringId)));
            tags.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getVectorDrawable(this, R.drawable.arrow_down), null);
            int dp = LFUtils.getPixelsFromDp(this, 8);
            // Left padding is 8 dp in pixels and right padding is half of it, so 24 px on the left
            // gives 12 px on the right.
            tags.setPadding(dp, 0, dp/2, 0);

            // Tags show only when configuration enables them, every tag for the current language
            // is visible, and the layout is not type 1.
            tagsVisible = LFUtils.isTagsVisible(helper) && helper.getPreparedQueries().allTagsIsVisible(Global.currentLanguage) && buttonType != 1;

            if (lfModel != null) {
                tagsTitle = lfModel.getTitle();
                tags.setText(tagsTitle);
            }

            cursor = helper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id", "actionType");

            // The array index equals the cursor position, so ids keep the row order of the query.
            lfModelsIdsOnTabs = new int[cursor.getCount()];

            // With no rows the whole pager block is skipped, so the pager, adapter and indicator
            // keep their earlier values (null on first run), which updateBadge and
            // setItemsVisibility check for.
            if(cursor.moveToFirst()) {
                do {
                    lfModelsIdsOnTabs[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex("_id"));
                } while (cursor.moveToNext());

                buttonContainer = (ViewPager) findViewById(R.id.buttons_container);

                int countOfButtonsRow = LFUtils.getHomeCountOfButtonsRow(helper);

                // Height is rows times the per-button dimension; for example 2 rows of a 100 px
                // button give a 200 px pager.
                int height = countOfButtonsRow * (int) getResources().getDimension(buttonType == 0 ? R.dimen.home_button_height_type_one : R.dimen.home_button_height_type_two);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

                int margin = buttonType == 0 ? 0 : (int) getResources().getDimension(R.dimen.base_margin_quarter);
                params.setMargins(margin, 0, margin, 0);

                adapter = new MainButtonsAdapter(getSupportFragmentManager(), lfModelsIdsOnTabs, buttonType, countOfButtonsOnPage);

                buttonContainer.setAdapter(adapter);

                if (cyclicPagerHandler != null) {
                    buttonContainer.removeOnPageChangeListener(cyclicPagerHandler);
                }
                cyclicPagerHandler = new CyclicViewPagerHandler(buttonContainer);
                buttonContainer.addOnPageChangeListener(cyclicPagerHandler);
                buttonContainer.setLayoutParams(params);

                // The saved page is restored only if the rebuilt adapter still has that many
                // pages, then cleared so later rebuilds do not reuse it.
                if (currentButtonsPosition != -1 && currentButtonsPosition < buttonContainer.getAdapter().getCount()) {
                    buttonContainer.setCurrentItem(currentButtonsPosition);
                    currentButtonsPosition = -1;
                }

                indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
                // With 8 buttons per page, 10 ids show the indicator and 8 ids do not.
                indicatorVisible = lfModelsIdsOnTabs.length > countOfButtonsOnPage;

                topSponsorFeedPadding = indicatorVisible ? (int) getResources().getDimension(R.dimen.base_margin_half) : baseMargin;

                if (indicatorVisible) {
                    indicator.setViewPager(buttonContainer);
                    indicator.setCyclicPager(true);

                    // Rewinds to the first row, whose action type maps through LFModel.TABLE to
                    // the id whose colour fills the indicator.
                    cursor.moveToFirst();

                    indicator.setFillColor(helper.getPreparedQueries().getLFColor(LFModel.TABLE.get(cursor.getInt(cursor.getColumnIndex("actionType")))[0], 1));
                    indicator.setOnPageChangeListener(pagerListener);
                }
            }

            // The same value as sponsorFeedDisplayedItems, read again from the helper.
            int lineCountItems = LFUtils.getSponsorFeedDisplayedItems(helper);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.home_sponsor_height));

            // Side and bottom margins apply only for type 1 with more than one logo per line; both
            // feeds share this one params object.
            int margin = (buttonType == 1 && lineCountItems != 1 ? baseMargin : 0);

            params.setMargins(margin, topSponsorFeedPadding, margin, margin);

            animatedSponsorFeed.setLayoutParams(params);
            sponsorFeed.setLayoutParams(params);

            animatedSponsorFeed.setCountOfDisplayedLogos(lineCountItems);
            sponsorFeed.setCountOfDisplayedLogos(lineCountItems);

            if (LFUtils.isSponsorFeedTurnOnAnimation(helper)) {
                animatedSponsorFeed.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                animatedSponsorFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

                animatedSponsorFeed.setFlipInterval(LFUtils.getSponsorFeedAnimationInterval(helper));
                // In multi-logo mode the animated feed shows at once; in single-logo mode
                // loadOneSponsorWithFeedBack decides what is visible.
                if (sponsorFeedDisplayedItems != 1) {
                    animatedSponsorFeed.setVisibility(View.VISIBLE);
                    sponsorFeed.setVisibility(View.GONE);
                    oneSponsor.setVisibility(View.GONE);
                }

                // Nothing removes earlier posts, so every rebuild posts one more loader 400 ms
                // later.
                getHandler().postDelayed(animatedSponsorFeedLoader, 400);
            } else {
                getHandler().postDelayed(sponsorFeedLoader, 400);
            }

            // Banner margins are set only outside type 1; the bottom margin appears only when tags
            // are visible beneath it.
            if (buttonType != 1) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(baseMargin, baseMargin, baseMargin, tagsVisible ? baseMargin : 0);
                topBannerView.setLayoutParams(params);
            }

            topBannerView.setImageDrawable(LFUtils.getTopBanner(this, helper));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Two receivers refresh type 63 and one refreshes type 55; they are registered in onCreate and
     * unregistered in onDestroy, and their actions are built through buildCustomIntentAction.
     */
    private void registerReceivers() {
        notificationsBroadcast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(63);
            }
        };

        invitationBroadcast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(63);
            }
        };

        userMatchReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(55);
            }
        };

        registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast")));
        registerReceiver(invitationBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "INVITATION_NOTIFICATION")));
        registerReceiver(userMatchReceiver, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "MATCHED_USERS_NOTIFICATION")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After Bluetooth is enabled, beacon logic is called 3 seconds later through a Handler
        // created on the calling thread.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBeaconStateAndStartLogic();
                }
            }, 3000);
        }

        // Checked for every request code, including the tag search started with code 0.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        if (this.buttonContainer != null) {
            // The page is saved before initUI replaces the adapter, then both badges are refreshed
            // against the new fragments.
            currentButtonsPosition = buttonContainer.getCurrentItem();
        }

        initUI();
        updateBadges();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (notificationsBroadcast != null) {
            unregisterReceiver(notificationsBroadcast);
        }
        if (invitationBroadcast != null) {
            unregisterReceiver(invitationBroadcast);
        }
        if (userMatchReceiver != null) {
            unregisterReceiver(userMatchReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateBadges();

        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastUpdateTime > (60*1000))  {
            updateHomeScreen();
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press while a chat update runs only cancels it and is consumed; the next press
        // leaves normally.
        if (UpdateChatsLoader.getInstance().isInProgress()) {
            UpdateChatsLoader.getInstance().cancel();
            return;
        }

        super.onBackPressed();
    }

    // 63: invitation modules, 55: suggestion and swipe modules
    private void updateBadges() {
        updateBadge(63);
        updateBadge(55);
    }

    /**
     * Touches only views that exist; indicator and tags follow their flags while the pager and
     * banner are always shown.
     */
    private void setItemsVisibility() {
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.VISIBLE);
        }
        if (topBannerView != null) {
            topBannerView.setVisibility(View.VISIBLE);
        }
        if (indicator != null) {
            indicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
        }
        if (tags != null) {
            tags.setVisibility(tagsVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until the pager exists; for types other than 63 and 55 the broadcast is sent
     * without content types and no retry flag changes.
     */
    private void updateBadge(int type) {
        if (buttonContainer != null) {
            // Only the fragment the adapter returns from getFragment is updated; a null adapter or
            // fragment counts as a failed update.
            Fragment fragment = adapter != null ? adapter.getFragment() : null;
            boolean wasUpdated = false;
            if (fragment != null) {
                wasUpdated = ((MainButtonsFragment) fragment).updateBadge(type);
            }

            Intent intent = new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
            switch (type) {
                case 63:
                    // The flag is the inverse of success, so a failed update is retried on the
                    // next page selection.
                    messagesBadgeUpdate = !wasUpdated;
                    intent.putExtra("contentTypes", LFModel.INVITATION_MODULES);
                    break;
                case 55:
                    pendingUserMatchUpdate = !wasUpdated;
                    intent.putExtra("contentTypes", LFModel.SUGGEST_AND_SWIPE_MODULES);
                    break;
            }
            sendBroadcast(intent);
        }
    }

    /**
     * Handles the one-logo-per-line case; with no sponsors the other views are revealed and the
     * logo hidden, otherwise the logo is laid out and loaded.
     */
    private void loadOneSponsorWithFeedBack(boolean anim) {
       if (sponsors.isEmpty()) {
            setItemsVisibility();

            oneSponsor.setVisibility(View.GONE);
        } else {
           oneSponsor.setTag(sponsors.get(0).getWebsite());
           oneSponsor.setOnClickListener(oneSponsorFeedClicked);
            // Waits for the first layout pass that gives the logo a height above 0, sizes the
            // animated feed to that height, then removes itself so it acts once.
            oneSponsor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = oneSponsor.getHeight();
                    if (height > 0) {
                        // In animated mode the logo serves only to measure the height before the
                        // animated feed takes its place.
                        if (anim) {
                            oneSponsor.setVisibility(View.GONE);
                        }

                        setItemsVisibility();

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        // Unlike initUI, side margins here depend only on type 1, since this path
                        // always has one logo per line.
                        int margin = (buttonType == 1 ? baseMargin : 0);
                        params.setMargins(margin, topSponsorFeedPadding, margin, margin);

                        animatedSponsorFeed.setLayoutParams(params);
                        animatedSponsorFeed.requestLayout();

                        if (anim) {
                            animatedSponsorFeed.loadImages(sponsors, height, false);
                            animatedSponsorFeed.setVisibility((animatedSponsorFeed.getChildCount() > 0 ? View.VISIBLE : View.GONE));

                            sponsorFeed.setVisibility(View.GONE);
                            oneSponsor.setVisibility(View.GONE);
                        }

                        oneSponsor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            int margin = (buttonType == 1 ? baseMargin : 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, topSponsorFeedPadding, margin, margin);

            oneSponsor.setLayoutParams(params);

            // In animated mode the image loads without a listener and the layout callback reveals
            // the views; otherwise the logo is shown at once and the views are revealed on load
            // completion or layout.
            if (anim) {
                AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage());
            } else {
                oneSponsor.setVisibility(View.VISIBLE);
                AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage(), oneLogoDefaultSponsorFeed);
            }
        }
    }

    public void checkBeaconStateAndStartLogic() {}

    @Override
    public void open() {
        openNavigationDrawer();
    }
}
