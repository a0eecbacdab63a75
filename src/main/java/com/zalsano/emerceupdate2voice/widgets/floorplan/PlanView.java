/*
 * Displays a floor-plan bitmap with clickable items as a view that can be panned, pinch-zoomed and
 * flung, and reports taps on items to a listener. Drawing is delegated to PlanRenderer, which
 * receives the items and bitmap in onDraw after setData, clear or a size change, and supplies the
 * unscaled content size and zoom limits. Touch input goes to a GestureDetector for down, scroll,
 * tap and fling, and to a ScaleGestureDetector for pinch. Both change the shared offset and scale
 * fields, which onDraw clamps before translating and scaling the canvas. An OverScrollerCompat
 * drives flings through computeScroll, and four EdgeEffectCompat glows are pulled or absorbed at
 * the content edges and painted over the content in draw.
 */
package com.zalsano.emerceupdate2voice.widgets.floorplan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.widgets.OverScrollerCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Offsets are kept in scaled screen pixels measured from the content's top-left corner, while the
 * renderer works in unscaled content units.
 */
public class PlanView extends View {

    private GestureDetector mGestureDetectorMain;
    private ScaleGestureDetector mGestureDetectorScale;
    private OverScrollerCompat mScroller;
    private EdgeEffectCompat mEdgeEffectLeft;
    private EdgeEffectCompat mEdgeEffectRight;
    private EdgeEffectCompat mEdgeEffectTop;
    private EdgeEffectCompat mEdgeEffectBottom;

    /**
     * Set when a glow on that edge has been pulled or has absorbed a fling, so computeScroll and
     * onDraw absorb at most once per edge; releaseEdgeEffects clears all four.
     */
    private boolean isEdgeEffectLeftActive = false;
    private boolean isEdgeEffectRightActive = false;
    private boolean isEdgeEffectTopActive = false;
    private boolean isEdgeEffectBottomActive = false;


    /**
     * Tells onDraw to re-initialize the renderer; set by setData, by clear when something was
     * removed, and by onMeasure when the size changes.
     */
    private boolean isMeasurementChanged = false;

    private List<PlanItem> mItems; // Plan items to draw
    private Bitmap mBitmap; // Background picture
    private PlanRenderer mRenderer;

    private int mCanvasWidth; // View dimensions from the last measure pass
    private int mCanvasHeight;

    private int mScrollDirectionX; // Fling direction, used to decide which edge effect should absorb the fling
    private int mScrollDirectionY;

    /**
     * Replaced with the renderer's values in onDraw; until then the content is treated as 1 by 1.
     */
    private int mTotalWidth = 1;  // All components are scaled relatively to this sizes: canvas, items and their clickable areas, bitmap
    private int mTotalHeight = 1;
    /**
     * Current zoom; reset to the renderer's lower limit on each re-initialization and kept within
     * the renderer's limits by onScale.
     */
    private float mScaleFactor = 1f;
    private int mOffsetX; // Position of the Canvas inside the PlanView
    private int mOffsetY; // Initially centered on the floor plan by X and Y

    private OnItemClickListener mListener; // Callback interface

    public PlanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initializing all the tools for View:
        mGestureDetectorMain = new GestureDetector(context, mOnMainGestureListener);
        mGestureDetectorScale = new ScaleGestureDetector(context, mOnScaleGestureListener);
        mScroller = new OverScrollerCompat(context);
        mEdgeEffectLeft = new EdgeEffectCompat(context);
        mEdgeEffectRight = new EdgeEffectCompat(context);
        mEdgeEffectTop = new EdgeEffectCompat(context);
        mEdgeEffectBottom = new EdgeEffectCompat(context);

        // Initializing Renderer:
        mRenderer = new PlanRenderer(this);

        // Turning on scrollbars:
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // Initializing scrollbars with the same style as ScheduleView's:
        TypedArray ta = context.obtainStyledAttributes(R.styleable.ScheduleView);
        // The styled attributes are passed to View's initializeScrollbars, which is looked up by
        // reflection; if lookup or invocation fails, the exception is only printed and the view is
        // still created, and the TypedArray is recycled in every case.
        try {
            Method m = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            if (m != null) {
                m.invoke(this, ta);
            }
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        ta.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The renderer's blinker runs only while the view is attached; the detach override stops
        // it again.
        mRenderer.startBlinker();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRenderer.stopBlinker();
    }

