/*
 * Base pager adapter that caches one View per page in an array; the subclass creates each view on
 * demand, and the view is reused whenever the pager shows that page again. instantiateItem asks
 * getItem for a missing view, rebinds the view with setDataToItem on every call, adds it to the
 * container and calls pageViewAttached. destroyItem removes the view and calls pageViewDetached
 * but keeps it cached. setData replaces the page count and data, keeps cached views for positions
 * still in range and notifies the pager. getItemPosition returns POSITION_NONE, so each change
 * notification makes the pager destroy and re-instantiate every page.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 *
 * PagerAdapter whose pages are built by subclasses
 *
 * The "items" in this Adapter are Views/Fragments, not data representations.
 *
 * setData() and getPageData() methods used for internal structure management
 *
 *
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    private final static String TAG = "ViewPagerAdapter";

    private Object[] itemsData;
    private int nPages;
    private View[] vPages;
    private ViewGroup mContainer;

    public ViewPagerAdapter(int n, Object... data) {
        vPages = new View[n];
        nPages = n;
        itemsData = data;
    }

    /**
     * With 5 cached views and n = 3, views 0 to 2 are kept and views 3 and 4 are dropped. With n =
     * 7, positions 5 and 6 start null and are built by getItem when first shown. The page count
     * need not equal the number of data objects.
     */
    public void setData(int n, Object... data) {

        Log.d(TAG, "setData(): n = " + n);
        nPages = n;
        itemsData = data;

        View[] vTest = new View[n];
        for (int i = 0; i < n; i++) {
            if (i < vPages.length) {
                vTest[i] = vPages[i];
            }
        }
        vPages = vTest;

        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing for a position beyond the data array or when the array is
     * null, because the page count may exceed the number of data objects.
     */
    protected Object getPageData(int position) {
        Log.d(TAG, "getPageData(): position = " + position);

        try {
            return itemsData[position];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Utils
     */
    protected abstract View getItem(int position);

    protected abstract void setDataToItem(View v, int position);

    protected abstract void pageViewAttached(View v);

    protected abstract void pageViewDetached(View v);

    /**
     * PagerAdapter
     */

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        mContainer = container;
        if (vPages[position] == null) {
            vPages[position] = getItem(position);
            setDataToItem(vPages[position], position);

            Log.i(TAG, "instantiateItem(): pos = " + position + ",  New View");
        } else {
            setDataToItem(vPages[position], position);
            Log.i(TAG, "instantiateItem(): pos = " + position + ",  Has View");
        }

        // Inserting at the child count appends the page after any views already in the container.
        int newPosition = container.getChildCount();
        container.addView(vPages[position], newPosition);

        pageViewAttached(vPages[position]);
        return vPages[position];
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        mContainer = container;
        Log.e(TAG, "destroyItem(): pos = " + position);

        View viewToRemove = (View) object;
        container.removeView(viewToRemove);
        pageViewDetached(viewToRemove);
    }

    /**
     * Returns the container from the latest instantiateItem or destroyItem call, or null before
     * either has run.
     */
    protected ViewGroup getContainer() {
        return mContainer;
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return o == view;
    }


    @Override
    public int getCount() {
        return nPages;
    }

    /**
     * Nothing is saved, and any restored state is ignored.
     */
    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        int pos = -1;
        for (View view : vPages) {
            pos++;
            if (view == object)
                break;
        }
        Log.d(TAG, "getItemPosition(): pos = " + pos);

        return POSITION_NONE;
    }

    /**
     * Uses the position itself as the id.
     */
    public long getItemId(int position) {
        return position;
    }

}
