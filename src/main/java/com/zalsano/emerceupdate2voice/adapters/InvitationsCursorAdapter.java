/*
 * Binds invitation rows, each showing a person's name, an optional score, a date and time span, a
 * location and a picture. newView caches the row's views in a holder. bindView reads the columns
 * by name on every bind and fills those views, loading the picture asynchronously only when it
 * differs from the one last requested for the recycled row. Two constructor flags decide whether
 * the score is shown and whether a floor title is placed before the location.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.utils.DateUtils;

import java.util.Date;

public class InvitationsCursorAdapter extends CursorAdapter {

    private boolean scoreEnabled;
    private boolean showFloors;
    private LayoutInflater inflater;
    private String scorePattern;

    public InvitationsCursorAdapter(Context context, Cursor c, boolean scoreEnabled, boolean showFloors) {
        super(context, c, true);
        this.scoreEnabled = scoreEnabled;
        this.showFloors = showFloors;
        inflater = LayoutInflater.from(context);
        // Format string with a placeholder for the integer rating, filled in bindView.
        scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.invitations_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
        holder.subTitle2 = (TextView) view.findViewById(R.id.sub_title_2);
        holder.score = (TextView) view.findViewById(R.id.score);
        holder.image = (ImageView) view.findViewById(R.id.image);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int startDateIndex = cursor.getColumnIndex("startTime");
        int endDateIndex = cursor.getColumnIndex("endTime");
        int ratingIndex = cursor.getColumnIndex("rating");
        int imageIndex = cursor.getColumnIndex("image");
        int locationIndex = cursor.getColumnIndex("localizedLocationTitle");
        int floorIndex = cursor.getColumnIndex("localizedFloorTitle");

        int image = cursor.getInt(imageIndex);
        // Picture ids 0 and -1 mean none. The tag holds the last requested id, so a rebind with
        // the same picture skips the load. Clearing the bitmap first keeps a previous row's
        // picture from showing while the new one loads.
        if (image != 0 && image != -1) {
            if (holder.image.getTag() != null && ((Integer) holder.image.getTag()) == image) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(holder.image, image);
                holder.image.setTag(image);
            }
        } else {
            holder.image.setImageBitmap(null);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setTag(null);
        }

        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String nameInsertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
        // Without a last name, the stored full_name is shown as it is.
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            StringBuilder name = new StringBuilder();
            name.append(lastName);
            if (!TextUtils.isEmpty(nameInsertion) || !TextUtils.isEmpty(firstName)) {
                name.append(", ");
            }
            if (!TextUtils.isEmpty(nameInsertion)) {
                name.append(nameInsertion);
                name.append(' ');
            }
            if (!TextUtils.isEmpty(firstName)) {
                name.append(firstName);
            }
            holder.title.setText(name.toString());
        }

        if (scoreEnabled) {
            // scoreEnabled is fixed for the adapter's lifetime, so visibility is only ever
            // switched on here. With the flag off, the view keeps whatever visibility the layout
            // gives it.
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingIndex)));
            holder.score.setVisibility(View.VISIBLE);
        }
        String startDate = cursor.getString(startDateIndex);
        String endDate = cursor.getString(endDateIndex);
        // Both times are parsed from their SQL text. The subtitle reads "date | start - end", with
        // the start and end times in the schedule format for the current language. If either value
        // fails to parse, the exception is printed and the subtitle is cleared.
        try {
            Date start = DateUtils.parseSqlDate(startDate);
            Date end = DateUtils.parseSqlDate(endDate);
            holder.subTitle.setText(String.format("%s | %s - %s",
                    DateUtils.PROGRAMS_TO_DATE.format(start),
                    DateUtils.format(context, DateUtils.Type.SCHEDULE, start, false, null, Global.currentLanguage),
                    DateUtils.format(context, DateUtils.Type.SCHEDULE, end, false, null, Global.currentLanguage)));
        } catch (Exception e) {
            e.printStackTrace();
            holder.subTitle.setText("");
        }
        String location = cursor.getString(locationIndex);
        // An empty location hides the second subtitle with GONE. Otherwise, when floors are
        // enabled and a floor title exists, it reads "floor, location"; in all other cases it
        // shows just the location.
        if (!TextUtils.isEmpty(location)) {
            String floor = cursor.getString(floorIndex);
            if (showFloors) {
                holder.subTitle2.setText(!TextUtils.isEmpty(floor) ? String.format("%s, %s", floor, location) : location);
            } else {
                holder.subTitle2.setText(location);
            }
            holder.subTitle2.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle2.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView subTitle2;
        ImageView image;
        TextView score;
    }

}
