/*
 * Shows sponsor logos in a ViewFlipper, grouped into pages of countOfDisplayedLogos images.
 * loadImages rebuilds every page from the given list and flips automatically only when the logos
 * do not fit on one page. createView builds each page as a row of asynchronously loaded images.
 * Each image's view id is its sponsor's index, which the shared click listener uses to find the
 * clicked sponsor in the stored list.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

import java.util.List;

public class AnimatedSponsorFeed extends ViewFlipper {
    private LinearLayout[] views;
    private ImageView[] images;
    private int countOfDisplayedLogos = 1;
    private boolean setPadding = true;
    private List<SponsorModel> sponsors;
    /**
     * Relies on each image's id being its position in sponsors, so sponsors must still be the list
     * the images were built from.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ViewUtils.sponsorFeedClicked(getContext(), sponsors.get(v.getId()));
        }
    };

    public AnimatedSponsorFeed(final Context context) {
        super(context);
    }

    public AnimatedSponsorFeed(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A height of -1 makes each image take the flipper's current height. Set the logo count before
     * calling, since the page split reads it. An empty list leaves no children and does not change
     * flipping.
     */
    public void loadImages(final List<SponsorModel> sponsors, final int height, final boolean setPadding) {
        removeAllViews();

        this.sponsors = sponsors;
        this.setPadding = setPadding;

        if (sponsors.size() > 0) {
            int flipperSize;
            // The page count is the ceiling of size / count: 7 sponsors at 3 per page give 1 for
            // the remainder plus 7/3 = 2, so 3 pages.
            if (sponsors.size() % getCountOfDisplayedLogos() == 0) {
                flipperSize = 0;
            } else {
                flipperSize = 1;
            }

            flipperSize += sponsors.size() / getCountOfDisplayedLogos();

            views = new LinearLayout[flipperSize];
            for (int index = 0; index < views.length; index++) {
                addView(createView(index, height));
            }

            if (sponsors.size() > getCountOfDisplayedLogos()) {
                startFlipping();
            } else {
                stopFlipping();
            }
        }
    }

    private View createView(int index, int height) {
        views[index] = new LinearLayout(getContext());
        views[index].setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Index of the first sponsor on this page; on the last page the bounds check below leaves
        // the slots past the end of the list empty.
        int sponsorIndex = index * getCountOfDisplayedLogos();

        images = new ImageView[getCountOfDisplayedLogos()];
        for (int i = 0; i < getCountOfDisplayedLogos(); i++, sponsorIndex++) {
            if (sponsorIndex < sponsors.size()) {
                images[i] = new ImageView(getContext());

                // Each slot gets an equal share of the flipper's current width, with weight 1 so
                // the row splits leftover space evenly.
                images[i].setLayoutParams(new LinearLayout.LayoutParams(
                        getWidth() / (getCountOfDisplayedLogos() != 0 ? getCountOfDisplayedLogos() : 1),
                        height != -1 ? height : getHeight(),
                        1.0f));
                images[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                images[i].setOnClickListener(onClickListener);
                images[i].setId(sponsorIndex);
                if (setPadding) {
                    images[i].setPadding(10, 10, 10, 10);
                }
                views[index].addView(images[i]);
                AsyncImageLoader.displayImage(images[i], sponsors.get(sponsorIndex).getImage());
            }
        }

        return views[index];
    }

    public int getCountOfDisplayedLogos() {
        return countOfDisplayedLogos;
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        this.countOfDisplayedLogos = countOfDisplayedLogos;
    }
}
