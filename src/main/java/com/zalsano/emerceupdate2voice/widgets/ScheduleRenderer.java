/*
 * Lays out and paints a scrollable one-day schedule grid, with one row per location, half-hour
 * columns across the hours the programs cover, and a rounded card per program. initialize must run
 * before draw, the getters or the hit tests. It fixes the hour window and block sizes, stores the
 * bounds of every Title and Item, and loads each program's speaker text from the database. draw
 * paints the slice chosen by the scroll offsets: header, location titles, cards, frame and a
 * current-time marker. touchItem, touchTitle and releaseTouch keep the highlighted ids that draw
 * reads, while getItemId and getTitleId run the same hit test without changing state.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * All layout state is rebuilt by each initialize call, and draw shares one Paint and one
 * TextPaint, so every drawing step sets style, colour, size and typeface before it paints.
 */
@SuppressWarnings("all")
public class ScheduleRenderer {
    private List<Item> mItems;
    private List<Title> mTitles;

    /**
     * These sizes are in dp; the constructor multiplies each by densityDpi / 160 to get pixels,
     * truncating the int ones, so at 480 dpi PADDING_ITEM becomes 24.
     */
    private float FONT_SIZE_TIME = 14f;
    private float FONT_SIZE_LOCATION = 16f;
    private float FONT_SIZE_ITEM_LARGE = 16f;
    private float FONT_SIZE_ITEM_MEDIUM = 14f;
    private int MARGIN_ITEM_HORZ = 4;
    private int MARGIN_ITEM_VERT = 6;
    private int MARGIN_ITEM_RADIUS = 6;
    private int MARGIN_LOCATION = 8;
    private int PADDING_ITEM = 8;
    private int PADDING_ITEM_ICON = 6;
    private int PADDING_INTERLINE = 4;
    private int PADDING_LOCATION = 8;
    private int PADDING_TIME = 4;
    private int SIZE_DASH = 8;

    private final int CLIP_EPS = 4; // get extra events for smooth scrolling.

    /**
     * Each column is a half-hour slot, so a 09:00–18:00 window gives 18 columns; there is one row
     * per location.
     */
    private int mNumberOfCols = 1;
    private int mNumberOfRows = 1;

    /**
     * Height in pixels of the time header band above all rows.
     */
    private int mCapSizeTop = 0;
    private int mBlockWidth = 1;
    private int mBlockHeight = 1;
    /**
     * Height of the location title band at the top of each row; program cards start below it.
     */
    private int mBlockCap = 1;
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    private int mInitialOffsetY = 0;
    private int mInitialOffsetX = 0;
    /**
     * First hour of day shown; x positions subtract it from each hour of day.
     */
    private int mTimeOffset;
    /**
     * A value of -1 means nothing is highlighted; releaseTouch resets both ids to it.
     */
    private long mTouchedItemId = -1;
    private long mTouchedTitleId = -1;

    private final int COLOR_TEXT_LOCATION = 0xFF000000;
    private final int COLOR_TEXT_TIME = 0xFFFFFFFF;
    private final int COLOR_TEXT_ITEM = 0xFFFFFFFF;
    /**
     * The alpha is zero, so the background fill leaves whatever lies under the canvas visible.
     */
    private final int COLOR_BG_MAIN = 0x00FFFFFF;
    /**
     * Fallback card colours, picked by the program's column modulo 5 when the program has no
     * colour of its own.
     */
    private final int[] COLOR_BG_LOCATIONS = { 0xFF30A992, 0xFFC77878, 0xFFA170E5, 0xFFDDA22C, 0xFF3DA2EB };
    private final int COLOR_BG_TIME = 0xFF777777;
    private final int COLOR_BG_ITEM_PLAIN = 0xFFFFFFFF;
    private final int COLOR_BG_ITEM_PRESSED = 0xAAF9A440;
    private final int COLOR_BG_LOCATION_ICON = 0xFF444444;
    private final int COLOR_BG_LOCATION_TEXT = 0xFFEEEEEE;
    private final int COLOR_STROKE_GENERAL = 0xFFA0A0A0;
    private final int COLOR_STROKE_ITEM_PLAIN = 0xFF808080;
    private final int COLOR_STROKE_ITEM_PRESSED = 0xFFF9A440;

