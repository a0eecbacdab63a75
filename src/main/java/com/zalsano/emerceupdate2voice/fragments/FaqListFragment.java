/*
 * Builds the FAQ screen as a collapsible tree, reading it from the database each time update()
 * runs. getCategoryItems walks categories and their FAQ entries recursively into TreeNodes. The
 * result goes into a TreeView that replaces whatever the container held, and a click listener
 * keeps only one sibling expanded per level. The first build happens in onActivityCreated, once
 * the views exist.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.holders.FaqItemHolder;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

public class FaqListFragment extends BaseFragment {

    private FrameLayout treeContainer;
    private View view;

    private TextView nothingToShow;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_list_fragment, container, false);
        // Kept for the keyboard hider set up in onActivityCreated.
        this.view = view;
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        treeContainer = (FrameLayout) view.findViewById(R.id.faq);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtils.setUpKeyBoardHider(view, getActivity());
        update();
    }

    /**
     * Rebuilds the whole tree and is skipped while the inherited activity field is null. If a read
     * fails, the exception is printed and the tree still shows, minus every node collected by the
     * failing call.
     */
    public void update() {
        if (activity != null) {
            final TreeNode root = TreeNode.root();

            // Gets its own helper and releases it in finally, after the recursive walk has
            // finished.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                // -1 starts at the top-level categories; the action bar colour is passed down to
                // every title node and every node added before it.
                getCategoryItems(-1, root, helper, activity.getActionBarBgColor());
                treeContainer.setBackgroundColor(activity.getActionBarBgColor());
            } catch (Exception ignore) {
                ignore.printStackTrace();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            final TreeView treeView = new TreeView(getActivity(), root);
            treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            treeView.setDefaultViewHolder(FaqItemHolder.class);
            treeView.setDefaultAnimation(true);
            treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
                @Override
                public void onClick(TreeNode node, Object value) {
                    // найти всех соседей и закрыть
                    if (!node.getChildren().isEmpty()) {
                        // A root-level node uses the root as its parent, so top-level siblings are
                        // collapsed too. Leaf clicks never collapse siblings, because the check
                        // above requires children.
                        TreeNode parent = node.isRoot() ? node.getRoot() : node.getParent();
                        for (TreeNode n : parent.getChildren()) {
                            if ((n != node) && (n.isExpanded())) {
                                treeView.collapseNode(n, true);
                            }
                        }
                    }
                }
            });
            if (treeContainer != null) {
                // Clearing first makes repeated update() calls replace the tree instead of
                // stacking copies.
                treeContainer.removeAllViews();
                treeContainer.addView(treeView.getView());
            }
        }
    }

    /**
     * Adds one level under root. A categoryId of -1 lists categories; any other id lists that
     * category's FAQ entries. Nodes are collected in a list and attached only after the cursor is
     * closed, so a throw leaves root untouched by this call.
     */
    private void getCategoryItems(int categoryId, TreeNode root, SQLiteDataHelper helper, int color) {

        ArrayList<TreeNode> nodes = new ArrayList<>();

        Cursor cursor = null;
        try {
            String[] projection;
            if (categoryId == -1) {
                projection = new String[]{"localizedCategoryTitle"};
                cursor = helper.getPreparedQueries().categoriesInFaq(Global.currentLanguage, projection);
            } else {
                projection = new String[]{
                        "_id",
                        "localizedSectionDescription",
                        "is_open"
                };
                cursor = helper.getPreparedQueries().faqByCategory(Global.currentLanguage, categoryId, projection);
            }


            if (cursor.moveToFirst()) {
                // A single category is flattened: its entries go straight under root with no
                // category level.
                if (categoryId == -1 && cursor.getCount() == 1) {
                    // list contains only one category
                    getCategoryItems(cursor.getInt(cursor.getColumnIndex("C._id")), root, helper, color);
                } else {
                    FaqItemHolder.Item item = null;
                    TreeNode treeNode = null;
                    do {
                        String title;
                        if (categoryId == -1) {
                            title = cursor.getString(cursor.getColumnIndex("localizedCategoryTitle"));
                        } else {
                            title = cursor.getString(cursor.getColumnIndex("item_title"));
                        }
                        // Each entry is preceded by a node with null text and flag true, in the
                        // same colour.
                        item = new FaqItemHolder.Item(null, true, color);
                        nodes.add(new TreeNode(item));

                        item = new FaqItemHolder.Item(title, false, color);
                        treeNode = new TreeNode(item);

                        // An FAQ entry gets its description as its only child, with colour -1.
                        if (categoryId != -1) {
                            String description = cursor.getString(cursor.getColumnIndex("localizedSectionDescription"));
                            item = new FaqItemHolder.Item(description, false, -1);
                            treeNode.addChild(new TreeNode(item));
                        }

                        if (categoryId == -1) {
                            // A category node's children are filled by recursing with that
                            // category's C._id.
                            getCategoryItems(cursor.getInt(cursor.getColumnIndex("C._id")), treeNode, helper, color);
                        }

                        nodes.add(treeNode);
                    } while (cursor.moveToNext());
                }
                // The outermost call sets these last, so its result wins over nested calls. The
                // single-category path always ends here with the tree visible, even when that
                // category had no entries.
                nothingToShow.setVisibility(View.GONE);
                treeContainer.setVisibility(View.VISIBLE);
            } else {
                nothingToShow.setVisibility(View.VISIBLE);
                treeContainer.setVisibility(View.GONE);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // и добавить дочерние узлы
        if (!nodes.isEmpty()) {
            root.addChildren(nodes);
        }
    }
}
