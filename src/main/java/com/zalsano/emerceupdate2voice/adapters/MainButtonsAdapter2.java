/*
 * Spreads button model ids across the pages of a cyclic pager, each page a MainButtonsFragment
 * given its slice of ids and a type code. The page count passed to the base class is ids.length /
 * buttonsCount plus 0.4, rounded. For example, 10 ids at 4 per page gives 2.5 + 0.4 = 2.9, so 3
 * pages, while 8 ids gives 2.4, so 2 pages.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalsano.emerceupdate2voice.adapters.cyclicadapter.CyclicViewPagerAdapter;
import com.zalsano.emerceupdate2voice.fragments.MainButtonsFragment;

import java.util.Arrays;

public class MainButtonsAdapter2 extends CyclicViewPagerAdapter {

    private int[] mPagesModelIds;
    private int buttonsCount;
    private int buttonType;

    public MainButtonsAdapter2(FragmentManager fm, int[] ids, int buttonType, int buttonsCount) {
        super(fm, (int) Math.round(((double) ids.length / (double) buttonsCount + 0.4)));
        mPagesModelIds = ids;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
    }

    @Override
    protected Fragment getFragmentForItem(int position) {
        Fragment fragment = new MainButtonsFragment();
        Bundle args = new Bundle();
        // Positions are shifted down by one, so position 1 starts at index 0 and position 2 at
        // buttonsCount. Each slice stops after buttonsCount ids or at the array's end, whichever
        // comes first.
        int fromIndex = buttonsCount * (position-1);
        int toIndex = mPagesModelIds.length - fromIndex >= buttonsCount ? fromIndex + buttonsCount : (fromIndex + mPagesModelIds.length - fromIndex);
        args.putIntArray("model_ids", Arrays.copyOfRange(mPagesModelIds, fromIndex, toIndex));
        args.putInt("type", buttonType == 0 ? 1001 : 1002);
        fragment.setArguments(args);
        return fragment;
    }

}
