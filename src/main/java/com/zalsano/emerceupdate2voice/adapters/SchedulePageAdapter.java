/*
 * Pages one fragment per date in the dates list. The calendarView flag, fixed at construction,
 * decides whether each page is a calendar-page fragment or a list-page fragment. instantiateItem
 * records each live fragment by position in mFragments and destroyItem removes it, so
 * updateFragmentByPosition can reach a page that is on screen. saveState returns null, so the
 * pager receives no saved fragment states from this adapter.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.SchedulePageFragment;
import com.zalsano.emerceupdate2voice.fragments.SchedulePageListFragment;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SchedulePageAdapter extends FragmentStatePagerAdapter {
	
	private SparseArray<BaseFragment> mFragments;
	private List<Date> mDates;
	private FragmentManager mManager;
	private int mode;
	private HashSet<Integer> programWithTagsIds;
	private int eventId;
	private boolean calendarView;
	private int nHoursOnScreenInitial;
	/**
	 * Read in getItem, so a value set later only affects fragments created after the change.
	 */
	SchedulePageFragment.SchedulePageFocus argPageFocusType;

	public SchedulePageAdapter(FragmentManager fm, List<Date> dates, int mode,
			HashSet<Integer> programWithTagsIds, int eventId, boolean calendarView, int nHoursOnScreenInitial) {
		super(fm);
		mManager = fm;
		mDates = dates;
		mFragments = new SparseArray<BaseFragment>();
		this.mode = mode;
		this.programWithTagsIds = programWithTagsIds;
		this.eventId = eventId;
		this.calendarView = calendarView;
		this.nHoursOnScreenInitial = nHoursOnScreenInitial;
	}
	/**
	 * Sets the focus information passed to calendar page fragments.
	 */
	public void setSchedulePageFocusArgument(SchedulePageFragment.SchedulePageFocus argPageFocusTypeIn) {
		argPageFocusType = argPageFocusTypeIn;
	}

	public Date getDate (int position) {
		// Returns null only when there is no list; position must still be within range.
		return mDates == null ? null : mDates.get(position);
	}
	
	@Override
	public Fragment getItem(int position) {
		// Only calendar pages receive the focus argument and the initial hours-on-screen count.
		if (calendarView)
			return SchedulePageFragment.newInstance(eventId, mDates.get(position), mode, argPageFocusType, programWithTagsIds, nHoursOnScreenInitial);
		return SchedulePageListFragment.newInstance(eventId, mDates.get(position), mode, programWithTagsIds);
	}

	@Override
	public int getCount() {
		return mDates.size();
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast requires both fragment types returned by getItem to extend BaseFragment.
        BaseFragment f = (BaseFragment) super.instantiateItem(container, position);
        mFragments.put(position, f);
        return f;
    }
    
    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The fragment is removed in its own committed transaction, and its position is forgotten,
		// before the superclass handles the page.
		mManager.beginTransaction().remove(mFragments.get(position)).commit();
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}
    
    public void updateFragmentByPosition(int position) {
		BaseFragment listFragment = mFragments.get(position);
		if (listFragment != null) {
            // In calendar mode nothing is refreshed; a list page is updated only while it is live
            // in mFragments.
            if (!calendarView)
                ((SchedulePageListFragment) listFragment).update();
		}
	}
	
	@Override
    public Parcelable saveState() {
        return null;
    }
}
