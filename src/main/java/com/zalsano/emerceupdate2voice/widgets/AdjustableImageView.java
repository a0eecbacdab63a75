/*
 * Measures an ImageView so that, when bounds adjustment is on and the parent fixes exactly one
 * dimension, the other dimension follows the drawable's intrinsic aspect ratio.
 * setAdjustViewBounds records the flag that onMeasure reads, and isInsideScrollingContainer
 * decides whether the derived size may go past what the parent offered. Every other case,
 * including a missing drawable, falls back to ImageView's own measuring.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {

    /**
     * Own copy of the flag passed to setAdjustViewBounds, read by onMeasure; it stays false until
     * that setter is called.
     */
    boolean adjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustViewBounds) {
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();

            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);

            if (heightMode == View.MeasureSpec.EXACTLY && widthMode != View.MeasureSpec.EXACTLY) {
                // Height is fixed by the parent; derive the width from the drawable's aspect ratio
                int w = dh == 0 ? 0 : dw * heightSize / dh;
                // Inside a scrolling ancestor the derived size is used as is, even when larger
                // than the offered size; otherwise it is capped at the spec size.
                if (isInsideScrollingContainer()) {
                    setMeasuredDimension(w, heightSize);
                } else {
                    setMeasuredDimension(Math.min(w, widthSize), Math.min(heightSize, heightSize));
                }
            } else if (widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY) {
                // Width is fixed by the parent; derive the height from the drawable's aspect ratio
                int h = dw == 0 ? 0 : dh * widthSize / dw;
                if (isInsideScrollingContainer()) {
                    setMeasuredDimension(widthSize, h);
                } else {
                    setMeasuredDimension(Math.min(widthSize, widthSize), Math.min(h, heightSize));
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Walks up the ancestors and returns true at the first ViewGroup whose
     * shouldDelayChildPressedState returns true; it returns false once it reaches a parent that is
     * not a ViewGroup, such as the root of the view hierarchy.
     */
    private boolean isInsideScrollingContainer() {
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }
}
