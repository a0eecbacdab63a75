/*
 * Draws a horizontally scrolling strip of square thumbnails, one per string in the data list, each
 * with a frame; the selected item's frame uses a different colour. Touches pass through a gesture
 * detector, which moves one shared horizontal offset directly while dragging and through an
 * OverScrollerCompat on a fling or a programmatic selection. computeScroll and onDraw read the
 * scroller back into that offset and trigger edge glows when it passes either end. onDraw paints
 * only the visible items and starts an asynchronous load for any item without a drawable. Until
 * its load finishes, such an item shows a rotating placeholder, turned by a posted Runnable.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ImagesListView extends View {

	/**
	 * Within this class the value argument is always passed as null; only the index carries
	 * information.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(int index, String value);
	}

	/**
	 * Milliseconds between placeholder rotation steps, passed to postDelayed in onDraw.
	 */
	private static final int ANIM_DELAY = 10;
	private static final int ANIM_STEP_ROTATION_DEGREES = 5;
	/**
	 * Accumulated placeholder rotation, increased by ANIM_STEP_ROTATION_DEGREES each time
	 * mObjectAnimator runs.
	 */
	private int mAnimationDegrees = 0;
	// Paddings
	private int PADDING_HORZ = 0;
	/**
	 * These three sizes start as density-independent values and are converted to pixels once in
	 * init; with both paddings at zero the items sit edge to edge.
	 */
	private int PADDING_VERT = 0;
	private int FRAME_WIDTH = 3;
	private int COLOR_PRESSED;
	private int COLOR_FRAME_PLAIN;
	private int COLOR_FRAME_SELECTED;
	// Touch feedback
	private boolean isEdgeEffectLeftActive = false;
	/**
	 * Set when an edge glow is pulled or absorbed and cleared by releaseEdgeEffects, so
	 * computeScroll does not absorb again into an edge that is already showing.
	 */
	private boolean isEdgeEffectRightActive = false;
	// Other
	private int mTotalWidth = 1;
	/**
	 * Horizontal scroll position in pixels; it may go negative or past mTotalWidth minus the view
	 * width during drags and flings, so code that needs an in-range position uses
	 * getOffsetXInsideOfBounds. mTotalWidth starts at 1, and setSelection treats 1 as not yet
	 * computed.
	 */
	private int mScrollOffsetX = 0;
	private int mCanvasWidth, mCanvasHeight;
	private int mItemWidth, mItemHeight;
	/**
	 * -1 means no item is selected.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Item under the finger since onDown, drawn with a filled highlight; -1 when none.
	 */
	private int mPressedIndex = -1;
	/**
	 * Set to +1 or -1 by onFling and setSelection; computeScroll only absorbs into the left glow
	 * when it is positive and into the right glow when it is negative.
	 */
	private int mScrollDirectionX;
	/**
	 * Selection requested before the view was measured, retried from onDraw; -1 when none is
	 * pending.
	 */
	private int mIndexToSelect = -1;
	/**
	 * Tells onDraw to recompute mTotalWidth from the item count and item size.
	 */
	private boolean isMeasurementChanged = false;
	// Views / events
	private OverScrollerCompat mScroller;
	private GestureDetectorCompat mGestureDetector;
	private EdgeEffectCompat mEdgeEffectLeft;
	private EdgeEffectCompat mEdgeEffectRight;
	// UI
	private Paint mPaint;
	// Listeners
	private OnSelectionChangedListener mListener = null;
	// Data
	private Drawable ANIM_LOAD_DRAWABLE;
	/**
	 * One string per item, passed as the image source to AsyncImageLoader.
	 */
	List<String> mData;
	/**
	 * Loaded drawable per item, sized to mData by setData; a null slot or empty reference means
	 * the placeholder is drawn.
	 */
	private AtomicReference<Drawable> mImages[];
	/**
	 * Set when a load starts so onDraw does not start a second load for the same item while one is
	 * pending.
	 */
	private boolean[] isImageLoading;
	/**
	 * Views handed to the loader; the load callbacks read each view's tag as an Integer item
	 * index, so every view must be tagged with its position.
	 */
	private ImageView[] mTempImages;

	private Context context;

	public ImagesListView(Context context) {
		super(context);
		init(context);
	}

	public ImagesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImagesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		Resources res = getResources();
		COLOR_PRESSED = res.getColor(R.color.gallery_preview_focused);
		COLOR_FRAME_PLAIN = res.getColor(R.color.gallery_background_drawer);
		COLOR_FRAME_SELECTED = res
				.getColor(R.color.gallery_preview_selected_border);
		ANIM_LOAD_DRAWABLE = getResources()
				.getDrawable(R.drawable.rotate_dialog);

		// DPI fix
		int mDensityDpi = getResources().getDisplayMetrics().densityDpi;
		// Multiplying before dividing keeps integer precision: at 320 dpi, with DENSITY_DEFAULT of
		// 160, FRAME_WIDTH 3 becomes 3 * 320 / 160 = 6 pixels.
		PADDING_HORZ = PADDING_HORZ * mDensityDpi / DisplayMetrics.DENSITY_DEFAULT;
		PADDING_VERT = PADDING_VERT * mDensityDpi / DisplayMetrics.DENSITY_DEFAULT;
		FRAME_WIDTH = FRAME_WIDTH * mDensityDpi / DisplayMetrics.DENSITY_DEFAULT;

		mScroller = new OverScrollerCompat(context);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
		mEdgeEffectLeft = new EdgeEffectCompat(context);
		mEdgeEffectRight = new EdgeEffectCompat(context);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(true);

		// Scrollbars are initialized through the hidden View method
		TypedArray a = context.obtainStyledAttributes(R.styleable.ScheduleView);
		Method initializeScrollbars;
		// The method is looked up by reflection on View and invoked with the styled attributes;
		// any of the three reflection failures is only printed, and the view then continues
		// without it.
		try {
			initializeScrollbars = View.class.getDeclaredMethod(
					"initializeScrollbars", TypedArray.class);
			if (initializeScrollbars != null) {
				initializeScrollbars.invoke(this, a);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		a.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// A drag that ended past either end is clamped back into range here, because onScroll lets
		// the offset run out of bounds.
		if ((action == MotionEvent.ACTION_CANCEL)
				|| (action == MotionEvent.ACTION_UP)) {
			mScrollOffsetX = getOffsetXInsideOfBounds();
			releaseEdgeEffects();
			resetTouchFeedback();
			ViewCompat.postInvalidateOnAnimation(this);
		}

		// The gesture detector only sees events that View's own handling did not consume.
		boolean retVal = super.onTouchEvent(event);
		if (!retVal) {
			retVal = mGestureDetector.onTouchEvent(event);
		}
		return retVal;
	}

	/**
	 * Takes a content x that already includes the scroll offset. With item width 100 and padding
	 * 10 each slot is 120 wide: x = 250 gives index 2 with 10 into the slot and returns 2, while x
	 * = 245 lands in the gap and returns -1. The index is not checked against the data size.
	 */
	private int getItemAt(float x, float y) {
		if ((y <= PADDING_VERT) || (y >= getMeasuredHeight() - PADDING_VERT)) {
			return -1;
		}

		int totalItemWidth = (mItemWidth + 2 * PADDING_HORZ);
		if (totalItemWidth <= 0) {
			return -1;
		}
		int index = (int) x / totalItemWidth;
		float full = x - (index * totalItemWidth);
		if (full < PADDING_HORZ || full > (totalItemWidth - PADDING_HORZ)) {
			return -1;
		}
		return index;
	}

	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Stopping a running fling lets the finger grab the strip; returning true keeps the
			// rest of the gesture coming to this view.
			releaseEdgeEffects();
			mScroller.forceFinished(true);

			int itemIndex = getItemAt(e.getX() + mScrollOffsetX, e.getY());
			if (itemIndex > -1) {
				mPressedIndex = itemIndex;
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			resetTouchFeedback();
			// distanceX is positive when the finger moves left, so the offset grows. It is not
			// clamped; past either end the overshoot is fed to the matching glow as a fraction of
			// the view width.
			mScrollOffsetX += distanceX;
			if (mScrollOffsetX < 0) {
				mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth());
				isEdgeEffectLeftActive = true;
			}
			if (mScrollOffsetX > mTotalWidth - getMeasuredWidth()) {
				mEdgeEffectRight.onPull(distanceX / getMeasuredWidth());
				isEdgeEffectRightActive = true;
			}
			// awakenScrollBars invalidates by itself when it starts the scrollbar fade, so
			// invalidate is only needed when it returns false.
			if (!awakenScrollBars()) {
				invalidate();
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			releaseEdgeEffects();
			resetTouchFeedback();
		}

		// A tap outside any item or past the data only clears feedback. Otherwise the listener is
		// notified even when the tapped item is already selected; setSelection then returns early
		// for that case.
		public boolean onSingleTapUp(MotionEvent e) {
			int index = getItemAt(e.getX() + mScrollOffsetX, e.getY());
			if (mData == null || index <= -1 || index >= mData.size()) {
				releaseEdgeEffects();
				resetTouchFeedback();

				return true;
			}

			if (mListener != null) {
				mListener.onSelectionChanged(index, null);
			}
			setSelection(index);
			releaseEdgeEffects();
			resetTouchFeedback();
			return true;
		};

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			resetTouchFeedback();
			releaseEdgeEffects();
			// The velocity is negated because a rightward finger fling moves toward smaller
			// offsets; the scroller is bounded to 0 through mTotalWidth minus the view width.
			mScrollDirectionX = (velocityX > 0) ? 1 : -1;
			mScroller.fling(mScrollOffsetX, 0, (int) -velocityX, 0, 0,
					mTotalWidth - getMeasuredWidth(), 0, 0);
			if (!awakenScrollBars()) {
				ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
			}
			return true;
		}
	};

	private void releaseEdgeEffects() {
		isEdgeEffectLeftActive = false;
		isEdgeEffectRightActive = false;
		mEdgeEffectLeft.onRelease();
		mEdgeEffectRight.onRelease();
	}

	private void resetTouchFeedback() {
		mPressedIndex = -1;
		invalidate();
	}

	/**
	 * These three overrides drive the horizontal scrollbar: the range is the full content width,
	 * the extent is the view width and the offset is the clamped position.
	 */
	@Override
	protected int computeHorizontalScrollExtent() {
		return mCanvasWidth;
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return getOffsetXInsideOfBounds();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return mTotalWidth;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		boolean needsInvalidate = false;

		if (mScroller.computeScrollOffset()) {
			mScrollOffsetX = mScroller.getCurrX();
			if (mScroller.isOverScrolled()) {
				if (((mScrollOffsetX < 0) && (mScrollDirectionX > 0))
						&& (!isEdgeEffectLeftActive)) {
					mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
					isEdgeEffectLeftActive = true;
					needsInvalidate = true;
				} else if (mScrollOffsetX > mTotalWidth - getMeasuredWidth()
						&& mScrollDirectionX < 0 && !isEdgeEffectRightActive) {
					mEdgeEffectRight.onAbsorb(getCurrentVelocity());
					isEdgeEffectRightActive = true;
					needsInvalidate = true;
				}
			}
		}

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
	 * The upper clamp is applied first, so content narrower than the view pins to 0: total 300
	 * with width 480 gives -180, then 0.
	 */
	private int getOffsetXInsideOfBounds() {
		int offsetX = mScrollOffsetX;
		if (offsetX > mTotalWidth - getMeasuredWidth()) {
			offsetX = mTotalWidth - getMeasuredWidth();
		}
		if (offsetX < 0) {
			offsetX = 0;
		}
		return offsetX;
	}

	/**
	 * The list must be non-null. Fresh per-item arrays drop any drawables loaded for earlier data.
	 * A non-empty list selects item 0 without scrolling and notifies the listener; an empty list
	 * leaves the previous selection index unchanged.
	 */
	public void setData(List<String> data, ImageView[] mImages) {
		mData = data;
		mTempImages = mImages;
		this.mImages = new AtomicReference[mData.size()];
		this.isImageLoading = new boolean[mData.size()];
		if (mData.size() > 0) {
			mSelectedIndex = 0;
			if (mListener != null) {
				mListener.onSelectionChanged(0, null);
			}
		}
		isMeasurementChanged = true;
		invalidate();
	}

	/**
	 * The position must be within the data list.
	 */
	public String getItem(int pos) {
		return mData.get(pos);
	}

	/**
	 * Scrolls so the item's centre lands in the middle of the view, clamped to the content. With
	 * item 100, padding 10 and width 480, position 5 gives 5 * 120 + 50 + 10 - 240 = 420; ten
	 * items give total 1200, so the limit is 720 and 420 stands. Before measurement the index is
	 * only stored in mIndexToSelect.
	 */
	public void setSelection(int pos) {
		if (pos == mSelectedIndex) {
			return;
		}

		if (mItemWidth > 0 && mTotalWidth > 1) {
			mSelectedIndex = pos;
			int newScrollOffset = pos * (mItemWidth + 2 * PADDING_HORZ)
					+ mItemWidth / 2 + PADDING_HORZ - getMeasuredWidth() / 2;
			int limit = Math.min(mTotalWidth - getMeasuredWidth(),
					newScrollOffset);
			newScrollOffset = Math.max(0, limit);
			if (newScrollOffset > mScrollOffsetX) {
				mScrollDirectionX = 1;
			} else {
				mScrollDirectionX = -1;
			}
			mScroller.startScroll(mScrollOffsetX, 0, newScrollOffset
					- mScrollOffsetX, 0);
			if (!awakenScrollBars()) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
			mIndexToSelect = -1;
		} else {
			// Not measured yet, selection is applied on the next draw
			mIndexToSelect = pos;
		}
	}

	public void setOnSelectionChangeListener(OnSelectionChangedListener listner) {
		mListener = listner;
	}

	/**
	 * Spec sizes are used as given in any mode. Items are squares whose side is the height minus
	 * the vertical padding, recomputed only on a size change with an exact height. Otherwise the
	 * item size keeps its old value, zero before the first exact measure, and with zero horizontal
	 * padding onDraw then returns early.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		int viewWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (viewWidthSize != mCanvasWidth || viewHeightSize != mCanvasHeight) {
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				mItemHeight = viewHeightSize - 2 * PADDING_VERT;
				mItemWidth = mItemHeight;
			}

			mCanvasWidth = viewWidthSize;
			mCanvasHeight = viewHeightSize;
			isMeasurementChanged = true;
		}

		setMeasuredDimension(viewWidthSize, viewHeightSize);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int overScrollMode = getOverScrollMode();
		boolean needsInvalidate = false;
		if (overScrollMode == ViewCompat.OVER_SCROLL_ALWAYS
				|| overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS) {
			if (!mEdgeEffectLeft.isFinished()) {
				final int restoreCount = canvas.save();
				final int height = getHeight() - getPaddingTop()
						- getPaddingBottom();
				final int width = getWidth();

				canvas.rotate(270);
				canvas.translate(-height + getPaddingTop(), 0);
				mEdgeEffectLeft.setSize(height, width);
				if (mEdgeEffectLeft.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}
			if (!mEdgeEffectRight.isFinished()) {
				final int restoreCount = canvas.save();
				final int width = getWidth();
				final int height = getHeight() - getPaddingTop()
						- getPaddingBottom();

				canvas.rotate(90);
				canvas.translate(-getPaddingTop(), -width);
				mEdgeEffectRight.setSize(height, width);
				if (mEdgeEffectRight.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}
		} else {
			mEdgeEffectLeft.finish();
			mEdgeEffectRight.finish();
		}
		if (needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Center-crops the drawable into the item square. For a 200x100 image in a 100 square the
	 * width becomes 100 * 200 / 100 = 200 with a -50 offset, spilling 50 each side; onDraw's clip
	 * hides the overflow. When the bounds already match the item height (wide) or width (tall),
	 * only the position is recomputed from the existing bounds.
	 */
	private void fixDrawableBounds(Drawable d, int leftOffset, int topOffset) {
		int dwidth = d.getIntrinsicWidth();
		int dheight = d.getIntrinsicHeight();
		if (dwidth > dheight) {
			Rect mBounds = d.getBounds();
			if (mBounds.height() != 0 && mBounds.height() == mItemHeight) {
				d.setBounds((mItemWidth - mBounds.width()) / 2 + leftOffset,
						topOffset, leftOffset
								+ (mItemWidth + mBounds.width()) / 2,
						mItemHeight + topOffset);
			} else {
				int actualDheight = mItemHeight * dwidth / dheight;
				int borderOffset = (mItemWidth - actualDheight) / 2;
				d.setBounds(leftOffset + borderOffset, topOffset, leftOffset
						+ borderOffset + actualDheight, mItemHeight + topOffset);
			}
		} else if (dheight > dwidth) {
			Rect mBounds = d.getBounds();
			if (mBounds.width() != 0 && mBounds.width() == mItemWidth) {
				d.setBounds(leftOffset, mBounds.top, mItemWidth + leftOffset,
						mBounds.bottom);
			} else {
				int actualDwidth = mItemWidth * dheight / dwidth;
				int borderOffset = (mItemHeight - actualDwidth) / 2;
				d.setBounds(leftOffset, topOffset + borderOffset, mItemWidth
						+ leftOffset, topOffset + actualDwidth + borderOffset);
			}
		} else {
			d.setBounds(leftOffset, topOffset, mItemWidth + leftOffset,
					mItemHeight + topOffset);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Brings the offset up to date with a running scroll before positions are computed.
		if (mScroller.computeScrollOffset()) {
			mScrollOffsetX = mScroller.getCurrX();
		}
		if (mData == null || mItemWidth + 2 * PADDING_HORZ <= 0) {
			return;
		}

		if (isMeasurementChanged) {
			// Ten items of width 100 with padding 10 give 10 * 120 = 1200.
			mTotalWidth = mData.size() * (mItemWidth + 2 * PADDING_HORZ);
			isMeasurementChanged = false;
		}
		if (mScroller.isOverScrolled()) {
			if (mScrollOffsetX < 0) {
				mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
			} else if (mScrollOffsetX > mTotalWidth - getMeasuredWidth()) {
				mEdgeEffectRight.onAbsorb(getCurrentVelocity());
			}
		}

		int scrollOffsetXCorrected = getOffsetXInsideOfBounds();
		// Only slots overlapping the view are drawn. For offset 420, width 480 and slot 120: start
		// 3, end 900 / 120 = 7, plus one for the partial slot gives 8, capped at the item count;
		// item 3 starts at 10 + 360 - 420 = -50.
		int countStart = Math.max(0, scrollOffsetXCorrected
				/ (mItemWidth + 2 * PADDING_HORZ));
		int countEnd = (scrollOffsetXCorrected + getMeasuredWidth())
				/ (mItemWidth + 2 * PADDING_HORZ);
		countEnd = Math.min(mData.size(), countEnd + 1);

		boolean isAnyImageLoading = false;
		for (int i = countStart; i < countEnd; i++) {
			int left = PADDING_HORZ + (mItemWidth + 2 * PADDING_HORZ) * i
					- scrollOffsetXCorrected;
			int top = (mCanvasHeight - mItemHeight) / 2;
			int right = left + mItemWidth;
			int bottom = top + mItemHeight;

			// Clipping to the item keeps a center-cropped image or the rotated placeholder inside
			// its square; the full-canvas clip further down lets the frame draw unclipped.
			canvas.clipRect((float) left, (float) top, (float) right,
					(float) bottom, Region.Op.REPLACE);

			// A load is started at most once while the loading flag stays set; the placeholder
			// rotates about the item centre.
			if (mImages[i] == null || mImages[i].get() == null) {
				if (!isImageLoading[i]) {
					isImageLoading[i] = true;
					displayImage(i);
				}
				// rotating placeholder while the image loads
				canvas.save();
				int centerX = left + mItemWidth / 2;
				int centerY = top + mItemHeight / 2;
				canvas.rotate(mAnimationDegrees, centerX, centerY);
				ANIM_LOAD_DRAWABLE.setBounds(left, top, left + mItemWidth, top
						+ mItemHeight);
				ANIM_LOAD_DRAWABLE.draw(canvas);
				canvas.restore();
				isAnyImageLoading = true;
			} else {
				Drawable d = mImages[i].get();
				fixDrawableBounds(d, left, top);
				d.draw(canvas);
				isImageLoading[i] = false;
			}
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(),
					Region.Op.REPLACE);

			// draw border
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(FRAME_WIDTH);
			mPaint.setColor((mSelectedIndex == i) ? COLOR_FRAME_SELECTED
					: COLOR_FRAME_PLAIN);
			canvas.drawRect((float) left, (float) top, (float) right,
					(float) bottom, mPaint);

			// touch
			if (mPressedIndex == i) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(COLOR_PRESSED);
				canvas.drawRect(left, top, right, bottom, mPaint);
			}

		}

		// A deferred selection is retried here, after mTotalWidth is known; setSelection keeps
		// deferring while measurement is still missing.
		if (mIndexToSelect > -1) {
			setSelection(mIndexToSelect);
		}

		// Each draw that shows a placeholder schedules the next rotation step, so the animation
		// stops by itself once no visible item is loading.
		if (isAnyImageLoading) {
			postDelayed(mObjectAnimator, ANIM_DELAY);
		}

		if (!mScroller.isFinished()) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private Runnable mObjectAnimator = new Runnable() {

		@Override
		public void run() {
			mAnimationDegrees += ANIM_STEP_ROTATION_DEGREES;
			ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
		}
	};

	/**
	 * Callbacks find their item through the view's Integer tag, not the captured position. No
	 * invalidate is issued here; the placeholder animation keeps redrawing while the item shows as
	 * loading and picks the drawable up on its next frame. A failure or cancel recycles any bitmap
	 * in the slot and clears the loading flag, so a later onDraw starts the load again.
	 */
	private void displayImage(final int position) {
		AsyncImageLoader.displayImage(context, mTempImages[position],
				mData.get(position), null, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						int pos = (Integer) view.getTag();
						if (mImages[pos] != null) {
							BitmapDrawable bd = ((BitmapDrawable) mImages[pos]
									.get());
							if (bd != null && bd.getBitmap() != null) {
								bd.getBitmap().recycle();
							}
						}
						mImages[pos] = null;
						isImageLoading[pos] = false;
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						int pos = (Integer) view.getTag();
						 
						mImages[pos] = new AtomicReference<Drawable>(
						 new BitmapDrawable(context.getResources(), loadedImage));
						isImageLoading[pos] = false;
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						int pos = (Integer) view.getTag();

						if (mImages[pos] != null) {
							BitmapDrawable bd = ((BitmapDrawable) mImages[pos]
									.get());
							if (bd != null && bd.getBitmap() != null) {
								bd.getBitmap().recycle();
							}
						}
						mImages[pos] = null;
						isImageLoading[pos] = false;
					}
				});
	}
}
