/*
 * Draws a floor-plan bitmap with shape items laid over it in bitmap-pixel coordinates, hit-tests
 * points against those shapes, and blinks the outline of selected items. initialize must run
 * before draw, because it builds the item list that draw walks without a null check; until then
 * touchItem and releaseTouch return false and getItemAt returns null. Touched items are filled
 * with a translucent colour and selected items are stroked. A background thread calls tick about
 * every 30 ms. When tick reports a colour switch, the thread posts to a main-looper handler that
 * asks the PlanView to redraw, and draw then reads the toggled showHighlited flag.
 */
package com.zalsano.emerceupdate2voice.widgets.floorplan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlanRenderer {
    /**
     * Outline width in dp. getStrokeWidth turns it into bitmap pixels so that it shows at this
     * width when the plan is fitted to the view.
     */
    public static final float STROKE_WIDTH_DP_SHAPE = 1.3f;
    private static final int MSG_INVALIDATE_PARENT_VIEW = 101;
    /**
     * Minimum time in ms between two colour switches of a selected outline. tick switches only
     * when strictly more than this has passed, and it is polled about every 30 ms, so each phase
     * ends on the first poll after 600 ms.
     */
    public static final long SELECTED_SHAPE_ITEM_BLINKING_INTERVAL = 600L;

    private PlanView mPlanView;
    private Bitmap mBitmap;
    private List<DrawingItem> mDrawingItems;
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    /**
     * Zoom bounds for the caller. Both stay 1 until initialize computes them from the bitmap and
     * view sizes.
     */
    private float mScaleLimitLower = 1.0F;
    private float mScaleLimitUpper = 1.0F;
    private Paint fillPaint;
    private Paint strokePaint;
    private float strokeWidthForShapes;
    private Thread mBlinkingThread;
    private Handler mBlinkerUiHandler;
    /**
     * Stop signal for the current blinker thread. stopBlinker sets it and then swaps in a new
     * instance, and each BlinkerRunnable keeps the instance that existed when it was built.
     */
    private AtomicBoolean blinkerFinished = new AtomicBoolean(false);
    /**
     * Shared by every blinker thread and never replaced. stopBlinker does not clear it, so a
     * thread started while paused waits at once until resumeBlinking.
     */
    private AtomicBoolean blinkerPaused = new AtomicBoolean(false);

    /**
     * Time of the last colour switch, taken from SystemClock.elapsedRealtime. It is zero only
     * before the first tick, and stopBlinker does not reset it.
     */
    private long lastTickTimeMillis;
    /**
     * Written by the blinker thread in tick and read on the UI thread through
     * DrawingItem.isShowHighlited. When true, draw uses the inverted stroke colour.
     */
    private boolean showHighlited;

    public PlanRenderer(PlanView planView) {
        mPlanView = planView;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(0);
        fillPaint.setTextAlign(Paint.Align.LEFT);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setTextAlign(Paint.Align.LEFT);
        strokePaint.setStrokeWidth(0);

        // Bound to the main looper, so the redraw request runs on the UI thread even though the
        // blinker thread sends it. msg.obj holds the sender's thread id as a boxed Long.
        mBlinkerUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_INVALIDATE_PARENT_VIEW) {
                    if (mPlanView != null) {
                        mPlanView.invalidateForBlink((Long) msg.obj);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Converts a dp width into bitmap pixels. k is the bitmap-to-view ratio along the side that
     * limits fitting, which is the inverse of the fit scale in initialize. Example: a 2000x1000
     * bitmap in a 1000x1000 view gives 0.5 < 1, so k = 2000/1000 = 2. At density 2, 1.3 dp is 2.6
     * px, so the result is 5.2 bitmap pixels, which shows as 2.6 px at half scale.
     */
    private float getStrokeWidth(float strokeWidthDP, float bitmapWidth, float bitmapHeight, float pWidth, float pHeight) {
        float k=1;
        if(bitmapHeight/bitmapWidth >= pHeight/pWidth) {
            k = bitmapHeight / pHeight;
        } else {
            k = bitmapWidth / pWidth;
        }

        float strokWidthPX=strokeWidthDP;
        // Without a PlanView, the dp value is used as raw pixels.
        if (mPlanView != null) {
            strokWidthPX = mPlanView.getContext().getResources().getDisplayMetrics().density * strokeWidthDP;
        }
        return k * strokWidthPX;
    }

    public void initialize(List<PlanView.PlanItem> planItems, Bitmap bitmap, int pWidth, int pHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        mBitmap = bitmap;
        mTotalWidth = width;
        mTotalHeight = height;
        // Scale at which the whole bitmap fits the pWidth by pHeight view. Example: a 2000x1000
        // bitmap in a 1000x800 view gives min(0.5, 0.8) = 0.5, so zoom runs from 0.5 to 1.5.
        mScaleLimitLower = Math.min((float)pWidth / (float)width, (float)pHeight / (float) height);
        mScaleLimitUpper = mScaleLimitLower * 3.0F;

        // Hit regions are cut to the bitmap bounds, so any part of a shape outside the image
        // cannot be touched.
        Region clip = new Region();
        clip.set(new Rect(0, 0, mTotalWidth, mTotalHeight));

        strokeWidthForShapes = getStrokeWidth(STROKE_WIDTH_DP_SHAPE, mTotalWidth, mTotalHeight, pWidth, pHeight);

        mDrawingItems = new ArrayList<>();
        if (planItems != null) {
            for (PlanView.PlanItem planItem : planItems) {
                DrawingItem drawingItem = new DrawingItem(planItem.getGeneratedId(), planItem.getFloorId(),
                        planItem.getLocationId(), "#FFFF00", planItem.isSelected());
                List<PointF> coords = planItem.getShapeCoords();
                // Shape coordinates are in bitmap pixels. A rectangle needs two corner points, and
                // a circle needs a centre point plus a second point whose x is the radius. An
                // unknown type id leaves the item with no path or region, and contains then
                // returns false.
                switch (planItem.getShapeTypeId()) {
                    case PlanView.PlanItem.SHAPE_RECTANGLE:
                        drawingItem.setRect(coords.get(0).x, coords.get(0).y, coords.get(1).x, coords.get(1).y, clip);
                        break;
                    case PlanView.PlanItem.SHAPE_POLYGON:
                        drawingItem.setPath(coords, clip);
                        break;
                    case PlanView.PlanItem.SHAPE_CIRCLE:
                        drawingItem.setCircle(coords.get(0).x, coords.get(0).y, coords.get(1).x, clip);
                        break;
                }
                mDrawingItems.add(drawingItem);
            }
        }
    }

    /**
     * After this, draw skips the bitmap but still draws the shapes. Sizes, scale limits and items
     * are kept.
     */
    void clearBitmap() {
        mBitmap = null;
    }

    public int getWidth() {
        return this.mTotalWidth;
    }

    public int getHeight() {
        return this.mTotalHeight;
    }

    public float getScaleLimitLower() {
        return this.mScaleLimitLower;
    }

    public float getScaleLimitUpper() {
        return this.mScaleLimitUpper;
    }

    /**
     * Marks every item whose region holds the point, so overlapping shapes are all marked. Returns
     * true if at least one item was hit.
     */
    public boolean touchItem(int x, int y) {
        boolean result = false;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.contains(x, y)) {
                    item.setTouched(true);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only if some item had been touched.
     */
    public boolean releaseTouch() {
        boolean result = false;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.isTouched()) {
                    item.setTouched(false);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Unlike touchItem, stops at the first hit in list order, which is the order of the planItems
     * given to initialize. Returns {floorId, locationId}.
     */
    public long[] getItemAt(int x, int y) {
        long[] result = null;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.contains(x, y)) {
                    result = new long[] {item.getFloorId(), item.getLocationId()};
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The bitmap is drawn at the origin, so the canvas must already map bitmap pixels to the
     * screen. An item that is both touched and selected is filled and then stroked.
     */
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0.0F, 0.0F, fillPaint);
        }
        strokePaint.setStrokeWidth(strokeWidthForShapes);
        for (DrawingItem item : mDrawingItems) {
            if (item.isTouched()) {
                fillPaint.setColor(item.getTouchedColor());
                item.draw(canvas, fillPaint);
            }
            if (item.isSelected()) {
                strokePaint.setColor(item.isShowHighlited() ? item.getStrokeHilightedColor() : item.getStrokeRegColor());
                item.draw(canvas, strokePaint);
            }
        }
        // Touched colours carry alpha 0x80, and fillPaint also draws the bitmap. Without this
        // reset, the next frame would draw the bitmap half transparent.
        fillPaint.setAlpha(255);
    }

    void startBlinker() {
        // The flag is reset before the null check. Each thread keeps the flag it was started
        // with, so a stop followed by a quick start never revives an old thread.
        blinkerFinished.set(false);
        if (mBlinkingThread == null) {
            Log.w(mPlanView.getClass().getSimpleName(),"Start blinking thread");
            mBlinkingThread = new Thread(new BlinkerRunnable());
            mBlinkingThread.start();
        }
    }

    void stopBlinker() {
        // Signals the running thread through the instance it captured. The new instance on the
        // next line is only for a later thread.
        blinkerFinished.set(true);
        blinkerFinished = new AtomicBoolean(false);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(),"Release blinking thread");
            // The blinker thread waits on its own Thread object, so this wakes it if it is paused.
            // With its flag now true, it leaves the wait loop and ends after one more pass.
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();

                // The field is cleared while the thread may still be running. It exits on its next
                // finished check, within about one 30 ms sleep. A startBlinker call before then
                // starts a second thread with a fresh flag, so the old one still ends.
                mBlinkingThread = null;
            }
        }
    }

    /**
     * Takes effect at the top of the thread's next loop pass, where it starts waiting. A tick
     * already in progress still completes.
     */
    void pauseBlinking() {
        blinkerPaused.set(true);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(),"Suspend blinking");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
            }
        }
    }

    /**
     * The flag is cleared before the notify because the woken thread rechecks it and would wait
     * again if it were still set.
     */
    void resumeBlinking() {
        blinkerPaused.set(false);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(),"Resume blinking");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
            }
        }
    }

    /**
     * Returns true on the first call, which records the time and starts with the regular colour,
     * and later only when the colour switches. Example: with the last switch at 1000, a call at
     * 1600 gives interval 600 and no change, while a call at 1630 switches and records 1630.
     */
    private boolean tick(long pNow) {
        boolean needsInvalidate = false;
        if (lastTickTimeMillis == 0L) {
            lastTickTimeMillis = pNow;
            needsInvalidate = true;
            showHighlited = false;
        } else {
            long interval = pNow - lastTickTimeMillis;
            if (interval > SELECTED_SHAPE_ITEM_BLINKING_INTERVAL) {
                lastTickTimeMillis = pNow;
                showHighlited = !showHighlited;
                needsInvalidate = true;
            }
        }
        return needsInvalidate;
    }

    private class DrawingItem {
        private long id;
        private long floorId;
        private long locationId;
        private boolean touched = false;
        private boolean selected;
        private Path path;
        private int regColor;
        private int touchedColor;
        private int strokeRegColor;
        private int strokeHilightedColor;
        private Region region;

        private DrawingItem(long id, long floorId, long locationId, String color, boolean selected) {
            // The colour must be in #RRGGBB form. The alpha prefixes below would otherwise make
            // ten hex digits, which Color.parseColor rejects with IllegalArgumentException.
            color = color.substring(1);
            strokeRegColor = Color.parseColor("#" + color);
            // Keeps the alpha and inverts the RGB bits. The expression groups as (c & 0xFF000000)
            // | (0xFFFFFF - (c | 0xFF000000)). The subtraction overflows into bit 24, which the
            // alpha OR absorbs. Example: 0xFFFFFF00 gives 0xFF000000 | 0x010000FF = 0xFF0000FF.
            strokeHilightedColor = strokeRegColor & 0xFF000000 | 0xFFFFFF - (strokeRegColor | 0xFF000000);
            regColor = Color.parseColor("#30" + color);
            touchedColor = Color.parseColor("#80" + color);
            this.id = id;
            this.floorId = floorId;
            this.locationId = locationId;
            this.selected = selected;
        }

        /**
         * Reads the renderer-wide flag, so all selected items blink in step.
         */
        public boolean isShowHighlited() {
            return showHighlited;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getFloorId() {
            return floorId;
        }

        public long getLocationId() {
            return locationId;
        }

        public int getTouchedColor() {
            return touchedColor;
        }

        public int getRegularColor() {
            return regColor;
        }

        public int getStrokeRegColor() {
            return strokeRegColor;
        }

        public int getStrokeHilightedColor() {
            return strokeHilightedColor;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isTouched() {
            return touched;
        }

        public void setTouched(boolean touched) {
            this.touched = touched;
        }

        /**
         * Joins the points in order and closes back to the first. An empty list leaves an empty
         * path, so the region is empty and contains returns false.
         */
        public void setPath(final List<PointF> points, Region clip) {
            path = new Path();
            if (points.size() != 0) {

                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++) {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
                path.close();
            }
            createRegion(clip);
        }

        /**
         * Corners go top-left, top-right, bottom-right, bottom-left, and setPath then replaces the
         * path made here.
         */
        public void setRect(float left, float top, float right, float bottom, Region clip) {
            path = new Path();
            PointF point1 = new PointF(left, top);
            PointF point2 = new PointF(right, top);
            PointF point3 = new PointF(right, bottom);
            PointF point4 = new PointF(left, bottom);
            List<PointF> points = new ArrayList<>();
            points.add(point1);
            points.add(point2);
            points.add(point3);
            points.add(point4);
            setPath(points, clip);
        }

        public void setCircle(float cx, float cy, float radius, Region clip) {
            path = new Path();
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            createRegion(clip);
        }

        /**
         * The region is the filled interior of the path intersected with clip. contains reads only
         * the region, so each shape setter rebuilds it.
         */
        private void createRegion(Region clip) {
            region = new Region();
            region.setPath(path, clip);
        }

        public void draw(Canvas canvas, Paint paint) {
            if (path != null) {
                canvas.drawPath(path, paint);
            }
        }

        public boolean contains(int x, int y) {
            return region != null && region.contains(x, y);
        }
    }

    private class BlinkerRunnable implements Runnable {
        /**
         * Captured when startBlinker builds the runnable, after the flag reset. A later
         * stopBlinker sets this same instance even after the field has been replaced.
         */
        private final AtomicBoolean finished = blinkerFinished;

        @Override
        public void run() {
            Log.i(mPlanView.getClass().getSimpleName(), "Blinking thread started - "+Thread.currentThread().getId());
            while (true) {
                // Locks the same monitor that pause, resume and stop notify through
                // mBlinkingThread. The loop rechecks both flags, so a wake-up that leaves the
                // thread paused makes it wait again.
                synchronized (Thread.currentThread()) {
                    while (blinkerPaused.get() && !finished.get()) {
                        try {
                            Thread.currentThread().wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mDrawingItems != null) {
                    long now = SystemClock.elapsedRealtime();
                    if (PlanRenderer.this.tick(now)) {
                        if (mBlinkerUiHandler != null) {
                            // obj carries this thread's id, boxed as a Long, which the handler
                            // casts back.
                            mBlinkerUiHandler.sendMessage(mBlinkerUiHandler.obtainMessage(MSG_INVALIDATE_PARENT_VIEW, 0, 0, Thread.currentThread().getId()));
                        }
                    }
                }

                try {
                    Thread.sleep(30);
                } catch (InterruptedException ex) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                }
                // Checked after the sleep, so after stopBlinker the thread may still tick and post
                // one more message before it ends.
                if (finished.get()) {
                    Log.e(mPlanView.getClass().getSimpleName(), "Blinking thread ended - "+Thread.currentThread().getId());
                    break;
                }
            }
        }
    }
}
