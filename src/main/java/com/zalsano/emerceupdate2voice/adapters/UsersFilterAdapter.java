/*
 * Lists filter entries from a UsersFilterModel list, each row a checkbox and a title, and toggles
 * an entry when clickOnItem receives a row view. getView stores the entry title under the R.id.id
 * tag and a MessageBoardTagsWrapper under the R.id.view tag. clickOnItem finds the entry by
 * case-insensitive title, flips its checked flag, updates the row's checkbox and tells the
 * registered Listener. The models in the given list are changed in place, so their checked state
 * is visible to the caller.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UsersFilterAdapter extends ArrayAdapter<UsersFilterModel> {

    private LayoutInflater inflater = null;
    /**
     * Wrapper of the row most recently bound in getView, reassigned on each call.
     */
    private MessageBoardTagsWrapper wrapper = null;
    private ArrayList<Integer> savedTags = new ArrayList<>();
    private final List<UsersFilterModel> list;
    private int interactiveColor;

    public UsersFilterAdapter(Context context, List<UsersFilterModel> list, int color) {
        super(context, R.layout.users_filter_row, list);
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.interactiveColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.users_filter_row, parent, false);
            // The wrapper goes under the plain tag here, but the R.id.view tag set at the end of
            // this method is the one read back when the view is recycled.
            wrapper = new MessageBoardTagsWrapper(v);
            v.setTag(wrapper);
        } else {
            v = convertView;
            wrapper = (MessageBoardTagsWrapper) v.getTag(R.id.view);
        }

        UsersFilterModel data = list.get(position);
        wrapper.getCheckbox().setChecked(data.isChecked());
        ViewUtils.initCheckBox(wrapper.getCheckbox(), interactiveColor);
        wrapper.getTags().setText(data.getTitle());

        //set into view
        v.setTag(R.id.id, data.getTitle());
        v.setTag(R.id.view, wrapper);

        return v;
    }


    /**
     * Click on item
     *
     * @param v - View
     */
    public void clickOnItem(View v) {
        // Matching is by title, ignores case and stops at the first hit. A view without the
        // R.id.id tag yields the string "null" and matches nothing unless a title equals it.
        String tag = String.valueOf(v.getTag(R.id.id));
        UsersFilterModel mod = null;
        for (UsersFilterModel data : list) {
            if (data.getTitle().equalsIgnoreCase(tag)) {
                mod = data;
                break;
            }
        }
        if (mod != null) {
            mod.setChecked(!mod.isChecked());
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.check);
            checkBox.setChecked(mod.isChecked());
            // The listener is optional; without one the toggle only updates the model and the
            // checkbox.
            if (listener != null) listener.onChecked(mod.isChecked(), tag);
        }
    }

    /**
     * Get wrapper to reduce calls
     */
    class MessageBoardTagsWrapper {

        private View base;
        private TextView tag;
        private CheckBox checker;

        public MessageBoardTagsWrapper(View base) {
            this.base = base;
        }

        /**
         * Child views are looked up on first access and then reused.
         */
        public TextView getTags() {
            if (tag == null) {
                tag = (TextView) base.findViewById(R.id.title);
            }
            return tag;
        }

        public CheckBox getCheckbox() {
            if (checker == null) {
                checker = (CheckBox) base.findViewById(R.id.check);
            }
            return checker;
        }

    }

    /**
     * Receives each toggle from clickOnItem with the new checked state and the entry title.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onChecked(boolean checked, String item);
    }

}
