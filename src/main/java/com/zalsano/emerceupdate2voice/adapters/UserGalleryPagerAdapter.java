/*
 * Pages through a list of user content images full screen. Each page is a zoomable PhotoView with
 * a loading spinner tinted in the interactive colour. instantiateItem inflates a page, starts an
 * asynchronous load with the ImageLoader and options supplied by the caller, and shows the spinner
 * until the load completes or fails. destroyItem recycles the page's bitmap and removes the view,
 * so pages that leave the pager no longer hold pixel memory. Saving and restoring state do
 * nothing.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.models.mainmodels.UserContentModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class UserGalleryPagerAdapter extends PagerAdapter {

    private DisplayImageOptions options;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<UserContentModel> images;
    private int interactiveColor;

    public UserGalleryPagerAdapter(Context context, List<UserContentModel> images, DisplayImageOptions options, ImageLoader imageLoader) {
        this.images = images;
        this.options = options;
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(context);
        interactiveColor = LFUtils.getInteractiveColor(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned; isViewFromObject relies on
        // that same identity.
        View view = (View) object;
        PhotoView photoView = (PhotoView) view.findViewById(R.id.gallery_item_image);
        // The cast expects the loader to have set a BitmapDrawable. Recycling frees the bitmap's
        // pixel memory as soon as the page is destroyed.
        BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
        if (drawable != null) {
            if (drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
        }
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {

        View imageLayout = inflater.inflate(R.layout.images_pager_item, view, false);

        PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.gallery_item_image);
        photoView.setZoomable(true);
        // Limits zoom to three times the fitted size.
        photoView.setMaximumScale(3);
        final ProgressBar progress = (ProgressBar) imageLayout.findViewById(R.id.progress_bar);
        // MULTIPLY mode tints the spinner's indeterminate drawable with the interactive colour.
        progress.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);

        String url = images.get(position).getUrl();

        imageLoader.displayImage(url, photoView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progress.setVisibility(View.GONE);
            }
        });

        // The page is inserted at index 0 of the container, and the returned view also serves as
        // the key object for the page.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is identified by its view itself.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null means no state is saved, which matches the empty restoreState.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

}
