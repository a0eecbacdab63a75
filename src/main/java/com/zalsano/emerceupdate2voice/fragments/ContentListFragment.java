/*
 * Lists content entries for one action type, loaded through a loader and shown with a cursor
 * adapter whose row clicks open a module, a content page or a web container. setData must be
 * called before the loader first runs, since the background query reads actionType. When that
 * option is set, a result with exactly one row is opened at once and the host activity is closed.
 * update restarts the loader so the list reloads.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.ContentListCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.CommonCursorLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ContentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id shared by initLoader and restartLoader, so a restart replaces the same loader
	 * rather than adding one.
	 */
	static final private int LOADER_ID = 435715;

	private ListView vList;
	private int actionType;
	/**
	 * When true, a first load with exactly one row opens that row and finishes the activity
	 * instead of showing the list.
	 */
	private boolean openItemIfWeHaveOnlyOneItem = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_list_fragment, container, false);

		vList = (ListView) view.findViewById(R.id.list1);
		vList.setEmptyView(view.findViewById(R.id.empty_view));
		vList.setDivider(null);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses the fragment's own loader manager, the same one that update restarts.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	private ContentListCursorAdapter.OnContentClickListener onContentClickListener = new ContentListCursorAdapter.OnContentClickListener() {

		@Override
		public void onClick(int contentType, String content, String localizedTitle) {
			// For modules the content holds an action type number; Integer.valueOf throws
			// NumberFormatException if it is not numeric.
			if (contentType == ContentListModel.ContentType.MODULE.get() && !TextUtils.isEmpty(content)) {
				ActivityUnits.goToModuleByActionType(Integer.valueOf(content), getActivity(), localizedTitle, null);
			} else if (contentType == ContentListModel.ContentType.CONTENT_PAGE.get()) {
				// The page title comes from the host's "title" extra, falling back to a lookup by
				// its "action_type" extra (default -1) when that extra is empty or absent.
				String moduleTitle = getActivity().getIntent().getStringExtra("title");
				SQLiteDataHelper helper = getHelperInternal();
				try {
					if (TextUtils.isEmpty(moduleTitle)) {
						moduleTitle = LFUtils.getTitle(getActivity().getIntent().getIntExtra("action_type", -1), helper);
					}
				} finally {
					// Releases the reference taken just above, even if the title lookup throws.
					releaseHelperInternal();
				}
				ActivityUnits.showContentPageById(getActivity(), Integer.valueOf(content), moduleTitle);
			} else if (contentType == ContentListModel.ContentType.WEB_CONTAINER.get()) {
				// Here the content string is handed on unparsed, together with the row's localized
				// title.
				ActivityUnits.goToWebSiteFromContentList(getActivity(), content, localizedTitle, null);
			}
		}
	};

	public ContentListFragment setData(final int actionType, boolean openItemIfWeHaveOnlyOneItem) {
		this.actionType = actionType;
		this.openItemIfWeHaveOnlyOneItem = openItemIfWeHaveOnlyOneItem;
		return this;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
		return new CommonCursorLoader(getActivity(), args, new CommonCursorLoader.CursorLoaderWorker() {

			@Override
			public Cursor loadCursor(Context context, Bundle args) {
				SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				try {
					// The second argument is true only when actionType is 0, which is also its
					// value if setData was never called.
					return helper.getPreparedQueries().getContentList(actionType,//
							actionType == 0,//
							0,//
							Global.currentLanguage,//
							ContentListModel.COLUMN_NAMES_TO_SELECT);
				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// After the first load the adapter is reused and only its cursor is replaced; a null
		// result before any adapter exists leaves the list without one, so the empty view shows.
		if (vList.getAdapter() != null) {
			((ContentListCursorAdapter) vList.getAdapter()).changeCursor(data);
		} else if (data != null) {
			vList.setAdapter(new ContentListCursorAdapter(getActivity(), data, R.layout.content_list_row, onContentClickListener));
			// The auto-open check runs only on the load that creates the adapter, so later reloads
			// with one row stay on the list.
			if (openItemIfWeHaveOnlyOneItem && data.getCount() == 1) {
				data.moveToFirst();
				onContentClickListener.onClick(data.getInt(data.getColumnIndex("content_type")), data.getString(data.getColumnIndex("content")), data.getString(data.getColumnIndex("localized_title")));
				activity.finish();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor so it no longer uses the one the loader is releasing.
		if (vList.getAdapter() != null) {
			((ContentListCursorAdapter) vList.getAdapter()).changeCursor(null);
		}
	}

	public void update() {
		// Skipped until onAttach has set activity.
		if (activity != null) {
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}
}
