package com.zalsano.emerceupdate2voice.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalsano.emerceupdate2voice.fragments.BaseFragment;

import java.util.List;

/**
 * Pager over a caller-owned list of fragments whose pages out of reach save their state and are
 * destroyed.
 */
public class FragmentStatePageAdapter extends FragmentStatePagerAdapter {

    private List<BaseFragment> fragments;

    public FragmentStatePageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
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
}
