/*
 * Shows one user's profile from the local SQLite database and, on the user's own profile, lets
 * them link, unlink or reset social accounts and edit their data. The user id must be set through
 * setUserId before onActivityCreated runs, or be restored from saved state; onActivityCreated then
 * reads config flags and calls getData. For the own profile, getData first runs GetUsersTask and
 * only then calls setData. For anyone else, setData runs at once and a favorites bar is added.
 * setData rebuilds the whole itemsContainer from the model, and one shared click listener sends
 * every tap by view id. Results from editing and sign-in return to onActivityResult, which starts
 * a LinkAccountTask and reloads through getData.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.BucketsActivity;
import com.zalsano.emerceupdate2voice.activities.ChangePasswordActivity;
import com.zalsano.emerceupdate2voice.activities.ChatActivity;
import com.zalsano.emerceupdate2voice.activities.RegisterActivity;
import com.zalsano.emerceupdate2voice.activities.SendEmailActivity;
import com.zalsano.emerceupdate2voice.activities.SendInviteActivity;
import com.zalsano.emerceupdate2voice.activities.SplashActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewOauthActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.GetBucketListTask;
import com.zalsano.emerceupdate2voice.tasks.GetUsersTask;
import com.zalsano.emerceupdate2voice.tasks.LinkAccountTask;
import com.zalsano.emerceupdate2voice.tasks.UnRegisterUserNotifications;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ZoomInImageDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * A detail fragment whose contents depend on two ids: userId (the profile shown) and currentUserId
 * (the logged-in user). When they are equal, the screen switches into own-profile mode.
 */
public class UserProfileFragment extends BaseFragment {
    public static final String  ARG_SELECTED_ACCOUNT        = "selected_account";
    public static final String  ARG_CURRENT_USER_FROM_LIST  = "current_user_from_list";
    /**
     * Request codes used with startActivityForResult. The four social codes also stand for the
     * account type in attachAccount, detachAccount and onActivityResult.
     */
    public static final int     REQUEST_EDIT                = 100;
    public static final int     REQUEST_RESISTER            = 10176;
    public static final int     REQUEST_FACEBOOK            = 10333;
    public static final int     REQUEST_TWITTER             = 10222;
    public static final int     REQUEST_LINKEDIN            = 10111;
    public static final int     REQUEST_GOOGLE              = 10444;
    /**
     * Bundle key for userId in saved state. The same key is used as an extra when opening the
     * buckets and chat screens.
     */
    private static final String USER_ID_KEY                 = "user_id";

