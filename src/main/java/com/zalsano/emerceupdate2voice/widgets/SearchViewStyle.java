package com.zalsano.emerceupdate2voice.widgets;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fluent styling of an action bar SearchView: colours of the query text, its hint and its cursor,
 * the close button image and a search icon in front of the hint.
 */
public class SearchViewStyle {

    private final SearchView searchView;
    private final TextView queryText;

    private SearchViewStyle(SearchView searchView) {
        this.searchView = searchView;
        this.queryText = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    public static SearchViewStyle on(SearchView searchView) {
        return new SearchViewStyle(searchView);
    }

    /**
     * Tints the text cursor (Android 10 and later; older systems keep their cursor).
     */
    public SearchViewStyle setCursorColor(int color) {
        if (Build.VERSION.SDK_INT >= 29 && queryText.getTextCursorDrawable() != null) {
            Drawable cursor = DrawableCompat.wrap(queryText.getTextCursorDrawable().mutate());
            DrawableCompat.setTint(cursor, color);
            queryText.setTextCursorDrawable(cursor);
        }
        return this;
    }

    public SearchViewStyle setTextColor(int color) {
        queryText.setTextColor(color);
        return this;
    }

    public SearchViewStyle setHintTextColor(int color) {
        queryText.setHintTextColor(color);
        return this;
    }

    public SearchViewStyle setCloseBtnImageResource(int resId) {
        ((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn)).setImageResource(resId);
        return this;
    }

    /**
     * Shows the drawable, sized to the text, in front of the query hint.
     */
    public SearchViewStyle setSearchHintDrawable(int resId) {
        Drawable icon = ContextCompat.getDrawable(searchView.getContext(), resId);
        int size = (int) (queryText.getTextSize() * 1.25);
        icon.setBounds(0, 0, size, size);
        SpannableStringBuilder hint = new SpannableStringBuilder("   ");
        hint.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (searchView.getQueryHint() != null) {
            hint.append(searchView.getQueryHint());
        }
        queryText.setHint(hint);
        return this;
    }
}
