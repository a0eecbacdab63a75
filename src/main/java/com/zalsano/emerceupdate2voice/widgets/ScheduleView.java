/*
 * Shows a schedule of program items laid out against location titles, which ScheduleRenderer
 * measures and draws, and lets the user drag, fling and pinch-zoom across it. Touch events go to a
 * GestureDetector and a ScaleGestureDetector, which move the shared scroll offsets mOffsetX and
 * mOffsetY, start flings on mScroller and pull or release the four edge glows. setData and
 * onMeasure only store values and raise flags. The next onDraw then re-initializes the renderer,
 * reads the total content size, places the initial position for new data and draws with offsets
 * clamped into range. Nothing is drawn until setData has supplied a non-null item list.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public class ScheduleView extends View {

    private ScheduleRenderer mRenderer;

    /**
     * Handles taps, drags and flings; mGestureDetectorScale handles pinch zoom, and both receive
     * every event in onTouchEvent.
     */
    private GestureDetector mGestureDetectorMain;
    private ScaleGestureDetector mGestureDetectorScale;
    private OverScrollerCompat mScroller;
    private EdgeEffectCompat mEdgeEffectLeft;
    private EdgeEffectCompat mEdgeEffectRight;
    private EdgeEffectCompat mEdgeEffectTop;
    private EdgeEffectCompat mEdgeEffectBottom;
    /**
     * Sign of the last fling velocity on this axis: 1 for positive, -1 otherwise, so a zero
     * velocity also gives -1; computeScroll reads it to choose which glow absorbs.
     */
    private int mScrollDirectionX;
    private int mScrollDirectionY;

    /**
     * Scroll position in content pixels. During a drag it can leave the range 0 to mTotalWidth -
     * getMeasuredWidth(), so readers clamp it through getOffsetXInsideOfBounds.
     */
    private int mOffsetX;
    private int mOffsetY;

    /**
     * Last measured size from the measure spec, used as the scrollbar extent and passed to the
     * renderer as the visible area.
     */
    private int mCanvasWidth;
    private int mCanvasHeight;

    /**
     * Not final because setInitialNumHoursOnScreen lowers it when the requested starting zoom
     * would fall below it.
     */
    private float SCALE_LIMIT_LOWER = 0.25f;
    private final float SCALE_LIMIT_UPPER = 1f;

    // extra settings
    private Date mDate;
    private String timeZone;
    private List<ProgramModel> mScheduleItems;
    private List<LocationModel> mLocationTitles;
    private Date mInitialFocus;
    private boolean mPlaceFocusCenter;

    /**
     * Set when a glow is pulled or absorbs, so a fling that overshoots fires the same glow only
     * once; cleared by releaseEdgeEffects.
     */
    private boolean isEdgeEffectLeftActive = false;
    private boolean isEdgeEffectRightActive = false;
    private boolean isEdgeEffectTopActive = false;
    private boolean isEdgeEffectBottomActive = false;
    /**
     * Tells the next onDraw to re-initialize the renderer after a size, scale or data change.
     */
    private boolean isMeasurementChanged = false;
    /**
     * Tells the next onDraw to move to the renderer's initial offsets, which only happens after
     * setData.
     */
    private boolean isNewData = false;

    /**
     * Content size from the renderer, starting at 1 until the first onDraw. Until then the bounds
     * helpers always return 0, because 1 minus the view size is at most 0.
     */
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    /**
     * Zoom level, clamped to SCALE_LIMIT_LOWER..SCALE_LIMIT_UPPER by onScale;
     * setInitialNumHoursOnScreen sets it to 1 / hours, so 1 matches the upper limit.
     */
    private float mScaleFactor = 1;

    private OnItemClickListener mOnItemClickListener;

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRenderer = new ScheduleRenderer(context);

        mGestureDetectorMain = new GestureDetector(context, mOnMainGestureListener);
        mGestureDetectorScale = new ScaleGestureDetector(context, mOnScaleGestureListener);
        mScroller = new OverScrollerCompat(context);
        mEdgeEffectLeft = new EdgeEffectCompat(context);
        mEdgeEffectRight = new EdgeEffectCompat(context);
        mEdgeEffectTop = new EdgeEffectCompat(context);
        mEdgeEffectBottom = new EdgeEffectCompat(context);

        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // scrollbars of a custom view need the hidden initializeScrollbars call
        TypedArray a = context.obtainStyledAttributes(R.styleable.ScheduleView);
        // The three checked reflection failures are only printed, so construction goes on and the
        // TypedArray is still recycled afterwards.
        try {
            final Method m1 = View.class.getDeclaredMethod("initializeScrollbars", (Class[]) new Class<?>[] { TypedArray.class } );
            if (m1 != null) {
                m1.invoke(this, (Object[]) new Object[] { a } );
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        a.recycle();

        // Renders this view in a software layer, so the canvases given to draw and onDraw are not
        // hardware-accelerated.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private GestureDetector.OnGestureListener mOnMainGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            releaseEdgeEffects();
            mScroller.forceFinished(true);
            // Titles are hit-tested with the raw x because they do not shift horizontally; items
            // use both scroll offsets. Either hit repaints to show touch feedback.
            if (mRenderer.touchTitle((int) e.getX(), mOffsetY + (int) e.getY())){
                invalidate();
            }
            if (mRenderer.touchItem(mOffsetX + (int) e.getX(), mOffsetY + (int) e.getY())){
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any highlight from onDown is cleared as soon as the finger moves.
            resetTouchFeedback();
            // Offsets are accumulated without clamping. For example, offset 10 and distanceX -30
            // give -20, which activates the left glow while onDraw still draws at 0. ACTION_UP
            // clamps the value back.
            mOffsetX += distanceX;
            mOffsetY += distanceY;
            if (mOffsetX < 0) {
                mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectLeftActive = true;
            }
            if (mOffsetX > mTotalWidth - getMeasuredWidth()) {
                mEdgeEffectRight.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectRightActive = true;
            }
            if (mOffsetY < 0) {
                mEdgeEffectTop.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectTopActive = true;
            }
            if (mOffsetY > mTotalHeight - getMeasuredHeight()) {
                mEdgeEffectBottom.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectBottomActive = true;
            }
            // awakenScrollBars returns true when it has already scheduled a redraw, so invalidate
            // is only needed otherwise.
            if (!awakenScrollBars()) {
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnItemClickListener != null){
                // Only positive ids count as hits. The id must also be present in mScheduleItems
                // before the listener hears of it, so both lists must have been set once a
                // listener exists.
                int itemId = mRenderer.getItemId((int) e.getX() + mOffsetX, (int) e.getY() + mOffsetY);
                if (itemId > 0) {
                    for (ProgramModel model : mScheduleItems) {
                        if (model.getId() == itemId) {
                            mOnItemClickListener.onItemClicked(itemId);
                            break;
                        }
                    }
                }
                // Checked even after an item hit, so one tap can report both an item and a title.
                // Titles marked fictive are never reported.
                itemId = mRenderer.getTitleId((int) e.getX(), (int) e.getY() + mOffsetY);
                if (itemId > 0) {
                    for (LocationModel model : mLocationTitles) {
                        if (model.getId() == itemId && !model.isFictive()) {
                            mOnItemClickListener.onTitleClicked(itemId);
                            break;
                        }
                    }
                }
            }
            releaseEdgeEffects();
            resetTouchFeedback();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            resetTouchFeedback();
            releaseEdgeEffects();
            // The direction is saved for computeScroll, which compares it with the fling's
            // position to pick a glow.
            mScrollDirectionX = velocityX > 0 ? 1 : -1;
            mScrollDirectionY = velocityY > 0 ? 1 : -1;
            // Velocity is negated because dragging content one way moves the offset the other way,
            // the same convention as onScroll's distances. The fling is bounded to 0..content
            // minus view size on each axis.
            mScroller.fling(
                    mOffsetX,
                    mOffsetY,
                    (int) -velocityX,
                    (int) -velocityY,
                    0,
                    mTotalWidth - getMeasuredWidth(),
                    0,
                    mTotalHeight - getMeasuredHeight());
            if (!awakenScrollBars()) {
                ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
            }
            return true;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactorOld = mScaleFactor;
            // The result is clamped to the scale limits before the offsets are rescaled, so the
            // ratio used is the one actually applied.
            mScaleFactor *= detector.getScaleFactor();
            if (mScaleFactor < SCALE_LIMIT_LOWER) {
                mScaleFactor = SCALE_LIMIT_LOWER;
            }
            if (mScaleFactor > SCALE_LIMIT_UPPER) {
                mScaleFactor = SCALE_LIMIT_UPPER;
            }
            // Offsets scale by the same ratio as the content, keeping the point at the top-left
            // corner in place. For example, offset 400 with the scale going from 0.5 to 0.25
            // becomes 200.
            mOffsetX = Math.round(mOffsetX * mScaleFactor / scaleFactorOld);
            mOffsetY = Math.round(mOffsetY * mScaleFactor / scaleFactorOld);
            // The renderer is re-laid-out at the new scale on the next onDraw.
            isMeasurementChanged = true;
            ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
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
     * Repaints only when the renderer reports that a highlight was actually cleared.
     */
    private void resetTouchFeedback() {
        if (mRenderer.releaseTouch()){
            invalidate();
        }
    }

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
     * These six overrides feed the View scrollbars. Content size, visible size and a clamped
     * offset keep the thumb inside its track during an overscroll.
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
        return mTotalWidth;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mTotalHeight;
    }

    /**
     * Zero or negative values are ignored. For example, 8 hours gives a scale of 0.125, below
     * 0.25, so the lower limit drops to 0.125 and pinching can still reach it. No re-layout is
     * flagged here, so this should be called before setData or a size change.
     */
    public void setInitialNumHoursOnScreen(int numberOfHours){
        if (numberOfHours > 0) {
            mScaleFactor = 1.0f / numberOfHours;
            if (mScaleFactor < SCALE_LIMIT_LOWER) {
                SCALE_LIMIT_LOWER = mScaleFactor;
            }
        }
    }

    /**
     * Stores the lists as given and flags both a re-layout and a jump to the renderer's initial
     * position. The work runs on the next onDraw, not here.
     */
    public void setData(Date date, List<LocationModel> locationTitles, List<ProgramModel> scheduleItems, Date initialFocusTime, boolean placeInMiddle, String tz){
        mDate = date;
        timeZone = tz;
        mInitialFocus = initialFocusTime;
        mPlaceFocusCenter = placeInMiddle;
        mScheduleItems = scheduleItems;
        mLocationTitles = locationTitles;
        isNewData = true;
        isMeasurementChanged = true;
        invalidate();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // On release or cancel, overshooting offsets snap back into range before the detectors see
        // the event, and feedback and glows are cleared.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL) {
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

        // The non-short-circuit |= lets the view, the gesture detector and the scale detector each
        // receive every event; any one of them handling it marks the event consumed.
        boolean retValue = super.onTouchEvent(event);
        retValue |= mGestureDetectorMain.onTouchEvent(event);
        retValue |= mGestureDetectorScale.onTouchEvent(event);
        return retValue;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean needsInvalidate = false;
        // Follows the fling. While it is overscrolled, the else-if chain feeds at most one glow
        // per frame, and the active flags stop a glow from absorbing twice in one fling.
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
            if (mScroller.isOverScrolled()) {
                if (mOffsetX > 0
                        && mScrollDirectionX > 0
                        && !isEdgeEffectLeftActive) {
                    mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    isEdgeEffectLeftActive = true;
                    needsInvalidate = true;
                } else if (mOffsetX < mTotalWidth - getMeasuredWidth()
                        && mScrollDirectionX < 0
                        && !isEdgeEffectRightActive) {
                    mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    isEdgeEffectRightActive = true;
                    needsInvalidate = true;
                } else if (mOffsetY > 0
                        && mScrollDirectionY > 0
                        && !isEdgeEffectTopActive) {
                    mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                    isEdgeEffectTopActive = true;
                    needsInvalidate = true;
                } else if (mOffsetY < mTotalHeight - getMeasuredHeight()
                        && mScrollDirectionY < 0
                        && !isEdgeEffectBottomActive) {
                    mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                    isEdgeEffectBottomActive = true;
                    needsInvalidate = true;
                }
            }
        }
        // Keeps requesting frames until the fling ends, since nothing else would call this method
        // again.
        if (!mScroller.isFinished()) {
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private int getCurrentVelocity() {
        return (int) mScroller.getCurrVelocity();
    }

    /**
     * Checks the upper bound first and the lower bound second, so content narrower than the view
     * gives 0. For example, total 500 and width 800 give a maximum of -300, which then becomes 0.
     */
    private int getOffsetXInsideOfBounds() {
        int offsetX = mOffsetX;
        if (offsetX > mTotalWidth - getMeasuredWidth()) offsetX = mTotalWidth - getMeasuredWidth();
        if (offsetX < 0) offsetX = 0;
        return offsetX;
    }

    private int getOffsetYInsideOfBounds() {
        int offsetY = mOffsetY;
        if (offsetY > mTotalHeight - getMeasuredHeight()) offsetY = mTotalHeight - getMeasuredHeight();
        if (offsetY < 0) offsetY = 0;
        return offsetY;
    }

    /**
     * Takes the spec sizes whatever their mode, and flags a re-layout only when the size has
     * actually changed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width != mCanvasWidth || height != mCanvasHeight) {
            mCanvasWidth = width;
            mCanvasHeight = height;
            isMeasurementChanged = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas) {
        // Glows are drawn after the content so they sit on top. Each is rotated and translated so
        // its edge lines up with the matching side of the view.
        super.draw(canvas);
        final int overScrollMode = getOverScrollMode();
        boolean needsInvalidate = false;
        if (overScrollMode == ViewCompat.OVER_SCROLL_ALWAYS ||
                (overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS)) {
            if (!mEdgeEffectLeft.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();
                canvas.rotate(270);
                final int translateX = -height + getPaddingTop();
                canvas.translate(translateX, 0);
                mEdgeEffectLeft.setSize(height, width);
                needsInvalidate |= mEdgeEffectLeft.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectRight.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                canvas.rotate(90);
                final int translateX = -getPaddingTop();
                canvas.translate(translateX, -width);
                mEdgeEffectRight.setSize(height, width);
                needsInvalidate |= mEdgeEffectRight.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectTop.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();
                canvas.rotate(0);
                // The top glow is moved down by the renderer's top cap size, so it appears below
                // that strip rather than at the very top of the view.
                final int translateY = mRenderer.getCapSizeTop();
                canvas.translate(getPaddingLeft(), translateY);
                mEdgeEffectTop.setSize(width, height);
                needsInvalidate |= mEdgeEffectTop.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectBottom.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();
                canvas.rotate(180);
                final int translateX = -width - getPaddingLeft();
                final int translateY = -height;
                canvas.translate(translateX, translateY);
                mEdgeEffectBottom.setSize(width, height);
                needsInvalidate |= mEdgeEffectBottom.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        } else {
            // When over-scrolling is disabled, any running glow is ended at once instead of
            // animating.
            mEdgeEffectLeft.finish();
            mEdgeEffectRight.finish();
            mEdgeEffectTop.finish();
            mEdgeEffectBottom.finish();
        }
        // A glow that is still animating needs another frame.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing can be laid out before setData has supplied items.
        if (mScheduleItems == null) {
            return;
        }

        if (isMeasurementChanged) {
            isMeasurementChanged = false;
            // Re-lays out everything at the current width and scale, then takes the new content
            // size for all the bounds checks.
            mRenderer.initialize(mDate, mLocationTitles, mScheduleItems, getMeasuredWidth(), mScaleFactor, mInitialFocus, mPlaceFocusCenter, timeZone);
            mTotalWidth = mRenderer.getWidth();
            mTotalHeight = mRenderer.getHeight();
            if (isNewData) {
                // set the initial position of the screen
                mOffsetY = mRenderer.getInitialOffsetY();
                mOffsetY = getOffsetYInsideOfBounds();
                mOffsetX = mRenderer.getInitialOffsetX();
                mOffsetX = getOffsetXInsideOfBounds();
            }
            isNewData = false;
        }

        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
        }

        // A fling that has passed an edge hands its current velocity to the glow on the first edge
        // found out of range.
        if (mScroller.isOverScrolled()) {
            if (mOffsetX < 0) {
                mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
            } else if (mOffsetX > mTotalWidth - getMeasuredWidth()) {
                mEdgeEffectRight.onAbsorb(getCurrentVelocity());
            } else if (mOffsetY < 0) {
                mEdgeEffectTop.onAbsorb(getCurrentVelocity());
            } else if (mOffsetY > mTotalHeight - getMeasuredHeight()) {
                mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
            }
        }

        // Drawing always uses clamped offsets, while the raw fields keep the overshoot so the
        // glows and the snap-back still work.
        int offsetX = getOffsetXInsideOfBounds();
        int offsetY = getOffsetYInsideOfBounds();

        mRenderer.draw(canvas, mCanvasWidth, mCanvasHeight, offsetX, offsetY);

        // Keeps frames coming while a fling runs, since onDraw is what advances the offsets.
        if (!mScroller.isFinished()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    public interface OnItemClickListener{
        /**
         * Receives the id of a tapped ProgramModel.
         */
        public void onItemClicked(int id);
        /**
         * Receives the id of a tapped LocationModel that is not fictive.
         */
        public void onTitleClicked(int whom);
    }

}
