/*
 * Formats tweet metadata for display. makeTweetInfo builds "name | date | @user" as one string and
 * colours each piece with a span whose offsets come from the piece lengths and the cached
 * separator length. getTweetAge turns a date into a today/yesterday/N-days label relative to a
 * midnight fixed when the instance is constructed. A long-lived instance therefore keeps the day
 * it was created on.
 */
package com.zalsano.emerceupdate2voice.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.models.mainmodels.TwitterModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TwitterUtils {

    /**
     * The separator is the line resource padded with one space on each side, and sepLength caches
     * its length for the span offsets.
     */
    private String separator;
    private int sepLength, authorColor, dateColor, accountColor, separatorColor;

    private String wrongTime;
    /**
     * Midnight of the construction day; it is never updated afterwards.
     */
    private Calendar calTodayStart;
    private Context mContext;

    public TwitterUtils(Context context, int authorColor, int dateColor, int accountColor, int separatorColor) {

        this.separator = String.format(" %s ", context.getString(R.string.line));
        this.sepLength = separator.length();
        this.authorColor = authorColor;
        this.dateColor = dateColor;
        this.accountColor = accountColor;
        this.separatorColor = separatorColor;

        wrongTime = context.getString(R.string.unknown_time);
        calTodayStart = new GregorianCalendar();
        calTodayStart.set(Calendar.MILLISECOND, 0);
        calTodayStart.set(Calendar.SECOND, 0);
        calTodayStart.set(Calendar.MINUTE, 0);
        calTodayStart.set(Calendar.HOUR_OF_DAY, 0);
        // Forces the calendar to resolve the fields just set, so the cleared time is applied now.
        calTodayStart.getTimeInMillis();

        this.mContext = context;
    }

    public CharSequence makeTweetInfo(TwitterModel model, String dateString) {

        CharSequence name = model.getUsername();
        CharSequence date = dateString;
        CharSequence username = model.getAtUsername();

        CharSequence result = new SpannableString(String.format("%s%s%s%s%s", name, separator, date, separator, username));
        // With name "Ann", date "today" and a 3-char separator: separator 1 spans 3–6, the date
        // 6–11, separator 2 spans 11–14, and the username starts at 14.
        int separatorStart1 = name.length();
        int separatorEnd1 = separatorStart1 + sepLength;
        int separatorStart2 = separatorEnd1 + date.length();
        int separatorEnd2 = separatorStart2 + sepLength;

        ((Spannable) result).setSpan(new ForegroundColorSpan(authorColor), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Spannable) result).setSpan(new ForegroundColorSpan(separatorColor), separatorStart1, separatorEnd1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Spannable) result).setSpan(new ForegroundColorSpan(dateColor), separatorEnd1, date.length() + separatorEnd1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Spannable) result).setSpan(new ForegroundColorSpan(separatorColor), separatorStart2, separatorEnd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Spannable) result).setSpan(new ForegroundColorSpan(accountColor), separatorEnd2, separatorEnd2 + username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    public String getTweetAge(Date date) {
        try {
            // difference in days relative to the start of today
            float diff = (date.getTime() - calTodayStart.getTimeInMillis()) / 8.64E07F;
            // A date one full day or more after today's start throws, and the catch returns the
            // unknown-time text; a null date ends there too.
            if (diff >= 1) {
                throw new Exception("Future tweets not allowed");
            }
            if (diff >= 0) {
                return mContext.getString(R.string.today);
            }
            // Any time within the 24 hours before midnight, down to exactly -1.0, counts as
            // yesterday.
            if (diff >= -1) {
                return mContext.getString(R.string.yesterday);
            }
            // Rounds the day count up: 30 hours before midnight gives diff -1.25, ceil gives 2,
            // shown with the plural label.
            int qDays = (int) Math.ceil(-1 * diff);
            return qDays + " " + (qDays > 1 ? mContext.getString(R.string.days_ago_other) : mContext.getString(R.string.days_ago_one));

        } catch (Exception e) {
            return wrongTime;
        }
    }
}
