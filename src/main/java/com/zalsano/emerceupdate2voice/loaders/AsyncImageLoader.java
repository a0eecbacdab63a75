/*
 * Shows images in ImageViews through the shared Universal Image Loader singleton, either from a
 * local file looked up by image id or from an arbitrary URL. The id-based overloads turn an
 * ImageModel or id into a file URI through ImageUtils, and FileStreamResolver, installed by init,
 * opens those URIs as plain file streams. The URL overload builds its own display options and,
 * when the caller gives no listener, drives an optional progress bar from the loading callbacks.
 * Null views, null models and the ids 0 and -1 end the call early.
 */
package com.zalsano.emerceupdate2voice.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class AsyncImageLoader {

    /**
     * One loader instance shared by every static method here; the id-based overloads rely on init
     * having configured it first.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();


    /**
     * A null view does nothing, while a null model clears the bitmap so an image from earlier
     * content is not left on screen.
     */
    public static void displayImage(ImageView view, ImageModel image) {
        if (view == null) {
            return;
        } else if (image == null) {
            view.setImageBitmap(null);
            return;
        }

        displayImage(view, image.getId());
    }

    /**
     * Ids 0 and -1 count as "no image" and leave the view untouched, unlike a null model in the
     * overloads above, which clears it.
     */
    public static void displayImage(ImageView view, int eid) {
        if (eid == 0 || eid == -1) {
            return;
        }
        File currentImage = ImageUtils.getImageFile(eid);
        imageLoader.displayImage(currentImage.toURI().toString(), view);
    }

    public static void displayImage(ImageView view, ImageModel image, ImageLoadingListener listener) {
        if (view == null) {
            return;
        } else if (image == null) {
            view.setImageBitmap(null);
            return;
        }

        displayImage(view, image.getId(), listener);
    }

    /**
     * Returns without loading when the URL is null or empty or the view is null, so no callback
     * runs in those cases.
     */
    public static void displayImage(final Context context, final ImageView imageView, final String url, final ProgressBar progress, ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (imageView == null) {
            return;
        }


        // The view is blanked before each load, and RGB_565 stores 2 bytes per pixel against 4 for
        // ARGB_8888, halving bitmap memory at the cost of alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();


        // This local shadows the static field; it is handed a default configuration built from the
        // context on every call.
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        imageLoader.init(config);


        // A listener supplied by the caller replaces this one entirely, so the progress bar is
        // then neither shown nor hidden here.
        if (listener == null) {
            listener = new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    // The image view is made visible when loading starts and again on completion,
                    // but not on failure.
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    imageView.setVisibility(View.VISIBLE);

                }
            };
        }
        imageLoader.displayImage(url, imageView, options, listener);
    }

    public static void displayImage(ImageView view, int eid, ImageLoadingListener listener) {
        if (eid == 0 || eid == -1) {
            return;
        }
        File currentImage = ImageUtils.getImageFile(eid);
        imageLoader.displayImage(currentImage.toURI().toString(), view, listener);
    }

    /**
     * Sets up the shared loader: 3 download threads at priority Thread.NORM_PRIORITY - 1, an LRU
     * memory cache of 2 * 1024 * 1024 = 2,097,152 bytes, and FileStreamResolver as the downloader.
     */
    public static void init(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .imageDownloader(new FileStreamResolver(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();

        imageLoader.init(config);
    }

    /**
     * URIs that the base downloader's built-in schemes do not cover are passed to
     * getStreamFromOtherSource, which here accepts only local file URIs.
     */
    private static class FileStreamResolver extends BaseImageDownloader {


        public FileStreamResolver(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            try {
                // File.toURI yields the single-slash "file:/..." form, which is exactly what the
                // id-based overloads pass in.
                if (imageUri.startsWith("file:/")) {
                    File file = new File(new URI(imageUri));
                    InputStream stream = new FileInputStream(file);
                    return stream;
                } else {
                    throw new IOException("Unknown uri, uri = " + imageUri);
                }
            } catch (Exception e) {
                // Any failure, including a malformed URI, a missing file or the "Unknown uri"
                // error above, reaches the loader as an IOException.
                throw new IOException(e);
            }
        }
    }

}
