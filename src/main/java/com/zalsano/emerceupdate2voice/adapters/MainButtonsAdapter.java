/*
 * Splits an array of button model ids into MainButtonsFragment pages, passing each fragment its
 * slice of ids and a type code through its arguments. The pager reports a single page, so only
 * position 0 is ever built. The fragment most recently created is kept for getFragment.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalsano.emerceupdate2voice.fragments.MainButtonsFragment;

import java.util.Arrays;

public class MainButtonsAdapter extends FragmentStatePagerAdapter {

    private int[] mPagesModelIds;
    private int buttonsCount;
    private int buttonType;
    private Fragment fragment;

    public Fragment getFragment() {
        return fragment;
    }

    public MainButtonsAdapter(FragmentManager fm, int[] ids, int buttonType, int buttonsCount) {
        super(fm);
        mPagesModelIds = ids;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new MainButtonsFragment();
        Bundle args = new Bundle();
        int fromIndex = buttonsCount * position;
        // The slice ends buttonsCount after its start or at the array's end, whichever comes
        // first. With 10 ids and buttonsCount 6, position 0 gets indices 0 to 6 and position 1
        // gets 6 to 10.
        int toIndex = mPagesModelIds.length - fromIndex >= buttonsCount ? fromIndex + buttonsCount : (fromIndex + mPagesModelIds.length - fromIndex);
        args.putIntArray("model_ids", Arrays.copyOfRange(mPagesModelIds, fromIndex, toIndex));
        args.putInt("type", buttonType == 0 ? 1001 : 1002);
        fragment.setArguments(args);
        // This field is overwritten on every call, so getFragment returns the last fragment
        // created.
        this.fragment = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

}
