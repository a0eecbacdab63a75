/*
 * Draws the view's drawable as a disc clipped to the largest circle that fits inside the padding,
 * then strokes the ring over its edge. onDraw turns the drawable into a bitmap through toBitmap
 * and keeps it in bitmap, tied to the drawable object in shaderDrawable, so it is rebuilt only
 * when getDrawable() returns a different object. The border setters only change borderPaint and
 * borderWidth and invalidate, so both take effect on the next onDraw.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image centre-cropped into a circle, with an optional ring around it.
 */
public class CircularImageView extends ImageView {

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;
    private Drawable shaderDrawable;
    private Bitmap bitmap;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius comes from the shorter padded side: 100 by 60 pixels of content gives 30.
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (drawable != shaderDrawable) {
                bitmap = toBitmap(drawable, width, height);
                shaderDrawable = drawable;
            }
            if (bitmap != null) {
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // Centre crop: the shorter side of the bitmap spans the circle's diameter.
                float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                // Centres the scaled bitmap on the circle: a 200 by 100 bitmap with radius 30
                // scales by 0.6 to 120 by 60 and moves to (cx - 60, cy - 30).
                matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
                shader.setLocalMatrix(matrix);
                imagePaint.setShader(shader);
                // The image stops at the inner edge of the ring: radius 30 and border 4 give an
                // image radius of 26, and the ring stroked at 28 covers 26 to 30.
                canvas.drawCircle(cx, cy, radius - borderWidth, imagePaint);
            }
        }
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, which report -1, are rendered at the content size
        // instead.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