    /**
     * Created only when a user is logged in at onActivityCreated. It is needed to build the Google
     * sign-in intent.
     */
    private GoogleApiClient      googleApiClient;
    /**
     * Holds the last GetUsersTask started by getData for the own profile. onDestroy only checks it
     * for null.
     */
    private GetUsersTask         task               = null;
    /**
     * -1 means no profile has been chosen. In that case getData returns without loading anything.
     */
    private int                  userId             = -1;
    /**
     * Filled from UsersUtils on each getData and again after an external chat login. -1 means
     * nobody is logged in.
     */
    private int                  currentUserId      = -1;
    /**
     * Score between the shown user and the current user, read in getData and formatted with
     * scorePattern in setData.
     */
    private int                  score              = -1;
    private int                  baseMarginHalf;
    private int                  interactiveColor;
    private LayoutInflater       inflater;
    private CircularImageView    image;
    private LinearLayout         header;
    private ViewGroup            itemsContainer;
    private TextView             name;
    private TextView             company;
    private TextView             position;
    private TextView             sector;
    private TextView             expertise;
    private TextView             scoreView;
    private View                 companyView;
    private View                 positionView;
    private View                 sectorView;
    private View                 expertiseView;
    private TextView             fullInfoView;
    private ImageView            fullDescriptionArrow;
    private Button               favoriteAdd;
    private Button               favoriteRemove;
    private ViewGroup            stickyContainer;
    /**
     * The row shown on screen. It is re-read in setData and onResume, and the favorite buttons and
     * editAcc read it directly.
     */
    private MMUserModel          model;
    private String               scorePattern;
    private String               locationInteractive;
    private String               location;
    private String               webSite;
    private String               phone;
    private String               address;
    private String               about;
    /**
     * Null for any profile but the user's own, because setData only copies the LinkedIn URL when
     * isCurrentUserProfile is true.
     */
    private String               linkedinUrl;
    private String               twitterUrl;
    private String               facebookUrl;
    private String               googleUrl;
    /**
     * currentUserFromList starts from the host intent extra, but onActivityCreated forces it to
     * false whenever a current user id exists.
     */
    private boolean              bucketListEnabled, invitationsEnabled, currentUserFromList;
    private boolean              isScoreEnabled          = false;
    /**
     * Favorite flag as read at the last load or resume. isFavoriteChanged compares the live model
     * against it.
     */
    private boolean              isFavoriteFromStart;
    private boolean              mediaGalleryEnabled;
    private boolean              useCodeLogin;
    /**
     * Set before GetUsersTask starts and cleared in onDestroy. The task's onPostExecute only
     * rebuilds the view while it is still true.
     */
    private boolean              isTaskRun               = false;
    /**
     * Chosen by the Yes or No button in the attachAccount dialog, then passed to
     * LinkAccountTask.setRewrite when the sign-in result arrives.
     */
    private boolean              rewriteAccount;
    /**
     * Remembers whether the long about text is expanded, so a rebuild through setData keeps the
     * state the user last picked.
     */
    private boolean              fullInfoOpen;
    /**
     * True only when the screen was not opened with the list flag and the model reports an email.
     * It controls the email icon in createSocials.
     */
    private boolean              hasEmail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment gets onCreateOptionsMenu calls for the disconnect items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The own profile's menu disconnects one linked account or all of them.
        if (userId == currentUserId && currentUserId != -1 && !currentUserFromList) {
            menu.add(0, R.id.linkedin, 0, getString(R.string.disconnect_account, getString(R.string.linkedin)));
            menu.add(0, R.id.twitter, 0, getString(R.string.disconnect_account, getString(R.string.twitter)));
            menu.add(0, R.id.facebook, 0, getString(R.string.disconnect_account, getString(R.string.facebook)));
            menu.add(0, R.id.google, 0, getString(R.string.disconnect_account, getString(R.string.google)));
            menu.add(0, R.id.reset, 0, R.string.disconnect_all_accounts);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The reset item exists only when the own-profile menu was built, and the four social
        // items are always added together with it, so findItem cannot return null here. Each
        // disconnect item shows only while its URL is non-empty, which means only linked accounts
        // can be disconnected.
        if (menu.findItem(R.id.reset) != null) {
            menu.findItem(R.id.linkedin).setVisible(isVisible(linkedinUrl));
            menu.findItem(R.id.twitter).setVisible(isVisible(twitterUrl));
            menu.findItem(R.id.facebook).setVisible(isVisible(facebookUrl));
            menu.findItem(R.id.google).setVisible(isVisible(googleUrl));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items reuse the social view ids, but menu taps arrive here and never reach
        // onClickListener, so these ids always mean disconnect.
        switch (item.getItemId()) {
            case R.id.linkedin:
                detachAccount(REQUEST_LINKEDIN);
                return true;
            case R.id.twitter:
                detachAccount(REQUEST_TWITTER);
                return true;
            case R.id.facebook:
                detachAccount(REQUEST_FACEBOOK);
                return true;
            case R.id.google:
                detachAccount(REQUEST_GOOGLE);
                return true;
            case R.id.reset:
                resetAcc();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the header, the image and four fixed info rows. The arrow on each info row is
        // hidden and its icon tinted with the action bar color. The later rows are added at run
        // time into itemsContainer.
        View view = inflater.inflate(R.layout.profile, container, false);

        header = (LinearLayout) view.findViewById(R.id.header);
        image = (CircularImageView) view.findViewById(R.id.image);
        image.setOnClickListener(onClickListener);
        name = (TextView) view.findViewById(R.id.title);
        scoreView = (TextView) view.findViewById(R.id.score);
        companyView = view.findViewById(R.id.company);
        companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
        company = (TextView) companyView.findViewById(R.id.text);
        ImageView icon = (ImageView) companyView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.company);
        // mutate() gives this ImageView its own drawable state, so tinting it does not change
        // other users of the same drawable resource.
        DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        positionView = view.findViewById(R.id.position);
        positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
        position = (TextView) positionView.findViewById(R.id.text);
        icon = (ImageView) positionView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.position_white);
        DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        sectorView = view.findViewById(R.id.sector);
        sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
        sector = (TextView) sectorView.findViewById(R.id.text);
        icon = (ImageView) sectorView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.sector);
        DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        expertiseView = view.findViewById(R.id.expertise);
        expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
        expertise = (TextView) expertiseView.findViewById(R.id.text);
        icon = (ImageView) expertiseView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.expertise);
        DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
        // stickyContainer holds only the favorites bar. Everything else goes into itemsContainer.
        stickyContainer = (ViewGroup) view.findViewById(R.id.sticky_container);

        fullInfoView = (TextView) view.findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) view.findViewById(R.id.full_description_arrow);
        // The image and the arrow share the fragment-wide listener, which tells them apart by view
        // id.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflater, score pattern and margin are cached here because setData and its helpers use
        // them on every rebuild.
        inflater = LayoutInflater.from(getActivity());
        scorePattern = getString(R.string.invite_score);
        baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
        ViewUtils.setDetailsHeaderImage(getActivity(), header, 0);
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(getActivity(), 2));

        // The helper is opened once for all the config reads and for the first getData, and the
        // finally block releases it even if a read throws.
        SQLiteDataHelper helper = getHelperInternal();
        try {
            isScoreEnabled = ConfigUnits.getBoolean(helper, "scoreEnabled");
            useCodeLogin = ConfigUnits.getBoolean(helper, "isUseCodeLogin");
            mediaGalleryEnabled = ConfigUnits.getBoolean(helper, "mediaGalleryEnabled");
            interactiveColor = LFUtils.getInteractiveColor(helper);
            bucketListEnabled = ConfigUnits.getBoolean(helper, "isBucketListButtonEnabled");
            // Any value read here is overwritten with false a few lines below whenever a user is
            // logged in. For a logged-in user the example is: extra true, current id 12, result
            // false.
            currentUserFromList = getActivity().getIntent().getBooleanExtra(ARG_CURRENT_USER_FROM_LIST, false);
            invitationsEnabled = ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled");

            if (savedInstanceState != null) {
                //getting user or current user id
                userId = savedInstanceState.getInt(USER_ID_KEY);
            }
            // Google sign-in is prepared only for a logged-in user, since linking accounts is only
            // offered on the own profile. enableAutoManage connects and disconnects the client
            // along with the host activity's lifecycle.
            if (UsersUtils.getCurrentUserId() != -1) {
                currentUserFromList = false;

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build();

                googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                // Connection failures only show a toast. googleApiClient stays
                                // set, so a later Google link attempt still uses it.
                                Toast.makeText(getActivity(), "Not authorized", Toast.LENGTH_LONG).show();
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }

            //getting data
            getData();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favorite buttons exist only after createFavorites ran, which happens only for
        // another user's profile. Re-reading the row here makes the buttons match the stored flag
        // each time the screen comes back, and it also resets the baseline used by
        // isFavoriteChanged.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal();
            try {
                model = helper.getMMUserDAO().queryForId(userId);
                // If the row is gone, the buttons are left as they were. The finally block still
                // releases the helper.
                if (model == null) {
                    return;
                }
                isFavoriteFromStart = model.isFavorite();
                updateFavoritesButtons();
            }finally{
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes a GetUsersTask that finishes after destruction skip its UI work,
        // which would otherwise touch views that no longer exist.
        if (task != null) {
            isTaskRun = false;
        }

        if (googleApiClient != null) {
            // The client is released on pause as well as on destroy. Calling stopAutoManage before
            // disconnect removes the activity's automatic management first.
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated, so a recreated fragment reloads the same profile without
        // setUserId being called again.
        outState.putInt(USER_ID_KEY, userId);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, including sign-in that returned no data, are ignored
        // without any message.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_EDIT) {
            getData();
            return;
        }
        // All four social codes share one LinkAccountTask. Only the task type, and for Google the
        // access string, differ between them.
        if (requestCode == REQUEST_LINKEDIN || requestCode == REQUEST_TWITTER || requestCode == REQUEST_FACEBOOK || requestCode == REQUEST_GOOGLE) {
            if (data != null) {
                LinkAccountTask task = new LinkAccountTask(getActivity()) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        // The profile is reloaded only after a successful link, so the new URL and
                        // the menu items show up.
                        if (success) {
                            getData();
                        }
                    }
                };
                // Web-based sign-in returns its token under the "token" extra. For Google this
                // value is replaced below by the ID token from the sign-in result.
                String str = data.getStringExtra("token");
                task.setLinkTo(true);
                task.setAccessString(str);
                // rewriteAccount holds the choice the user made in the attachAccount dialog just
                // before sign-in.
                task.setRewrite(rewriteAccount);
                switch (requestCode) {
                    case REQUEST_LINKEDIN:
                        task.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;

                    case REQUEST_FACEBOOK:
                        task.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;

                    case REQUEST_TWITTER:
                        task.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;

                    case REQUEST_GOOGLE:
                        // Google results carry a GoogleSignInResult instead of a token extra. The
                        // task type and ID token are set only when sign-in succeeded and returned
                        // an account.
                        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                        if (result.isSuccess()) {
                            GoogleSignInAccount acct = result.getSignInAccount();
                            if (acct != null) {
                                task.setAccessString(acct.getIdToken());
                                task.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                            }
                        }
                        break;
                }
                task.execute();
            } else {
                // A successful result with no intent data shows a generic error instead of
                // starting a task.
                CancelableSnackBar.make(getView(), getActivity(), getString(R.string.error_unknown), 0)
                        .show();
            }
        }
    }

    /**
     * Loads the profile for userId. For the own profile, GetUsersTask runs first and setData waits
     * for it, with the progress bar shown in between. Any other profile is drawn at once from the
     * database, with a favorites bar.
     */
    private void getData() {
        if (userId == -1) {
            return;
        }
        SQLiteDataHelper helper = getHelperInternal();

        try {
            currentUserId = UsersUtils.getCurrentUserId();
            // The score is fetched on every load, even for the own profile, where setData hides
            // the score view.
            score = helper.getPreparedQueries().getScoreForOneUser(userId, currentUserId);

            if (currentUserId == userId) {
                isTaskRun = true;
                ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
                // The task result is ignored here. setData runs whenever the fragment is still
                // alive, and it reads whatever the database holds at that point.
                task = new GetUsersTask(getActivity(), false) {
                    @Override
                    protected void onPostExecute(Boolean res) {
                        super.onPostExecute(res);
                        // The activity check covers a fragment that was detached while the task
                        // was still running.
                        if (isTaskRun && UserProfileFragment.this.getActivity() != null) {
                            ((BaseActivity) UserProfileFragment.this.getActivity()).updateProgressBarVisibility(false);
                            setData(currentUserId);
                        }
                    }
                };
                task.execute();
            } else {
                setData(userId);
                // setData sets model to null when the user row is missing, so this check keeps
                // createFavorites from using a null model.
                if (model != null) {
                    createFavorites();
                }
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Rebuilds the whole profile for the given id, which shadows the userId field. Everything
     * after the four fixed info rows is cleared and appended again in a fixed order: about text,
     * score, action buttons, contact rows, relations, account buttons, social icons, tag groups
     * and a closing divider.
     */
    private void setData(int userId) {
        boolean isCurrentUserProfile = userId == currentUserId;
        boolean isUserLoggedIn = currentUserId != -1;

        // Clearing first lets getData run again after an edit or a link without adding duplicate
        // rows.
        itemsContainer.removeAllViews();
        SQLiteDataHelper helper = getHelperInternal();
        try {
            model = helper.getMMUserDAO().queryForId(userId);
            if (model == null) {
                // A missing row for the current user leads to the cleanup described below. A
                // missing row for someone else closes the screen after calling setResultRemoved on
                // the host activity.
                if (currentUserId == userId) {
                    // the current user no longer exists: drop local data and restart from the splash screen
                    new UnRegisterUserNotifications(getContext(), currentUserId, false, false) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            if (success) {
                                // Local data is deleted only if unregistering notifications
                                // succeeded. On failure the screen stays as it was.
                                UsersUtils.deleteCurrentUserData(getContext(), UserProfileFragment.this.currentUserId);
                                ((BaseActivity) getContext()).startActivityForResult(new Intent(getContext(), SplashActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                            }
                        }
                    }.execute();
                } else {
                    activity.setResultRemoved();
                    model = null;
                    activity.finish();
                }
                return;
            }

            // The baseline for isFavoriteChanged is reset on every rebuild.
            isFavoriteFromStart = model.isFavorite();

            if (model.getLocationId() == null) {
                locationInteractive = "";
            } else {
                locationInteractive = model.getLocationId().getTitle();
            }
            location = model.getLocation();
            // Removes every http or https scheme with its slashes, so the row shows the bare host
            // and path. goToWebSite receives this stripped value.
            webSite = model.getWebSite().replaceAll("https?://", "");
            phone = model.getPhone();
            address = model.getAddress();
            about = model.getAbout();

            AsyncImageLoader.displayImage(image, model.getImageId());
            name.setText(model.getCurrentName(true));

            // The email icon depends on this flag, so a profile opened with the list flag never
            // shows it.
            hasEmail = !currentUserFromList && model.isHasEmail();
            company.setText(model.getCompany());
            position.setText(model.getPosition());
            sector.setText(model.getSector());
            expertise.setText(model.getExpertise());
            linkedinUrl = isCurrentUserProfile ? model.getLinkedInUrl() : null;
            twitterUrl = model.getTwitterUrl();
            facebookUrl = model.getFacebookUrl();
            googleUrl = model.getGooglePlusUrl();

            // When the id is -1, a non-empty placeholder string is passed in place of the field
            // text.
            ViewUtils.setVisible(companyView, userId == -1 ? "setVisible" : company.getText().toString());
            ViewUtils.setVisible(positionView, userId == -1 ? "setVisible" : position.getText().toString());
            ViewUtils.setVisible(sectorView, userId == -1 ? "setVisible" : sector.getText().toString());
            ViewUtils.setVisible(expertiseView, userId == -1 ? "setVisible" : expertise.getText().toString());

            // An empty or null about text hides both the text and the expand arrow.
            if (!isVisible(about)) {
                fullInfoView.setVisibility(View.GONE);
                fullDescriptionArrow.setVisibility(View.GONE);
            } else {
                // The text is first laid out with no line limit, so the posted runnable can read
                // the real line count once layout has run.
                fullInfoView.setMaxLines(Integer.MAX_VALUE);
                fullInfoView.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, 8 lines with fullInfoOpen false collapse to 5 lines with a
                        // down arrow, and the same text with fullInfoOpen true stays fully
                        // expanded with an up arrow.
                        if (fullInfoView.getLineCount() > 5) {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                            fullDescriptionArrow.setVisibility(View.VISIBLE);
                            if (fullInfoOpen) {
                                fullInfoView.setMaxLines(Integer.MAX_VALUE);
                                fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                            }
                        } else if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }

                        ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                        fullInfoView.setVisibility(View.VISIBLE);
                    }
                });
                // The text stays invisible until the runnable has measured and possibly collapsed
                // it, so the full-length text never shows for a frame. The runnable is queued
                // before setText, but it runs after the current pass, so it sees the new text.
                fullInfoView.setVisibility(View.INVISIBLE);
                fullInfoView.setText(about);
                ViewUtils.setWebUrlPattern(fullInfoView);
                fullInfoView.setLinkTextColor(interactiveColor);
            }

            scoreView.setText(String.format(scorePattern, score));
            // The score shows only when scoring is enabled, the profile is someone else's and a
            // user is logged in.
            scoreView.setVisibility(isScoreEnabled && !isCurrentUserProfile && isUserLoggedIn ? View.VISIBLE : View.GONE);
            // Bucket list shows on other users' profiles, or on the own profile when the list flag
            // is set.
            if (bucketListEnabled && (!isCurrentUserProfile || currentUserFromList)) {
                createButton(R.id.bucket_list, R.drawable.bucket_list, getString(R.string.bucket_list), true);
            }

            // The chat flag is read from the config here on each rebuild, not cached in
            // onActivityCreated like the other flags.
            if (!isCurrentUserProfile && ConfigUnits.getBoolean(helper, "chatsTabEnabled")) {
                createButton(R.id.chat, R.drawable.chats, getString(R.string.profile_chat), true);
            }

            if (invitationsEnabled && isUserLoggedIn && !isCurrentUserProfile) {
                createButton(R.id.invite, R.drawable.invite, getString(R.string.button_invite), true);
            }

            // A fictive location keeps its text row but gets neither interactive styling nor a
            // click listener, so the location click case never runs for it.
            boolean isContainsFictiveLocation = model.getLocationId() != null && model.getLocationId().isFictive();
            // One shadow divider opens the contact block, but only if at least one of its five
            // rows will show.
            if (isVisible(locationInteractive) || isVisible(location) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
                addDivider(true);
            }

            // Each row's last argument is true only when some later row is non-empty, so plain
            // dividers go only between visible rows. For example, with only the website and
            // address set, the website row adds a divider, the phone row is skipped and the
            // address row ends the block without one.
            initDetailsButton(locationInteractive, R.id.location, !isContainsFictiveLocation, R.drawable.map, isContainsFictiveLocation ? null : onClickListener,
                    isVisible(location) || isVisible(webSite) || isVisible(phone) || isVisible(address));
            initDetailsButton(location, -1, false, R.drawable.map, null, isVisible(webSite) || isVisible(phone) || isVisible(address));
            initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address));
            initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address));
            initDetailsButton(address, -1, false, R.drawable.address, null, false);

            // Relation sections from ViewUtils are appended for this user after the contact rows.
            ViewUtils.createItemRelations(getActivity(), 0, false, userId, 2, 62, inflater, itemsContainer);
            ViewUtils.createItemRelations(getActivity(), 0, true, userId, 1009, 1, inflater, itemsContainer);

            // The edit button opens this group with a shadow divider. The password and gallery
            // buttons follow with plain full dividers. Password change is left out for the list
            // flag and for code login.
            if (isCurrentUserProfile && isUserLoggedIn) {
                createButton(R.id.edit, R.drawable.person, getString(R.string.update_account), true);
                if (!currentUserFromList && !useCodeLogin) {
                    createButton(R.id.change_password, R.drawable.key, getString(R.string.change_password), false);
                }
                if (mediaGalleryEnabled) {
                    createButton(R.id.user_gallery, R.drawable.person, getString(R.string.gallery), false);
                }
            }

            if (isCurrentUserProfile && isUserLoggedIn) {
                if (!currentUserFromList) {
                    // On the own profile, a heading and icons appear only for the accounts that
                    // are not yet linked, and tapping an icon starts linking. When all four are
                    // linked, neither the heading nor the icons appear.
                    if (!isVisible(twitterUrl) || !isVisible(linkedinUrl) || !isVisible(facebookUrl) || !isVisible(googleUrl)) {
                        TextView socialsConnect = new TextView(getActivity());
                        socialsConnect.setText(R.string.profile_socials_connect);
                        socialsConnect.setBackgroundColor(getResources().getColor(R.color.background));
                        socialsConnect.setTextColor(getResources().getColor(R.color.networking_profile_socials_connect));
                        socialsConnect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                        socialsConnect.setPadding(baseMarginHalf * 2, baseMarginHalf * 2, baseMarginHalf * 2, baseMarginHalf);
                        itemsContainer.addView(socialsConnect);
                        createSocials(true);
                    }
                } else if (isVisible(twitterUrl) || isVisible(linkedinUrl) || isVisible(facebookUrl) || isVisible(googleUrl)) {
                    addDivider(true);
                    createSocials(false);
                }
            } else if (isVisible(twitterUrl) || isVisible(linkedinUrl) || isVisible(facebookUrl) || isVisible(googleUrl) || hasEmail) {
                addDivider(true);
                createSocials(false);
            }

            ViewUtils.createItemTagGroups(getActivity(), 62, userId, false, null, inflater, itemsContainer, true);

            // The closing shadow divider is added only when something was put into the container.
            if (itemsContainer.getChildCount() > 0) {
                itemsContainer.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, itemsContainer, false));
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * True for any non-null, non-empty string. Null and empty are treated the same throughout.
     */
    private boolean isVisible(String arg) {
        return !TextUtils.isEmpty(arg);
    }

    /**
     * One listener for every clickable view the fragment creates. It chooses its action from the
     * view id, so created views must use the ids below.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.facebook:
                    // The own profile without the list flag links an account. In every other case
                    // the stored profile URL opens in a viewer. The icons in that second case
                    // appear only for non-empty URLs, so a URL is always present.
                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_FACEBOOK);
                    } else {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(facebookUrl)), 0);
                    }
                    break;

                case R.id.twitter:
                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_TWITTER);
                    } else {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(twitterUrl)), 0);
                    }
                    break;

                case R.id.linkedin:
                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_LINKEDIN);
                    } else {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkedinUrl)), 0);
                    }
                    break;

                case R.id.google:
                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_GOOGLE);
                    } else {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(googleUrl)), 0);
                    }
                    break;

                case R.id.location:
                    // This listener is only attached to the location row when the location exists
                    // and is not fictive, so getLocationId is non-null here.
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocationId().getId());
                    break;

                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;

                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;

                case R.id.edit:
                    editAcc();
                    break;

                case R.id.change_password:
                    startActivity(new Intent(getActivity(), ChangePasswordActivity.class)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")));
                    break;

                case R.id.bucket_list:
                    new GetBucketListTask(getActivity(), userId) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            // BucketsActivity opens once the bucket task finishes, whatever its
                            // result was.
                            UserProfileFragment.this.getActivity().startActivityForResult(new Intent(UserProfileFragment.this.getActivity(), BucketsActivity.class)
                                    .putExtra(USER_ID_KEY, UserProfileFragment.this.userId), 0);
                        }
                    }.execute();
                    break;

                case R.id.user_gallery:
                    ActivityUnits.goToModuleByActionType(1006, getActivity(), null, null);
                    break;

                case R.id.email:
                    startActivityForResult(new Intent(getActivity(), SendEmailActivity.class)
                            .putExtra("id", userId)
                            .putExtra("action_type", 62), 0);
                    break;

                case R.id.image:
                    // Zoom is offered only when the model is loaded and has an image id other than
                    // -1.
                    if (model != null && model.getImageId() != -1) {
                        new ZoomInImageDialog(getActivity(), model.getImageId(), image, model.getImage().getOriginalUrlColumn());
                    }
                    break;

                case R.id.chat: {
                    SQLiteDataHelper helper = getHelperInternal();
                    try {
                        // Chat needs an external login. The first time, a dialog asks for it and
                        // stores the flag on success. Cancelling the dialog does nothing.
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            ExternalLoginDialogFragment dialogFragment = new ExternalLoginDialogFragment();
                            dialogFragment.setListener(new LoginInterface() {
                                @Override
                                public void onSuccess(int loggedinUserId) {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    // The id returned by the login replaces currentUserId, though
                                    // the view is not rebuilt.
                                    currentUserId = loggedinUserId;
                                    startChat();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            dialogFragment.show(getFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            startChat();
                        }
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }

                case R.id.invite:
                    getActivity().startActivityForResult(new Intent(getActivity(), SendInviteActivity.class)
                            .putExtra("invitedId", userId), 0);
                    break;

                case R.id.favorite_add: {
                    // The button stays disabled while the row is written synchronously, then the
                    // add or remove button is swapped in and enabled again.
                    v.setEnabled(false);
                    // Changes the shared model in place, so isFavoriteChanged sees the new value
                    // at once.
                    model.setFavorite(true);
                    SQLiteDataHelper helper = getHelperInternal();
                    try {
                        helper.getMMUserDAO().update(model);
                    }finally{
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                }
                case R.id.favorite_remove: {
                    v.setEnabled(false);
                    model.setFavorite(false);
                    SQLiteDataHelper helper = getHelperInternal();
                    try {
                        helper.getMMUserDAO().update(model);
                    }finally{
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                }
                case R.id.full_description_arrow:
                    // Switches between 5 lines and unlimited lines and swaps the arrow to match.
                    // The flag survives rebuilds through setData.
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
        }
    };

    /**
     * Asks whether linking may overwrite the user's editable profile fields, then starts sign-in
     * for the chosen account. The request code is used both as the account selector for
     * WebViewOauthActivity and as the result code.
     */
    private void attachAccount(final int requestCode) {
        // Without a network connection, a snackbar is shown and no dialog appears.
        if (!Network.isNetworkAvailable(getActivity())) {
            CancelableSnackBar.make(getRootView(), getActivity(), getString(R.string.network_unavailable), -1)
                    .show();
            return;
        }
        final Intent intent = new Intent(getActivity(), WebViewOauthActivity.class);
        intent.putExtra(ARG_SELECTED_ACCOUNT, requestCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mb_rewrite_acc_dialog_title);
        String text = "";
        StringBuilder builderInfo = new StringBuilder();
        boolean isFirstNameEditable = UsersUtils.isUserFieldEditable(getActivity(), "firstname");
        boolean isLastNameEditable = UsersUtils.isUserFieldEditable(getActivity(), "lastname");
        boolean isCompanyEditable = UsersUtils.isUserFieldEditable(getActivity(), "company");
        boolean isPositionEditable = UsersUtils.isUserFieldEditable(getActivity(), "position");
        // Each editable field is added in a fixed order: first name, last name, company, position.
        if (isFirstNameEditable) {
            // A separator goes in only while the builder is still empty, so the text starts with
            // ", " and each field adds a trailing ", ". The substring below removes both.
            if (builderInfo.toString().isEmpty()) {
                builderInfo.append(", ");
            }
            builderInfo.append(getString(R.string.mb_rewrite_acc_first_name));
            builderInfo.append(", ");
        }
        if (isLastNameEditable) {
            if (builderInfo.toString().isEmpty()) {
                builderInfo.append(", ");
            }
            builderInfo.append(getString(R.string.mb_rewrite_acc_last_name));
            builderInfo.append(", ");
        }
        if (isCompanyEditable) {
            if (builderInfo.toString().isEmpty()) {
                builderInfo.append(", ");
            }
            builderInfo.append(getString(R.string.mb_rewrite_acc_company));
            builderInfo.append(", ");
        }
        if (isPositionEditable) {
            if (builderInfo.toString().isEmpty()) {
                builderInfo.append(", ");
            }
            builderInfo.append(getString(R.string.mb_rewrite_acc_position));
            builderInfo.append(", ");
        }
        boolean isFieldsSelected = isFirstNameEditable || isLastNameEditable || isCompanyEditable || isPositionEditable;
        // For example, with first name and company editable the builder holds ", First, Company, "
        // and the substring gives "First, Company". When no field is editable, text stays empty.
        if (isFieldsSelected) {
            text = builderInfo.toString().substring(2, builderInfo.toString().length() - 2);
        }
        builder.setMessage(getString(R.string.mb_rewrite_acc_dialog_text, text));
        // Both buttons go on to sign in. They differ only in the rewriteAccount value that
        // onActivityResult later reads.
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rewriteAccount = true;
                startLoginActivity(intent, requestCode);
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rewriteAccount = false;
                startLoginActivity(intent, requestCode);
            }
        });
        builder.show();
    }

    private void startLoginActivity(Intent intent, int requestCode) {
        // Google sign-in is started from this fragment with its own intent from googleApiClient,
        // which must have been built in onActivityCreated. The prepared WebView intent is used
        // only for the other account types, which start from the host activity.
        if (requestCode == REQUEST_GOOGLE) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, REQUEST_GOOGLE);
        } else {
            getActivity().startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Confirms, then unlinks one social account through LinkAccountTask with linkTo false and
     * reloads on success. The name in the dialog comes from the request code.
     */
    private void detachAccount(final int requestCode) {
        String socialName = "";
        switch (requestCode) {
            case REQUEST_LINKEDIN:
                socialName = getString(R.string.linkedin);
                break;

            case REQUEST_FACEBOOK:
                socialName = getString(R.string.facebook);
                break;

            case REQUEST_TWITTER:
                socialName = getString(R.string.twitter);
                break;

            case REQUEST_GOOGLE:
                socialName = getString(R.string.google);
                break;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mb_delete_social_acc_dialog_text, socialName));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LinkAccountTask task = new LinkAccountTask(getActivity()) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if (success) {
                            getData();
                        }
                    }
                };
                task.setLinkTo(false);
                switch (requestCode) {
                    case REQUEST_LINKEDIN:
                        task.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;

                    case REQUEST_FACEBOOK:
                        task.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;

                    case REQUEST_TWITTER:
                        task.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;

                    case REQUEST_GOOGLE:
                        task.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                        break;
                }
                task.execute();
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Opens RegisterActivity in update mode, filled with the current values. Company and position
     * come from the TextViews, and the rest from the model. The image id is sent under two keys. A
     * RESULT_OK answer to REQUEST_EDIT makes onActivityResult reload the profile.
     */
    private void editAcc() {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        intent.putExtra("update", true);

        intent.putExtra("company", company.getText());
        intent.putExtra("position", position.getText());
        intent.putExtra("logo_id", model.getImageId());
        intent.putExtra("first_name", model.getFirstName());
        intent.putExtra("last_name", model.getLastName());
        intent.putExtra("insertion", model.getInsertion());
        intent.putExtra("address", model.getAddress());
        intent.putExtra("phone", model.getPhone());
        intent.putExtra("website", model.getWebSite());
        intent.putExtra("sector", model.getSector());
        intent.putExtra("expertise", model.getExpertise());
        intent.putExtra("hidden", model.isHidden());
        intent.putExtra("about", model.getAbout());
        intent.putExtra("imageId", model.getImageId());

        intent.putExtra("title", getString(R.string.update_account));

        startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * Runs the reset task at once, without a confirmation step, and reloads the profile on
     * success.
     */
    private void resetAcc() {
        LinkAccountTask task = new LinkAccountTask(getActivity()) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    getData();
                }
            }
        };
        task.setTaskType(LinkAccountTask.TaskType.RESET);
        task.execute();
    }

    /**
     * Started from the host activity with request code 0, which onActivityResult does not handle.
     */
    private void startChat() {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra(USER_ID_KEY, userId);
        intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Builds one row of icons. isOnlyUnavailable true gives the unlinked accounts. False gives the
     * linked ones, plus email when hasEmail is set. The != check flips the test: with true, an
     * icon shows only when its URL is empty.
     */
    private void createSocials(boolean isOnlyUnavailable) {
        LinearLayout socials = new LinearLayout(getActivity());
        socials.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socials.setBackgroundColor(getResources().getColor(R.color.white));
        if (!isOnlyUnavailable && hasEmail) {
            socials.addView(createSocial(R.id.email, R.drawable.share_email));
        }
        if (isOnlyUnavailable != isVisible(linkedinUrl)) {
            socials.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        }
        if (isOnlyUnavailable != isVisible(twitterUrl)) {
            socials.addView(createSocial(R.id.twitter, R.drawable.twitter));
        }
        if (isOnlyUnavailable != isVisible(facebookUrl)) {
            socials.addView(createSocial(R.id.facebook, R.drawable.facebook));
        }
        if (isOnlyUnavailable != isVisible(googleUrl)) {
            socials.addView(createSocial(R.id.google, R.drawable.google));
        }
        itemsContainer.addView(socials);
    }

    /**
     * The id must match a case in onClickListener, because that id decides what a tap on the icon
     * does.
     */
    private ImageView createSocial(int id, int resId) {
        ImageView icon = new ImageView(getActivity());
        icon.setId(id);
        icon.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        icon.setImageResource(resId);
        icon.setOnClickListener(onClickListener);
        return icon;
    }

    /**
     * The sticky container is cleared first, so repeated getData calls keep a single bar. Both
     * buttons share equal weight, and updateFavoritesButtons shows only one of them.
     */
    private void createFavorites() {
        stickyContainer.removeAllViews();
        LinearLayout favorites = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(getActivity(), true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(getActivity(), false, R.string.button_favorite, onClickListener);
        favorites.addView(favoriteAdd, params);
        favorites.addView(favoriteRemove, params);
        updateFavoritesButtons();
        stickyContainer.addView(favorites);
    }

    /**
     * Requires a non-null model and both buttons. Exactly one of the two is visible, depending on
     * the favorite flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * A shadow divider starts a new group. Otherwise a plain full-width divider joins the button
     * to the one above it.
     */
    private void createButton(int id, int imageId, String text, boolean isShadowNeeded) {
        if (isShadowNeeded) {
            addDivider(true);
        } else {
            itemsContainer.addView(inflater.inflate(R.layout.details_divider_full, itemsContainer, false));
        }
        Button button = new DrawableAlignedButton(getActivity());
        button.setBackgroundResource(R.drawable.button_with_shadow);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(getActivity(), imageId), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 2));
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setId(id);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * Adds one contact row when str is non-empty and does nothing otherwise. An id of -1 leaves
     * the text view without an id. Interactive rows get the configured interactive color for their
     * text, links and icon tint. The divider after the row is added only when the caller passes
     * isShadowNeeded.
     */
    private void initDetailsButton(String str, int id, boolean isInteractive, int imageId, View.OnClickListener onClickListener, boolean isShadowNeeded) {
        if (!TextUtils.isEmpty(str)) {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(imageId);
            TextView textView = (TextView) layout.findViewById(R.id.text);
            textView.setText(str);
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (isInteractive) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            DrawableCompat.setTint(((ImageView) layout.findViewById(R.id.icon)).getDrawable().mutate(),
                    isInteractive ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(layout);
            if (isShadowNeeded) {
                addDivider(false);
            }
        }
    }

    /**
     * Despite the flag name, true adds a full-width divider with a shadow and false adds the plain
     * inset divider between rows.
     */
    private void addDivider(boolean isShadowNeeded) {
        itemsContainer.addView(inflater.inflate(isShadowNeeded ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Must be called before onActivityCreated. Otherwise getData sees -1 and nothing loads, unless
     * an id was restored from saved state.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Lets the host reload the profile. It does nothing while userId is -1.
     */
    public void update() {
        getData();
    }

    public int getHeaderHeight() {
        // Returns 0 before onCreateView has bound the header, and also before layout, when the
        // height is still 0.
        return header != null ? header.getHeight() : 0;
    }

    public boolean isFavoriteChanged() {
        // Also true for the own profile. For another user, it is true only when the live flag
        // differs from the value read at the last load or resume. For example, starting as not
        // favorite and then tapping add gives true.
        return (model != null && isFavoriteFromStart != model.isFavorite()) || userId == currentUserId;
    }
}
