/*
 * Builds the drawer's tree menu on a background thread and installs it in onPostExecute.
 * doInBackground walks the hamburger menu content list recursively from parentId 0, computing
 * module badges, and records the login and settings state in two fields that onPostExecute reads
 * to show or hide the profile, log out and settings views. Clicks on leaf nodes that are not
 * dividers go to open, which closes the surrounding DrawerLayout and starts the item's module,
 * content page or web page.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.holders.TreeItemHolder;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the navigation drawer's tree menu from the hamburger menu content list (nested by
 * parentId, with badges) off the main thread, then puts it into the drawer and shows the profile,
 * settings and log out items that apply. A leaf opens its module, content page or web page.
 */
public class SelectCrossNavItemsTask extends AsyncTaskCompat<Void, Void, TreeView> {

    /**
     * Read by position in addItems: 0 is the row id used as the children's parentId, 1 the title,
     * 2 the image, 3 the content type and 4 the content.
     */
    private static final String[] COLUMNS = {"Contentlist._id", "localized_title", "Contentlist.image",
            "content_type", "content"};

    private final Context context;
    private final FrameLayout treeContainer;
    private final LinearLayout drawer;
    private final View userProfile;
    private final View settings;
    private final View logOut;
    private final int color;
    /**
     * Set in doInBackground before the tree is built and read in onPostExecute to choose the
     * visibility of the profile, log out and settings views.
     */
    private boolean loggedIn;
    private boolean settingsEnabled;

    public SelectCrossNavItemsTask(Context context, FrameLayout treeContainer, LinearLayout drawer, View userProfile,
                                   View settings, View logOut, int color) {
        this.context = context;
        this.treeContainer = treeContainer;
        this.drawer = drawer;
        this.userProfile = userProfile;
        this.settings = settings;
        this.logOut = logOut;
        this.color = color;
    }

    @Override
    protected TreeView doInBackground(Void... params) {
        TreeNode root = TreeNode.root();
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            addItems(helper, 0, root);
            // -1 means no user is signed in, which hides profile and log out.
            loggedIn = UsersUtils.getCurrentUserId() != -1;
            settingsEnabled = helper.getPreparedQueries().isModuleEnabled(50);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        TreeView treeView = new TreeView(context, root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TreeItemHolder.class);
        treeView.setDefaultAnimation(false);
        treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(TreeNode node, Object value) {
                TreeItemHolder.TreeItem item = (TreeItemHolder.TreeItem) value;
                // Nodes with children and divider leaves do nothing here; every other leaf is
                // passed to open.
                if (node.isLeaf() && item.contentType != ContentListModel.ContentType.DIVIDER.get()) {
                    open(item);
                }
            }
        });
        return treeView;
    }

    @Override
    protected void onPostExecute(TreeView treeView) {
        // Clears any earlier tree, so running the task again replaces the menu instead of adding a
        // second one.
        treeContainer.removeAllViews();
        treeContainer.setBackgroundColor(color);
        treeContainer.addView(treeView.getView());
        userProfile.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        logOut.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        settings.setVisibility(settingsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the items under parentId to the node, each with its own items below it.
     */
    private void addItems(SQLiteDataHelper helper, int parentId, TreeNode parent) {
        // Children and their row ids are gathered first and the cursor is closed before recursing,
        // so only one cursor is open at a time however deep the menu goes.
        List<TreeNode> children = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = helper.getPreparedQueries().hamburgerMenuContentListItems(Global.currentLanguage, parentId, COLUMNS);
        try {
            while (cursor.moveToNext()) {
                int contentType = cursor.getInt(3);
                String content = cursor.getString(4);
                // Only a module with non-empty content gets a badge, and that content must parse
                // as an integer or parseInt throws; other items get 0.
                boolean module = contentType == ContentListModel.ContentType.MODULE.get() && !TextUtils.isEmpty(content);
                int badge = module ? LFUtils.getBadgeCount(Integer.parseInt(content), helper) : 0;
                children.add(new TreeNode(new TreeItemHolder.TreeItem(cursor.getInt(2), cursor.getString(1), badge,
                        content, contentType, false, color)));
                ids.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < children.size(); i++) {
            addItems(helper, ids.get(i), children.get(i));
        }
        // A node gets children only when the query returned rows, so an item with no sub-items
        // stays a leaf and is clickable; for example, the item with _id 7 receives the rows whose
        // parentId is 7.
        if (!children.isEmpty()) {
            parent.addChildren(children);
        }
    }

    private void open(TreeItemHolder.TreeItem item) {
        // The drawer is closed first whenever its parent is a DrawerLayout; item types not matched
        // below do nothing else.
        if (drawer.getParent() instanceof DrawerLayout) {
            ((DrawerLayout) drawer.getParent()).closeDrawers();
        }
        if (item.contentType == ContentListModel.ContentType.MODULE.get() && !TextUtils.isEmpty(item.content)) {
            ActivityUnits.goToModuleByActionType(Integer.parseInt(item.content), context, item.title, null);
        } else if (item.contentType == ContentListModel.ContentType.CONTENT_PAGE.get()) {
            ActivityUnits.showContentPageById(context, Integer.parseInt(item.content), item.title);
        } else if (item.contentType == ContentListModel.ContentType.WEB_CONTAINER.get()) {
            ActivityUnits.goToWebSiteFromContentList(context, item.content, item.title, null);
        }
    }
}
