/*
 * Button that draws one left drawable beside its text and centers the pair, instead of pinning the
 * drawable to the edge. The compound drawable setters are intercepted so only the left drawable is
 * kept and the base TextView never receives any; onDraw then shifts the text and paints the
 * drawable itself, and onMeasure grows the height to fit it. Drawables come from XML through
 * initAttrs or from code. Every constructor also clears the text transformation, resets the
 * typeface and, from API 21, removes the state list animator.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

public class DrawableAlignedButton extends AppCompatButton {

    /**
     * The only compound drawable kept; its bounds are set to its intrinsic size when it is stored.
     */
    private Drawable mLeftDrawable;

    public DrawableAlignedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        setTransformationMethod(null);
        setTypeface(Typeface.DEFAULT);
        if (Build.VERSION.SDK_INT >= 21) {
            setStateListAnimator(null);
        }
    }

    public DrawableAlignedButton(final Context context) {
        super(context);
        setTransformationMethod(null);
        setTypeface(Typeface.DEFAULT);
        if (Build.VERSION.SDK_INT >= 21) {
            setStateListAnimator(null);
        }
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        setTransformationMethod(null);
        setTypeface(Typeface.DEFAULT);
        if (Build.VERSION.SDK_INT >= 21) {
            setStateListAnimator(null);
        }
    }

    public Drawable getLeftDrawable() {
        return mLeftDrawable;
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top,
                                                        Drawable right, Drawable bottom) {
        // A null left drawable keeps any earlier one, and top, right and bottom are ignored by
        // both setters.
        if (left == null) {
            return;
        }

        left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        mLeftDrawable = left;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top,
                                     Drawable right, Drawable bottom) {
        if (left == null) {
            return;
        }

        left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        mLeftDrawable = left;
    }

    /**
     * mLeftDrawable may be null here and in onMeasure. If no left drawable was set, for
     * example through the context-only constructor, the button is drawn as a plain button.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mLeftDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        // The text is shifted right by half the drawable width plus half the gap, and the drawable
        // is drawn that far left of where the text began. With width 200, text 80, drawable 24 and
        // gap 8, the text moves from 60 to 76, and the drawable starts at (200 - 80)/2 - 12 - 4 =
        // 44, ending 8 pixels before the text.
        int distance = (int) getResources().getDimension(R.dimen.text_image_distance);
        canvas.save();
        canvas.translate(distance / 2 + mLeftDrawable.getIntrinsicWidth() / 2, 0);
        super.onDraw(canvas);
        canvas.restore();
        canvas.save();
        int x = (int) getPaint().measureText(getText().toString());
        // Vertically the drawable is centered on the full button height, not on the text line.
        canvas.translate((getWidth() - x) / 2 - mLeftDrawable.getIntrinsicWidth() / 2 - distance / 2, (getHeight() - mLeftDrawable.getIntrinsicHeight()) / 2);
        mLeftDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mLeftDrawable == null) {
            return;
        }

        // The height must fit the drawable plus top and bottom padding, since the base measure
        // never saw the drawable; the width stays as measured.
        int height = Math.max(getMeasuredHeight(),
                mLeftDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getMeasuredWidth(), height);
    }


    private void initAttrs(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomButton);

            // Styleable indices are fixed here, with 0 for bottom, 1 left, 2 right and 3 top; -1
            // marks an attribute that was not given.
            final int leftDrawableId = typedArray.getResourceId(1, -1);
            final int rightDrawableId = typedArray.getResourceId(2, -1);
            final int topDrawableId = typedArray.getResourceId(3, -1);
            final int bottomDrawableId = typedArray.getResourceId(0, -1);

            final Drawable leftDrawable = leftDrawableId != -1 ? ViewUtils.getVectorDrawable(context, leftDrawableId) : null;
            final Drawable rightDrawable = rightDrawableId != -1 ? ViewUtils.getVectorDrawable(context, rightDrawableId) : null;
            final Drawable topDrawable = topDrawableId != -1 ? ViewUtils.getVectorDrawable(context, topDrawableId) : null;
            final Drawable bottomDrawable = bottomDrawableId != -1 ? ViewUtils.getVectorDrawable(context, bottomDrawableId) : null;

            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);

            typedArray.recycle();
        }
    }
}
