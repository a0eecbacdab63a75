/*
 * Shows a grid of image thumbnails whose last entry is special: it never shows a check icon and
 * cannot be selected. updateSelectedItems records a toggled position, adding it to or removing it
 * from the selected list, and marks it for animation. getView shows selected or unselected icons
 * only while some selection exists. It plays a scale animation on the item just toggled and pads
 * selected thumbnails so they appear inset. An entry with an empty URL shows the add view instead
 * of an image. The selection methods do not call notifyDataSetChanged, so the caller must refresh
 * the grid.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.models.mainmodels.UserContentModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class UserGalleryPreviewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private List<UserContentModel> images;
    private FrameLayout.LayoutParams params;
    private ImageLoader imageLoader;
    private Animation scaleIn;
    private Animation scaleOut;
    private int padding;
    /**
     * -1 means no item animates; otherwise it holds the position last toggled through
     * updateSelectedItems.
     */
    private int animatePosition = -1;
    /**
     * Stores list positions, not ids, so entries refer to indexes in images; setImages leaves this
     * list untouched.
     */
    private List<Integer> selectedItems;
    private int interactiveColor;
    private int actionBarColor;

    public UserGalleryPreviewAdapter(Context context, List<UserContentModel> images, DisplayImageOptions options, ImageLoader imageLoader, int columnWidth, int actionBarColor) {
        inflater = LayoutInflater.from(context);
        this.options = options;
        this.images = images;
        this.imageLoader = imageLoader;
        this.actionBarColor = actionBarColor;
        this.selectedItems = new ArrayList<>();
        // Each cell's height is two thirds of its width; a columnWidth of 300 gives a 300 by 200
        // cell.
        params = new FrameLayout.LayoutParams(columnWidth, (int) (columnWidth / 1.5));
        scaleIn = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        scaleOut = AnimationUtils.loadAnimation(context, R.anim.scale_out);
        // Selected thumbnails are inset by 7% of the column width on every side; for 300 that is
        // 21 px.
        padding = (int) (columnWidth * 0.07);
        interactiveColor = LFUtils.getInteractiveColor(context);
    }

    public void setImages(List<UserContentModel> images) {
        this.images = images;
        // Only the image list is replaced; the selection and the animation position stay as they
        // are.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        View imageLayout;

        if (convertView == null) {
            imageLayout = inflater.inflate(R.layout.images_preview_item, parent, false);
        } else {
            imageLayout = convertView;
        }

        // isCheckable is true when this position is currently selected.
        final boolean isCheckable = selectedItems.contains(position);

        // Icons appear only in selection mode, meaning the selected list is not empty, and never
        // on the last item; with five images, position 4 never shows one.
        boolean showCheckIcon = position != images.size() - 1 && !selectedItems.isEmpty();

        final ProgressBar progress = (ProgressBar) imageLayout.findViewById(R.id.progress_bar);
        progress.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);

        View add = imageLayout.findViewById(R.id.add);
        ImageView image = (ImageView) imageLayout.findViewById(R.id.image);

        ImageView selected = (ImageView) imageLayout.findViewById(R.id.selected);
        ImageView unselected = (ImageView) imageLayout.findViewById(R.id.unselected);

        // The selected icon is hidden or shown through its parent wrapper, while the unselected
        // icon is toggled directly.
        View selectedWrapper = (View) selected.getParent();
        selectedWrapper.setVisibility(showCheckIcon && isCheckable ? View.VISIBLE : View.GONE);
        unselected.setVisibility(showCheckIcon && !isCheckable ? View.VISIBLE : View.GONE);
        
        // mutate gives these views their own drawable state, so tinting does not spread to other
        // views that share the same resource.
        Drawable drawable = selected.getDrawable().mutate();
        DrawableCompat.setTint(drawable, actionBarColor);
        drawable = unselected.getBackground().mutate();
        DrawableCompat.setTint(drawable, actionBarColor);
        
        image.setLayoutParams(params);
        add.setLayoutParams(params);

        // Only the position just toggled animates: scaleOut when it became selected, scaleIn plus
        // a padding reset when it was deselected. Every other row gets its padding set at once,
        // and clearAnimation stops any animation left over on a recycled view.
        if (position == animatePosition && !selectedItems.isEmpty()) {
            if (isCheckable) {
                image.startAnimation(scaleOut);
            } else {
                image.startAnimation(scaleIn);
                image.setPadding(0, 0, 0, 0);
            }
        } else {
            image.clearAnimation();
            image.setPadding(isCheckable ? padding : 0, isCheckable ? padding : 0, isCheckable ? padding : 0, isCheckable ? padding : 0);
        }

        String url = images.get(position).getUrl();

        if (!TextUtils.isEmpty(url)) {
            add.setVisibility(View.GONE);
            // The tag holds the last requested URL, so rebinding the same URL skips the reload.
            if (image.getTag() == null || !String.valueOf(image.getTag()).equals(url)) {
                image.setTag(url);
                imageLoader.displayImage(url, image, options, new SimpleImageLoadingListener() {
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
            }
        } else {
            // With no URL, the add view replaces the image and the spinner stays hidden.
            add.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        return imageLayout;

    }

    @Override
    public int getCount() {
        // A null image list counts as empty.
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateSelectedItems(int position, boolean added) {

        // Toggling the last position changes nothing in the selection and cancels any pending
        // animation.
        if (position == images.size() - 1) {
            animatePosition = -1;
            return;
        }

        animatePosition = position;
        if (!added) {
            // selectedItems.get(i) is unboxed for the comparison, and remove(i) uses the int
            // overload, so the entry at index i is removed, not the value i.
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i) == position) {
                    selectedItems.remove(i);
                    break;
                }
            }
        } else {
            // No duplicate check is made, so whether a position is added depends only on the
            // caller's flag.
            selectedItems.add(position);
        }
    }

    public void clearSelectedItems() {
        // A new list is created instead of clearing the old one, so a list returned earlier by
        // getSelectedItems keeps its contents; animatePosition is left unchanged.
        this.selectedItems = new ArrayList<>();
    }

    /**
     * Returns the live list, so any change the caller makes to it affects what getView draws.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

}
