/*
 * Binds a cursor of menu rows to clickable text buttons, each with a left icon decoded from a
 * local image file and a shared right arrow. Icons are decoded off the UI thread by a per-row task
 * and cached by image id, so later binds of the same id set the icon at once. Each holder keeps a
 * weak link to its pending task, and rebinding a recycled row cancels that task first. Clicks
 * report the content type, content and title stored on the holder at the last bind.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class ContentListCursorAdapter extends CursorAdapter {
	private OnContentClickListener listener;
	private LayoutInflater inflater;
	/**
	 * Keyed by image id. Background tasks write it and bindView reads it, so each access locks on
	 * the array itself.
	 */
	private final SparseArray<Drawable> leftDrawablesCache = new SparseArray<>();
	private Drawable rightDrawable;
	private int rowId = 0;
	private Resources res;
	private int iconSizePx;

	/**
	 * Constructor for adapter
	 *
	 * @param context	{@link Context}
	 * @param c		Cursor (must contain localized_title, image, content_type, content columns)
	 * @param listener	{@link ContentListCursorAdapter.OnContentClickListener}
	 * @param rowId	Resource id for row xml file
	 */
	public ContentListCursorAdapter(Context context, Cursor c, int rowId, OnContentClickListener listener) {
		super(context, c, true);
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		res = context.getResources();

		this.rowId = rowId;
		iconSizePx = res.getDimensionPixelSize(R.dimen.content_page_menu_icon_size);

		rightDrawable = ViewUtils.getVectorDrawable(context, R.drawable.arrow_right);
		// setCompoundDrawables uses the drawable's existing bounds, so the shared arrow is sized
		// once here and reused for every row.
		rightDrawable.setBounds(0,0,rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
	}

	private class ViewHolder {
		private View base;
		private TextView textButton;

		public int contentType;
		public String content;
		public WeakReference<SetCompDrawablesTask> childTask;
		public String title;

		public ViewHolder(View base) {
			this.base = base;
		}

		public TextView getTextButton() {
			if (textButton == null) {
				textButton = (TextView) base.findViewById(R.id.content_list_button);
			}
			return textButton;
		}

		/**
		 * Drops the reference to the {@link SetCompDrawablesTask}
		 * and calls {@link SetCompDrawablesTask#cancel(boolean)} with parameter
		 * value true if it is running
		 */
		public void cancelTaskAndRemoveLink() {
			if (childTask != null) {
				SetCompDrawablesTask childRef = childTask.get();
				if (childRef != null) {
					// A task that already delivered is only unlinked, not cancelled. If the task
					// was already collected, only the reference is dropped.
					if (!childRef.isCancelled() && !childRef.isDone()) childRef.cancel(true);
					childTask.clear();
				}
				childTask = null;
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rowView = inflater.inflate(rowId, parent, false);
		ViewHolder holder = new ViewHolder(rowView);
		rowView.setTag(holder);
		// One listener serves all rows; it reaches the row's data through the holder set as the
		// tag.
		rowView.setOnClickListener(mBtnListener);
		return rowView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int titleColumnIndex = cursor.getColumnIndex("localized_title");
		int imageColunnIndex = cursor.getColumnIndex("image");
		int contentTypeColumnIndex = cursor.getColumnIndex("content_type");
		int contentColumnIndex = cursor.getColumnIndex("content");

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.getTextButton().setText(cursor.getString(titleColumnIndex));

		int imageId = cursor.getInt(imageColunnIndex);
		Drawable cache;
		synchronized (leftDrawablesCache) {
			cache = leftDrawablesCache.get(imageId);
		}

		// cancel previous task when view is reused
		holder.cancelTaskAndRemoveLink();

		// The cancel above comes before this branch because a task's onPostExecute sets its icon
		// on whatever holder it points to. Left running, it could overwrite the icon of the row
		// now bound here.
		if (cache != null) {
			holder.getTextButton().setCompoundDrawables(cache, null, rightDrawable, null);
		} else {
			SetCompDrawablesTask task = new SetCompDrawablesTask(holder);
			holder.childTask = new WeakReference<>(task);
			task.safeExecute(imageId);
		}

		holder.contentType = cursor.getInt(contentTypeColumnIndex);
		holder.content = cursor.getString(contentColumnIndex);
		holder.title = cursor.getString(titleColumnIndex);
	}

	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				ViewHolder holder = (ViewHolder) v.getTag();
				listener.onClick(holder.contentType, holder.content, holder.title);
			}
		}
	};

	/**
	 * The holder is held weakly. done marks a normal finish, so cancelTaskAndRemoveLink does not
	 * cancel a task that has already delivered.
	 */
	private class SetCompDrawablesTask extends AsyncTaskCompat<Integer, Void, Drawable> {
		private WeakReference<ViewHolder> parentHolder;
		private boolean done = false;


		public SetCompDrawablesTask(ViewHolder parentHolder) {
			this.parentHolder = new WeakReference<>(parentHolder);
		}

		public boolean isDone() {
			return done;
		}

		@Override
		protected Drawable doInBackground(Integer... params) {
			// The icon is sized to iconSizePx square, the dimension read in the constructor.
			Bitmap icon = BitmapFactory.decodeFile(ImageUtils.getImageFile(params[0]).getAbsolutePath());
			Drawable drawable = new BitmapDrawable(res, icon);
			drawable.setBounds(0, 0, iconSizePx, iconSizePx);
			// The drawable is cached even if the task was cancelled meanwhile, so the next bind of
			// that id needs no decode.
			synchronized (leftDrawablesCache) {
				leftDrawablesCache.put(params[0], drawable);
			}
			return drawable;
		}

		@Override
		protected void onCancelled(Drawable result) {
			if (parentHolder != null) {
				ViewHolder holder = parentHolder.get();
				if (holder != null) {
					// The holder is unlinked only if it still points to this task. After a reuse
					// it points to a newer task, which must keep running.
					if (holder.childTask != null && holder.childTask.get() == this) holder.cancelTaskAndRemoveLink();
					parentHolder.clear();
				}
				parentHolder = null;
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			done = true;
			if (parentHolder != null) {
				ViewHolder holder = parentHolder.get();
				if (holder != null) {
					holder.getTextButton().setCompoundDrawables(result, null, rightDrawable, null);
					// done is already true, so this call only drops the holder's link to this
					// task.
					holder.cancelTaskAndRemoveLink();
					parentHolder.clear();
				}
				parentHolder = null;
			}
		}
	}

	// Listener interface for clicks on menu buttons
	public interface OnContentClickListener {
		public void onClick(int contentType, String content, String title);
	}
}
