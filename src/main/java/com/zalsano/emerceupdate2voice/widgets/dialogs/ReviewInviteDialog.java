/*
 * Shows the details of one invitation in a centered dialog and lets the user accept or decline it.
 * The constructor checks that the context implements UpdateInvitationsListener and calls show(),
 * which runs onCreate right away. onCreate reads one invitation row for the current user, fills
 * the header, detail rows, score and date, and wires the yes and no buttons only when that row
 * exists. A button press runs reviewInvite, which starts a background ReviewInviteTask. When the
 * task succeeds, reviewInvite notifies the listener and dismisses the dialog.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.ReviewInviteTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ReviewInviteDialog extends ProgressDialog {

    /**
     * Projection passed to getInvitations. The prefixed entries qualify columns across joined
     * tables. onCreate looks them up by their plain names, such as "image" or "description", so a
     * renamed column here must also be renamed in those lookups.
     */
    private final String[] COLUMNS = new String[]
            {
                    "I._id",
                    "M.title",
                    "startTime",
                    "endTime",
                    "rating",
                    "position",
                    "company",
                    "full_name",
                    "first_name",
                    "last_name",
                    "name_insertion",
                    "U._id",
                    "U.image",
                    "sector",
                    "expertise",
                    "I.description"
            };

    /**
     * Routes the two buttons to reviewInvite: yes sends true (accept) and no sends false. Other
     * view ids are ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.yes:
                    reviewInvite(true);
                    break;
                case R.id.no:
                    reviewInvite(false);
                    break;
            }
        }
    };

    private int invitationId;
    /**
     * Set in onCreate and sent with the review, so reviewInvite depends on onCreate having run
     * first.
     */
    private int currentUserId;
    private TextView titleView;
    private CircularImageView image;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private LinearLayout sectorView;
    private LinearLayout expertiseView;
    private TextView score;
    /**
     * Both patterns are built in onCreate and used only there, once the invitation row is read.
     */
    private String scorePattern;
    private String datePattern;
    /**
     * Comes from the context passed to the constructor. init throws if that context does not
     * implement the interface, so this is never null after construction.
     */
    private UpdateInvitationsListener reviewListener;

    public ReviewInviteDialog(Context context, int invitationId)
    {
        super(context);
        init(context, invitationId);
    }

    /**
     * The listener check runs before show(), so a context that does not implement the interface
     * fails before any window appears. The context is also cast to Activity to measure the screen
     * width, so it has to be an Activity. Window attributes are set after show(), because the
     * window is only laid out from then on. The width leaves one base margin on each side: a 1080
     * px window with a 32 px margin gives 1016 px.
     */
    private void init(Context context, int invitationId)
    {
        if(context instanceof UpdateInvitationsListener)
        {
            reviewListener = (UpdateInvitationsListener) context;
        }
        else
        {
            throw new IllegalArgumentException("Activity must implement interface");
        }

        this.invitationId = invitationId;

        show();

        Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        final int baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);
        final int width = (int) ImageUtils.getXWindowSize((Activity) context);
        params.width = width - 2 * baseMargin;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With CENTER gravity this y is an offset from the centered position.
        params.y = baseMargin;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_review_invite);
        scorePattern = getContext().getString(R.string.invite_score);
        // Puts a three-slot placeholder into the localized "invite for" text, to be filled later
        // with day, start time and end time. A resource of the form "X %s" becomes "X %s | %s -
        // %s".
        datePattern = String.format(getContext().getString(R.string.invite_for), "%s | %s - %s");
        ViewUtils.setDetailsHeaderImage(getContext(), findViewById(R.id.header), 0);

        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        sectorView = (LinearLayout) findViewById(R.id.sector);
        expertiseView = (LinearLayout) findViewById(R.id.expertise);

        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        Cursor cursor = null;

        try
        {
            // The same user id is used to filter the query and is later sent with the review.
            currentUserId = UsersUtils.getCurrentUserId();

            cursor = dataHelper.getPreparedQueries().getInvitations(Global.currentLanguage, invitationId, currentUserId, false, COLUMNS);

            // No matching invitation row means there is nothing to show, so the dialog dismisses
            // itself (see the else branch).
            if(cursor.moveToFirst())
            {
                int startTimeIndex = cursor.getColumnIndex("startTime");
                int endTimeIndex = cursor.getColumnIndex("endTime");
                int scoreIndex = cursor.getColumnIndex("rating");
                int imageIndex = cursor.getColumnIndex("image");
                int positionIndex = cursor.getColumnIndex("position");
                int companyIndex = cursor.getColumnIndex("company");
                int sectorIndex = cursor.getColumnIndex("sector");
                int expertiseIndex = cursor.getColumnIndex("expertise");

                String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                String nameInsertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

                // When there is no last name the stored full name is shown unchanged. Otherwise
                // the parts are joined with single spaces and empty parts are skipped. For example
                // "Jan", "van", "Dijk" gives "Jan van Dijk", and an empty first name gives "van
                // Dijk".
                if(TextUtils.isEmpty(lastName))
                {
                    titleView.setText(cursor.getString(cursor.getColumnIndex("full_name")));
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    if(!TextUtils.isEmpty(firstName))
                    {
                        sb.append(firstName);
                    }
                    if(!TextUtils.isEmpty(nameInsertion))
                    {
                        sb.append(sb.length() != 0 ? " " : "");
                        sb.append(nameInsertion);
                    }
                    if(!TextUtils.isEmpty(lastName))
                    {
                        sb.append(sb.length() != 0 ? " " : "");
                        sb.append(lastName);
                    }
                    titleView.setText(sb.toString());
                }

                image.setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
                // The image column is read as an int and handed to the async loader, which fills
                // the view later.
                AsyncImageLoader.displayImage(image, cursor.getInt(imageIndex));

                // Each of the four detail rows below follows the same rule: a non-empty value
                // fills the row's text, sets and tints its icon, hides its arrow and shows the
                // row. An empty or null value hides the whole row.
                final String company = cursor.getString(companyIndex);

                if(isVisible(company))
                {
                    ((TextView) companyView.findViewById(R.id.text)).setText(company);
                    final ImageView icon = (ImageView) companyView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.company);
                    // mutate() gives this icon its own drawable state, so the tint does not spread
                    // to other users of the same drawable.
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    companyView.setVisibility(View.VISIBLE);
                }
                else
                {
                    companyView.setVisibility(View.GONE);
                }

                final String position = cursor.getString(positionIndex);

                if(isVisible(position))
                {
                    ((TextView) positionView.findViewById(R.id.text)).setText(position);
                    final ImageView icon = (ImageView) positionView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.position_white);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    positionView.setVisibility(View.VISIBLE);
                }
                else
                {
                    positionView.setVisibility(View.GONE);
                }

                final String sector = cursor.getString(sectorIndex);

                if(isVisible(sector))
                {
                    ((TextView) sectorView.findViewById(R.id.text)).setText(sector);
                    final ImageView icon = (ImageView) sectorView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.sector);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    sectorView.setVisibility(View.VISIBLE);
                }
                else
                {
                    sectorView.setVisibility(View.GONE);
                }

                final String expertise = cursor.getString(expertiseIndex);

                if(isVisible(expertise))
                {
                    ((TextView) expertiseView.findViewById(R.id.text)).setText(expertise);
                    final ImageView icon = (ImageView) expertiseView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.expertise);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    expertiseView.setVisibility(View.VISIBLE);
                }
                else
                {
                    expertiseView.setVisibility(View.GONE);
                }

                score = (TextView) findViewById(R.id.score);
                // The score text is always filled with the rating. Whether it shows depends only
                // on the "scoreEnabled" config value.
                score.setText(String.format(scorePattern, cursor.getInt(scoreIndex)));
                score.setVisibility(ConfigUnits.getBoolean(dataHelper, "scoreEnabled") ? View.VISIBLE : View.GONE);

                final String stringStartTime = cursor.getString(startTimeIndex);
                final String stringEndTime = cursor.getString(endTimeIndex);

                // If either timestamp fails to parse, the exception is only printed and the date
                // view keeps its layout text.
                try {
                    Date startTime = DateUtils.parseSqlDate(stringStartTime);
                    Date endTime = DateUtils.parseSqlDate(stringEndTime);
                    ((TextView) findViewById(R.id.date)).setText(
                            String.format(datePattern,
                                    DateUtils.PROGRAMS_TO_DATE.format(startTime),
                                    DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, startTime, false, null, Global.currentLanguage),
                                    DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, endTime, false, null, Global.currentLanguage)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView description = (TextView) findViewById(R.id.description);
                final String descriptionText = cursor.getString(cursor.getColumnIndex("description"));
                // The description is made visible only when it has text. Otherwise the view keeps
                // the visibility the layout gives it.
                if(!TextUtils.isEmpty(descriptionText))
                {
                    description.setVisibility(View.VISIBLE);
                    description.setText(descriptionText);
                }

                // Buttons are wired only when a row was found, so a dismissed empty dialog cannot
                // send a review.
                findViewById(R.id.yes).setOnClickListener(onClickListener);
                findViewById(R.id.no).setOnClickListener(onClickListener);
            }
            else
            {
                dismiss();
            }
        }
        finally
        {
            // The cursor is closed and the helper is released even if reading throws. Each
            // getHelper call needs a matching releaseHelper.
            if(cursor != null)
            {
                cursor.close();
            }

            if(dataHelper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * With no network, nothing is sent and a short snackbar appears. Otherwise the task runs in
     * the background, and its onPostExecute runs on the UI thread. On success the listener is told
     * to refresh, the dialog closes and a success snackbar appears. On failure the dialog stays
     * open and shows no message. In both cases the progress dialog is dismissed.
     */
    private void reviewInvite(boolean status)
    {
        if(Network.isNetworkAvailable(getContext()))
        {
            final CustomProgressDialog progress = new CustomProgressDialog(getContext());
            progress.setCancelable(false);

            new ReviewInviteTask(getContext(), invitationId, currentUserId, status)
            {
                @Override
                protected void onPostExecute(Boolean result)
                {
                    super.onPostExecute(result);

                    if(result)
                    {
                        reviewListener.invitationsUpdated();
                        dismiss();
                        CancelableSnackBar.make(
                                getWindow().getDecorView(),
                                getContext(),
                                getContext().getString(R.string.send_review_invite_success),
                                Snackbar.LENGTH_LONG).show();
                    }

                    progress.dismiss();
                }
            }.execute();
        }
        else
        {
            CancelableSnackBar.make(
                    getWindow().getDecorView(),
                    getContext(),
                    getContext().getString(R.string.network_unavailable),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * True only for non-null, non-empty text.
     */
    private boolean isVisible(String text)
    {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Must be implemented by the Activity that opens the dialog. invitationsUpdated is called once
     * after a review is sent successfully.
     */
    public interface UpdateInvitationsListener
    {
        void invitationsUpdated();
    }
}
