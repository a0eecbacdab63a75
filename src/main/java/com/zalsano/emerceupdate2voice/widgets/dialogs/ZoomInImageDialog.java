/*
 * Enlarges a thumbnail into a transparent full-screen overlay and shrinks it back when the user
 * taps. The constructor hides the source view and records its screen position and the window size.
 * init then shows the dialog, which runs onCreate to build a dimming layer, a circular copy at the
 * source's height and a hidden centred square three times larger. Zooming in scales and moves the
 * circular copy while the dimming fades in; on API 21+ a circular reveal then swaps in the large
 * image. A tap reverses these steps, restores the source view and dismisses the dialog.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ZoomInImageDialog extends ProgressDialog {

    private CircularImageView image;
    private ImageView fullImage;
    /**
     * Side length of the circular copy in pixels, taken from the details_logo dimension. The large
     * square is width × zoomIn.
     */
    private int width;
    private int baseMargin;
    private FrameLayout parent;
    private View shadow;
    private ImageView subject;

    /**
     * Top-left corner of the source view on screen, read once in the constructor. The zoom offsets
     * are computed from it.
     */
    private int locationX;
    private int locationY;

    private int screenXSize;
    private int screenYSize;

    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Set on the first tap, so further taps during the zoom-out do not start it again.
     */
    private boolean animationStarted = false;

    private int imageId;
    private String originalUrl;

    /**
     * Scale factor for the circular copy and size multiplier for the large square.
     */
    private int zoomIn = 3;
    /**
     * Durations in milliseconds. getAnimation swaps which half of the zoom uses the shorter one.
     */
    private int duration1 = 170;
    private int duration2 = 300;

    public ZoomInImageDialog(Context context, int imageId, final ImageView subject, String originalUrl) {
        super(context, R.style.ProgressDialog);
        this.subject = subject;
        this.originalUrl = originalUrl;
        width = (int) context.getResources().getDimension(R.dimen.details_logo);
        baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);

        // The source stays hidden while its copy is on screen. It comes back either through this
        // cancel listener or at the end of the zoom-out.
        subject.setVisibility(View.INVISIBLE);
        cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                subject.setVisibility(View.VISIBLE);
            }
        };

        Rect r = new Rect();
        subject.getLocalVisibleRect(r);

        int[] location = new int[2];
        subject.getLocationOnScreen(location);
        locationX = location[0];
        locationY = location[1];

        // The window size is used to work out where the centred large square lands.
        screenXSize = (int) ImageUtils.getXWindowSize(getContext());
        screenYSize = (int) ImageUtils.getYWindowSize(getContext());

        // Everything onCreate reads (location, sizes, originalUrl) is set before this call,
        // because show() in init runs onCreate.
        init(context, imageId, cancelListener);
    }

    private void init(Context context, int imageId, DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        this.imageId = imageId;
        // show() builds the content through onCreate, so the views exist before the window is made
        // full-screen, transparent and undimmed.
        show();
        Window window1 = getWindow();
        WindowManager.LayoutParams winAttr = window1.getAttributes();
        winAttr.gravity = Gravity.TOP | Gravity.RIGHT;
        winAttr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        winAttr.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window1.setAttributes(winAttr);
        window1.setBackgroundDrawableResource(android.R.color.transparent);
        window1.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (Build.VERSION.SDK_INT >= 21) {
            // The status bar colour comes from data read through the ORM helper. The helper is
            // released in finally, even if reading the colour throws.
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                window1.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window1.setStatusBarColor(LFUtils.getStatusBarColor(dataHelper));
            } finally {
                if (dataHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
        if (cancelListener != null) {
            setOnCancelListener(cancelListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = new FrameLayout(getContext());
        shadow = new View(getContext());
        shadow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        shadow.setBackgroundColor(this.getContext().getResources().getColor(R.color.zoom_in_background));

        image = new CircularImageView(this.getContext());
        image.setBorderColor(this.getContext().getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // The top margin equals the source's screen Y, and gravity is top-right with the base
        // margin, so the copy starts level with the source at the right edge.
        params.setMargins(0, locationY, baseMargin, 0);
        image.setLayoutParams(params);

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!animationStarted) {
                    startAnimation(false, true);
                    animationStarted = true;
                }
            }
        });

        fullImage = new ImageView(this.getContext());
        fullImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Example: a width of 200 px gives a 600×600 square centred in the window, lifted by the
        // status-bar height through its bottom margin.
        FrameLayout.LayoutParams paramsFull = new FrameLayout.LayoutParams(width * zoomIn, width * zoomIn);
        paramsFull.gravity = Gravity.CENTER;
        paramsFull.setMargins(0, 0, 0, getStatusBarHeight());
        FrameLayout fullFrame = new FrameLayout(getContext());
        fullFrame.setLayoutParams(paramsFull);
        fullImage.setLayoutParams(new FrameLayout.LayoutParams(width * zoomIn, width * zoomIn));
        displayImage();
        parent.addView(shadow);
        parent.addView(image);
        fullFrame.addView(fullImage);
        ((View) fullImage.getParent()).setVisibility(View.INVISIBLE);
        parent.addView(fullFrame);
        setContentView(parent);
        // With no URL, the images come from the local loader and zooming starts at once. Otherwise
        // the load callbacks in displayImage start it.
        if (TextUtils.isEmpty(originalUrl)) {
            startAnimation(true, false);
        }
    }

    private void startAnimation(boolean zoomIn, boolean circle) {
        // circle is true only for the zoom-out started by a tap. On API 21+ the reveal shrinks
        // first and then calls back here with circle false; below 21 the move and scale path runs
        // directly.
        if (circle && Build.VERSION.SDK_INT >= 21) {
            startCircleAnimation(zoomIn);
        } else {
            // Example: on a 1080×1920 screen with width 200 and the source at (800, 300), the
            // square's left edge is (1080 - 600) / 2 = 240, so offsetX = -(560 / 3) = -186. Its
            // top edge is (1920 - 600) / 2 = 660, so offsetY = 360 / 3 = 120. Both are divided by
            // zoomIn because they run in the same set as the 3× scale.
            int offsetX = -(int) ((locationX - (screenXSize - this.zoomIn * width) / 2.0) / this.zoomIn);
            int offsetY = (int) (((screenYSize - this.zoomIn * width) / 2.0 - locationY) / this.zoomIn);
            // Zooming in moves from the start position to the offsets, and zooming out runs the
            // same path backwards.
            image.startAnimation(getAnimation(zoomIn ? 0 : offsetX, zoomIn ? offsetX : 0, zoomIn ? 0 : offsetY, zoomIn ? offsetY : 0, zoomIn));
            shadow.startAnimation(getShadowAnimation(zoomIn));
        }
    }

    private void startCircleAnimation(boolean zoomIn) {
        if (Build.VERSION.SDK_INT >= 21) {
            int cx = fullImage.getMeasuredWidth() / 2;
            int cy = fullImage.getMeasuredHeight() / 2;
            // finalRadius is half the larger side. border lies 2 dp inside it, matching the border
            // width of the circular copy.
            int finalRadius = Math.max(fullImage.getWidth(), fullImage.getHeight()) / 2;
            int border = finalRadius - LFUtils.getPixelsFromDp(getContext(), 2);
            // The int compound assignment truncates, so 300 becomes 420. 1.4 is close to √2, so
            // the grown circle reaches nearly to the square's corners.
            finalRadius *= 1.4;

            // Zooming in grows the circle from border to the enlarged radius, and zooming out
            // shrinks it the other way.
            Animator anim = ViewAnimationUtils.createCircularReveal(fullImage, cx, cy, zoomIn ? border : finalRadius, zoomIn ? finalRadius : border);
            ((View) fullImage.getParent()).setVisibility(View.VISIBLE);
            // On zoom-in the circular copy is removed, leaving the revealed square as the only
            // enlarged image.
            if (zoomIn) {
                image.clearAnimation();
                image.setVisibility(View.GONE);
            }
            anim.setDuration(duration1);

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once the reveal has shrunk, the square is hidden and the move and scale
                    // zoom-out follows. Its shadow animation then closes the dialog.
                    if (!zoomIn) {
                        fullImage.clearAnimation();
                        ((View) fullImage.getParent()).setVisibility(View.GONE);
                        startAnimation(false, false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        }
    }

    private AnimationSet getAnimation(int fromX, int toX, int fromY, int toY, boolean isZoomIn) {
        AnimationSet set = new AnimationSet(false);
        // Offsets are absolute pixels relative to the view's own position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
        // On zoom-in the move takes 170 ms and the scale takes 300 ms. On zoom-out the two
        // durations swap.
        translateAnimation.setDuration(isZoomIn ? duration1 : duration2);
        set.addAnimation(translateAnimation);
        // The pivot is the view's top-left corner (0, 0), so scaling grows the view right and down
        // from that corner.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                isZoomIn ? 1 : zoomIn, isZoomIn ? zoomIn : 1,
                isZoomIn ? 1 : zoomIn, isZoomIn ? zoomIn : 1,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        scaleAnimation.setDuration(isZoomIn ? duration2 : duration1);
        set.addAnimation(scaleAnimation);
        // Fill-after keeps the view at its end transform instead of snapping back when the set
        // finishes.
        set.setFillAfter(true);
        return set;
    }

    private AnimationSet getShadowAnimation(boolean isZoomIn) {
        AnimationSet set = new AnimationSet(false);
        // 300 ms is the longer of the two durations, so this end callback fires after the image's
        // move and scale have finished.
        set.setDuration(duration2);
        AlphaAnimation alphaAnimation = new AlphaAnimation(isZoomIn ? 0 : 1, isZoomIn ? 1 : 0);
        set.addAnimation(alphaAnimation);
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of a zoom-out, restore the source and close the dialog. At the end of
                // a zoom-in, start the reveal of the large image; below API 21 that call does
                // nothing and the scaled copy stays on screen.
                if (!isZoomIn) {
                    subject.setVisibility(View.VISIBLE);
                    dismiss();
                } else {
                    startCircleAnimation(isZoomIn);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return set;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name, and returns 0 when the
        // lookup finds no id.
        int resourceId = this.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void displayImage() {
        // Without a URL, both views get the image identified by imageId.
        if (TextUtils.isEmpty(originalUrl)) {
            AsyncImageLoader.displayImage(image, imageId);
            AsyncImageLoader.displayImage(fullImage, imageId);
        } else {
            // This dialog is dismissed in every success or failure callback of both loads below.
            final CustomProgressDialog progressDialog = new CustomProgressDialog(getContext());
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
            ImageLoader loader = ImageLoader.getInstance();
            loader.init(ImageLoaderConfiguration.createDefault(getContext()));
            // When the small image finishes loading or fails, the zoom-in starts. On failure it
            // first falls back to the image identified by imageId.
            loader.displayImage(originalUrl, image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressDialog.dismiss();
                    AsyncImageLoader.displayImage(image, imageId);
                    startAnimation(true, false);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressDialog.dismiss();
                    startAnimation(true, false);
                }
            });
            // The large image's callbacks only close the progress dialog and, on failure, fall
            // back to the imageId image. They never start an animation.
            loader.displayImage(originalUrl, fullImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressDialog.dismiss();
                    AsyncImageLoader.displayImage(fullImage, imageId);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressDialog.dismiss();
                }
            });
        }
    }
}
