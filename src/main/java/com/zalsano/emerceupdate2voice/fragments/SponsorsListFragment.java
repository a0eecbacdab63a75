/*
 * Shows sponsors from the local SQLite helper as a tree whose top nodes are categories and whose
 * leaves are sponsors, optionally narrowed by selected tags (FILTERS mode), by a search pattern,
 * and grouped by title or by location from the options menu. update() throws away and rebuilds the
 * whole TreeView each time. It runs when the activity is created, when tags change, when the
 * search text changes and when the grouping changes. getCategoryItems fills the tree recursively
 * and, as a side effect, sets subTitle and switches between the tree and the empty view. Mode must
 * be set through setMode before the view is created, and it survives recreation through the saved
 * state.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.SponsorDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.holders.CategoryItemHolder;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SponsorsListFragment extends BaseFragment {

	/**
	 * Columns requested for sponsor rows when grouping by title.
	 */
	private static String[] SPONSORS_COLUMNS = new String[] {
			"localizedSponsorTitle",
			BaseColumns._ID,
			"image" };
	
	/**
	 * Columns requested when grouping by location, prefixed with the query's table aliases;
	 * getCategoryItems reads them back by these prefixed names, such as "I._id" and
	 * "ILOC.localizedSponsorTitle".
	 */
	private final String[] LOCATIONS_WITH_SPONSORS = new String[] {
			String.format("ILOC.%s", "localizedSponsorTitle"),
			String.format("I.%s", BaseColumns._ID),
			String.format("I.%s", "image"), 
			String.format("LLOC.%s", "localizedLocationTitle"), };

	private LinearLayout tagsContainer;
	private ListView tagsList;
	private TextView emptyView;
	private View view;
	/**
	 * FILTERS adds the tag panel and limits sponsors to the currently selected tags; FULL shows
	 * everything.
	 */
	private Mode mode = Mode.FULL;
	private GroupCriteria groupBy = GroupCriteria.TITLE;
	private MenuItem menuSortTitle;
	private MenuItem menuSortLocations;
	private FrameLayout treeContainer;
	private TagsCursorAdapter tagsAdapter;
	private String subTitle;
	/**
	 * SQL LIKE pattern built by updateSearch, or null for no text filter.
	 */
	private String currentQuery;

	public static enum Mode {
		FULL, FILTERS;
	}

	private enum GroupCriteria {
		TITLE, LOCATIONS;
	}

	/**
	 * Returns this so it can be chained at construction. It must run before onCreateView, which
	 * reads mode, and a saved mode restored in onCreate overrides it.
	 */
	public SponsorsListFragment setMode(Mode mode) {
		this.mode = mode;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			mode = (Mode) savedInstanceState.get("mode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("mode", mode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.category_activity_with_tags, container, false);
		emptyView = (TextView) view.findViewById(R.id.empty_view);
		treeContainer = (FrameLayout) view.findViewById(R.id.list);
		
		// The tag panel is set up only in FILTERS mode and only when tagsIsVisible reports tags to
		// show. Otherwise tagsContainer and tagsAdapter stay null, which update() and showTags()
		// check for.
		if (mode == Mode.FILTERS) {
			emptyView.setText(getString(R.string.no_data_by_tag));
		}

		SQLiteDataHelper db = getHelperInternal();
		try {
			if (mode == Mode.FILTERS && db.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false)) {
				tagsList = (ListView) view.findViewById(R.id.search_by_tags_list);
				// The container is the list's parent layout, so hiding it also hides any header
				// around the list.
				tagsContainer = (LinearLayout) tagsList.getParent();
				tagsContainer.setVisibility(View.VISIBLE);
				tagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(db), 6, -1, false, LFUtils.getInteractiveColor(db));
				tagsAdapter.setListener(tagsListener);
				tagsList.setAdapter(tagsAdapter);
				tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter toggles the tag with this row id and then reports through
						// tagsListener, which triggers a rebuild.
						tagsAdapter.clickOnItem(view, (int)id);
					}
				});
			}
		} finally {
			if (db != null) {
				releaseHelperInternal();
			}
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		if (tagsAdapter != null) {
			// As a CursorAdapter call, changeCursor(null) closes the current tag cursor when the
			// view goes away.
			tagsAdapter.changeCursor(null);
			tagsAdapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		update();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SQLiteDataHelper db = getHelperInternal();
		try {
			// Sorting is offered only when the module has locations to group by.
			menu.findItem(R.id.action_sort).setVisible(
                    db.getPreparedQueries().moduleHaveLocations(6, Global.currentLanguage));
		} finally {
			if (db != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		menuSortTitle = menu.findItem(R.id.action_sort_title);
		menuSortLocations = menu.findItem(R.id.action_sort_locations);
		
		// The menu is rebuilt after the fragment is recreated, so the checked item is restored
		// from the current grouping.
		switch (groupBy) {
			case TITLE:
				menuSortTitle.setChecked(true);
				break;
			case LOCATIONS:
				menuSortLocations.setChecked(true);
				break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_sort_title:
				updateGroupBy(GroupCriteria.TITLE);
				return true;
			case R.id.action_sort_locations:
				updateGroupBy(GroupCriteria.LOCATIONS);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void update() {
		// Does nothing while the fragment has no activity. The tag cursor is refreshed first, so
		// the tag list matches the selection the tree is filtered by.
		if (activity == null) return;
		if (mode == Mode.FILTERS) {
			SQLiteDataHelper db = getHelperInternal();
			try {
				if (tagsAdapter != null && db.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false)) {
					tagsAdapter.changeCursor(getTagsCursor(db));
				}
			} finally {
				if (db != null) {
					releaseHelperInternal();
				}
			}
		}
		
		TreeNode root = TreeNode.root();
		SQLiteDataHelper db = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
		try {
			// -1 asks getCategoryItems to start from the root categories. The action bar color is
			// used both for item tinting and for the container background.
			getCategoryItems(-1, root, db, activity.getActionBarBgColor());
			treeContainer.setBackgroundColor(activity.getActionBarBgColor());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		TreeView treeView = new TreeView(getActivity(), root);
		treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
		treeView.setDefaultViewHolder(CategoryItemHolder.class);
		treeView.setDefaultAnimation(false);
		// Auto toggle is off and expandAll is called below, so category nodes stay open and taps
		// reach only the listener.
		treeView.setUseAutoToggle(false);
		treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
			@Override
			public void onClick(TreeNode node, Object value) {
				// Only leaf nodes open the details screen. Category nodes with children and
				// divider items are ignored.
				if (node.getChildren().isEmpty()) {
					CategoryItemHolder.Item item = (CategoryItemHolder.Item) value;
					if (!item.smallDivider) {
						Intent intent = new Intent(getActivity(), SponsorDetailsActivity.class)
								.putExtra("id", item.id)
								.putExtra("filter_mode", mode == Mode.FILTERS);
						getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
					}
				}
			}
		});

		if (treeContainer != null) {
			treeContainer.removeAllViews();
			treeContainer.addView(treeView.getView());
			treeView.expandAll(false);
		}
	}
	
	/**
	 * For categoryId -1 this queries the categories and recurses into each one. For any other id
	 * it queries that category's sponsors. Nodes are collected in a list and attached to parent
	 * only after the cursor is closed, and only if at least one was created.
	 */
	private void getCategoryItems(int categoryId, TreeNode parent, SQLiteDataHelper db, int interactiveColor) {
		List<TreeNode> children = new ArrayList<>();
		Set<Integer> tagsIds = null;
		Cursor cursor = null;
		try {
			if (mode == Mode.FILTERS) {
				tagsIds = db.getPreparedQueries().tagsByActionType(6, null, null, 0, Global.currentLanguage, true, true, false);
				// subTitle is recomputed on every call. tagsListener then pushes it to the
				// activity.
				subTitle = !tagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
				// In FILTERS mode with no selected tags, the empty view is shown and nothing is
				// added.
				if (tagsIds.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
					treeContainer.setVisibility(View.GONE);
					return;
				}
			}
			if (categoryId == -1) {
				cursor = db.getPreparedQueries().categoriesInSponsors(
						Global.currentLanguage, 
						mode != Mode.FILTERS ? null : tagsIds, 
						currentQuery,
						new String[] { "CL.localizedCategoryTitle" });
			} else {
				cursor = db.getPreparedQueries().getSponsors(
						Global.currentLanguage, 
						categoryId,
						mode == Mode.FILTERS ? tagsIds : null ,
						currentQuery, 
						groupBy == GroupCriteria.LOCATIONS, 
						groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_SPONSORS : SPONSORS_COLUMNS);
			}
			if (cursor.moveToFirst()) {
				// if have only one category - skip title
				if (categoryId == -1 && cursor.getCount() == 1) {
					getCategoryItems(cursor.getInt(cursor.getColumnIndex("C._id")), parent, db, interactiveColor);
				} else {
					do {
						// Category rows get id 0, so getItemLocationsList below is called with 0
						// for them.
						int id = categoryId == -1 ? 0 : cursor.getInt(cursor.getColumnIndex(groupBy == GroupCriteria.LOCATIONS ? "I._id" : "L._id"));
						String title = categoryId == -1 ? cursor.getString(cursor.getColumnIndex("CL.localizedCategoryTitle")) : cursor.getString(cursor.getColumnIndex(groupBy == GroupCriteria.LOCATIONS ? "ILOC.localizedSponsorTitle" : "L.localizedSponsorTitle"));
						int image = categoryId == -1 ? cursor.getInt(cursor.getColumnIndex("category_logo")) : cursor.getInt(cursor.getColumnIndex(groupBy == GroupCriteria.LOCATIONS ? "I.image" : "L.image"));
	
						String locations = db.getPreparedQueries().getItemLocationsList(true, 6, Global.currentLanguage, id, false);
						// A divider goes before every row except the first. Three rows produce
						// row, divider, row, divider, row: five children.
						if (cursor.getPosition() != 0) {
							CategoryItemHolder.Item divider = new CategoryItemHolder.Item(0, null, image, true, interactiveColor, null);
							children.add(new TreeNode(divider));
						}
						CategoryItemHolder.Item item = new CategoryItemHolder.Item(id, title, image, false, interactiveColor, locations);
						TreeNode node = new TreeNode(item);
	
						// if categories are root - add children for each root member
						if (categoryId == -1) {
							// The category node is filled with its sponsors before it is added to
							// the list.
							getCategoryItems(cursor.getInt(cursor.getColumnIndex("C._id")), node, db, interactiveColor);
						}
						children.add(node);
					} while (cursor.moveToNext());
				}
	
				// Nested calls set these visibilities too, but the outer call runs this after its
				// loop, so its result wins. A category with no sponsors does not hide the whole
				// tree.
				emptyView.setVisibility(View.GONE);
				treeContainer.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				treeContainer.setVisibility(View.GONE);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (!children.isEmpty()) {
			parent.addChildren(children);
		}
	}

	private Cursor getTagsCursor(SQLiteDataHelper db) {
		// Fetches the ids of all the module's tags, with the flags false, and then their rows with
		// TagModel.COLUMNS for the adapter.
		HashSet<Integer> tagsIds = db.getPreparedQueries().tagsByActionType(6, null, null, 0, Global.currentLanguage, false, false, false);
		return db.getPreparedQueries().tagsByIds(6, Global.currentLanguage, 
				tagsIds, -1, false, false, false, false, TagModel.COLUMNS);
	}

	/**
	 * Called after the tag selection changes. It rebuilds the tree first so that the subtitle it
	 * sets reflects the new selection.
	 */
	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {

		@Override
		public void onChanged() {
			SponsorsListFragment.this.update();
			((BaseActivity)getActivity()).setSubTitle(subTitle);
		}
	};

	public void updateSearch(String query) {
		if (!TextUtils.isEmpty(query)) {
			// Wraps the text for a substring LIKE match. For example, "ab" becomes "%ab%". Empty
			// or null text clears the filter.
			currentQuery = "%" + query + "%";
		} else {
			currentQuery = null;
		}
		SponsorsListFragment.this.update();
	}
	
	public String getSubTitle() {
		return subTitle;
	}

	private void updateGroupBy(GroupCriteria updateGroupBy) {
		// Selecting the grouping that is already active does nothing. Otherwise the menu check
		// mark is updated before the rebuild, which relies on onCreateOptionsMenu having stored
		// the items.
		if (groupBy != updateGroupBy) {
			groupBy = updateGroupBy;
			
			switch (groupBy) {
				case TITLE:
					menuSortTitle.setChecked(true);
					break;
				case LOCATIONS:
					menuSortLocations.setChecked(true);
					break;
			}
			
			SponsorsListFragment.this.update();
		}
	}

	public void showTags(boolean isVisible) {
		// This has an effect only when the tag panel was created. The empty-view text changes to
		// match whether tags are shown.
		if (tagsContainer != null) {
			tagsContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			emptyView.setText(isVisible ? R.string.no_data_by_tag : R.string.nothing_to_show);
		}
	}

}
