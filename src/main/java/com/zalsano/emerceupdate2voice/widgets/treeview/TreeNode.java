package com.zalsano.emerceupdate2voice.widgets.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a tree shown by TreeView: a value, its children and whether they are shown. The root
 * (made by root()) has no value and no row of its own; its children are on level 1.
 */
public class TreeNode {

    private final Object value;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode parent;
    private boolean expanded;
    private BaseNodeViewHolder viewHolder;

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        this.value = value;
    }

    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public TreeNode addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
        return this;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode getRoot() {
        TreeNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * 0 for the root, 1 for its children and so on.
     */
    public int getLevel() {
        int level = 0;
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The holder of this node's row, or null while the row has not been built.
     */
    public BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    void setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * Told when a node's row is tapped.
     */
    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Builds the row of one node from its value and shows its expanded state. TreeView makes one
     * holder per node through the (Context) constructor.
     */
    public abstract static class BaseNodeViewHolder<E> {

        protected Context context;
        View view;
        ViewGroup childrenContainer;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        /**
         * The node's whole view: its row followed by the rows of its children.
         */
        public View getView() {
            return view;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /**
         * Called with true when the node's children are shown and false when they are hidden.
         */
        public abstract void toggle(boolean active);
    }
}
