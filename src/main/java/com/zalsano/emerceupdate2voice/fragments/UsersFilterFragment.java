/*
 * Lets the user choose which values of one filter type are saved as active user filters. A checked
 * "all" box means that no value is selected. setData supplies the type and values, which are kept
 * across recreation through the instance state. update reads the saved filters, builds one model
 * per value and rebuilds the adapter. Item checks are saved one by one through the adapter
 * listener, which also keeps count and the all box in step. Tapping the all row clears every value
 * in a background Task and then calls update again.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.UsersFilterAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UsersFilterFragment extends BaseFragment {

	private ListView listView;
	private CheckBox all;
	private List<UsersFilterModel> models;
	private UsersFilterAdapter adapter;
	private HashSet<String> savedUserFilters;

	private UsersFilterModel.Type type = UsersFilterModel.Type.POSITION;
	private Set<String> values;
	/**
	 * Number of values currently checked. The all box is set to checked when this reaches 0.
	 */
	private int count = 0;
	private View v;

	/**
	 * Must be called with a non-null value set before onActivityCreated unless state is being
	 * restored, because update iterates values.
	 */
	public UsersFilterFragment setData(UsersFilterModel.Type type, Set<String> values) {
		this.type = type;
		this.values = values;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The "values" key is written only when values was non-null. LinkedHashSet keeps the
		// restored values in their saved order.
		if (savedInstanceState != null && savedInstanceState.containsKey("values")) {
			type = (UsersFilterModel.Type) savedInstanceState.getSerializable("type");
			values = new LinkedHashSet<>(savedInstanceState.getStringArrayList("values"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (values != null) {
			outState.putSerializable("type", type);
			// Bundle has no Set type, so the values are copied into an ArrayList.
			outState.putStringArrayList("values", new ArrayList<>(values));
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.user_filters_fragment, container, false);
		listView = (ListView) v.findViewById(R.id.list_view);
		all = (CheckBox) v.findViewById(R.id.all);
		((View) all.getParent()).setOnClickListener(onClickListener);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SQLiteDataHelper h = getHelperInternal();

		try {
			int color = LFUtils.getActionBarColor(h);

			v.findViewById(R.id.divider).setBackgroundColor(color);

			String title = null;

			switch (type) {
				case POSITION:
					title = getString(R.string.filter_all_position);
					break;
				case COMPANY:
					title = getString(R.string.filter_all_location);
					break;
				case EXPERTISE:
					title = getString(R.string.filter_all_expertise);
					break;
				case SECTOR:
					title = getString(R.string.filter_all_sector);
					break;
			}

			((TextView) v.findViewById(R.id.filter_title)).setText(title.toUpperCase());

			ViewUtils.initCheckBox(all, LFUtils.getInteractiveColor(h));
		} finally {
			if (h != null) {
				releaseHelperInternal();
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				adapter.clickOnItem(view);
			}
		});
		update();
	}

	private void update() {
		SQLiteDataHelper h = getHelperInternal();
		try {
			savedUserFilters = h.getPreparedQueries().getSavedUserFiltersList(type, true);

			models = new ArrayList<>();

			// Each value found in the saved filters is checked and counted, and the all box is
			// cleared. For example, values {A,B,C} with saved {B} give count 1 and an unchecked
			// all box. A null saved set leaves every item unchecked and the all box checked.
			boolean checkedAll = true;
			count = 0;
			for (Iterator<String> i = values.iterator(); i.hasNext(); ) {
				String value = i.next();
				UsersFilterModel model = new UsersFilterModel();
				if (savedUserFilters != null) {
					boolean checked = savedUserFilters.contains(value);
					model.setChecked(checked);
					if (checked) {
						count++;
						checkedAll = false;
					}
				}
				model.setTitle(value);
				model.setType(type);
				models.add(model);
			}
			all.setChecked(checkedAll);

			adapter = new UsersFilterAdapter(getActivity(), models, LFUtils.getInteractiveColor(h));
			adapter.setListener(listener);
			listView.setAdapter(adapter);
		} finally {
			if (h != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Saves every toggle at once on the calling thread. Unchecking the last item, which takes
	 * count from 1 to 0, checks the all box; any check clears it.
	 */
	private UsersFilterAdapter.Listener listener = new UsersFilterAdapter.Listener() {
		@Override
		public void onChecked(boolean checked, String value) {
			SQLiteDataHelper h = getHelperInternal();

			if (checked) {
				count++;
			} else {
				count--;
			}

			if (count == 0) {
				all.setChecked(true);
			}

			if (checked) {
				all.setChecked(false);
			}

			try {
				h.getPreparedQueries().saveUsersFilter(value, type, checked, true);
			} finally {
				if (h != null) {
					releaseHelperInternal();
				}
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The count is reset here because update recomputes it from the database after the
			// Task finishes.
			count = 0;
			new Task(getActivity(), all.isChecked()).execute();
		}
	};

	private class Task extends BaseAsyncTask<Void> {

		private boolean isChecked;

		private Task(Context context, boolean isChecked) {
			super(context, true);
			this.isChecked = isChecked;
		}

		@Override
		protected Void doInBackground(Void... params) {
			SQLiteDataHelper h = getHelperInternal();

			try {
				// Works over the models from the most recent update, saving each value as
				// unchecked.
				for (UsersFilterModel model : models) {
					h.getPreparedQueries().saveUsersFilter(model.getTitle(), type, false, true);
				}
			} finally {
				if (h != null) {
					releaseHelperInternal();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Rebuilding from the database leaves every item unchecked and the all box checked.
			update();
		}
	}
}
