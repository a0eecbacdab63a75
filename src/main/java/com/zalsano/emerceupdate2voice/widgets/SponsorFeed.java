/*
 * Lays out a horizontal, scrolling row of sponsor logos, with one ImageView per SponsorModel,
 * inside a single LinearLayout child. That child is created on the first load and emptied on later
 * loads. Each logo's width is the view's current width divided by countOfDisplayedLogos, which
 * drops to the list size when fewer sponsors are given. A lone logo gets extra side padding so it
 * sits near the middle. Images load asynchronously, and a tap finds its sponsor through the view
 * id, which is the sponsor's list index.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

import java.util.List;

public class SponsorFeed extends HorizontalScrollView {
    /**
     * Direct child of the scroll view; all logos are added to it, not to the scroll view.
     */
    private LinearLayout child;

    /**
     * How many logos share the visible width; loadImages can lower it to the list size but never
     * raises it.
     */
    private int countOfDisplayedLogos = 1;
    private int paddingLeft;
    private int paddingRight;

    private List<SponsorModel> sponsors;

    public SponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SponsorFeed(Context context) {
        super(context);
    }

    /**
     * Logo sizes are read from getWidth() and getHeight() at call time, so the view needs to have
     * been measured first.
     */
    public void loadImages(List<SponsorModel> sponsors) {
        paddingLeft = 10;
        paddingRight = 10;
        child = (LinearLayout) getChildAt(0);
        if (child == null) {
            child = new LinearLayout(getContext());
            child.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            addView(child);
        } else {
            child.removeAllViews();
        }
        // Kept so the click listener can map a view id back to its sponsor.
        this.sponsors = sponsors;
        // With a count of 3 and 2 sponsors, the count becomes 2 and each logo takes half the
        // width. An empty list sets it to 0, which the divisor guard below treats as 1.
        if (sponsors.size() <= getCountOfDisplayedLogos()) {
            setCountOfDisplayedLogos(sponsors.size());
            if (sponsors.size() == 1) {
                // A single logo on a 900 px view gets 10 + 300 px padding on each side, which
                // leaves about the middle third for the image.
                paddingLeft += getWidth() / 3;
                paddingRight += getWidth() / 3;
            }
        }
        for (int i = 0; i < sponsors.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new FrameLayout.LayoutParams(getWidth() / (getCountOfDisplayedLogos() != 0 ? getCountOfDisplayedLogos() : 1), getHeight()));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(onClickListener);
            // The id is the list index that onClick passes to sponsors.get.
            imageView.setId(i);
            imageView.setPadding(paddingLeft, 10, paddingRight, 10);
            imageView.invalidate();
            child.addView(imageView);
            AsyncImageLoader.displayImage(imageView, sponsors.get(i).getImage());
        }
    }

    public int getCountOfDisplayedLogos() {
        return countOfDisplayedLogos;
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        this.countOfDisplayedLogos = countOfDisplayedLogos;
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.sponsorFeedClicked(getContext(), sponsors.get(v.getId()));
        }
    };
}
