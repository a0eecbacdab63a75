/*
 * Lists saved content entries, each either a web link or a file, as swipeable rows that reveal a
 * remove control when dragged from the right. bindView stores each row's offset id, title and link
 * as keyed view tags. For PDF files it shows a spinner while FilesLoader is still fetching the
 * file, or otherwise an icon telling whether a copy is already stored. Tapping remove runs
 * AttachOrDeleteMyContentTask; on success the local PDF copy is deleted and the hosting activity
 * is asked to refresh its fragments.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.tasks.AttachOrDeleteMyContentTask;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

public class MyContentCursorAdapter extends CursorAdapter {

    /**
     * Interface which represent callback for updating fragments in activity with this adapter.
     */
    public interface UpdateFragmentListener {
        void updateFragments();
    }

    private LayoutInflater inflater;
    private Context context;
    private UpdateFragmentListener updateFragmentListener;
    private int interactiveColor;
    /**
     * One listener is shared by every remove button. The entry id is read from the button's tag,
     * which bindView sets.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = (Integer) v.getTag();
            new AttachOrDeleteMyContentTask(context, id, false) {

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        // The same 1000000 offset on the id keys the stored PDF here, the
                        // FilesLoader task and the row's id tag, so all three must use it
                        // consistently.
                        if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
                            FilesUtils.deletePdfFile(getContext(), 1000000 + id);
                        }
                        // Called only when the task reports success; a failed removal leaves the
                        // list as it is.
                        updateFragmentListener.updateFragments();
                    }
                }
            }.execute();
        }
    };

    public MyContentCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The context must implement UpdateFragmentListener, so any other context fails here at
        // construction rather than later during a removal.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        // Read once and used to tint the loading spinner of PDF rows.
        interactiveColor = LFUtils.getInteractiveColor(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.my_content_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        holder.remove = (ImageView) v.findViewById(R.id.btn_remove);
        v.setTag(holder);
        SwipeLayout mSwipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
        mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Dragging from the right edge pulls out the bottom_wrapper view alongside the row.
        mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.bottom_wrapper));
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int urlIndex = cursor.getColumnIndex("url");
        int fileUrlIndex = cursor.getColumnIndex("fileUrl");
        int titleIndex = cursor.getColumnIndex("title");
        int idIndex = cursor.getColumnIndex("_id");

        String link = cursor.getString(urlIndex);
        String fileLink = cursor.getString(fileUrlIndex);
        int id = cursor.getInt(idIndex);
        holder.title.setText(cursor.getString(titleIndex));

        // The row id and keyed tags let code outside the adapter recognise a content row and read
        // its offset id, title and link. The link prefers url and falls back to fileUrl when url
        // is empty.
        view.setId(R.id.my_content);
        view.setTag(R.id.id, 1000000 + id);
        holder.remove.setTag(id);
        holder.remove.setOnClickListener(onClickListener);
        view.setTag(R.id.title, cursor.getString(titleIndex));
        view.setTag(R.id.link, !TextUtils.isEmpty(link) ? link : fileLink);

        // Both indicators are hidden first because rows are recycled, and only the PDF branch
        // shows one again.
        View indicator = view.findViewById(R.id.fixed_state_indicator);
        indicator.setVisibility(View.GONE);
        ProgressBar loader = (ProgressBar) view.findViewById(R.id.loading_state_indicator);
        loader.setVisibility(View.GONE);

        int resId;
        if (!TextUtils.isEmpty(link)) {
            resId = R.drawable.content_link;
        } else if (!TextUtils.isEmpty(fileLink) && fileLink.contains(".pdf")) {
            resId = R.drawable.content_file;
            indicator = view.findViewById(R.id.fixed_state_indicator);
            loader = (ProgressBar) view.findViewById(R.id.loading_state_indicator);
            loader.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
            if (FilesLoader.getInstance().isTaskInProgress(1000000 + id)) {
                indicator.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
                indicator.setBackgroundResource(FilesUtils.isPdfFileExists(context, 1000000 + id) ? R.drawable.downloaded : R.drawable.download);
            }
        } else {
            resId = R.drawable.content_file;
        }
        view.findViewById(R.id.icon).setBackgroundResource(resId);
    }

    private class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView remove;
    }

}
