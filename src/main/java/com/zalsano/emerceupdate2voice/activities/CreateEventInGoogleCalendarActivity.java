package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.zalsano.emerceupdate2voice.R;

import java.util.Date;

/**
 * Hands an event (extras title, description, location, startDate, endDate, timeZone) to the
 * calendar app's insert screen and closes.
 */
public class CreateEventInGoogleCalendarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extras = getIntent();
        Date startDate = (Date) extras.getSerializableExtra("startDate");
        Date endDate = (Date) extras.getSerializableExtra("endDate");
        startActivity(new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, extras.getStringExtra("title"))
                .putExtra(CalendarContract.Events.DESCRIPTION, extras.getStringExtra("description"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, extras.getStringExtra("location"))
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, extras.getStringExtra("timeZone"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime()));
        finish();
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isDiffUpdateProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
