/*
 * Shared base for the app's screens, built on an OrmLite activity that fetches the database helper
 * and releases it again around each use. onCreate wraps the subclass layout from
 * getContentViewId() with a toolbar and, unless cross navigation is prohibited, with a drawer.
 * SelectCrossNavItemsTask fills that drawer's tree menu in onPostCreate, and broadcasts prefixed
 * with the package name refresh it later. Action bar, status bar and drawer colors come from the
 * database, and an event-specific color takes over once an event id arrives through the intent or
 * updateEventId. Each onStart sends unsent data and may start a throttled diff update, whose
 * broadcast marks this activity's result as updated, while subclasses can opt into PDF downloads
 * whose FilesLoader callbacks switch indicators in the items container.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.CoreApplication;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.holders.TreeItemHolder;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.loaders.UserRelatedDataLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.DiffUpdateTask;
import com.zalsano.emerceupdate2voice.tasks.SelectCrossNavItemsTask;
import com.zalsano.emerceupdate2voice.tasks.UnRegisterUserNotifications;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.NotifyingScrollView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for the app's activities. Wraps the content view with a toolbar and, unless
 * {@link #isCrossNavigationProhibited()} returns <code>true</code>, with a navigation drawer.
 */
public abstract class BaseActivity extends OrmLiteBaseActivity<SQLiteDataHelper>
        implements FilesLoader.Delegate {

    public static final int REQUEST_DETAILS = 10001;
    public static final String ACTION_MATCHED_USERS_NOTIFICATION = "MATCHED_USERS_NOTIFICATION";
    public static final String ACTION_INVITATION_NOTIFICATION = "INVITATION_NOTIFICATION";
    public static final String ARG_ID = "id";
    public static final String ARG_TITLE = "title";
    public static final String ARG_FILTER_MODE = "filter_mode";
    public static final String ARG_EVENT_ID = "event_id";
    public static final String ARG_FROM_SEARCH_BY_TAG = "from_search_by_tag";
    public static final String ARG_CLEAR_TOP = "clear_top_flag";
    public static final String ARG_RESULT_UPDATE = "result_update";
    public static final String ARG_RESULT_REMOVED = "result_removed";
    public static final String ARG_FAVORITE_IS_CHANGED = "favorite_is_changed";
    public static final String ARG_FROM_AUCTIONS = "from_auctions";
    public static final String ARG_CHECKED_TAGS_IDS = "checked_tags_ids";
    public static final int REQUEST_ENABLE_BT = 10002;
    public static final int REQUEST_PERMISSION = 2018;
    public static final int REQUEST_STORAGE_PERMISSION = 2019;
    public static final String ACTION_UPDATE_BADGES = "action_update_badges";
    public static final String ACTION_UPDATE_NAVIGATION_MENU = "action_update_navigation_menu";
    public static final String ACTION_DIFF_UPDATE = "action_diff_update";
    public static final String NOTIFICATION_BROADCAST = "notifications_broadcast";
    /**
     * setResultUpdated() and setResultRemoved() pass these two result codes, each paired with an
     * intent carrying ARG_RESULT_UPDATE or ARG_RESULT_REMOVED.
     */
    public static final int RESULT_CODE_UPDATED = 341;
    public static final int RESULT_CODE_REMOVED = 342;
    /**
     * Used to determine whether base activity is on top or not
     */
    public static boolean isActive = false;

    // Receives the diff update broadcast and marks the activity result as updated
    private class DiffUpdateResultReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart and unregistered in onStop, so the activity reacts to a diff
         * update only while it is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // The receiver's filter holds only this action, so this comparison guards against
                // an intent that arrives with a different action.
                if (intent.getAction().equals(ActivityUnits.buildCustomIntentAction(BaseActivity.this, ACTION_DIFF_UPDATE))) {
                    // Subclasses can override onPerformDiffUpdatedResult; by default it calls
                    // setResultUpdated() so the caller learns that data changed.
                    onPerformDiffUpdatedResult();
                }
            }
        }
    }

    // for diff update
    private DiffUpdateResultReceiver diffUpdateResultReceiver;

    /**
     * Refreshes drawer badges or rebuilds the whole drawer menu. onPostCreate registers it only
     * when the drawer is used, and onDestroy unregisters it, so it keeps receiving while the
     * activity is stopped.
     */
    public class HamburgerBadgeResetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (useNavDrawer && action != null) {
                // Strips the "<package>." prefix so the switch can compare against the bare
                // constants; an action built with any other prefix keeps it and matches no case.
                String tokens = action.replace(String.format("%s.", context.getPackageName()), "");
                switch (tokens) {
                    case ACTION_UPDATE_BADGES:
                        // The badge update needs an int array under "contentTypes"; without it the
                        // broadcast is ignored. Extras must not be null here, or getExtras()
                        // fails.
                        if (intent.getExtras().containsKey("contentTypes")) {
                            BaseActivity.this.updateBadgesInNavigationMenu(intent.getExtras().getIntArray("contentTypes"));
                        }
                        break;
                    case ACTION_UPDATE_NAVIGATION_MENU:
                        BaseActivity.this.updateNavigationMenu();
                        break;
                }
            }
        }
    }

    /**
     * Last intent given to setResult by setResultUpdated or setResultRemoved; null until one of
     * them runs.
     */
    private Intent mResultIntent = null;
    /**
     * Created in updateActionBarColor; updateActionBarAlpha changes its alpha, so the hiding
     * action bar must be set up before any scroll event arrives.
     */
    private Drawable mActionBarBackgroundDrawable;
    /**
     * Non-null only when the drawer layout was inflated, which makes it the test for drawer
     * presence in the rest of the class.
     */
    private DrawerLayout mDrawerLayout;
    private FrameLayout treeContainer;
    private LinearLayout drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set in onCreate from !isCrossNavigationProhibited(); it decides the layout, the receiver
     * registration and the drawer updates.
     */
    private boolean useNavDrawer;
    private View userProfile;
    private View settings;
    private View logOut;
    /**
     * Content page shown by the info menu item; -1 and a null title mean no visible page was found
     * in onCreateOptionsMenu.
     */
    private int infoContentPageId = -1;
    /**
     * Event id set through updateEventId; 0 means none. An ARG_EVENT_ID extra in the launch intent
     * takes precedence over it.
     */
    private int eventIdForDetails = 0;
    /**
     * Color from the database, replaced by the event color when an event id is known; the action
     * bar, status bar and drawer tree all use it.
     */
    private int actionBarBgColor;
    private int drawerBgColor;
    /**
     * Latest vertical scroll offset from the NotifyingScrollView, read by updateActionBarAlpha.
     */
    private int scrollTop;
    private ProgressBar progressBar;
    private String infoContentPageTitle = null;
    private Handler handler;
    /**
     * Holds the running drawer-filling task and goes back to null in its onPostExecute, so a
     * non-null value means a fill is in progress.
     */
    private SelectCrossNavItemsTask mSelCrossNavTask;

    private HamburgerBadgeResetReceiver mResetBadgeReceiver;
    /**
     * Guards onDestroy against unregistering a receiver that onPostCreate never registered.
     */
    private boolean mResetBadgeReceiverRegistered = false;

    protected boolean diffUpdateRun = false;

    // Menu left:
    private TreeView treeView;

    // Handles clicks on the drawer's user profile, settings and log out items
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Each branch gets the helper at the top and releases it in finally, even on the early
        // return for a missing user, which keeps OrmLite's helper reference count balanced.
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = getHelperInternal(BaseActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.log_out: {
                        final int currentUserId = UsersUtils.getCurrentUserId();
                        // -1 means no user is logged in, so there is nothing to log out.
                        if (currentUserId == -1) {
                            return;
                        }
                        // Log out unregisters notifications on the server first, so it needs a
                        // network connection; local data is dropped only after that succeeds.
                        if (Network.isNetworkAvailable(BaseActivity.this)) {
                            final CustomProgressDialog progress = new CustomProgressDialog(BaseActivity.this);
                            progress.setCancelable(false);
                            new UnRegisterUserNotifications(BaseActivity.this, currentUserId, false, false) {
                                @Override
                                protected void onPostExecute(Boolean success) {
                                    // On failure the user stays logged in and only the progress
                                    // dialog is dismissed.
                                    if (success) {
                                        // drop the user's local data and restart from the splash screen
                                        UsersUtils.deleteCurrentUserData(getContext(), currentUserId);
                                        ((BaseActivity) getContext()).startActivityForResult(
                                                new Intent(getContext(), SplashActivity.class)
                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                                    }
                                    progress.dismiss();
                                }
                            }.execute();
                        } else {
                            // Offline log out ends here with a snackbar, and no local data is
                            // touched.
                            CancelableSnackBar.make(getView(), BaseActivity.this, R.string.network_unavailable,
                                    Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case R.id.settings:
                        // The drawer is closed before navigating so it does not stay open when the
                        // user returns to this screen.
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawers();
                        }
                        // The module title is read from the database with the same action type
                        // that is passed for navigation.
                        ActivityUnits.goToModuleByActionType(50, BaseActivity.this,
                                LFUtils.getTitle(50, helper), null);
                        break;
                    case R.id.user_profile:
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawers();
                        }
                        ActivityUnits.goToModuleByActionType(64, BaseActivity.this,
                                LFUtils.getTitle(64, helper), null);
                        break;
                    default:
                        break;
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    /**
     * Provides a layout for your activity.
     *
     * @return layout id for your activity
     */
    public abstract int getContentViewId();

    /**
     * Consulted only for the stacked layout where the action bar does not hide; when it returns
     * false the toolbar is left out of the view tree but is still set as the support action bar.
     */
    protected boolean shouldAddActionBar() {
        return true;
    }

    /**
     * Checks whether cross navigation is prohibited for the current activity.
     * If it is - cross nav menu items won't be shown, otherwise cross nav items will be shown
     * on the left panel that appears after swiping from left.
     *
     * @return <code>true</code> is cross navigation is prohibited,
     * <code>false</code> otherwise <b>(default behavior)</b>.
     */
    public boolean isCrossNavigationProhibited() {
        // Returning true makes onCreate skip the drawer wrapper; the badge receiver and the tree
        // menu are then never set up.
        return false;
    }

    /**
     * Checks whether current activity should perform diff update while being launched or not
     *
     * @return <code>true</code> if diff update should be disabled,
     * <code>false</code> otherwise <b>(default behavior)</b>
     */
    public boolean isDiffUpdateProhibited() {
        // checkUpdate reads this before it starts a diff update; returning true skips the update,
        // while unsent polls are still sent.
        return false;
    }

    /**
     * Define this is true for activity if you want the action bar to start transparent and become
     * opaque while the content scrolls.<br>
     * You must implement the method {@link #getTopImageHeightForAbAnimation()}<br>
     * The content must be inside a <code>NotifyingScrollView</code> container with the id= <code>R.id.scroll</code>.
     *
     * @return <code>true</code> if action bar should be hidden on the start and animated on scrolling,
     * <code>false</code> otherwise.
     */
    public boolean isHidingActionBar() {
        // When true, onCreate overlays the toolbar on the content with a fully transparent
        // background, and onPostCreate requires R.id.scroll to be a NotifyingScrollView or throws.
        return false;
    }

    /**
     * With the default 0 the image height never exceeds the bar height, so alpha stays 0;
     * returning -1 stops updateActionBarAlpha from changing it.
     */
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    /**
     * When true, onCreate installs the keyboard hider on android.R.id.content.
     */
    protected boolean hideKeyboard() {
        return true;
    }

    /**
     * **That method shouldn't be used in this class.** You must return content view id
     * from {@link #getContentViewId()} method instead.
     */
    @Override
    public void setContentView(final int layoutResID) {
        // onCreate does not go through this override: it calls super.setContentView(int) and the
        // two-argument setContentView(View, LayoutParams), which is not overridden.
        throw new RuntimeException("You must not use this method for activities derived from BaseActivity." +
                " Provide pointer to a content via getContentViewId() instead.");
    }

    /**
     * **That method shouldn't be used in this class.** You must return content view id
     * from {@link #getContentViewId()} method instead.
     */
    @Override
    public void setContentView(View view) {
        throw new RuntimeException("You must not use this method for activities derived from BaseActivity." +
                " Provide pointer to a content via getContentViewId() instead.");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // super.onCreate runs first, so the window and the support action bar machinery exist
        // before the status bar is colored and the toolbar is installed.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The helper is released in the finally block at the end, so every database read in this
        // method must stay inside the try.
        final SQLiteDataHelper helper = getHelperInternal(this);

        try {
            // Window.setStatusBarColor needs Lollipop; subclasses with a transparent status bar
            // keep the system default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isStatusBarTransparent()) {
                Window window = getWindow();
                // let the window draw the status bar background:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(LFUtils.getStatusBarColor(helper));
            }

            // if activity must use cross navigation (i.e. isCrossNavigationProhibited() returns false)
            // then we must wrap content view into the drawer
            useNavDrawer = !isCrossNavigationProhibited();
            // Setup of the badge / navigation menu receiver
            mResetBadgeReceiver = new HamburgerBadgeResetReceiver();
            // Setup of the content view
            final int actContentId = getContentViewId();
            // A layout id of 0 or less skips the whole view setup, so no toolbar is installed and
            // the action bar block further down is skipped when getSupportActionBar() is null.
            if (actContentId > 0) {
                // Wrap content view into common parent:
                final LayoutInflater inflater = LayoutInflater.from(this);
                View contentParentView;
                View content;
                // Without the drawer the content view is installed and then inflated again as its
                // own wrapper; the setContentView call below replaces whatever
                // super.setContentView installed.
                if (!useNavDrawer) {
                    // inflate content view right into BaseActivity:
                    super.setContentView(actContentId);
                    contentParentView = inflater.inflate(actContentId, null, false);
                } else {
                    // The drawer layout root becomes both mDrawerLayout and the wrapper, and the
                    // subclass content fills its R.id.content_frame.
                    contentParentView = inflater.inflate(R.layout.activity_nav_drawer, null, false);
                    mDrawerLayout = (DrawerLayout) contentParentView;
                    // inflate activity's content and place it into content frame of mDrawerLayout:
                    content = inflater.inflate(actContentId, null, false);
                    ((ViewGroup) contentParentView.findViewById(R.id.content_frame)).addView(content,
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }

                // inflate header from xml file, initialization and assignment toolbar
                View headerContainer = inflater.inflate(R.layout.my_toolbar, null, false);
                // The progress bar and the support action bar are set up only when the root of
                // my_toolbar is a Toolbar.
                if (headerContainer instanceof Toolbar) {
                    progressBar = (ProgressBar) headerContainer.findViewById(R.id.progress);
                    // An indeterminate spinner tinted with the action bar color resource;
                    // updateProgressBarVisibility shows or hides it later.
                    progressBar.setIndeterminate(true);
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.action_bar_and_top_cel),
                            PorterDuff.Mode.MULTIPLY);
                    setSupportActionBar((Toolbar) headerContainer);
                }
                ViewGroup container;

                // The hiding action bar needs a FrameLayout so the toolbar can float over the top
                // of the scrolling content rather than push it down.
                if (isHidingActionBar()) {
                    if (progressBar != null) {
                        // Right padding of base_margin keeps the spinner off the edge of the
                        // overlaid toolbar.
                        progressBar.setPadding(0, 0, (int) getResources().getDimension(R.dimen.base_margin), 0);
                    }
                    container = new FrameLayout(this);
                    final FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    container.addView(contentParentView, full);
                    // Add the toolbar as the second view in the FrameLayout, to get the overlapping effect.
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                    // Added after the content, so the FrameLayout draws the toolbar on top of it.
                    container.addView(headerContainer, params);
                    container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    // if tool bar must be inserted right into main container:
                    container = new LinearLayout(this);
                    ((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);

                    // Here the toolbar sits above the content in a vertical LinearLayout, so the
                    // content starts below it.
                    if (shouldAddActionBar()) {
                        // add tool bar to container:
                        container.addView(headerContainer, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    // add content to container:
                    container.addView(contentParentView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                // now, we have common parent view for all of our bells and whistles, which is 'container'
                // let's put it into content of BaseActivity:
                setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

            }
            // Created on the thread running onCreate, the main thread, so work posted through
            // getHandler() runs on the UI thread.
            handler = new Handler();

            // locale stuff
            String lang = Settings.get().getString("app_language");
            // Language order: the saved app_language setting, then the device language, then the
            // configured defaultLanguage when the choice so far is not in
            // Global.AVAILABLE_LANGUAGES. For example, with no saved setting and a device language
            // missing from that list, the configured default is used.
            if (TextUtils.isEmpty(lang)) {
                lang = Locale.getDefault().getLanguage();
            }
            if (!Global.AVAILABLE_LANGUAGES.contains(lang)) {
                lang = ConfigUnits.getString(helper, "defaultLanguage");
            }
            // Stored globally so other code sees the same language, and applied to this activity's
            // resources right after.
            Global.currentLanguage = lang;
            ViewUtils.setDefaultResourceLanguage(this, Global.currentLanguage);

            // setting up action bar
            final ActionBar actionBar = getSupportActionBar();
            // Null when no Toolbar was installed, in which case colors, the up indicator and the
            // drawer toggle are all skipped.
            if (actionBar != null) {
                Drawable mActionBarIndicator = getResources().getDrawable(R.drawable.back);
                actionBar.setDisplayHomeAsUpEnabled(true);

                // set different colors for action bar and left panel:
                actionBarBgColor = helper.getPreparedQueries().getLFColor(String.valueOf(104), 1);
                drawerBgColor = actionBarBgColor;
                // Must run after the default color is read and before updateActionBarColor, so the
                // event color is the one applied.
                changeActionBarColorForEvent(); // check if should change back to the nested event's action bar color
                // Screens without the drawer, or with the hiding action bar, show the back
                // drawable as the up indicator instead of an icon.
                if (isHidingActionBar() || !useNavDrawer) {
                    // hide the icon and use the back arrow as up indicator:
                    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    actionBar.setHomeAsUpIndicator(mActionBarIndicator);
                }

                // Also colors the status bar from actionBarBgColor, overriding the color set
                // earlier when the action bar exists.
                updateActionBarColor(actionBar);

                if (mDrawerLayout != null) {
                    // The 0, 0 arguments are the open and close description resources. The toggle
                    // needs syncState in onPostCreate and onResume, and onConfigurationChanged, to
                    // keep its icon in step with the drawer.
                    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    if (isHidingActionBar()) {
                        mDrawerToggle.setHomeAsUpIndicator(mActionBarIndicator);
                    }

                    // The toggle listens to drawer slides to animate its indicator.
                    mDrawerLayout.addDrawerListener(mDrawerToggle);
                    actionBar.setHomeButtonEnabled(true);
                }
            }

            if (hideKeyboard()) {
                ViewUtils.setUpKeyBoardHider(findViewById(android.R.id.content), this);
            }

            // Both image helpers are set up with this activity before any subclass content loads
            // images.
            ImageUtils.init(this); // Init image utils
            AsyncImageLoader.init(this);

            // Obtain the shared Tracker instance
            ((CoreApplication) getApplication()).getTracker(CoreApplication.TrackerName.APP_TRACKER);
        } finally {
            // Balances the getHelperInternal call at the top of onCreate.
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Registration must match the unregister in onDestroy, so isActivityContainsPdf() has to
        // return the same value for the activity's whole life.
        if (isActivityContainsPdf()) {
            FilesLoader.getInstance().registerDelegate(this);
        }

        if (isHidingActionBar()) {
            // Fade the action bar background in while the content scrolls
            final View scrollContainer = findViewById(R.id.scroll);
            // The content must already be inflated with a NotifyingScrollView under R.id.scroll;
            // the listener records each vertical offset and recomputes the action bar alpha.
            if (scrollContainer != null && scrollContainer instanceof NotifyingScrollView) {
                final NotifyingScrollView scrollView = ((NotifyingScrollView) scrollContainer);
                // Disabling over-scroll keeps the offset from passing the content edges while the
                // action bar fades.
                scrollView.setOverScrollEnabled(false);
                scrollView.setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                        setScrollTop(t);
                        updateActionBarAlpha();
                    }
                });
            } else {
                throw new IllegalStateException("For this activity content must be inside NotifyingScrollView container with the id= R.id.scroll");
            }
        }

        // The drawer views come from the activity_nav_drawer layout that onCreate inflated;
        // without the drawer these fields stay null.
        if (useNavDrawer) {
            drawer = (LinearLayout) findViewById(R.id.left_drawer);
            treeContainer = (FrameLayout) findViewById(R.id.tree);
            userProfile = findViewById(R.id.user_profile);
            userProfile.setOnClickListener(onClickListener);
            settings = findViewById(R.id.settings);
            settings.setOnClickListener(onClickListener);
            logOut = findViewById(R.id.log_out);
            findViewById(R.id.empty).setOnClickListener(null);
            logOut.setOnClickListener(onClickListener);
            drawer.setBackgroundColor(drawerBgColor);
            // With a transparent status bar the drawer fits the system windows and its top padding
            // is halved, for example 48 px becomes 24. Otherwise the top padding is cleared,
            // except for hiding action bar screens, which keep the layout's padding.
            if (isStatusBarTransparent()) {
                drawer.setFitsSystemWindows(true);
                drawer.setPadding(drawer.getPaddingLeft(), (int) (drawer.getPaddingTop() / 2.0),
                        drawer.getPaddingRight(), drawer.getPaddingBottom());
            } else if (!isHidingActionBar()) {
                // status bar is not transparent, so the drawer needs no top padding
                drawer.setPadding(drawer.getPaddingLeft(), 0, drawer.getPaddingRight(), drawer.getPaddingBottom());
            }

            // initialize instance of the cross-nav task:
            // it fills up navigation drawer with items from the database and
            // actually provides em with callbacks that will be attached to the
            // corresponding navigation elements
            mSelCrossNavTask = new SelectCrossNavItemsTask(this, treeContainer,
                    drawer, userProfile, settings, logOut, actionBarBgColor) {
                @Override
                protected void onPostExecute(TreeView tree) {
                    super.onPostExecute(tree);
                    BaseActivity.this.treeView = tree;
                    mSelCrossNavTask = null;
                }
            };
            // The tree is only stored once this finishes, so badge updates that arrive earlier
            // find treeView null and do nothing.
            mSelCrossNavTask.safeExecute();

            // Register intent filters to capture badge reset
            IntentFilter intentFilter = new IntentFilter();
            // Both actions are built with buildCustomIntentAction, and the receiver strips the
            // package prefix before matching.
            intentFilter.addAction(ActivityUnits.buildCustomIntentAction(this, ACTION_UPDATE_BADGES));
            intentFilter.addAction(ActivityUnits.buildCustomIntentAction(this, ACTION_UPDATE_NAVIGATION_MENU));

            registerReceiver(mResetBadgeReceiver, intentFilter);
            mResetBadgeReceiverRegistered = true;
        }

        // syncState after restoration puts the toggle's indicator in step with the drawer's open
        // or closed state.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity result is forwarded by hand to every attached fragment; null entries in the
        // fragment list are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // show the info button if a visible content page exists for this module
        MenuItem info = menu.findItem(R.id.action_info);
        // Only menus that contain R.id.action_info query the database; other menus leave the
        // stored page id and title unchanged.
        if (info != null) {
            final SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // Looks up content pages whose code equals this screen's action type; only the
                // first match is considered, and it must be visible to show the item.
                List<ContentPageModel> advs = helper.getContentPagesDAO().queryForEq(
                        "code", getActionType());
                if (advs.size() > 0 && advs.get(0).isVisible()) {
                    infoContentPageId = advs.get(0).getId();
                    infoContentPageTitle = advs.get(0).getTitle();
                    info.setVisible(true);
                } else {
                    infoContentPageId = -1;
                    infoContentPageTitle = null;
                    info.setVisible(false);
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_info: {
                // Uses the page id and title that onCreateOptionsMenu stored; the item is visible
                // only when a visible page was found.
                ActivityUnits.showContentPageById(this, infoContentPageId, infoContentPageTitle, true, null);
                return true;
            }
            case android.R.id.home:
                // Without a drawer toggle, home acts as the back button, including onBackPressed's
                // drawer and task handling.
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is created for each start and dropped in onStop, so a started activity
        // has exactly one registered receiver.
        diffUpdateResultReceiver = new DiffUpdateResultReceiver();
        registerReceiver(diffUpdateResultReceiver,
                new IntentFilter(ActivityUnits.buildCustomIntentAction(this, ACTION_DIFF_UPDATE)));
        // Runs on every start, including a return from another screen; the time check inside
        // checkUpdate limits how often diff updates run.
        checkUpdate();
    }

    @Override
    protected void onStop() {
        // The null check lets onStop run even when onStart never registered a receiver.
        if (diffUpdateResultReceiver != null) {
            unregisterReceiver(diffUpdateResultReceiver);
            diffUpdateResultReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A single static flag for all instances: the next activity's onResume comes after this
        // one's onPause, so it is true whenever some BaseActivity is resumed.
        isActive = true;
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three checks mirror the conditions under which onPostCreate registered the receiver.
        if (useNavDrawer && mResetBadgeReceiver != null && mResetBadgeReceiverRegistered) {
            unregisterReceiver(mResetBadgeReceiver);
        }

        if (isActivityContainsPdf()) {
            FilesLoader.getInstance().unregisterDelegate(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared on every back press, even when the press only closes the drawer.
        diffUpdateRun = false;
        // close the drawer first if it is open
        if (mDrawerLayout != null && drawer != null && mDrawerLayout.isDrawerVisible(drawer)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        if (mSelCrossNavTask != null) {
            // Cancels with interruption, since the activity is about to leave and the tree is no
            // longer needed.
            mSelCrossNavTask.cancel(true);
            mSelCrossNavTask = null;
        }
        super.onBackPressed();
    }

    /**
     * Updates actionbar with the current alpha value taking into account takeover images height
     */
    public void updateActionBarAlpha() {
        // Alpha goes from 0 at the top to 1 once the scroll covers the top image minus the action
        // bar. Example: image 600, bar 150 gives top 450; scrollTop 225 gives 0.5, so 127;
        // scrollTop 900 is clamped to 450, so 255; a negative offset gives 0. An image no taller
        // than the bar keeps it at 0.
        if (isHidingActionBar() && getTopImageHeightForAbAnimation() != -1) {
            final int realImageHeight = getTopImageHeightForAbAnimation() - getSupportActionBar().getHeight();
            final int top = Math.max(realImageHeight, 0);
            float alpha = (top == 0) ? 0 : Math.min(Math.max((float) scrollTop, 0), top) / (float) top;
            mActionBarBackgroundDrawable.setAlpha((int) (255 * alpha));
        }
    }

    /**
     * Before Jelly Bean MR1, updateActionBarColor attaches this callback so every invalidation of
     * the fading drawable sets it on the action bar again.
     */
    private static class ActionBarDrawableCallback implements Drawable.Callback {

        private ActionBar actionBar;

        private ActionBarDrawableCallback(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        @Override
        public void invalidateDrawable(@NonNull Drawable who) {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(who);
            }
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {

        }
    }

    /**
     * Finds this screen's action type by comparing the simple class name with element 1 of each
     * LFModel.TABLE value; the first match wins and -1 means no entry.
     */
    private int getActionType() {
        String name = getClass().getSimpleName();
        for (Map.Entry<Integer, String[]> t : LFModel.TABLE.entrySet()) {
            if (t.getValue()[1].equals(name)) {
                return t.getKey();
            }
        }
        return -1;
    }

    /**
     * sets action bar title. Does nothing in case if there is no action bar
     *
     * @param title action bar title
     */
    public void setTitle(String title) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        bar.setTitle(title);
    }

    /**
     * sets action bar subtitle. Does nothing in case if there is no action bar
     *
     * @param subTitle action bar subtitle
     */
    public void setSubTitle(String subTitle) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        bar.setSubtitle(subTitle);
    }

    @Override
    protected SQLiteDataHelper getHelperInternal(Context context) {
        // OpenHelperManager.getHelper counts references, so every call here must be matched by
        // releaseHelperInternal, which the methods do in finally blocks.
        return OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }

    private void setScrollTop(int scrollTop) {
        this.scrollTop = scrollTop;
    }


    private void checkUpdate() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // This cleanup and the poll upload run on every start, even when a diff update is
            // skipped.
            helper.getPreparedQueries().deleteAllConnectionBetweenEventsAndPush(this);
            int currentUserId = UsersUtils.getCurrentUserId();

            // Unsent polls go to the server only when the network is up and a user is logged in.
            if (Network.isNetworkAvailable(this) && currentUserId != -1) {
                helper.getPreparedQueries().sendNotSendPollsToServer(this, currentUserId);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // DiffUpdateTask.isUpdateRun is shared static state, so an update started from any screen
        // blocks a second one.
        if (DiffUpdateTask.isUpdateRun || isDiffUpdateProhibited()) {

            return;
        }

        // run a diff update at most once every 3 minutes
        boolean startUpdate = System.currentTimeMillis() - DiffUpdateTask.lastUpdateTime > 180000L;
        if (startUpdate) {
            new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "", false) {
                @Override
                protected void onPostExecute(UpdateResult updateResult) {
                    super.onPostExecute(updateResult);
                    boolean isNotDestroyedOrFinishing;
                    // Activity.isDestroyed only exists from API 17, so Jelly Bean and older can
                    // only check isFinishing.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        isNotDestroyedOrFinishing = !BaseActivity.this.isFinishing();
                    } else {
                        isNotDestroyedOrFinishing = !BaseActivity.this.isDestroyed() && !BaseActivity.this.isFinishing();
                    }
                    if (isNotDestroyedOrFinishing) {
                        // User-related loading starts with the application context, since it can
                        // outlive this activity, and gets told whether the diff update succeeded.
                        UserRelatedDataLoader.getInstance().startLoading(BaseActivity.this.getApplicationContext(), updateResult.isSuccess());
                    }
                }
            }.execute();
        }
    }

    /**
     * Main-thread handler created in onCreate; null before onCreate has reached that point.
     */
    public Handler getHandler() {
        return handler;
    }

    public int getActionBarBgColor() {
        return actionBarBgColor;
    }

    /**
     * Root content view, used as the anchor for this class's snackbars.
     */
    public View getView() {
        return findViewById(android.R.id.content);
    }

    public void updateProgressBarVisibility(boolean show) {
        // Null when the toolbar layout was not a Toolbar, in which case the call does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only called when the drawer is in use, since it passes the drawer views to the task.
     */
    private void updateNavigationMenu() {
        if (mSelCrossNavTask != null) {
            // A fill already in progress is cancelled without interruption and replaced by a new
            // one, so only the latest fill stores its tree.
            mSelCrossNavTask.cancel(false);
            mSelCrossNavTask = null;
        }
        mSelCrossNavTask = new SelectCrossNavItemsTask(BaseActivity.this, treeContainer,
                drawer, userProfile, settings, logOut, actionBarBgColor) {
            @Override
            protected void onPostExecute(TreeView tree) {
                super.onPostExecute(tree);
                BaseActivity.this.treeView = tree;
                mSelCrossNavTask = null;
            }
        };
        mSelCrossNavTask.safeExecute();
    }

    /**
     * Hook for subclasses; the default reports RESULT_CODE_UPDATED to the caller.
     */
    protected void onPerformDiffUpdatedResult() {
        setResultUpdated();
    }

    /**
     * Method should be used instead of {@link #setResult(int)} for BaseActivity derivatives.
     * It sets {@link #RESULT_CODE_UPDATED} with an {@link Intent} carrying {@link #ARG_RESULT_UPDATE}
     * for the activity that has launched current one with {@link #startActivityForResult(Intent, int)}
     */
    public void setResultUpdated() {
        // Keeps the intent so getResultIntent can return it, and replaces any earlier removed
        // result.
        this.mResultIntent = new Intent().putExtra(ARG_RESULT_UPDATE, true);
        setResult(RESULT_CODE_UPDATED, mResultIntent);
    }

    /**
     * Method should be used instead of {@link #setResult(int)} for BaseActivity derivatives.
     * It sets {@link #RESULT_CODE_REMOVED} with an {@link Intent} carrying {@link #ARG_RESULT_REMOVED}
     * for the activity that has launched current one with {@link #startActivityForResult(Intent, int)}
     */
    public void setResultRemoved() {
        this.mResultIntent = new Intent().putExtra(ARG_RESULT_REMOVED, true);
        setResult(RESULT_CODE_REMOVED, mResultIntent);
    }

    /**
     * Provides access to the result intent that is produced for the current activity.
     *
     * @return result intent for current activity
     */
    public Intent getResultIntent() {
        return mResultIntent;
    }

    /**
     * Only the presence of the extra counts, not its value; if the check throws, the data is
     * treated as updated.
     */
    public boolean isResultUpdated(Intent data) {
        if (data != null) {
            try {
                return data.hasExtra(ARG_RESULT_UPDATE);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isResultUpdated, a failed check here counts as not removed.
     */
    public boolean isResultRemoved(Intent data) {
        if (data != null) {
            try {
                return data.hasExtra(ARG_RESULT_REMOVED);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public void openNavigationDrawer() {
        // Only when the drawer exists and is closed; the drawer is anchored on the left edge.
        if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    public void updateBadgesInNavigationMenu(int... contentTypes) {
        // Does nothing until the drawer task has stored its tree.
        if (treeView != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                List<TreeNode> nodes = treeView.getAllNodes(treeView.getRoot());
                // Every node is checked for every requested content type, and a node matches when
                // its content string equals the type's number, for example "12" for 12.
                for (int contentType : contentTypes) {
                    for (TreeNode node : nodes) {
                        TreeItemHolder.TreeItem item = (TreeItemHolder.TreeItem) node.getValue();
                        if (!TextUtils.isEmpty(item.content) && item.content.equals(String.valueOf(contentType))) {
                            // Nodes without a view holder have no row view to change and are
                            // skipped.
                            if (node.getViewHolder() != null) {
                                View rowView = node.getViewHolder().getView();
                                TextView tvBadge = (TextView) rowView.findViewById(R.id.number_badge);
                                int count = LFUtils.getBadgeCount(contentType, helper);
                                // A count of 0 hides the badge instead of showing "0".
                                if (count != 0) {
                                    tvBadge.setText(String.valueOf(count));
                                    tvBadge.setVisibility(View.VISIBLE);
                                } else {
                                    tvBadge.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * When true, onCreate and updateActionBarColor leave the status bar color alone, and
     * onPostCreate fits the drawer to the system windows.
     */
    public boolean isStatusBarTransparent() {
        return false;
    }

    /**
     * Replaces the background drawable each time, so the hiding action bar starts again at alpha 0
     * until the next scroll event.
     */
    private void updateActionBarColor(ActionBar actionBar) {
        mActionBarBackgroundDrawable = new ColorDrawable(actionBarBgColor);
        if (isHidingActionBar()) {
            mActionBarBackgroundDrawable.setAlpha(0);
            // The callback pushes the drawable back into the action bar whenever it invalidates,
            // on versions before Jelly Bean MR1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mActionBarBackgroundDrawable.setCallback(new ActionBarDrawableCallback(actionBar));
            }
        }
        actionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);

        // The status bar color is derived from the action bar color by LFUtils, so the two change
        // together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isStatusBarTransparent()) {
            Window window = getWindow();
            // let the window draw the status bar background:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(LFUtils.getStatusBarColor(actionBarBgColor));
        }
    }

    /**
     * Applies an event's colors after the screen was created: recolors the action bar and status
     * bar, and on drawer screens recolors the drawer and rebuilds its menu with the new color.
     */
    public void updateEventId(int eventId) {
        eventIdForDetails = eventId;
        changeActionBarColorForEvent();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            updateActionBarColor(actionBar);
        }
        if (useNavDrawer) {
            drawer.setBackgroundColor(drawerBgColor);
            updateNavigationMenu();
        }
    }

    private void changeActionBarColorForEvent() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The launch intent's event id wins; eventIdForDetails is used only when the intent
            // carries none.
            int eventId = getIntent().getIntExtra(ARG_EVENT_ID, 0);
            if (eventId == 0 && eventIdForDetails != 0) {
                eventId = eventIdForDetails;
            }
            // With no event id the current colors stay as they are; a failed lookup is logged and
            // also leaves them unchanged.
            if (eventId != 0) {
                actionBarBgColor = helper.getPreparedQueries().getEventActionBarColor(eventId);
                drawerBgColor = actionBarBgColor;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onTaskScheduled(int fileId, String filename) {
        // Scheduled and started downloads both show the loading indicator.
        setPdfButtonStateDownloading(fileId);

    }

    @Override
    public void onTaskStarted(int fileId, String filename) {
        setPdfButtonStateDownloading(fileId);
    }

    private void setPdfButtonStateDownloading(int fileId) {
        // Only direct children of R.id.items_container are scanned, and only those with id
        // R.id.pdf or R.id.my_content. Their R.id.id tag must hold an Integer file id, and the
        // scan stops at the first match.
        ViewGroup parent = (ViewGroup) findViewById(R.id.items_container);
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getId() == R.id.pdf || child.getId() == R.id.my_content) {
                    if (child.getTag(R.id.id) != null) {
                        // Unboxing the tag throws ClassCastException if it holds anything other
                        // than an Integer.
                        int id = (int) child.getTag(R.id.id);
                        if (id == fileId) {
                            // change pdf button state to loading
                            child.findViewById(R.id.fixed_state_indicator).setVisibility(View.GONE);
                            child.findViewById(R.id.loading_state_indicator).setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTaskCompleted(int fileId, boolean success, String filename) {
        // Uses the same lookup as setPdfButtonStateDownloading, so completion only affects the row
        // that showed the loading state for this file id.
        ViewGroup parent = (ViewGroup) findViewById(R.id.items_container);
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getId() == R.id.pdf || child.getId() == R.id.my_content) {
                    if (child.getTag(R.id.id) != null) {
                        int id = (int) child.getTag(R.id.id);
                        if (id == fileId) {
                            // change pdf button state to downloaded / not downloaded
                            View progressBar = child.findViewById(R.id.loading_state_indicator);
                            View indicator = child.findViewById(R.id.fixed_state_indicator);
                            progressBar.setVisibility(View.GONE);
                            indicator.setVisibility(View.VISIBLE);
                            // A success switches the icon to downloaded; a failure restores the
                            // download icon so the user can try again, and shows a snackbar.
                            if (success) {
                                indicator.setBackgroundResource(R.drawable.downloaded);
                            } else {
                                indicator.setBackgroundResource(R.drawable.download);
                                CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, Snackbar.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses that show PDF rows return true; that enables FilesLoader registration and
     * tryToShowPdf.
     */
    public boolean isActivityContainsPdf() {
        return false;
    }

    public void tryToShowPdf(int fileId, String title, String urlString, boolean showMenuAge) {
        if (isActivityContainsPdf()) {
            FilesLoader loader = FilesLoader.getInstance();
            // While a download for this file id is running the call does nothing, so repeated taps
            // do not queue it twice.
            if (!loader.isTaskInProgress(fileId)) {
                File file = FilesUtils.getPdfFile(this, fileId);
                // A file already on disk opens at once; otherwise the download is scheduled, and
                // on completion onTaskCompleted only updates the indicator, so a later call here
                // is what opens it.
                if (FilesUtils.isPdfFileExists(this, fileId)) {
                    ActivityUnits.openPdfFile(BaseActivity.this, file, title, urlString, showMenuAge);
                } else {
                    if (Network.isNetworkAvailable(this)) {

                        // schedule the download of the file
                        FilesLoader.getInstance().scheduleFileLoadTask(new FilesLoader.FileLoadTask(fileId, urlString, file));
                    } else {
                        // Offline with no local copy, the user only gets a snackbar.
                        CancelableSnackBar.make(getView(), this, R.string.pdf_network_unavailable, Snackbar.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

}
