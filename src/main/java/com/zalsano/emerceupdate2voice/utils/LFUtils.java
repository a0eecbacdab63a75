/*
 * Static helpers that turn look-and-feel settings stored in the SQLite database into colors,
 * drawables, images and numeric UI settings. Most methods take a SQLiteDataHelper and call its
 * prepared queries with a module id converted to a string plus a field or parameter number. The
 * two methods that take only a Context get the helper from OpenHelperManager and release it in a
 * finally block, so each get is paired with one release. Images are read from cached decor files
 * chosen by action type and decoded to bitmaps. Screen density is sorted into the Dpi enum, which
 * selects image variants.
 */
package com.zalsano.emerceupdate2voice.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LFUtils {

	public static final int DEFAULT_FONT_COLOR = 0xFFFFFFFF;

	/**
	 * Black with alpha 0x3F (63 of 255, about a quarter opacity); in the pressed state it is
	 * layered over the item color to darken it.
	 */
	public static final int COLOR_MASK = 0x3F000000;

	/**
	 * Current device screen parameters.
	 * 
	 * @see #getScreenDpi(android.content.Context)
	 */
	public enum Dpi {
		MDPI, HDPI, XHDPI, XXHDPI
	}

	/**
	 * Returns drawable for matching cached image.
	 * 
	 * @param context
	 *            current context
	 * @param actionType
	 *            image type (values are stored at {@link com.zalsano.emerceupdate2voice.models.mainmodels.LFModel})
	 * @return drawable for matching cached image
	 */
	public static Drawable getDrawableForImage(Context context, int actionType) {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
		// the drawable may then have no bitmap.
		Bitmap bitmap = BitmapFactory.decodeFile(ImageUtils.getDecorFile(actionType).getAbsolutePath());
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * For the view background +touches effect added
	 * 
	 * @param color
	 *            background color
	 */
	public static Drawable getMaskedSelector(int color) {
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so the pressed entry must be added before the default one.
		StateListDrawable stateListDrawable = new StateListDrawable();
		GradientDrawable gdItem = new GradientDrawable();
		gdItem.setColor(color);
		GradientDrawable gdMask = new GradientDrawable();
		gdMask.setColor(COLOR_MASK);
		// Layers are drawn in array order, so the translucent mask is painted over the item color.
		LayerDrawable ldPressed = new LayerDrawable(new Drawable[]{gdItem, gdMask});
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, ldPressed);
		stateListDrawable.addState(new int[]{}, gdItem);
		return stateListDrawable;
	}

	public static Dpi getScreenDpi(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// With no window manager the highest bucket is assumed.
		if (wm == null) return Dpi.XXHDPI;
		wm.getDefaultDisplay().getMetrics(metrics);
		// Examples: 160 gives MDPI, 240 gives HDPI, 320 gives XHDPI, 480 gives XXHDPI.
		if (metrics.densityDpi <= 180) {
			return Dpi.MDPI;
		} else if (metrics.densityDpi <= 260) {
			return Dpi.HDPI;
		} else if (metrics.densityDpi <= 340) {
			return Dpi.XHDPI;
		} else {
			return Dpi.XXHDPI;
		}
	}

	public static int getPixelsFromDp(final Context context, final int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3 dp at density 1.5 is
		// 4.5 + 0.5 = 5 px.
		return (int) (dp * scale + 0.5);
	}

	/**
	 * Returns LFModel title.
	 * 
	 * @param actionType
	 *            LFModel action type (values are stored at {@link com.zalsano.emerceupdate2voice.models.mainmodels.LFModel})
	 * @param dataHelper
	 *            SQLite data helper
	 * @return LFModel title
	 */
	public static String getTitle(int actionType, SQLiteDataHelper dataHelper) {
		try {
			// An in() clause with a single value acts as an equality match; only the first row's
			// title is used.
			List<LFModel> lfs = dataHelper.getLFDAO().queryBuilder().where().in("actionType", actionType).query();
			return lfs.size() > 0 ? lfs.get(0).getTitle() : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the query throws, so callers may get a title, "" for no match, or null
		// for a failed query.
		return null;
	}

	public static int getInteractiveColor(SQLiteDataHelper dataHelper) {
		// Font color (field 2) of module 109.
		return LFUtils.getFontColor(dataHelper, String.valueOf(109));
	}

	public static int getInteractiveColor(Context context) {
		// OpenHelperManager counts references, so every getHelper must be matched by exactly one
		// releaseHelper, which the finally block provides.
		SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			return getInteractiveColor(dataHelper);
		} finally {
			if (dataHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	public static int getListHeaderColor(SQLiteDataHelper dataHelper, int eventId) {
		// Event id 0 selects the app-wide action bar color; any other id reads that event's own
		// color.
		return eventId == 0 ? getActionBarColor(dataHelper) : dataHelper.getPreparedQueries().getEventActionBarColor(eventId);
	}

	public static int getActionBarColor(SQLiteDataHelper dataHelper) {
		return LFUtils.getBackgroundColor(dataHelper, String.valueOf(104));
	}

	public static int getStatusBarColor(SQLiteDataHelper dataHelper) {
		float[] hsv = new float[3];
		Color.colorToHSV(getActionBarColor(dataHelper), hsv);
		// Scales the HSV value by 0.8 while keeping hue and saturation, e.g. value 1.0 becomes
		// 0.8.
		hsv[2] *= 0.8f; // value component
		return Color.HSVToColor(hsv);
	}

	/**
	 * Same darkening for a color the caller already holds, with no database read.
	 */
	public static int getStatusBarColor(int actionBarColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(actionBarColor, hsv);
		hsv[2] *= 0.8f; // value component
		return Color.HSVToColor(hsv);
	}

	public static int getCategoryBarColor(SQLiteDataHelper dataHelper) {
		// Same module 104 as the action bar, but field 3 instead of field 1.
		return LFUtils.getAdditionalColor(dataHelper, String.valueOf(104));
	}

	private static int getBackgroundColor(SQLiteDataHelper dataHelper, final String moduleId) {
		return dataHelper.getPreparedQueries().getLFColor(moduleId, 1);
	}

	public static int getFontColor(SQLiteDataHelper dataHelper, final String moduleId) {
		return dataHelper.getPreparedQueries().getLFColor(moduleId, 2);
	}

	private static int getAdditionalColor(SQLiteDataHelper dataHelper, final String moduleId) {
		return dataHelper.getPreparedQueries().getLFColor(moduleId, 3);
	}

	public static Drawable getDrawableForColor(SQLiteDataHelper dataHelper, final String moduleId) {
		GradientDrawable gdItem = new GradientDrawable();
		// Reads the same field 1 that getBackgroundColor uses, wrapped in a drawable.
		gdItem.setColor(dataHelper.getPreparedQueries().getLFColor(moduleId, 1));
		return gdItem;
	}

	public static int getFavoriteListColor(boolean isFavorite, SQLiteDataHelper dataHelper, Context context) {
		// Non-favorites use a fixed resource color instead of a database color.
		return isFavorite ? getInteractiveColor(dataHelper) : context.getResources().getColor(R.color.favorite_inactive);
	}

	public static boolean isModulePublic(int actionType, SQLiteDataHelper dataHelper) {
		return dataHelper.getPreparedQueries().isModulePublic(Global.currentLanguage, actionType);
	}

	public static Drawable getDetailsHeaderImage(Context context, SQLiteDataHelper dataHelper) {
		// The query returns an action type for module 108, image id 21 at the current density
		// bucket; that value then selects the cached file.
		return getDrawableForImage(context,
				dataHelper.getPreparedQueries().getLFImage(String.valueOf(108), 21, getScreenDpi(context)));
	}

	public static Drawable getTopBanner(Context context, SQLiteDataHelper dataHelper) {
		return getDrawableForImage(context,
				dataHelper.getPreparedQueries().getLFImage(String.valueOf(101), 22, getScreenDpi(context)));
	}

	public static boolean isSponsorFeedTurnOnAnimation(SQLiteDataHelper dataHelper) {
		String value = getParameter(dataHelper, 112, 1);
		// A missing or empty value counts as on; otherwise Boolean.valueOf is true only for
		// "true", ignoring case.
		return TextUtils.isEmpty(value) || Boolean.valueOf(value);
	}

	public static int getSponsorFeedAnimationInterval(SQLiteDataHelper dataHelper) {
		String value = getParameter(dataHelper, 112, 2);
		// The value is in seconds and is returned in milliseconds: empty or non-positive gives
		// 5000, "3" gives 3000; non-numeric text throws NumberFormatException.
		return ((TextUtils.isEmpty(value) || Integer.valueOf(value) <= 0) ? 5 : Integer.valueOf(value)) * 1000;
	}

	public static int getSponsorFeedDisplayedItems(SQLiteDataHelper dataHelper) {
		String value = getParameter(dataHelper, 112, 3);
		// Empty gives 4 but a non-positive number gives 5; "6" gives 6.
		return TextUtils.isEmpty(value) ? 4 : Integer.valueOf(value) <= 0 ? 5 : Integer.valueOf(value);
	}

	public static int getHomeButtonType(SQLiteDataHelper dataHelper) {
		String value = getParameter(dataHelper, 112, 4);
		// Empty or anything above 1 gives 0; other values pass through, so "-1" returns -1.
		return TextUtils.isEmpty(value) || Integer.valueOf(value) > 1 ? 0 : Integer.valueOf(value);
	}

	public static boolean isTagsVisible(SQLiteDataHelper dataHelper) {
		String value = getParameter(dataHelper, 103, 5);
		// Empty means hidden.
		return TextUtils.isEmpty(value) ? false : Boolean.valueOf(value);
	}

	public static int getHomeButtonsCountOnPage(SQLiteDataHelper dataHelper) {
		Cursor cursor = dataHelper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id", "actionType");
		try {
			// The cursor is closed in finally even if getCount throws.
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

    public static int getHomeCountOfButtonsRow(SQLiteDataHelper dataHelper) {
        int buttonsCount = getHomeButtonsCountOnPage(dataHelper);
        // Ceiling of count / 2 for two buttons per row: 5 buttons give 1 + 2 = 3 rows, 4 give 0 +
        // 2 = 2.
        return (buttonsCount % 2 == 0 ? 0 : 1) + buttonsCount / 2;
    }

    private static String getParameter(SQLiteDataHelper dataHelper, int moduleId, final int id) {
		return dataHelper.getPreparedQueries().getLFParameter(String.valueOf(moduleId), id);
	}

	public static int getBadgeCount(int actionType, final SQLiteDataHelper helper) {
		switch (actionType) {
			// Sums the unread chat count from config, unread notifications for event 0 and unread
			// invitations for the current user.
			case 63:
                return ConfigUnits.getInt(helper, "unreadChats") +
                        helper.getAllNotReadNotifications(Global.currentLanguage, 0) +
                        helper.getAllNotReadInvitations(Global.currentLanguage, UsersUtils.getCurrentUserId());
			case 53:
				return helper.getAllNotReadNotifications(Global.currentLanguage, 0);
			case 55:
				final int userId = UsersUtils.getCurrentUserId();
				// A user id of -1 yields 0 without querying matches.
				return userId == -1 ? 0 : helper.getAllNotReadMatches(userId);
			default:
				return 0;
		}
	}

	public static int getBadgeCountForEvent(final int eventId, final SQLiteDataHelper helper) {
        // Same notification count as the plain case but limited to one event.
        return helper.getAllNotReadNotifications(Global.currentLanguage, eventId);
	}

	public static boolean isNotificationModule(final int actionType) {
		// Linear scan; true on the first equal entry.
		for (int moduleId : LFModel.NOTIFICATION_MODULES) {
			if (moduleId == actionType) return true;
		}
		return false;
	}

	public static void prepareTabsView(Context context, TabLayout tabLayout, int eventId) {
		final SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			// Chosen the same way as getListHeaderColor.
			final int actionBarColor = eventId == 0 ? getActionBarColor(dataHelper) : dataHelper.getPreparedQueries().getEventActionBarColor(eventId);
			tabLayout.setBackgroundColor(context.getResources().getColor(R.color.tab_background));
			tabLayout.setTabTextColors(context.getResources().getColor(R.color.tab_text), context.getResources().getColor(R.color.tab_text));
			tabLayout.setSelectedTabIndicatorColor(actionBarColor);
			tabLayout.setSelectedTabIndicatorHeight(LFUtils.getPixelsFromDp(context, 4));
			// The divider settings apply only when the first child is a LinearLayout; otherwise
			// they are skipped.
			View vg = tabLayout.getChildAt(0);
			if (vg instanceof LinearLayout) {
				((LinearLayout) vg).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(actionBarColor);
				// Intrinsic size of 2 by 1 px makes the divider 2 px wide, and the divider padding
				// then trims 6 dp from each end.
				gd.setSize(2, 1);
				((LinearLayout) vg).setDividerPadding(LFUtils.getPixelsFromDp(context, 6));
				((LinearLayout) vg).setDividerDrawable(gd);
			}
		} finally {
			if (dataHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
