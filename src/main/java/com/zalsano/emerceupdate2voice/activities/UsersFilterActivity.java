/*
 * Builds a tabbed filter screen for the networking user list and saves the chosen filters when the
 * user applies them. On create, FilterLoaderTask runs in the background. It copies the saved
 * filter rows stored under flag false into the set stored under flag true. It then reads the
 * company, position, sector and expertise fields of the users matched by the "ids" extra and
 * collects the distinct values into sorted sets. onPostExecute adds one UsersFilterFragment page
 * and one tab for each non-empty set. Apply copies the flag-true rows back over the flag-false
 * ones, sets RESULT_OK and closes the screen.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.UsersFilterFragment;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class UsersFilterActivity extends BaseActivity {
    private Button cancel;
    private Button apply;
    /**
     * Holds the user ids passed in the "ids" intent extra, which onCreate reassigns; the
     * background query uses it to limit which users supply filter values.
     */
    private HashSet usersIDs = new HashSet();
    /**
     * Read once in onCreate and used only as the background colour of the Apply button.
     */
    private int actionBarColor;

    private TabLayout tabs;
    private ViewPager viewPager;

    /**
     * Pages for the ViewPager, kept in the same order as the tabs so that a tab's position equals
     * its page index.
     */
    private ArrayList<BaseFragment> fragments;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:

                    onBackPressed();
                    break;
                // Clears the filter rows stored under flag false, then re-saves every row stored
                // under flag true. This is the reverse of the copy FilterLoaderTask makes when the
                // screen opens.
                case R.id.apply:
                    final CustomProgressDialog progressDialog = new CustomProgressDialog(UsersFilterActivity.this);
                    progressDialog.setCancelable(false);

                    final SQLiteDataHelper databaseHelper = getHelperInternal(UsersFilterActivity.this);
                    Cursor cursor = null;
                    try {
                        databaseHelper.getPreparedQueries().deleteSavedUserFilters(false);

                        cursor = databaseHelper.getPreparedQueries().getSavedUserFilters(null, true);
                        if (cursor.moveToFirst()) {
                            int typeCol = cursor.getColumnIndex("type");
                            int valueCol = cursor.getColumnIndex("value");
                            do {
                                // The type column holds an enum constant name, so valueOf turns it
                                // back into a UsersFilterModel.Type.
                                databaseHelper.getPreparedQueries().saveUsersFilter(cursor.getString(valueCol), UsersFilterModel.Type.valueOf(cursor.getString(typeCol)), true, false);
                            } while (cursor.moveToNext());
                        }

                        progressDialog.dismiss();

                        setResult(RESULT_OK);
                        onBackPressed();
                    } finally {
                        // Closes the cursor and releases the helper even when a query throws, so
                        // each getHelperInternal call is matched by exactly one release.
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                        if (databaseHelper != null) releaseHelperInternal();
                    }

                    break;
            }
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.users_filter_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the empty default set with the intent extra, which is null when no "ids" extra
        // was sent.
        usersIDs = (HashSet) getIntent().getSerializableExtra("ids");

        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            setTitle(R.string.filter);

            // Looks up the colour inside try/finally so the helper is released before the views
            // are wired.
            actionBarColor = LFUtils.getActionBarColor(databaseHelper);
        } finally {
            if (databaseHelper != null) releaseHelperInternal();
        }

        fragments = new ArrayList<BaseFragment>();
        viewPager = (ViewPager) findViewById(R.id.pages);

        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(onClickListener);
        // A null transformation method turns off the default all-caps text, and the plain typeface
        // replaces the button style's font.
        cancel.setTransformationMethod(null);
        cancel.setTypeface(Typeface.DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, removing the state list animator turns off the button's
            // pressed-state elevation animation.
            cancel.setStateListAnimator(null);
        }

        apply = (Button) findViewById(R.id.apply);
        apply.setOnClickListener(onClickListener);
        apply.setTransformationMethod(null);
        apply.setTypeface(Typeface.DEFAULT);
        apply.setBackgroundColor(actionBarColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            apply.setStateListAnimator(null);
        }

        // Starts loading only after viewPager and fragments exist, because onPostExecute fills
        // both.
        new FilterLoaderTask().execute();
    }

    private class FilterLoaderTask extends BaseAsyncTask<Data> {
        public FilterLoaderTask() {
            // Turns the activity's progress bar on, and onPostExecute turns it off once the tabs
            // are built.
            super(UsersFilterActivity.this, false);
            updateProgressBarVisibility(true);
        }

        @Override
        protected Data doInBackground(Void... params) {
            // The case-insensitive comparator makes the TreeSets sort alphabetically and treat
            // "Sales" and "sales" as one entry; the first spelling added is the one kept.
            Comparator<String> stringComparator = new Comparator<String>() {
                @Override
                public int compare(String arg0, String arg1) {
                    return arg0.compareToIgnoreCase(arg1);
                }
            };

            final TreeSet<String> locations = new TreeSet<String>(stringComparator);
            final TreeSet<String> positions = new TreeSet<String>(stringComparator);
            final TreeSet<String> sectors = new TreeSet<String>(stringComparator);
            final TreeSet<String> expertise = new TreeSet<String>(stringComparator);

            final SQLiteDataHelper databaseHelper = getHelperInternal(UsersFilterActivity.this);
            Cursor cursor = null;
            try {
                // Empties the flag-true set and refills it from the flag-false rows so both start
                // out equal.
                databaseHelper.getPreparedQueries().deleteSavedUserFilters(true);

                cursor = databaseHelper.getPreparedQueries().getSavedUserFilters(null, false);
                if (cursor.moveToFirst()) {
                    int typeCol = cursor.getColumnIndex("type");
                    int valueCol = cursor.getColumnIndex("value");

                    do {
                        databaseHelper.getPreparedQueries().saveUsersFilter(cursor.getString(valueCol), UsersFilterModel.Type.valueOf(cursor.getString(typeCol)), true, true);
                    } while (cursor.moveToNext());
                }
                // The first cursor is closed here because the variable is about to be reused; the
                // finally block only sees the second cursor.
                if (!cursor.isClosed()) cursor.close();

                // Passes the current user's id along with usersIDs to the query that supplies the
                // filter values.
                int userID = UsersUtils.getCurrentUserId();
                String[] cols = {"position", "company", "sector", "expertiseShort"};
                cursor = databaseHelper.getPreparedQueries().getNetworkingUsersFiltersData(userID, usersIDs, cols);

                if (cursor.moveToFirst()) {
                    do {
                        String company = cursor.getString(cursor.getColumnIndex("company"));
                        String position = cursor.getString(cursor.getColumnIndex("position"));
                        String sector = cursor.getString(cursor.getColumnIndex("sector"));
                        String expertiseShort = cursor.getString(cursor.getColumnIndex("expertiseShort"));

                        // Company values go into the locations set, which later becomes the
                        // COMPANY page under the location tab title.
                        if (isFilterNotEmpty(company))
                            locations.add(company);
                        if (isFilterNotEmpty(position))
                            positions.add(position);

                        if (isFilterNotEmpty(sector)) {
                            // Sector and expertise values may hold several entries joined with " +
                            // ", so they are split before being added; company and position are
                            // added whole.
                            analiseAndAddFilters(sector, sectors);
                        }

                        if (isFilterNotEmpty(expertiseShort)) {
                            analiseAndAddFilters(expertiseShort, expertise);
                        }
                    } while (cursor.moveToNext());


                }

                return new Data(locations, positions, sectors, expertise);
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
                if (databaseHelper != null) releaseHelperInternal();
            }
        }

        @Override
        protected void onPostExecute(Data data) {
            super.onPostExecute(data);

            tabs = (TabLayout) findViewById(R.id.titles);

            // If data is null, no pages are added and the pager gets an adapter with no fragments.
            if (data != null) {
                // Pages are added in a fixed order: location, position, expertise, sector. Each
                // page is appended together with its tab so the indices stay aligned.
                if (!data.getLocations().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.COMPANY, data.getLocations()));
                    tabs.addTab(tabs.newTab().setText(R.string.filter_location));
                }

                if (!data.getPositions().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.POSITION, data.getPositions()));
                    tabs.addTab(tabs.newTab().setText(R.string.filter_position));
                }

                if (!data.getExpertise().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.EXPERTISE, data.getExpertise()));
                    tabs.addTab(tabs.newTab().setText(R.string.filter_expertise));
                }

                if (!data.getSectors().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.SECTOR, data.getSectors()));
                    tabs.addTab(tabs.newTab().setText(R.string.filter_sector));
                }
            }

            viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

            LFUtils.prepareTabsView(UsersFilterActivity.this, tabs, 0);

            // Links the two controls both ways: swiping the pager moves the tab indicator, and
            // tabsListener moves the pager when a tab is picked.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

            tabs.addOnTabSelectedListener(tabsListener);

            ((View) tabs.getParent()).setVisibility(tabs.getTabCount() > 1 ? View.VISIBLE : View.GONE);

            // Hides the tab strip's parent view unless there are at least two tabs. A single
            // filter category therefore shows no tab bar.
            updateProgressBarVisibility(false);
        }
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Selects the page with the same index, which relies on fragments and tabs having been
            // added in step.
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Rejects null, blank or whitespace-only values and the literal "n/a" in any case; for example
     * "N/A" and "  " are both skipped.
     */
    private boolean isFilterNotEmpty(String string) {
        return string != null && !TextUtils.isEmpty(string.trim()) && !string.equalsIgnoreCase("n/a");
    }

    // Values joined with " + " are split into separate filters.
    private void analiseAndAddFilters(String string, TreeSet<String> sectors) {
        // The loop peels off each piece before a " + " and adds it, then adds whatever remains
        // after the last separator. For example, "Retail + Finance + IT" adds "Retail" and
        // "Finance" in the loop and "IT" afterwards. With a trailing separator, as in "A + ", the
        // remainder is "" and is not added.
        if (string.contains(" + ")) {
            int indexOf;
            String substring;
            do {
                indexOf = string.indexOf(" + ");
                substring = string.substring(0, indexOf);
                // Skips the three characters of " + " so the next search starts at the following
                // value.
                string = string.substring(indexOf + 3, string.length());
                sectors.add(substring);
            } while (string.contains(" + "));

            if (!TextUtils.isEmpty(string.trim()))
                sectors.add(string);
        } else {
            // The value has no separator, so it is added whole, including any surrounding spaces.
            sectors.add(string);
        }
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    /**
     * Carries the four sorted sets from doInBackground to onPostExecute; the getters return the
     * sets passed to the constructor.
     */
    class Data {
        private Set<String> locations;
        private Set<String> positions;
        private Set<String> sectors;
        private Set<String> expertise;

        private Data(Set<String> locations, Set<String> positions, Set<String> sectors, Set<String> expertise) {
            this.locations = locations;
            this.positions = positions;
            this.sectors = sectors;
            this.expertise = expertise;
        }

        public Set<String> getLocations() {
            return locations;
        }

        public Set<String> getPositions() {
            return positions;
        }

        public Set<String> getSectors() {
            return sectors;
        }

        public Set<String> getExpertise() {
            return expertise;
        }
    }

}