    /**
     * Lets a host pause and resume blinking without detaching the view; both calls go straight to
     * the renderer.
     */
    public void pauseBlinking() {
        mRenderer.pauseBlinking();
    }

    public void resumeBlinking() {
        mRenderer.resumeBlinking();
    }

    /**
     * Stores the list and bitmap by reference. The renderer only receives them on the next onDraw,
     * when the flag set here makes it re-initialize and recenter the view at minimum zoom.
     */
    public void setData(List<PlanItem> items, Bitmap bitmap) {
        mItems = items;
        mBitmap = bitmap;
        isMeasurementChanged = true;
        invalidate();
    }

    /**
     * Empties the stored list in place, which also empties the list the caller passed to setData,
     * and recycles the bitmap only after the renderer drops its own reference. A redraw is
     * requested only if something was present; with no bitmap, onDraw then draws nothing.
     */
    public void clear() {
        boolean toClear = false;
        if (mItems != null) {
            mItems.clear();
            toClear = true;
        }
        if (mBitmap != null) {
            mRenderer.clearBitmap();
            mBitmap.recycle();
            mBitmap = null;
            toClear = true;
        }
        if (toClear) {
            isMeasurementChanged = true;
            invalidate();
        }
    }

    /**
     * True only when both values are set; after clear the list is still non-null but the bitmap is
     * null, so this returns false.
     */
    public boolean isDataSet() {
        return mItems != null && mBitmap != null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    void invalidateForBlink(long delay) {
        invalidate(); // The whole view is redrawn on every blink
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are compared, so a change of mode with equal sizes does not trigger
        // re-initialization; the measured dimension itself is left to View's default handling.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (measuredWidth != mCanvasWidth || measuredHeight != mCanvasHeight) {
            mCanvasWidth = measuredWidth;
            mCanvasHeight = measuredHeight;
            isMeasurementChanged = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lift and cancel both snap the stored offsets back inside the content bounds, so an
        // overscrolled drag ends at the edge. They also drop the glows and any touch highlight
        // before the detectors see the event.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL){
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();
            releaseEdgeEffects();
            resetTouchFeedback();
            ViewCompat.postInvalidateOnAnimation(this);
        }
        if (action == MotionEvent.ACTION_UP) {
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();
            releaseEdgeEffects();
            resetTouchFeedback();
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // The compound OR evaluates each call, so the framework and both detectors always receive
        // every event, whatever the earlier results were.
        boolean retVal = super.onTouchEvent(event);
        retVal |= mGestureDetectorMain.onTouchEvent(event);
        retVal |= mGestureDetectorScale.onTouchEvent(event);
        return retVal;
    }

    private void resetTouchFeedback() {
        // releaseTouch reports whether a highlight was removed, so a redraw happens only when
        // something visibly changed.
        if (mRenderer.releaseTouch())
            invalidate();
    }

    /**
     * Clears the once-per-edge flags and lets each glow fade out.
     */
    private void releaseEdgeEffects() {
        isEdgeEffectLeftActive = false;
        isEdgeEffectRightActive = false;
        isEdgeEffectTopActive = false;
        isEdgeEffectBottomActive = false;
        mEdgeEffectLeft.onRelease();
        mEdgeEffectRight.onRelease();
        mEdgeEffectTop.onRelease();
        mEdgeEffectBottom.onRelease();
    }

    /**
     * These overrides feed the framework scrollbars: the extent is the viewport, the range is the
     * scaled content size, and the offset is the clamped position. For example, content 1000 px
     * wide at scale 1.5 gives a range of 1500.
     */
    @Override
    protected int computeHorizontalScrollExtent() {
        return mCanvasWidth;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mCanvasHeight;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getOffsetXInsideOfBounds();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getOffsetYInsideOfBounds();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.round(mTotalWidth * mScaleFactor);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(mTotalHeight * mScaleFactor);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean needsInvalidate = false;
        // The framework calls this while drawing; it copies the fling position into the offsets
        // before checking the edges.
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
            // Each edge absorbs the fling velocity at most once per fling; the active flags stop
            // it from re-absorbing on every animation frame. The fling is clamped to [0, max]
            // (no overscroll distance), so the edge is reached at exactly 0 or max.
            if (mScroller.isOverScrolled()) {
                if (mOffsetX <= 0 && mScrollDirectionX > 0 && !isEdgeEffectLeftActive) {
                    mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    isEdgeEffectLeftActive = true;
                    needsInvalidate = true;
                } else if (mOffsetX >= Math.round(mTotalWidth * mScaleFactor - this.getMeasuredWidth()) && mScrollDirectionX < 0 && !isEdgeEffectRightActive) {
                    mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    isEdgeEffectRightActive = true;
                    needsInvalidate = true;
                } else if (mOffsetY <= 0 && mScrollDirectionY > 0 && !isEdgeEffectTopActive) {
                    mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                    isEdgeEffectTopActive = true;
                    needsInvalidate = true;
                } else if (mOffsetY >= Math.round(mTotalHeight * mScaleFactor - this.getMeasuredHeight()) && mScrollDirectionY < 0 && !isEdgeEffectBottomActive) {
                    mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                    isEdgeEffectBottomActive = true;
                    needsInvalidate = true;
                }
            }
        }
        // Keeps requesting frames until the fling finishes, even when no edge absorbed anything on
        // this frame.
        if (!mScroller.isFinished())
            needsInvalidate = true;
        if (needsInvalidate)
            ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Truncates the scroller's float velocity to the int that onAbsorb takes.
     */
    private int getCurrentVelocity() {
        return (int) mScroller.getCurrVelocity();
    }

    /**
     * Clamps the offset to the range from 0 to scaled width minus view width. Example: width 1000
     * at scale 1.5 in a 600 px view allows 0 to 900, so 1000 becomes 900. When the scaled content
     * is narrower than the view, the result is minus half the gap: 500 px of content in a 600 px
     * view gives −50, which onDraw's translate turns into a 50 px margin on each side.
     */
    private int getOffsetXInsideOfBounds() {
        int res = mOffsetX;
        if (res > (mTotalWidth * mScaleFactor) - this.getMeasuredWidth())
            res = Math.round(mTotalWidth * mScaleFactor - this.getMeasuredWidth());
        if (res < 0)
            res = 0;
        // Next, we make all the contents align to center if canvas' scaled size less than viewport size:
        if (this.getMeasuredWidth() > mTotalWidth * mScaleFactor)
            res = Math.round((mTotalWidth * mScaleFactor - this.getMeasuredWidth()) / 2.0f);
        return res;
    }

    /**
     * Applies the same rule vertically, with heights in place of widths.
     */
    private int getOffsetYInsideOfBounds() {
        int res = mOffsetY;
        if (res > (mTotalHeight * mScaleFactor) - this.getMeasuredHeight())
            res = Math.round(mTotalHeight * mScaleFactor - this.getMeasuredHeight());
        if (res < 0)
            res = 0;
        // Next, we make all the contents align to center if canvas' scaled size less than viewport size:
        if (this.getMeasuredHeight() > mTotalHeight * mScaleFactor)
            res = Math.round((mTotalHeight * mScaleFactor - this.getMeasuredHeight()) / 2.0f);
        return res;
    }

    @Override
    public void draw(Canvas canvas) {
        // The glows are painted after super.draw, so they sit over the content and the scrollbars.
        super.draw(canvas);
        boolean needsInvalidate = false;
        int overscrollMode = getOverScrollMode();
        // Each glow draws along the top of its canvas, so the canvas is rotated and translated to
        // place it on the matching edge; the save and restoreToCount pair keeps those transforms
        // from reaching the next glow.
        if (overscrollMode == OVER_SCROLL_ALWAYS || (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS)) {
            if (!mEdgeEffectLeft.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();

                // Rotating by 270 degrees and shifting by the padded height lays the glow along
                // the left edge, which is why its size is given as height by width.
                canvas.rotate(270);
                canvas.translate(-height + getPaddingTop(), 0);
                mEdgeEffectLeft.setSize(height, width);
                needsInvalidate |= mEdgeEffectLeft.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectRight.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -width);
                mEdgeEffectRight.setSize(height, width);
                needsInvalidate |= mEdgeEffectRight.draw(canvas);

                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectTop.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                canvas.rotate(0);
                canvas.translate(getPaddingLeft(), 0);
                mEdgeEffectTop.setSize(width, height);
                needsInvalidate |= mEdgeEffectTop.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectBottom.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                canvas.rotate(180);
                canvas.translate(-width - getPaddingLeft(), -height);
                mEdgeEffectBottom.setSize(width, height);
                needsInvalidate |= mEdgeEffectBottom.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        } else {
            // With overscroll disabled, the glows are stopped at once rather than left to fade.
            mEdgeEffectLeft.finish();
            mEdgeEffectRight.finish();
            mEdgeEffectTop.finish();
            mEdgeEffectBottom.finish();
        }
        // An edge effect's draw returns true while it is still animating, so another frame is
        // posted.
        if (needsInvalidate)
            ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }

        // This block runs only after new data, clear or a size change. The renderer is given the
        // current measured size and reports the unscaled content size and zoom limits; the view
        // then restarts at minimum zoom, centred. Example: content 1000 wide at scale 0.8 in a 600
        // px view gives an offset of round((800 − 600) / 2) = 100.
        if (isMeasurementChanged) {
            isMeasurementChanged = false;
            // Re-initializing renderer with real view width/height on the very first draw after resizing:
            mRenderer.initialize(mItems, mBitmap, getMeasuredWidth(), getMeasuredHeight());
            // Get the total real size of canvas from Renderer:
            mTotalWidth = mRenderer.getWidth();
            mTotalHeight = mRenderer.getHeight();
            mScaleFactor = mRenderer.getScaleLimitLower();
            // Center the view relatively to canvas dimensions:
            mOffsetX = Math.round((mTotalWidth * mScaleFactor - getMeasuredWidth()) / 2.0f);
            mOffsetY = Math.round((mTotalHeight * mScaleFactor - getMeasuredHeight()) / 2.0f);
        }

        // Also copies the current fling position, so this frame draws wherever the scroller is
        // now.
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
        }
        // Unlike computeScroll, these checks use strict bounds and ignore the fling direction; the
        // active flags still limit each edge to a single absorb.
        if (mScroller.isOverScrolled()) {
            if (mOffsetX < 0 && !isEdgeEffectLeftActive) {
                mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                isEdgeEffectLeftActive = true;
            } else if (mOffsetX > (mTotalWidth * mScaleFactor) - getMeasuredWidth() && !isEdgeEffectRightActive) {
                mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                isEdgeEffectRightActive = true;
            } else if (mOffsetY < 0 && !isEdgeEffectTopActive) {
                mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                isEdgeEffectTopActive = true;
            } else if (mOffsetY > (mTotalHeight * mScaleFactor) - getMeasuredHeight() && !isEdgeEffectBottomActive) {
                mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                isEdgeEffectBottomActive = true;
            }
        }

