/*
 * Displays one image in a centered dialog and chooses its source in this order: a remote url, then
 * a drawable resource id, then a local Uri. A Uri is read either as a camera file or as a content
 * Uri. The dialog shows itself from the constructor, and init sets the window width from the
 * screen width. onCreate, which runs during that show, builds a circular or bounds-adjusting image
 * view and starts the load. Any tap on the image dismisses the dialog.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.DisplayImageFromFile;
import com.zalsano.emerceupdate2voice.tasks.DisplayImageFromUri;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.AdjustableImageView;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageDialog extends ProgressDialog {

    public static final String URL = "url";

    /**
     * When set, the image is drawn as a bordered circle and the window is made square.
     */
    private boolean circle;
    private int imageId;
    /**
     * Target size handed to the Uri loading tasks.
     */
    private int size;
    /**
     * Shrinks the dialog by dividing the screen width by 1.25 before the margins are taken off.
     */
    private boolean small;
    private int width;
    private String url;

    /**
     * Chooses DisplayImageFromFile over DisplayImageFromUri when loading from uri.
     */
    private boolean fromCamera;
    private Uri uri;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Only one of url, imageId and uri is used, in that order of precedence; the others may be
     * empty, zero or null.
     */
    public ImageDialog(Context context, String url, int imageId, DialogInterface.OnCancelListener cancelListener, boolean small, boolean circle, boolean fromCamera, Uri uri, int size) {
        super(context);
        this.cancelListener = cancelListener;
        this.url = url;
        this.imageId = imageId;
        this.circle = circle;
        this.small = small;
        this.fromCamera = fromCamera;
        this.uri = uri;
        this.size = size;
        init(context);
    }

    private void init(Context context) {
        show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        // With getXWindowSize returning 1080 and base_margin at 16 px, a small dialog is 1080 /
        // 1.25 - 32 = 832 px wide and a normal one is 1048 px.
        width = (int) ((ImageUtils.getXWindowSize(context) / (small ? 1.25 : 1)) - (2 * margin));
        lp.width = width;
        // A circle gets a square window of width by width; otherwise the height follows the image.
        lp.height = circle ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
        // With centered gravity, y moves the window off center by one margin.
        lp.y = margin;
        window.setAttributes(lp);
        // A transparent background means only the image itself is visible, which matters for the
        // circular form.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        if (cancelListener != null) {
            setOnCancelListener(cancelListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image;
        if (circle) {
            image = new CircularImageView(getContext());
            ((CircularImageView) image).setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
            ((CircularImageView) image).setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
            // Matches the square window so the circle fills it.
            image.setLayoutParams(new ViewGroup.LayoutParams(width, width));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            image = new AdjustableImageView(getContext());
            ((AdjustableImageView) image).setAdjustViewBounds(true);
        }
        // A null or empty url falls through to imageId, then to uri. If all three are unset, the
        // view stays blank.
        if (!TextUtils.isEmpty(url)) {
            // Constructing CustomProgressDialog shows a spinner at once; both the failure and
            // completion callbacks below dismiss it.
            final CustomProgressDialog dialog = new CustomProgressDialog(getContext());
            // Clears the view before loading, caches on disk, scales exactly to the view, decodes
            // as RGB_565 at two bytes per pixel, honors EXIF orientation and fades in over 300 ms.
            DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300)).build();

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(
                    getContext()));

            imageLoader.displayImage(url,
                    image, options, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            dialog.dismiss();
                            // The network-unavailable toast appears only when there is no
                            // connection; other failures close silently.
                            if (!Network.isNetworkAvailable(getContext())) {
                                Toast.makeText(getContext(), R.string.network_unavailable, Toast.LENGTH_LONG).show();
                            }
                            // A failed load closes the image dialog too, so an empty frame is
                            // never left on screen.
                            dismiss();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            dialog.dismiss();
                        }
                    });
        } else if (imageId != 0){
            AsyncImageLoader.displayImage(image, imageId);
        } else if (uri != null) {
            // The flag alone picks the task; both tasks receive the same size, uri and target
            // view.
            if (fromCamera) {
                new DisplayImageFromFile(getContext(), size, uri, null, image).execute();
            } else {
                new DisplayImageFromUri(getContext(), size, uri, null, image).execute();
            }
        }
        // Any tap on the image, circular or not, closes the dialog.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The image view is the entire content, so the window holds nothing else.
        setContentView(image);
    }

}
