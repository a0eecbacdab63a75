/*
 * Builds one page of the home screen's buttons from the look and feel tables. onCreateView queries
 * the buttons for the given ids in Global.currentLanguage, packs them two to a row and styles each
 * from its owner row. It keeps each button's badge view in badges, keyed by action type. Each
 * button's tag carries its action type and its R.id.title tag carries its title; the shared click
 * listener reads both to open the module or the drawer. updateBadge lets the host refresh one
 * badge later, using the stored view and the same counting as the first build.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.localization.LFLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * One page of home buttons, two a row: the look and feel rows of the "model_ids" argument with
 * their titles, colours and icons; "type" 1001 or 1002 picks the button height and spacing. A tap
 * opens the button's module, or the drawer for the hamburger menu button; notification modules
 * carry a badge with their unread count.
 */
public class MainButtonsFragment extends BaseFragment {

    /**
     * The home screen opens its navigation drawer through this.
     */
    public interface OpenNavigationDrawerInterface {
        void open();
    }

    /**
     * Badge view of each module's button on this page, by action type.
     */
    private HashMap<Integer, TextView> badges = new HashMap<>();

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the action type stored by button.setTag in onCreateView.
            int actionType = (int) v.getTag();
            if (actionType == LFModel.HAMBURGER_MENU) {
                ((OpenNavigationDrawerInterface) getActivity()).open();
            } else {
                // Hands the title stored under R.id.title on to the module together with its
                // action type.
                ActivityUnits.goToModuleByActionType(actionType, getActivity(), (String) v.getTag(R.id.title), null);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_main_buttons, container, false);
        // Any type other than 1002, including 1001, gets the type-one height and no margin.
        boolean typeTwo = getArguments().getInt("type") == 1002;
        int height = (int) getResources().getDimension(typeTwo ? R.dimen.home_button_height_type_two
                : R.dimen.home_button_height_type_one);
        int margin = typeTwo ? (int) getResources().getDimension(R.dimen.base_margin_quarter) : 0;
        // The set drops repeated ids, so an id given twice is asked for only once.
        Set<Integer> ids = new HashSet<>();
        for (int id : getArguments().getIntArray("model_ids")) {
            ids.add(id);
        }

        SQLiteDataHelper helper = getHelperInternal();
        Cursor cursor = null;
        try {
            // Columns come back in the order given: owner id, action type, then the title in the
            // current language.
            cursor = helper.getPreparedQueries().getLFButtons(Global.currentLanguage, ids, "L._id", "actionType", LFLocalization.TITLE_COLUMN);
            LinearLayout row = null;
            while (cursor.moveToNext()) {
                // A new row starts at each even position. Five buttons fill rows 0-1 and 2-3, and
                // a last row holds button 4 alone; it still takes half the width because the row's
                // weight sum stays 2.
                if (cursor.getPosition() % 2 == 0) {
                    row = new LinearLayout(getActivity());
                    row.setWeightSum(2);
                    root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                }
                String owner = cursor.getString(0);
                int actionType = cursor.getInt(1);
                String title = cursor.getString(2);

                View button = inflater.inflate(R.layout.fragment_main_buttons_item, row, false);
                // A width of 0 with weight 1 gives each button exactly half of its row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(margin, margin, margin, margin);
                button.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(owner, 1)));
                button.setTag(actionType);
                button.setTag(R.id.title, title);
                button.setOnClickListener(onClickListener);

                TextView titleView = (TextView) button.findViewById(R.id.title);
                titleView.setText(title);
                titleView.setTextColor(LFUtils.getFontColor(helper, owner));
                ImageView icon = (ImageView) button.findViewById(R.id.icon);
                int imageId = helper.getPreparedQueries().getLFImage(owner, 22, LFUtils.getScreenDpi(getActivity()));
                // An image id of 0 means this owner has no image, so the icon is hidden and the
                // title stands alone.
                if (imageId != 0) {
                    icon.setImageDrawable(LFUtils.getDrawableForImage(getActivity(), imageId));
                } else {
                    icon.setVisibility(View.GONE);
                }
                // Keyed by action type, so a second button with the same type replaces the first
                // one's entry.
                badges.put(actionType, (TextView) button.findViewById(R.id.number_badge));
                showBadge(actionType, helper);
                row.addView(button, params);
            }
        } finally {
            // The cursor is closed and the helper released even when building a button throws.
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        return root;
    }

    /**
     * Recounts the badge of the module's button; false when this page has no such button (or no
     * views yet), so the caller can retry on another page.
     */
    public boolean updateBadge(int actionType) {
        // A null activity means the fragment has no host, so no database work is done.
        if (!badges.containsKey(actionType) || activity == null) {
            return false;
        }
        SQLiteDataHelper helper = getHelperInternal();
        try {
            showBadge(actionType, helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        return true;
    }

    private void showBadge(int actionType, SQLiteDataHelper helper) {
        TextView badge = badges.get(actionType);
        int count = LFUtils.getBadgeCount(actionType, helper);
        badge.setText(String.valueOf(count));
        // A count of 0 or less hides the badge; a count of 3 shows "3".
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
