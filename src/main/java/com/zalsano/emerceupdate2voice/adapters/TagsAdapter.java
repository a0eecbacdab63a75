/*
 * Shows a list of TagModel entries as rows with a checkbox and a title, using the new or the old
 * row layout. When actionType is 1005, a row's checked state is read from the database for each
 * bind; otherwise it comes from the model's own flag. clickOnItem finds the model by the id tag
 * that getView set on the row, toggles it, updates the checkbox, notifies the listener and, for
 * 1005, saves the new state. isSaved and setIsSaved each open and release their own database
 * helper for every call.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class TagsAdapter extends ArrayAdapter<TagModel> {

	private LayoutInflater inflater = null;
	private MessageBoardTagsWrapper wrapper = null;
	private TagsListener listener;
	private boolean newTypeOfTags;
	/**
	 * The same list is passed to the superclass, so clickOnItem's changes to a model are seen by
	 * both.
	 */
	private final List<TagModel> list;
	private int actionType;
	private int interactiveColor;
	private boolean colorVisible;

	public TagsAdapter(Context context, List<TagModel> objects, boolean newTypeOfTags, int actionType, int interactiveColor) {
		super(context, newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, objects);
		this.newTypeOfTags = newTypeOfTags;
		inflater = LayoutInflater.from(context);
		list = objects;
		this.actionType = actionType;
		this.interactiveColor = interactiveColor;
		this.colorVisible = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A new row's wrapper is stored as the plain tag, but recycled rows read it from the
		// R.id.view tag, which is only set at the end of this method.
		if (row == null) {
			row = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
			// The wrapper field is scratch space that each call overwrites.
			wrapper = new MessageBoardTagsWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (MessageBoardTagsWrapper) row.getTag(R.id.view);
		}

		final TagModel model = list.get(position);

		ViewUtils.initCheckBox(wrapper.getCheckbox(), interactiveColor);

		// For 1005, each bind runs a database query to decide whether the box is checked.
		if (actionType == 1005) {
			wrapper.getCheckbox().setChecked(isSaved(model.getId()));
		} else {
			wrapper.getCheckbox().setChecked(model.isChecked());
		}

		if (colorVisible) {
			wrapper.getColor().setVisibility(View.VISIBLE);
			GradientDrawable drawable = (GradientDrawable) wrapper.getColor().getBackground();
			drawable.setColor(Color.parseColor(model.getColor()));
		}

		wrapper.getTags().setText(model.getTitle());

		// clickOnItem reads this id tag to find the row's model.
		row.setTag(R.id.id, model.getId());
		row.setTag(R.id.view, wrapper);
		return row;
	}

	/**
	 * Expects a row view from getView. It toggles the first model whose id matches, and it does
	 * nothing if none matches or the list is empty.
	 */
	public void clickOnItem(View view) {
		int tagId = (int) view.getTag(R.id.id);
		TagModel tag = null;
		for (TagModel item : list) {
			if (item.getId() == tagId) {
				tag = item;
				break;
			}
		}
		if (tag != null) {
			tag.setChecked(!tag.isChecked());
			((CheckBox) view.findViewById(R.id.check)).setChecked(tag.isChecked());
			// The listener is notified before the state is saved for 1005.
			if (listener != null) {
				listener.onChanged();
			}
			if (actionType == 1005) {
				setIsSaved(tagId, tag.isChecked());
			}
		}
	}

	public void setListener(TagsListener listener) {
		this.listener = listener;
	}

	public interface TagsListener {
		void onChanged();
	}

	/**
	 * Looks up each child view once, on first use, and caches it.
	 */
	private class MessageBoardTagsWrapper {
		private View view;
		private View color;
		private TextView tag;
		private CheckBox checker;

		private MessageBoardTagsWrapper(View view) {
			this.view = view;
		}

		public TextView getTags() {
			if (tag == null) {
				tag = (TextView) view.findViewById(R.id.title);
			}
			return (tag);
		}

		public CheckBox getCheckbox() {
			if (checker == null) {
				checker = (CheckBox) view.findViewById(R.id.check);
			}
			return (checker);
		}

		public View getColor() {
			if (color == null) {
				color = view.findViewById(R.id.circle);
			}
			return (color);
		}
	}

	/**
	 * Asks the database whether this tag is stored as saved under actionType, passing 0 as the
	 * third argument.
	 */
	private boolean isSaved(int tagId) {
		boolean isSaved = false;
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			if (actionType == 27) {
				isSaved =
						dbHelper.getPreparedQueries().isTagSaved(tagId, actionType, 0) ||
								dbHelper.getPreparedQueries().isTagSaved(tagId, 1003, 0);
			} else {
				isSaved = dbHelper.getPreparedQueries().isTagSaved(tagId, actionType, 0);
			}
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return isSaved;
	}

	/**
	 * Writes the tag's saved state under actionType, with the same 0 argument that isSaved uses to
	 * read it.
	 */
	private void setIsSaved(int tagId, boolean isSaved) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			dbHelper.getPreparedQueries().saveTag(tagId, actionType, 0, isSaved);
			if (actionType == 27) {
				dbHelper.getPreparedQueries().saveTag(tagId, 1003, 0, isSaved);
			}
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