        // Prevent offsets run out of canvas bounds:
        int offsetX = getOffsetXInsideOfBounds();
        int offsetY = getOffsetYInsideOfBounds();
        canvas.save();
        // Moving and scaling the canvas regarding to original offsets (keeping original touch coordinates)
        canvas.translate(-offsetX, -offsetY);
        canvas.scale(mScaleFactor, mScaleFactor);

        // Let Renderer do its work - draw!
        mRenderer.draw(canvas);
        canvas.restore();
    }


    private android.view.GestureDetector.OnGestureListener mOnMainGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling and fades the glows before hit-testing.
            releaseEdgeEffects();
            mScroller.forceFinished(true);

            // Give touch feedback on the item under the finger right away:
            if (mRenderer.touchItem(Math.round((mOffsetX + e.getX()) / mScaleFactor), Math.round((mOffsetY + e.getY()) / mScaleFactor)))
                invalidate();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous position minus the current one, so dragging left moves the
            // offset right. The stored offset may pass the bounds here; it is only clamped when
            // drawing and when the finger lifts.
            resetTouchFeedback();
            mOffsetX += distanceX;
            mOffsetY += distanceY;

            // Each axis that is out of bounds pulls its glow by the drag distance taken as a
            // fraction of the view size.
            if (mOffsetX < 0) {
                mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectLeftActive = true;
            }
            if (mOffsetX > (mTotalWidth * mScaleFactor) - getMeasuredWidth()) {
                mEdgeEffectRight.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectRightActive = true;
            }
            if (mOffsetY < 0) {
                mEdgeEffectTop.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectTopActive = true;
            }
            if (mOffsetY > (mTotalHeight * mScaleFactor) - getMeasuredHeight()) {
                mEdgeEffectBottom.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectBottomActive = true;
            }

            // awakenScrollBars invalidates by itself when it shows the scrollbars; otherwise a
            // redraw is requested directly.
            if (!awakenScrollBars())
                invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Hit-tests in unscaled content coordinates, as onDown does; nothing is reported when
            // no item is hit or no listener is set.
            long[] clickedItem = mRenderer.getItemAt(Math.round((mOffsetX + e.getX()) / mScaleFactor), Math.round((mOffsetY + e.getY()) / mScaleFactor));

            if (clickedItem != null)
                if (mListener != null)
                    mListener.onItemClicked(clickedItem[0], clickedItem[1]);

            releaseEdgeEffects();
            resetTouchFeedback();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            resetTouchFeedback();
            releaseEdgeEffects();

            // A positive velocity moves the offset toward zero; computeScroll uses these signs to
            // decide which edge absorbs the fling.
            mScrollDirectionX = velocityX > 0 ? 1 : -1;
            mScrollDirectionY = velocityY > 0 ? 1 : -1;
            // The velocities are negated because the offset moves opposite to the finger.
            mScroller.fling(mOffsetX, mOffsetY, (int) -velocityX, (int) -velocityY, 0, Math.round(mTotalWidth * mScaleFactor - getMeasuredWidth()), 0, Math.round(mTotalHeight * mScaleFactor - getMeasuredHeight()));

            if (!awakenScrollBars())
                ViewCompat.postInvalidateOnAnimation(PlanView.this);

            return true;
        }
    };


    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldScaleFactor = mScaleFactor;
            // Multiplies in the detector's per-event ratio, then clamps the result to the
            // renderer's limits.
            mScaleFactor *= detector.getScaleFactor();

            if (mScaleFactor < mRenderer.getScaleLimitLower())
                mScaleFactor = mRenderer.getScaleLimitLower();
            if (mScaleFactor > mRenderer.getScaleLimitUpper())
                mScaleFactor = mRenderer.getScaleLimitUpper();

            // Shifts each offset by half of how much the scaled content grew, so the content
            // expands about equally on both sides; width 1000 going from scale 1.0 to 1.2 adds
            // 100. The offsets are not clamped here; drawing clamps them.
            mOffsetX = Math.round(mOffsetX + (mTotalWidth * (mScaleFactor - oldScaleFactor) / 2f));
            mOffsetY = Math.round(mOffsetY + (mTotalHeight * (mScaleFactor - oldScaleFactor) / 2f));

            ViewCompat.postInvalidateOnAnimation(PlanView.this);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };

    /**
     * Plain data holder for one plan shape; its setters store values, including the coordinate
     * list, by reference and without checks.
     */
    public static class PlanItem {
        public static final int SHAPE_RECTANGLE = 1;
        public static final int SHAPE_POLYGON = 2;
        public static final int SHAPE_CIRCLE = 3;

        public PlanItem() {
        }

        private long generatedId;
        private long locationId;
        private long floorId;
        private boolean isSelected;
        private int shapeTypeId;
        private List<PointF> shapeCoords;

        public long getGeneratedId() {
            return generatedId;
        }

        public void setGeneratedId(long generatedId) {
            this.generatedId = generatedId;
        }

        public long getLocationId() {
            return locationId;
        }

        public void setLocationId(long locationId) {
            this.locationId = locationId;
        }

        public long getFloorId() {
            return floorId;
        }

        public void setFloorId(long floorId) {
            this.floorId = floorId;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public int getShapeTypeId() {
            return shapeTypeId;
        }

        public void setShapeTypeId(int shapeTypeId) {
            this.shapeTypeId = shapeTypeId;
        }

        public List<PointF> getShapeCoords() {
            return shapeCoords;
        }

        public void setShapeCoords(List<PointF> shapeCoords) {
            this.shapeCoords = shapeCoords;
        }
    }

    /**
     * Receives the first and second values of the array the renderer returns for a tapped point,
     * in that order.
     */
    public interface OnItemClickListener {
        void onItemClicked(long floorId, long locationId);
    }
}