    private Context context;

    private Typeface TYPEFACE_NORMAL;
    private Typeface TYPEFACE_BOLD;
    private Typeface TYPEFACE_ITALIC;

    private Bitmap BITMAP_LOCATION;
    private Bitmap BITMAP_SPEAKERS;
    private Bitmap BITMAP_DURATION;

    private Paint mPaint;
    private TextPaint mTextPaint;
    private PathEffect mDashEffect;

    /**
     * Bounds of the shown window; initialize first sets them to a full day, then trims them to
     * whole hours.
     */
    private Calendar mDateStart, mDateEnd;
    private float mScaleFactor;
    private boolean isToday;
    private String timeZone;

    public ScheduleRenderer(Context context) {
        this.context = context;

        TYPEFACE_NORMAL = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        TYPEFACE_BOLD = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        TYPEFACE_ITALIC = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);

        // densityDpi / 160 is the dp-to-pixel factor, for example 3.0 at 480 dpi.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
        FONT_SIZE_TIME = FONT_SIZE_TIME * density;
        FONT_SIZE_LOCATION = FONT_SIZE_LOCATION * density;
        FONT_SIZE_ITEM_LARGE = FONT_SIZE_ITEM_LARGE * density;
        FONT_SIZE_ITEM_MEDIUM = FONT_SIZE_ITEM_MEDIUM * density;
        MARGIN_ITEM_HORZ = (int) (MARGIN_ITEM_HORZ * density);
        MARGIN_ITEM_VERT = (int) (MARGIN_ITEM_VERT * density);
        MARGIN_ITEM_RADIUS = (int) (MARGIN_ITEM_RADIUS * density);
        MARGIN_LOCATION = (int) (MARGIN_LOCATION * density);
        PADDING_ITEM = (int) (PADDING_ITEM * density);
        PADDING_ITEM_ICON = (int) (PADDING_ITEM_ICON * density);
        PADDING_INTERLINE = (int) (PADDING_INTERLINE * density);
        PADDING_LOCATION = (int) (PADDING_LOCATION * density);
        PADDING_TIME = (int) (PADDING_TIME * density);
        SIZE_DASH = (int) (SIZE_DASH * density);

