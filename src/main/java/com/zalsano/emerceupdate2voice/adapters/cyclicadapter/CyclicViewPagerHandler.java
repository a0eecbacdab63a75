package com.zalsano.emerceupdate2voice.adapters.cyclicadapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Makes a pager with a CyclicViewPagerAdapter endless: it starts on the first real page and, once
 * a swipe settles on one of the two copy pages at the ends, moves without animation to the real
 * page the copy shows. Pagers with other adapters are left alone.
 */
public class CyclicViewPagerHandler implements ViewPager.OnPageChangeListener {

    private ViewPager pager;

    public CyclicViewPagerHandler(ViewPager pager) {
        this.pager = pager;
        if (isCyclic() && pager.getCurrentItem() == 0) {
            pager.setCurrentItem(1, false);
        }
    }

    private boolean isCyclic() {
        PagerAdapter adapter = pager.getAdapter();
        return adapter instanceof CyclicViewPagerAdapter && adapter.getCount() > 2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE || !isCyclic()) {
            return;
        }
        int last = pager.getAdapter().getCount() - 1;
        int current = pager.getCurrentItem();
        if (current == 0) {
            pager.setCurrentItem(last - 1, false);
        } else if (current == last) {
            pager.setCurrentItem(1, false);
        }
    }
}
