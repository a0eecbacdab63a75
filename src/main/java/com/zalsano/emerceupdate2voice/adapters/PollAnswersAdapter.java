/*
 * Lists poll answers as rows with a radio button, a title and an info icon, and tracks a single
 * choice in checkedPosition instead of in the radio buttons themselves. While enabled, only the
 * radio at checkedPosition is checked. While disabled, each radio shows the answer's stored
 * isChecked value and cannot be changed. Tapping a row checks its radio, and the radio's change
 * listener records the position and redraws so the other radios uncheck. The info icon opens
 * PollAnswerActivity with the answer's id and the poll title.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.PollAnswerActivity;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;

import java.util.List;

public class PollAnswersAdapter extends ArrayAdapter<PollAnswerModel> {

	private LayoutInflater inflater;
	private String title;
	/**
	 * INVALID_POSITION means nothing has been chosen yet, and getCheckedPosition returns it until
	 * a radio is checked.
	 */
	private int checkedPosition = AdapterView.INVALID_POSITION;
	private boolean enabled = true;

	public PollAnswersAdapter(Context context, List<PollAnswerModel> objects, String title) {
		super(context, R.layout.poll_answer_row, objects);
		this.inflater = LayoutInflater.from(context);
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Redraws the list so that every radio switches between the live choice and the stored answer.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the answer model ids rather than list positions.
		return getItem(position).getId();
	}

	public int getCheckedPosition() {
		return checkedPosition;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.poll_answer_row, parent, false);
			// Listeners are attached only when a row is inflated; recycled rows keep them and take
			// their data from the tags set below.
			convertView.setOnClickListener(onRowClickListener);

			holder = new ViewHolder();
			holder.radio = (RadioButton) convertView.findViewById(R.id.poll_answer_radio);
			holder.radio.setOnCheckedChangeListener(onRadioCheckedChangeListener);
			holder.title = (TextView) convertView.findViewById(R.id.poll_answer_title);
			holder.info = (ImageView) convertView.findViewById(R.id.poll_answer_info);
			holder.info.setOnClickListener(OnInfoClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		final PollAnswerModel answer = getItem(position);
		// The tag is set before setChecked because setChecked can fire the change listener, which
		// reads this tag as the row's position.
		holder.radio.setTag(position);
		holder.radio.setChecked(enabled ? (position == checkedPosition) : answer.isChecked());
		holder.radio.setEnabled(enabled);
		holder.title.setText(answer.getTitle());
		holder.info.setVisibility(TextUtils.isEmpty(answer.getDescription()) ? ImageView.INVISIBLE : ImageView.VISIBLE);
		// The answer id is stored as an Integer, and the info listener casts it back to put it in
		// the intent.
		holder.info.setTag(answer.getId());


		return convertView;
	}

	private CompoundButton.OnCheckedChangeListener onRadioCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Checking row 2, for example, sets checkedPosition to 2. The redraw then binds
				// every other row with position != 2 and unchecks the radio that was selected
				// before.
				checkedPosition = (Integer) buttonView.getTag();
				notifyDataSetChanged();
			}
		}
	};

	private View.OnClickListener OnInfoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(getContext(), PollAnswerActivity.class);
			intent.putExtra("id", (Integer) v.getTag());
			// The context must be a BaseActivity for this cast, and the result comes back with
			// request code 0.
			intent.putExtra("title", title);
			((BaseActivity) getContext()).startActivityForResult(intent, 0);
		}
	};

	private View.OnClickListener onRowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// While the adapter is disabled, row taps are ignored, so the stored answers cannot be
			// changed.
			if (enabled) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.radio.setChecked(true);
			}
		}
	};

	static class ViewHolder {

		RadioButton radio;
		TextView title;
		ImageView info;
	}
}
