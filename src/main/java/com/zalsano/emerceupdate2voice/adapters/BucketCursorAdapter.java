/*
 * newView inflates a row and caches its views; when isMy is true it also shows a remove button
 * wired to one shared listener. bindView puts the row's _id on that button so the listener can
 * delete the matching goal, then fills the status line from achievedDate or from status according
 * to mode. After a deletion the listener casts the view's context to UpdateFragmentsInterface to
 * refresh the fragments, so that context must implement it.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.fragments.BucketsFragment;
import com.zalsano.emerceupdate2voice.interfaces.UpdateFragmentsInterface;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import java.text.ParseException;
import java.util.Locale;

/**
 * Bucket list goals (BucketsFragment.COLUMNS): the title, then for ongoing goals the progress in
 * percent and for completed goals the day they were achieved, in the events time zone. Rows look
 * the same for the user's own goals and for another user's.
 */
public class BucketCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    /**
     * COMPLETED rows show the achievement date; every other mode shows progress.
     */
    private BucketsFragment.Mode mode;
    /**
     * Time zone passed to DateUtils.getBucketWithTimeZone when achievement dates are formatted.
     */
    private String timeZone;
    /**
     * Read only in newView, so whether a row has a remove button is fixed when it is inflated.
     */
    private boolean isMy;

    public BucketCursorAdapter(Context context, Cursor c, BucketsFragment.Mode mode, String timeZone, boolean isMy) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.timeZone = timeZone;
        this.isMy = isMy;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.bucket_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.status = (TextView) view.findViewById(R.id.sub_title);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.remove = view.findViewById(R.id.remove);
        // Visibility is changed only here; when isMy is false the button keeps whatever visibility
        // the layout gives it.
        if (isMy) {
            holder.remove.setVisibility(View.VISIBLE);
            holder.remove.setOnClickListener(onRemoveClickListener);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        // Set on every bind, so a recycled row's button always points at the goal it now shows.
        holder.remove.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
        if (mode == BucketsFragment.Mode.COMPLETED) {
            holder.progress.setVisibility(View.GONE);
            String achieved = cursor.getString(cursor.getColumnIndex("achievedDate"));
            // Stays empty when the date is null or cannot be parsed, so no stale text from a
            // recycled row remains.
            String text = "";
            if (achieved != null) {
                try {
                    text = context.getString(R.string.bucket_achieved,
                            DateUtils.getBucketWithTimeZone(timeZone).format(DateUtils.parseSqlDate(achieved)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder.status.setText(text);
        } else {
            // The value is used both as bar progress and as the label: 40 gives the bar at 40 and
            // "40%". Locale.US keeps ASCII digits whatever the device locale.
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setProgress(status);
            holder.status.setText(String.format(Locale.US, "%d%%", status));
        }
    }

    private View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = v.getContext();
            // The tag is the Integer set in bindView and is unboxed here; the callback refreshes
            // all fragments once the delete completes.
            UsersUtils.deleteBucketListItem(context, (int) v.getTag(), new UpdateInterface() {
                @Override
                public void update() {
                    ((UpdateFragmentsInterface) context).updateFragments();
                }
            });
        }
    };

    private class ViewHolder {
        TextView title;
        TextView status;
        ProgressBar progress;
        View remove;
    }
}
