package com.zalsano.emerceupdate2voice.adapters.cyclicadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter for an endless pager of count pages. With more than one page it adds a copy of
 * the last page in front and a copy of the first page behind, so pager positions 0..count+1 show
 * items count, 1..count, 1; CyclicViewPagerHandler jumps from a copy to the real page. Items are
 * numbered from 1.
 */
public abstract class CyclicViewPagerAdapter extends FragmentStatePagerAdapter {

    private int count;

    public CyclicViewPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    /**
     * Builds the fragment of item position, 1 to count.
     */
    protected abstract Fragment getFragmentForItem(int position);

    @Override
    public Fragment getItem(int position) {
        if (count <= 1) {
            return getFragmentForItem(1);
        }
        return getFragmentForItem(position == 0 ? count : position == count + 1 ? 1 : position);
    }

    @Override
    public int getCount() {
        return count <= 1 ? count : count + 2;
    }
}
