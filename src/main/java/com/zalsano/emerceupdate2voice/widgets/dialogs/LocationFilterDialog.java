/*
 * Shows a title-less dialog that lists located items of mixed model types, grouped into sections
 * by type, and opens the matching details screen when one is tapped. The caller hands over the
 * items with setList before the dialog is shown. onCreateView then reads the section titles from
 * the database, builds a section adapter around the list and wires the click listener. The
 * sectionizer and the click listener both read state set in onCreateView, so neither works before
 * the view exists.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ExhibitorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.FacilityDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.NoveltyDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.SponsorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.adapters.FloorItemAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationFilterDialog extends DialogFragment {
	private View mainView;
	private List<BaseLocalizableModel> list;
    private String scheduleTitle, noveltyTitle, sponsorsTitle, exhibitorsTitle, userTitle, facilityTitle;
	private SimpleSectionAdapter<BaseLocalizableModel> adapter;

    /**
     * Maps each item to its section title by concrete type. The titles are fields filled in
     * onCreateView, so they stay null until then. Items of any other type get the empty string as
     * their title.
     */
    private Sectionizer<BaseLocalizableModel> ss = new Sectionizer<BaseLocalizableModel>() {
		public String getSectionTitleForItem(BaseLocalizableModel f) {
            if (f instanceof ProgramModel) {
                return scheduleTitle;
            } else if (f instanceof FacilityModel) {
                return facilityTitle;
            } else if (f instanceof ExhibitorModel) {
                return exhibitorsTitle;
            } else if (f instanceof NoveltiesModel) {
                return noveltyTitle;
            } else if (f instanceof SponsorModel) {
                return sponsorsTitle;
            } else if (f instanceof MMUserModel) {
                return userTitle;
            } else {
                return "";
            }
		}
	};

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int listPosition, long rowId) {
			// The list view's row positions include the header rows the section adapter adds, so
			// the adapter maps the tapped row back to an index in the item list.
			int position = adapter.getIndexForPosition(listPosition);
			BaseLocalizableModel item = list.get(position);
			Intent data = null;
			// Each known type opens its own details activity with the item id, except users, whose
			// id goes under the key "user_id" instead of "id". An item of any other type leaves
			// data null, so nothing is started.
			if (item instanceof ProgramModel) {
				data = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", item.getId());
			} else if (item instanceof ExhibitorModel) {
				data = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", item.getId());
			} else if (item instanceof NoveltiesModel) {
				data = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", item.getId());
			} else if (item instanceof FacilityModel) {
				data = new Intent(getActivity(), FacilityDetailsActivity.class);
				data.putExtra("id", item.getId());
			} else if (item instanceof SponsorModel) {
				data = new Intent(getActivity(), SponsorDetailsActivity.class);
				data.putExtra("id", item.getId());
			} else if (item instanceof MMUserModel) {
				data = new Intent(getActivity(), UserProfileActivity.class);
				data.putExtra("user_id", item.getId());
			}

			if (data != null) {
				// Started through the host activity with request code 0, so any result goes to
				// that activity rather than to this fragment. The dialog is dismissed right after
				// on every tap, whether or not anything was started.
				getActivity().startActivityForResult(data, 0);
			}
			dismiss();
		}
	};

	/**
	 * The no-title style is set here so that it applies before the dialog is built.
	 */
	public LocationFilterDialog() {
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * Stores the caller's list reference. It must be set before the view is created, or
	 * onCreateView closes the dialog.
	 */
	public void setList(List<BaseLocalizableModel> list) {
		this.list = list;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is kept in no saved state: a dialog that the framework recreates (after a
        // rotation or a restart of the process) comes back without it and closes.
        if (list == null) {
            dismiss();
            return null;
        }
        // The helper is obtained once per view creation and released in the finally block, even
        // when a lookup throws, so get and release stay paired.
        SQLiteDataHelper mDbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            // section titles by module type: schedule, novelties, sponsors, exhibitors, facilities
            scheduleTitle = LFUtils.getTitle(1, mDbHelper);
            noveltyTitle = LFUtils.getTitle(13, mDbHelper);
            sponsorsTitle = LFUtils.getTitle(6, mDbHelper);
            exhibitorsTitle = LFUtils.getTitle(2, mDbHelper);
            userTitle = getString(R.string.tab_users);
            facilityTitle = LFUtils.getTitle(29, mDbHelper);
            // The titles above must be filled before the adapter is built, because the sectionizer
            // reads them when grouping the items.
            mainView = inflater.inflate(R.layout.dialog_picker, container, false);
            // This local view shadows the field, so the item list is reached as this.list when the
            // adapter is built.
            PinnedSectionListView list = (PinnedSectionListView) mainView.findViewById(R.id.list_view);
            // One header colour, read with argument 0, tints both the pinned-header shadow and the
            // adapter's section headers.
            int color = LFUtils.getListHeaderColor(mDbHelper, 0);
            list.setShadowColor(color);
            adapter = new SimpleSectionAdapter<>(getActivity(), new FloorItemAdapter(getActivity(), this.list), R.layout.list_header, R.id.title, ss, color, R.id.divider, false);
            list.setAdapter(adapter);
            // The listener reads the adapter field, which is assigned above, so every tap finds it
            // set.
            list.setOnItemClickListener(clickListener);
            return mainView;
        } finally {
            if (mDbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
	}
}