        BITMAP_LOCATION = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_location);
        BITMAP_SPEAKERS = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_speakers);
        BITMAP_DURATION = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_duration);

        mPaint = generatePaint();
        mTextPaint = new TextPaint(mPaint);
        // Dashes and gaps are both SIZE_DASH pixels long, starting with a dash.
        mDashEffect = new DashPathEffect(new float[] { SIZE_DASH, SIZE_DASH },0);
        mDateStart = Calendar.getInstance();
        mDateEnd = Calendar.getInstance();
    }

    private Paint generatePaint() {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // A stroke width of 0 draws hairlines one pixel wide whatever the scale.
        paint.setStrokeWidth(0);

        return paint;
    }


    /**
     * Builds all layout for one day. width is the view width in pixels, and scaleFactor scales the
     * hour width, so at 1.0 one hour spans the full width. topLeftDate is clamped into the window
     * to choose the initial horizontal scroll. The program and location lists are read but not
     * kept.
     */
    public void initialize(Date currentDate, List<LocationModel> locations, List<ProgramModel> programs, int width, float scaleFactor, Date topLeftDate, boolean focusOnCurrentTime, String timeZone) {
        this.timeZone = timeZone;
        Calendar cal = Calendar.getInstance();

        mDateStart.setTime(currentDate);
        mDateEnd.setTime(currentDate);
        // The end bound is exactly one day later, so the window is [currentDate, currentDate +
        // 24h] before trimming.
        mDateEnd.add(Calendar.DAY_OF_YEAR, 1);

        Calendar now = Calendar.getInstance();
        // Takes the device's local offset off the wall clock to get UTC, then adds the current offset
        // of the event's time zone. This makes "now" the event-local wall time that is compared
        // with the day bounds. The current offset includes daylight saving.
        long timestamp = now.getTime().getTime() - now.getTimeZone().getOffset(now.getTimeInMillis());
        now.setTime(new Date(timestamp + TimeZone.getTimeZone(timeZone).getOffset(now.getTimeInMillis())));
        // Both bounds are strict, so a "now" exactly at midnight of currentDate does not count as
        // today and no red line is drawn.
        isToday = now.after(mDateStart) && now.before(mDateEnd);
        // This is true only when the event-local time is already past the shown day; it makes the
        // initial scroll jump to the latest program further down.
        boolean isTomorrow = now.after(mDateEnd);

        mScaleFactor = scaleFactor;

        // start only moves down and end only moves up, so they end up bracketing the earliest
        // start hour and the latest end hour among the programs.
        int start = 23;
        int end = 0;

        for (ProgramModel item : programs) {
            cal.setTime(item.getStartTime());

            // A program that began before this day pulls the window to midnight, so start becomes
            // 0.
            if (item.getStartTime().before(mDateStart.getTime()))
                start = 0;
            else if (cal.get(Calendar.HOUR_OF_DAY) < start)
                start = cal.get(Calendar.HOUR_OF_DAY);

            cal.setTime(item.getEndTime());

            if (item.getEndTime().before(mDateEnd.getTime())) {
                // An end on the hour does not need that hour's block, so 14:00 yields 13 and 14:30
                // yields 14; a program that runs past the day forces end to 23.
                if (cal.get(Calendar.HOUR_OF_DAY) > end)
                    end = cal.get(Calendar.HOUR_OF_DAY) - ( cal.get(Calendar.MINUTE) == 0 ? 1 : 0 );
            }
            else
                end = 23;
        }

        mTimeOffset = start;
        // The window is trimmed to whole hours; with start 9 and end 17 it runs from 09:00 to
        // 18:00, since end + 1 - 24 = -6 hours from the next midnight.
        mDateStart.add(Calendar.HOUR_OF_DAY, start);
        mDateEnd.add(Calendar.HOUR_OF_DAY, end + 1 - 24);

        mNumberOfRows = locations.size();
        mNumberOfCols = (end - start + 1) * 2;

        mPaint.setTextSize(FONT_SIZE_TIME);
        // The header holds one line of time text plus PADDING_TIME above and below it.
        mCapSizeTop = (int) Math.round(mPaint.getFontSpacing()) + 2 * PADDING_TIME;
        // One block is half an hour, so at scale 1.0 and width 1080 it is 540 px and one hour
        // fills the view.
        mBlockWidth = Math.round(mScaleFactor * width / 2);

        mBlockCap = Math.round(FONT_SIZE_LOCATION + PADDING_LOCATION * 2 + MARGIN_LOCATION);
        mPaint.setTextSize(FONT_SIZE_ITEM_LARGE);
        // A row is the title band, then one large title line, then four medium lines, each group
        // followed by an interline gap and PADDING_ITEM.
        mBlockHeight = mBlockCap + Math.round(mPaint.getFontSpacing() + PADDING_INTERLINE) + PADDING_ITEM;
        mPaint.setTextSize(FONT_SIZE_ITEM_MEDIUM);
        mBlockHeight += Math.round(mPaint.getFontSpacing() * 4 + PADDING_INTERLINE) + PADDING_ITEM;
        mTotalWidth = mBlockWidth * mNumberOfCols;
        mTotalHeight = mBlockHeight * mNumberOfRows + mCapSizeTop;

        // When the content is narrower than the view, the blocks are widened to fill it. Integer
        // division can leave a few pixels spare: a width of 1000 over 18 columns gives 55 px
        // blocks and a total of 990.
        if (mTotalWidth < width) {
            mBlockWidth = width / (mNumberOfCols == 0 ? 1 : mNumberOfCols);
            mTotalWidth = mBlockWidth * mNumberOfCols;
        }

        Calendar focus = Calendar.getInstance();
        // Any focus outside the window is clamped to its nearest bound; with no topLeftDate the
        // view starts at the window start.
        if (topLeftDate != null) {
            focus.setTime(topLeftDate);
            if (focus.before(mDateStart))
                focus = mDateStart;
            else if (focus.after(mDateEnd))
                focus = mDateEnd;
        }
        else
            focus = mDateStart;

        // The offset is linear in time. For a 09:00–18:00 window of 1800 px, a focus of 12:00
        // gives 1800 × 3/9 = 600.
        mInitialOffsetX = Math.round((float) mTotalWidth * (focus.getTime().getTime() - mDateStart.getTime().getTime()) / (mDateEnd.getTime().getTime() - mDateStart.getTime().getTime()));

        // Backing off one block (half an hour) leaves the focused time one column in from the left
        // edge.
        if (focusOnCurrentTime)
            mInitialOffsetX -= mBlockWidth;

        // Initialize locations
        mTitles = new ArrayList<Title>();

        // The bold title font is set before measuring, so each measured width matches the text
        // that draw paints.
        mTextPaint.setTextSize(FONT_SIZE_LOCATION);
        mTextPaint.setTypeface(TYPEFACE_BOLD);

        for (int i = 0; i < locations.size(); ++i) {
            LocationModel location = locations.get(i);

            Title item = new Title(location.getId());

            item.setText(location.getUtilityTitle());

            item.setLeft(MARGIN_LOCATION);
            item.setFictive(location.isFictive());
            // The title box fits the location icon, the measured text and padding on both sides;
            // it does not depend on the scroll.
            item.setRight(Math.round(MARGIN_LOCATION + BITMAP_LOCATION.getWidth() + mTextPaint.measureText(location.getUtilityTitle()) + PADDING_LOCATION * 2));
            // Titles sit in the top band of row i, inset by MARGIN_LOCATION from the row top.
            item.setTop(mCapSizeTop + mBlockHeight * i + MARGIN_LOCATION);
            item.setBottom(mCapSizeTop + mBlockHeight * i + mBlockCap);

            mTitles.add(item);
        }

        // Initialize items
        mItems = new ArrayList<Item>();
        // min tracks the earliest-starting program; on ties the first one stays, because after()
        // is strict. last does the same for the latest start.
        ProgramModel min = null, last = null;
        for (ProgramModel program: programs) {
            if (min == null || min.getStartTime().after(program.getStartTime()))
                min = program;

            // last is only tracked when the shown day is already over; its start overrides the
            // horizontal scroll below.
            if (isTomorrow && (last == null || last.getStartTime().before(program.getStartTime())))
                last = program;

            Item item = new Item(program.getId());

            item.setTitle(program.getTitle());
            // A helper is taken and released for each program, and the release in finally keeps
            // them paired even when the query throws.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                item.setSpeakers(helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, program.getId()));
            }
            finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
            // Formats the card's time line as start and end in 24-hour form, such as "09:00 -
            // 10:30".
            item.setTime(String.format("%1$tH:%1$tM - %2$tH:%2$tM", program.getStartTime(), program.getEndTime()));
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            item.setColor(program.getColor() != null ? Color.parseColor(program.getColor()) : COLOR_BG_LOCATIONS[ program.getColumn() % COLOR_BG_LOCATIONS.length]);
            // The program's column value picks the row, so its card fills that row below the title
            // band.
            item.setTop(mCapSizeTop + program.getColumn() * mBlockHeight + mBlockCap);
            item.setBottom(item.getTop() + mBlockHeight - mBlockCap);

            cal.setTime(program.getStartTime());

            // x = (hour − first hour) × 2 blocks + minutes × 2 blocks / 60. With first hour 9 and
            // 100 px blocks, 10:45 gives 200 + 150 = 350. A program that began before the window
            // is clamped to 0.
            if (program.getStartTime().after(mDateStart.getTime()))
                item.setLeft((cal.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + cal.get(Calendar.MINUTE) * mBlockWidth * 2 / 60);
            else
                item.setLeft(0);

            cal.setTime(program.getEndTime());

            // An end at or past the window end is clamped to the full content width.
            if (program.getEndTime().before(mDateEnd.getTime()))
                item.setRight((cal.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + cal.get(Calendar.MINUTE) * mBlockWidth * 2 / 60);
            else
                item.setRight(mTotalWidth);

            mItems.add(item);
        }

        // The initial vertical scroll puts the earliest program's row at the top.
        if (min != null)
            mInitialOffsetY = min.getColumn() * mBlockHeight;

        // For a day that is over, the horizontal start jumps to the latest program's start. This
        // replaces the focus-based value, including the one-block back-off.
        if (last != null) {
            cal.setTime(last.getStartTime());

            mInitialOffsetX = (cal.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + cal.get(Calendar.MINUTE) * mBlockWidth * 2 / 60;
        }
    }

    /**
     * Content width in pixels, fixed by initialize.
     */
    public int getWidth() {
        return mTotalWidth;
    }

    public int getHeight() {
        return mTotalHeight;
    }

    /**
     * Vertical scroll that puts the earliest program's row at the top.
     */
    public int getInitialOffsetY() {
        return mInitialOffsetY;
    }

    public int getInitialOffsetX() {
        return mInitialOffsetX;
    }

    /**
     * Paints the part of the content seen through a clipWidth × clipHeight view scrolled by
     * offsetX and offsetY. Only columns and rows near the visible area are visited, padded by
     * CLIP_EPS.
     */
    public void draw(Canvas canvas, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        // Visible row range, end exclusive. With 300 px rows, offsetY 650 and a 900 px view less a
        // 40 px header, rows 2 to 5 are drawn, capped at mNumberOfRows.
        int fromRow = Math.max(0, (offsetY - CLIP_EPS) / mBlockHeight);
        int toRow = Math.min(mNumberOfRows, (offsetY + CLIP_EPS + clipHeight - mCapSizeTop) / mBlockHeight + 1);
        int fromColumn = Math.max(0, (offsetX - CLIP_EPS) / mBlockWidth);
        int toColumn = Math.min(mNumberOfCols, (offsetX + CLIP_EPS + clipWidth) / mBlockWidth + 1);

        // Background
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BG_MAIN);
        canvas.drawRect(0, 0, clipWidth, clipHeight, mPaint);
        // REPLACE discards any clip left by the caller or earlier frames, so each section below
        // can reset its own clip.
        canvas.clipRect(0, 0, clipWidth, clipHeight, Region.Op.REPLACE);

        // Lines and hours
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BG_TIME);
        canvas.drawRect(0, 0, clipWidth, mCapSizeTop, mPaint);

        mPaint.setTextSize(FONT_SIZE_TIME);
        for (int col = fromColumn; col < toColumn; ++col) {
            int minutes = 30 * (col % 2);

            // Below half scale, the 30-minute lines and labels are skipped and only whole hours
            // are shown.
            if (minutes == 30 && mScaleFactor < (float) 0.5)
                continue;

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(COLOR_STROKE_GENERAL);
            mPaint.setPathEffect(mDashEffect);

            // Column lines are dashed and run the full view height; the path effect is cleared
            // right after, so later strokes are solid.
            canvas.drawLine(-offsetX + col * mBlockWidth, 0, -offsetX + col * mBlockWidth, clipHeight, mPaint);

            mPaint.setPathEffect(null);
            mPaint.setColor(COLOR_TEXT_TIME);
            mPaint.setStyle(Paint.Style.FILL);

            // The label's hour is col / 2 + the first hour, and its baseline sits at −ascent +
            // PADDING_TIME so the text starts PADDING_TIME below the view top.
            canvas.drawText(String.format("%02d:%02d", col / 2 + mTimeOffset, minutes), -offsetX + col * mBlockWidth + PADDING_TIME, -mPaint.ascent() + PADDING_TIME, mPaint);
        }

        // Titles
        canvas.clipRect(0, mCapSizeTop, clipWidth, clipHeight, Region.Op.REPLACE);

        // The header clip just above keeps scrolled-up rows from painting over the time labels.
        mTextPaint.setTextSize(FONT_SIZE_LOCATION);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(TYPEFACE_BOLD);
        mTextPaint.setColor(COLOR_TEXT_LOCATION);

        for (int row = fromRow; row < toRow; ++row) {
            Title item = mTitles.get(row);

            RectF rect = new RectF(item.getLeft(), -offsetY + item.getTop(), item.getRight(), -offsetY + item.getBottom());
            // The dark icon strip is a square on the left of the title box, as wide as the box is
            // tall.
            RectF strip = new RectF(rect.left, rect.top, rect.left + rect.height(), rect.bottom);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTouchedTitleId == item.getId() ? COLOR_BG_ITEM_PRESSED : COLOR_BG_LOCATION_TEXT);
            canvas.drawRoundRect(rect, MARGIN_ITEM_RADIUS, MARGIN_ITEM_RADIUS, mPaint);

            mPaint.setColor(COLOR_BG_LOCATION_ICON);
            canvas.drawRoundRect(strip, MARGIN_ITEM_RADIUS, MARGIN_ITEM_RADIUS, mPaint);
            // Covering the strip from one radius in to its right edge squares off its right
            // corners, so only the outer corners stay rounded.
            canvas.drawRect(strip.left + MARGIN_ITEM_RADIUS, strip.top, strip.right, strip.bottom, mPaint);

            if (!item.isFictive())
                canvas.drawBitmap(BITMAP_LOCATION, rect.left, rect.top, mPaint);

            // The x position ignores offsetX, so location titles stay pinned at the left while the
            // grid scrolls sideways; only y follows the scroll.
            canvas.drawText(item.getText(), MARGIN_LOCATION + BITMAP_LOCATION.getWidth() + PADDING_LOCATION, mCapSizeTop - offsetY + mBlockHeight * row + MARGIN_LOCATION - mPaint.ascent() + PADDING_LOCATION, mTextPaint);

            mPaint.setColor(COLOR_STROKE_GENERAL);
            // A separator line runs along the top edge of each visible row.
            canvas.drawLine(0, -offsetY + mCapSizeTop + mBlockHeight * row, clipWidth, mCapSizeTop - offsetY + mBlockHeight * row, mPaint);
        }

        // Schedule items
        mTextPaint.setColor(COLOR_TEXT_ITEM);

        for (Item item : mItems) {
            // Each card narrows the clip to its own interior further down, so the area below the
            // header is restored before each card.
            canvas.clipRect(0, mCapSizeTop, clipWidth, clipHeight, Region.Op.REPLACE);

            // Cards entirely outside the view, beyond the CLIP_EPS slack, are skipped horizontally
            // here and vertically in the next test.
            if (item.getLeft() - offsetX - CLIP_EPS > clipWidth || item.getRight() - offsetX + CLIP_EPS < 0)
                continue;

            if (item.getTop() - offsetY - CLIP_EPS > clipHeight || item.getBottom() - offsetY + CLIP_EPS < mCapSizeTop)
                continue;

            // Card bounds are converted to view space and inset by the item margins, leaving gaps
            // between neighbouring cards.
            RectF rect = new RectF(item.getLeft() - offsetX + MARGIN_ITEM_HORZ, item.getTop() - offsetY + MARGIN_ITEM_VERT, item.getRight() - offsetX - MARGIN_ITEM_HORZ, item.getBottom() - offsetY - MARGIN_ITEM_VERT);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTouchedItemId == item.getId() ? COLOR_BG_ITEM_PRESSED : item.getColor());
            canvas.drawRoundRect(rect, MARGIN_ITEM_RADIUS, MARGIN_ITEM_RADIUS, mPaint);

            // This intersects with the current clip, so text longer than the card is cut at its
            // inner padding.
            canvas.clipRect(rect.left + PADDING_ITEM, rect.top + PADDING_ITEM, rect.right - PADDING_ITEM, rect.bottom - PADDING_ITEM, Region.Op.INTERSECT);

            mTextPaint.setTextSize(FONT_SIZE_ITEM_LARGE);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTypeface(TYPEFACE_BOLD);

            canvas.drawText(item.getTitle(), rect.left + PADDING_ITEM, rect.top - mTextPaint.ascent() + PADDING_ITEM, mTextPaint);

            mTextPaint.setTextSize(FONT_SIZE_ITEM_MEDIUM);
            mTextPaint.setTypeface(TYPEFACE_NORMAL);

            // The speaker area lies right of the speaker icon and below the title line, and its
            // bottom stops at about three medium lines.
            RectF rect2 = new RectF(rect.left + PADDING_ITEM + BITMAP_SPEAKERS.getWidth() + PADDING_ITEM_ICON, rect.top + PADDING_ITEM + FONT_SIZE_ITEM_LARGE + PADDING_INTERLINE, rect.right - PADDING_ITEM, rect.top + PADDING_ITEM + mTextPaint.getFontSpacing() * 3 + PADDING_INTERLINE * 2);

            // StaticLayout wraps the speaker text to the area's width. When the area has no width,
            // the text and the speaker icon are both skipped.
            if (!TextUtils.isEmpty(item.getSpeakers()) && rect2.width() > 0) {

                StaticLayout layout = new StaticLayout(item.getSpeakers(), mTextPaint, (int) rect2.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);

                // save and restore undo the clip and the translate, so the time line and icons
                // below still draw in card coordinates.
                canvas.save();
                canvas.clipRect(rect2, Region.Op.INTERSECT);
                canvas.translate(rect2.left, rect2.top);
                layout.draw(canvas);
                canvas.restore();

                canvas.drawBitmap(BITMAP_SPEAKERS, rect.left + PADDING_ITEM, rect.top + PADDING_ITEM + FONT_SIZE_ITEM_LARGE + PADDING_INTERLINE, mPaint);
            }

            mTextPaint.setTypeface(TYPEFACE_ITALIC);
            // The baseline centres the time text on the duration icon: the text top is set (icon
            // height + text size) / 2 above the bottom padding, and the icon below ends at that
            // padding.
            canvas.drawText(item.getTime(), rect.left + PADDING_ITEM + BITMAP_DURATION.getWidth() + PADDING_ITEM_ICON, rect.bottom - PADDING_ITEM - (BITMAP_DURATION.getHeight() + mTextPaint.getTextSize()) / 2 - mTextPaint.ascent(), mTextPaint);

            canvas.drawBitmap(BITMAP_DURATION, rect.left + PADDING_ITEM, rect.bottom - PADDING_ITEM - BITMAP_DURATION.getHeight(), mPaint);
            mTextPaint.setTypeface(TYPEFACE_NORMAL);

        }

        mPaint.setStyle(Paint.Style.FILL);

        // Frame
        canvas.clipRect(0, 0, clipWidth, clipHeight, Region.Op.REPLACE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR_STROKE_GENERAL);

        canvas.drawLine(0, 0, clipWidth, 0, mPaint);
        canvas.drawLine(0, mCapSizeTop, clipWidth, mCapSizeTop, mPaint);
        canvas.drawLine(0, 0, 0, clipHeight, mPaint);
        // The right and bottom lines are drawn one pixel in so they fall inside the clip.
        canvas.drawLine(clipWidth - 1, 0, clipWidth - 1, clipHeight, mPaint);
        canvas.drawLine(0, clipHeight - 1, clipWidth, clipHeight - 1, mPaint);

        // Current time
        canvas.clipRect(0, 0, clipWidth, clipHeight, Region.Op.REPLACE);
        if (isToday) {
            // The current time is read in the event's time zone. Like the card positions, it is
            // turned into x with the same hour and minute formula.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

            int currentTimeOffsetX = (calendar.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + calendar.get(Calendar.MINUTE) * mBlockWidth * 2 / 60;
            mPaint.setColor(0xFFFF0000);
            mPaint.setStrokeWidth(0);

            // The red marker runs from below the header to the view bottom, shifted by offsetX
            // like the cards.
            canvas.drawLine(-offsetX + currentTimeOffsetX, mCapSizeTop, -offsetX + currentTimeOffsetX, clipHeight, mPaint);
        }
    }

    /**
     * A program card with its text and its bounds in unscrolled content coordinates, set once by
     * initialize.
     */
    private class Item {
        private int id;
        private String title;
        private String speakers;

        public String getSpeakers() {
            return speakers;
        }

        public void setSpeakers(String speakers) {
            // A null speaker string is stored as "", so draw's isEmpty check skips the speaker
            // block.
            this.speakers = (speakers == null) ? "" : speakers;
        }

        private String time;
        private int color;
        private int top, bottom, left, right;

        private Item(int id) {
            this.id = id;
        }

        private int getId() {
            return id;
        }

        private String getTitle() {
            return title;
        }

        private void setTitle(String title) {
            this.title = title;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        private int getTop() {
            return top;
        }

        private void setTop(int top) {
            this.top = top;
        }

        private int getBottom() {
            return bottom;
        }

        private void setBottom(int bottom) {
            this.bottom = bottom;
        }

        private int getLeft() {
            return left;
        }

        private void setLeft(int left) {
            this.left = left;
        }

        private int getRight() {
            return right;
        }

        private void setRight(int right) {
            this.right = right;
        }

        /**
         * Bounds are half-open, so a point on the right or bottom edge belongs to the next card.
         */
        public boolean contains(int x, int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * A location title box. Its x bounds match on-screen x, because draw does not shift titles
     * sideways, while its y bounds are content coordinates.
     */
    private class Title {
        private int id;
        private String text;
        private boolean isFictive;
        private int top, bottom, left, right;

        private Title(int id) {
            this.id = id;
        }

        private int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isFictive() {
            return isFictive;
        }

        public void setFictive(boolean fictive) {
            isFictive = fictive;
        }

        private String getText() {
            return text;
        }

        private void setText(String text) {
            this.text = text;
        }

        private int getTop() {
            return top;
        }

        private void setTop(int top) {
            this.top = top;
        }

        private int getBottom() {
            return bottom;
        }

        private void setBottom(int bottom) {
            this.bottom = bottom;
        }

        private int getLeft() {
            return left;
        }

        private void setLeft(int left) {
            this.left = left;
        }

        private int getRight() {
            return right;
        }

        private void setRight(int right) {
            this.right = right;
        }

        /**
         * Half-open bounds, as for Item.
         */
        public boolean contains(int x, int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * Highlights the first card, in list order, that holds the point; draw paints that card in the
     * pressed colour. The point has to be in content coordinates, and any title highlight is left
     * as it is.
     */
    public boolean touchItem(int x, int y) {
        for (Item item : mItems) {
            if (item.contains(x, y)) {
                mTouchedItemId = item.getId();
                return true;
            }
        }
        return false;
    }

    /**
     * Highlights the first title, in list order, that holds the point, under the same coordinate
     * rules as Title bounds; any card highlight is left as it is.
     */
    public boolean touchTitle(int x, int y) {
        for (Title title : mTitles) {
            if (title.contains(x, y)) {
                mTouchedTitleId = title.getId();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears both highlights. It returns true only if one of them was set, which tells the caller
     * whether a repaint would show a change.
     */
    public boolean releaseTouch() {
        boolean result = false;

        if (mTouchedItemId != -1) {
            mTouchedItemId = -1;
            result = true;
        }

        if (mTouchedTitleId != -1) {
            mTouchedTitleId = -1;
            result = true;
        }

        return result;
    }

    /**
     * Same hit test as touchItem without changing the highlight; returns -1 when no card holds the
     * point.
     */
    public int getItemId(int x, int y) {
        for (Item item : mItems) {
            if (item.contains(x, y))
                return item.getId();
        }

        return -1;
    }

    /**
     * Same hit test as touchTitle without changing the highlight; returns -1 on a miss.
     */
    public int getTitleId(int x, int y) {
        for (Title title : mTitles) {
            if (title.contains(x, y))
                return title.getId();
        }

        return -1;
    }

    /**
     * Height of the time header, which callers can use to tell a touch on the header from one on
     * the grid.
     */
    public int getCapSizeTop() {
        return mCapSizeTop;
    }
}
