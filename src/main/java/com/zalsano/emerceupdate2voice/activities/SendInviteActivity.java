/*
 * Lets the user propose a meeting to one invited user by choosing a start date and time, an end
 * time on the same day, an optional location and a description, then sending it through
 * SendInviteTask. The start is built in two steps. A date picker stores its choice in the picked
 * fields, and a time picker then writes date and time into from. The end picker opens only after
 * the start is confirmed and always takes from's date. The clickDone flags stop a cancelled dialog
 * from changing the selection, and the isSelected flags mark confirmed values that checkFields
 * requires. On creation a background task loads the invited user's unavailable times, and they are
 * shown unless the user has already gone back.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.GetMeetingsNotAvailableTask;
import com.zalsano.emerceupdate2voice.tasks.SendInviteTask;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.SelectLocationDialog;

import java.util.Calendar;

public class SendInviteActivity extends BaseActivity implements SelectLocationDialog.SelectLocationListener {

    public static final String ARG_AUTHOR_ID = "authorId";
    public static final String ARG_INVITED_ID = "invitedId";

    /**
     * 10 × 60000 ms = 600000 ms. It is the default gap when till is first created and the shortest
     * meeting that checkFields accepts.
     */
    private final int TEN_MINUTE = 10 * 60000; // should be exactly ten minutes

    private TextView title;
    private TextView fromView;
    private TextView tillView;
    private TextView locationView;
    private TextView notAvailableView;
    private TextView notAvailableTitle;
    private EditText description;

    /**
     * Both stay null until their picker is first opened. from is created in
     * onSelectFromClickListener and till in onSelectTillClickListener.
     */
    private Calendar from;
    private Calendar till;

    private GetMeetingsNotAvailableTask getMeetingsNotAvailableTask = null;

    private int invitedId;

    /**
     * Set to true when the start dialog opens and back to false on cancel. Both the start date and
     * start time callbacks ignore input while it is false.
     */
    private boolean clickDoneFrom = false;
    private boolean isFromSelected = false;

    /**
     * Date picked for the start, applied to from only once its time is confirmed.
     */
    private int pickedFromYear;
    private int pickedFromMonth;
    private int pickedFromDay;

    private boolean clickDoneTill = false;
    private boolean isTillSelected = false;

    /**
     * Cleared in onBackPressed so that a result arriving after leaving does not touch the views.
     */
    private boolean getMeetingsNotAvailableTaskRun = false;

    /**
     * -1 means nothing chosen. SendInviteTask receives -1 as is, while SelectLocationDialog
     * receives 0 instead.
     */
    private int locationId = -1;
    private int floorId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.send_invite_title);
        title = (TextView) findViewById(R.id.title);

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent.
        invitedId = bundle.getInt(ARG_INVITED_ID);

        fromView = (TextView) findViewById(R.id.date_from);
        tillView = (TextView) findViewById(R.id.date_till);
        locationView = (TextView) findViewById(R.id.location);
        description = (EditText) findViewById(R.id.edit_text);

        notAvailableView = (TextView) findViewById(R.id.not_available);
        notAvailableTitle = (TextView) findViewById(R.id.not_available_title);

        fromView.setOnClickListener(onSelectFromClickListener);
        tillView.setOnClickListener(onSelectTillClickListener);
        locationView.setOnClickListener(onSelectLocationsClickListener);

        findViewById(R.id.send).setOnClickListener(onSendClickListener);

        SQLiteDataHelper helperInternal = getHelperInternal(this);
        try {
            // The location row is hidden when the current language has no meeting locations, so
            // choosing a location is optional.
            final boolean haveLocationsForMeetings = helperInternal.getPreparedQueries().haveLocationsForMeetings(Global.currentLanguage);
            ((View) locationView.getParent()).setVisibility(haveLocationsForMeetings ? View.VISIBLE : View.GONE);

            final MMUserModel model = helperInternal.getMMUserDAO().queryForId(invitedId);
            if (model != null) {
                // When the user is not in the local database, the layout's own title text stays.
                title.setText(model.getCurrentName(true));
            }

            final String content = LabelsModel.getLabel(helperInternal, "Invitation_TimeSlots");
            if (!TextUtils.isEmpty(content)) {
                final DetailsWebView webView = (DetailsWebView) findViewById(R.id.time_slots);
                webView.setinteractiveColor(LFUtils.getInteractiveColor(helperInternal));
                // The regex matches a literal backslash followed by n and replaces each one with
                // an HTML line break. The base URL makes relative file references in the HTML
                // resolve against external storage.
                webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), content.replaceAll("\\\\n", "<br/>"), "text/html", "utf-8", null);
                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.time_slots_title).setVisibility(View.VISIBLE);
            }
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
        // Set before the task starts, so its result is applied unless onBackPressed clears it
        // first.
        getMeetingsNotAvailableTaskRun = true;

        getMeetingsNotAvailableTask = new GetMeetingsNotAvailableTask(this, invitedId) {

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Skipped when the user pressed back while the task was running.
                if (getMeetingsNotAvailableTaskRun) {
                    SQLiteDataHelper helperInternal = getHelperInternal(SendInviteActivity.this);
                    try {
                        // Read from the local database after super.onPostExecute has run. Nothing
                        // is shown when the text is empty.
                        final String meetingsNotAvailable = helperInternal.getPreparedQueries().getNotAvailableMeetingTimeForUser(SendInviteActivity.this.invitedId);
                        if (!TextUtils.isEmpty(meetingsNotAvailable)) {
                            notAvailableView.setText(meetingsNotAvailable);
                            notAvailableView.setVisibility(View.VISIBLE);
                            notAvailableTitle.setVisibility(View.VISIBLE);
                        }
                    } finally {
                        if (helperInternal != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            }
        };

        getMeetingsNotAvailableTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Only the flag is cleared and the task itself keeps running, so its result is simply
        // ignored.
        if (getMeetingsNotAvailableTask != null) {
            getMeetingsNotAvailableTaskRun = false;
        }
        super.onBackPressed();
    }

    private View.OnClickListener onSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The network is checked before the fields, so no validation message appears while
            // offline.
            if (!Network.isNetworkAvailable(SendInviteActivity.this)) {
                CancelableSnackBar.make(getView(), SendInviteActivity.this, R.string.network_unavailable, -1).show();
                return;
            }

            if (checkFields()) {
                // Start and end are formatted with DateUtils.INVITE_SEND, and the invited user is
                // the only recipient.
                new SendInviteTask(SendInviteActivity.this, null, description.getText().toString(), DateUtils.INVITE_SEND.format(from.getTime()), DateUtils.INVITE_SEND.format(till.getTime()), new int[]{invitedId}, locationId) {
                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);

                        if (aBoolean) {
                            CancelableSnackBar.make(SendInviteActivity.this.getView(), getContext(), R.string.send_invite_success, -1).show();

                            // Waits 2000 ms so the success message stays visible, then leaves the
                            // screen. Any exception from onBackPressed is printed, not thrown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onBackPressed();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }
                    }
                }.execute();
            }
        }
    };

    /**
     * The checks run in order and only the first failure is shown. For a start at 10:00, an end of
     * 09:50 fails the end-before-start check, and an end of 10:05 (300000 ms < 600000) fails the
     * ten-minute check.
     */
    private boolean checkFields() {
        if (!isFromSelected) {
            showError(R.string.send_invite_date_from_not_selected);
            return false;
        }

        if (!isTillSelected) {
            showError(R.string.send_invite_date_till_not_selected);
            return false;
        }

        // Compared with the time of sending, not of picking, so a start that was in the future
        // when picked can be rejected here.
        if (from.before(Calendar.getInstance())) {
            showError(R.string.error_from_in_the_past);
            return false;
        }

        if (till.before(from)) {
            showError(R.string.error_till_before_from);
            return false;
        }

        if (till.getTimeInMillis() - from.getTimeInMillis() < TEN_MINUTE) {
            showError(R.string.error_more_than_10_minutes);
            return false;
        }

        return true;
    }

    private void showError(int errorResId) {
        CancelableSnackBar.make(getView(), this, getString(errorResId), 0).show();
    }

    private View.OnClickListener onSelectLocationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the dialog on the last chosen ids, or 0 when none. Its result comes back
            // through setSelectedLocationData.
            new SelectLocationDialog(SendInviteActivity.this, R.style.SelectFloorDialog, locationId != -1 ? locationId : 0, floorId != -1 ? floorId : 0);
        }
    };

    private View.OnClickListener onSelectFromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts at the current date and time on the first click. Later clicks reopen the
            // dialog on the last chosen start.
            if (from == null) {
                from = Calendar.getInstance();
            }

            clickDoneFrom = true;
            final DatePickerDialog dialog = new DatePickerDialog(SendInviteActivity.this, onFromDateSetListener, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
            // The negative button that clears clickDoneFrom is installed only on API 19 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DatePickerDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickDoneFrom = false;
                    }
                });
            }
            dialog.show();
        }
    };

    private View.OnClickListener onSelectTillClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until a start time has been confirmed.
            if (isFromSelected) {
                if (till == null) {
                    till = Calendar.getInstance();
                    // The first default is 10 minutes after the start, e.g. a start of 14:00 gives
                    // 14:10.
                    till.setTimeInMillis(from.getTimeInMillis() + TEN_MINUTE);
                }

                clickDoneTill = true;

                // Moves till onto from's day each time, so the time picker edits only the hour and
                // minute of that day.
                till.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));

                final TimePickerDialog dialog = new TimePickerDialog(SendInviteActivity.this, onTillTimeSetListener, till.get(Calendar.HOUR_OF_DAY), till.get(Calendar.MINUTE), true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new TimePickerDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clickDoneTill = false;
                        }
                    });
                }
                dialog.show();

            }
        }
    };

    private DatePickerDialog.OnDateSetListener onFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Acts only while the start flow is active and the picker view is on screen.
            if (clickDoneFrom && view.isShown()) {
                // Only the date is kept here. The time picker that follows applies it to from with
                // hour and minute, and isFromSelected stays false until then.
                pickedFromYear = year;
                pickedFromMonth = monthOfYear;
                pickedFromDay = dayOfMonth;
                // Opens on from's current hour and minute. from is not changed until this time is
                // confirmed.
                final TimePickerDialog dialog = new TimePickerDialog(SendInviteActivity.this, onFromTimeSetListener, from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new TimePickerDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clickDoneFrom = false;
                        }
                    });
                }
                dialog.show();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener onFromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (clickDoneFrom) {
                isFromSelected = true;
                // Calendar.set with five fields leaves seconds and milliseconds as they were, i.e.
                // from the moment from was created.
                from.set(pickedFromYear, pickedFromMonth, pickedFromDay, hourOfDay, minute);
                fromView.setText(DateUtils.format(SendInviteActivity.this, DateUtils.Type.INVITE, from.getTime(), false, null, Global.currentLanguage));

                // Keeps an already chosen end on the new start day with the same hour and minute.
                // If the start moves to the next day, an end of 15:00 becomes 15:00 on that day.
                if (isTillSelected) {
                    till.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                            till.get(Calendar.HOUR_OF_DAY), till.get(Calendar.MINUTE));
                    tillView.setText(DateUtils.format(SendInviteActivity.this, DateUtils.Type.INVITE, till.getTime(), false, null, Global.currentLanguage));
                }
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener onTillTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (clickDoneTill) {
                isTillSelected = true;
                // The end always falls on the start's day. An hour earlier than the start makes
                // till fall before from, which checkFields rejects.
                till.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                tillView.setText(DateUtils.format(SendInviteActivity.this, DateUtils.Type.INVITE, till.getTime(), false, null, Global.currentLanguage));
            }
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.create_invite_activity;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public void setSelectedLocationData(String locationName, int locationId, int floorId) {
        locationView.setText(locationName);
        this.locationId = locationId;
        this.floorId = floorId;
    }
}
