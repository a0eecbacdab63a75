/*
 * Supplies an array of strings to a spinner wheel and puts each entry into the title view of the
 * spinner_wheel_item layout.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.widgets.spinnerwheel.AbstractWheelTextAdapter;

public class SpinnerWheelAdapter extends AbstractWheelTextAdapter {
	private String[] data;

	public SpinnerWheelAdapter(Context context, String[] data) {
		super(context, R.layout.spinner_wheel_item, 0);
		this.data = data;
		setItemTextResource(R.id.title);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = super.getItem(index, cachedView, parent);

		TextView title = (TextView) view.findViewById(R.id.title);
		// The superclass creates or reuses the item view, and the text is then written from data
		// directly, so index must be between 0 and data.length - 1.
		title.setText(data[index]);

		return view;
	}

	@Override
	public int getItemsCount() {
		// A null array gives an empty wheel instead of failing.
		return data != null ? data.length : 0;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Returns an empty string because getItem already sets the real text.
		return "";
	}
}
