package com.zalsano.emerceupdate2voice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image files and bitmaps. Downloaded images are kept per image id under the app's files
 * directory: images/&lt;id&gt;, look and feel images images/decor/&lt;id&gt;, floor plans
 * images/floors/&lt;floor id&gt;. init must have run before the files are asked for.
 */
public class ImageUtils {

    private static File imageFolder;

    /**
     * A bitmap decoded at a reduced size.
     */
    public static class ScaledImage {

        private final Bitmap scaledBitmap;

        ScaledImage(Bitmap scaledBitmap) {
            this.scaledBitmap = scaledBitmap;
        }

        public Bitmap getScaledBitmap() {
            return scaledBitmap;
        }
    }

    public static void init(Context context) {
        imageFolder = new File(context.getApplicationContext().getFilesDir(), "images");
    }

    public static String getImageFolder() {
        return imageFolder.getAbsolutePath();
    }

    public static File getImageFile(int imageId) {
        return fileIn(imageFolder, imageId);
    }

    public static File getDecorFile(int imageId) {
        return fileIn(new File(imageFolder, "decor"), imageId);
    }

    public static File getImageFileForFloor(int floorId) {
        return fileIn(new File(imageFolder, "floors"), floorId);
    }

    private static File fileIn(File folder, int id) {
        folder.mkdirs();
        return new File(folder, String.valueOf(id));
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still leaves it at least
     * width by height pixels.
     */
    public static ScaledImage getScaledImage(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return new ScaledImage(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
    }

    /**
     * Turns the bitmap upright as the EXIF orientation of the image at the URI says; without one
     * the bitmap is returned as it is.
     */
    public static Bitmap getBitmapInCorrectOrientation(Context context, Bitmap bitmap, Uri uri) {
        int degrees = 0;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the image at the URI no wider than maxWidth, or returns null when it cannot be read.
     * The bitmap shown now is left as it is.
     */
    public static Bitmap getResizedBitmapFromUri(Context context, Uri uri, Bitmap current, int maxWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, 1);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (bitmap == null || bitmap.getWidth() <= maxWidth) {
                return bitmap;
            }
            return Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the file scaled to the given height, or returns null when it cannot be read.
     */
    public static Bitmap getResizeBitmapFromUrl(String filePath, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * height / bitmap.getHeight()), height, true);
    }

    /**
     * Cuts the largest centred circle out of the bitmap; null gives null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The window's width in pixels.
     */
    public static float getXWindowSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The window's height in pixels.
     */
    public static float getYWindowSize(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static int sampleSize(int width, int height, int minWidth, int minHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= minWidth && height / (sampleSize * 2) >= minHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
