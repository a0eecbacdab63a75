package com.zalsano.emerceupdate2voice.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalsano.emerceupdate2voice.fragments.BaseFragment;

import java.util.List;

/**
 * Pager over a caller-owned list of fragments, one page each. The list may grow or shrink later;
 * notifyDataSetChanged then drops the pages whose fragment left the list.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> fragments;

    public FragmentPageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }
}
