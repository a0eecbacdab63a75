package com.zalsano.emerceupdate2voice.widgets.treeview;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a TreeNode tree as nested rows in a ScrollView. Each node's row comes from a holder of the
 * default holder class; its children sit below it in a container made with the container style,
 * shown while the node is expanded. A tap on a row goes to the click listener and, with auto
 * toggle on, expands or collapses the node.
 */
public class TreeView {

    private final Context context;
    private final TreeNode root;
    private int containerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> defaultViewHolder;
    private boolean animation;
    private boolean autoToggle = true;
    private TreeNode.TreeNodeClickListener nodeClickListener;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        defaultViewHolder = viewHolder;
    }

    /**
     * With animation on, children fade in when their node expands.
     */
    public void setDefaultAnimation(boolean animation) {
        this.animation = animation;
    }

    public void setUseAutoToggle(boolean autoToggle) {
        this.autoToggle = autoToggle;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        nodeClickListener = listener;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * Builds the rows of the whole tree; expanded nodes show their children.
     */
    public View getView() {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout container = newContainer();
        for (TreeNode child : root.getChildren()) {
            container.addView(buildNodeView(child));
        }
        scrollView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /**
     * Expands every node of the tree, fading the children in if animate is true.
     */
    public void expandAll(boolean animate) {
        for (TreeNode child : root.getChildren()) {
            expandNode(child, true, animate);
        }
    }

    private void expandNode(TreeNode node, boolean includeSubnodes, boolean animate) {
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder != null && holder.view != null) {
            showChildren(node, holder, animate);
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                expandNode(child, true, animate);
            }
        }
    }

    /**
     * Hides the node's children; with includeSubnodes every node below it is collapsed as well.
     */
    public void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder != null && holder.view != null) {
            holder.childrenContainer.animate().cancel();
            holder.childrenContainer.setVisibility(View.GONE);
            holder.toggle(false);
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                collapseNode(child, true);
            }
        }
    }

    private void toggleNode(TreeNode node) {
        if (node.isExpanded()) {
            collapseNode(node, false);
        } else {
            expandNode(node, false, animation);
        }
    }

    /**
     * Every node below the given one, depth first; the node itself is not included.
     */
    public List<TreeNode> getAllNodes(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            nodes.add(child);
            nodes.addAll(getAllNodes(child));
        }
        return nodes;
    }

    private LinearLayout newContainer() {
        LinearLayout container = new LinearLayout(containerStyle != 0 ? new ContextThemeWrapper(context, containerStyle) : context);
        container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    @SuppressWarnings("unchecked")
    private View buildNodeView(final TreeNode node) {
        TreeNode.BaseNodeViewHolder holder;
        try {
            holder = defaultViewHolder.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalStateException("Could not create " + defaultViewHolder, e);
        }
        node.setViewHolder(holder);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        View row = holder.createNodeView(node, node.getValue());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nodeClickListener != null) {
                    nodeClickListener.onClick(node, node.getValue());
                }
                if (autoToggle) {
                    toggleNode(node);
                }
            }
        });
        wrapper.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout children = newContainer();
        children.setVisibility(View.GONE);
        wrapper.addView(children, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.view = wrapper;
        holder.childrenContainer = children;
        if (node.isExpanded()) {
            showChildren(node, holder, false);
        }
        return wrapper;
    }

    /**
     * Builds the children's rows on first use and shows them.
     */
    private void showChildren(TreeNode node, TreeNode.BaseNodeViewHolder holder, boolean animate) {
        ViewGroup children = holder.childrenContainer;
        if (children.getChildCount() == 0) {
            for (TreeNode child : node.getChildren()) {
                children.addView(buildNodeView(child));
            }
        }
        children.animate().cancel();
        children.setVisibility(View.VISIBLE);
        if (animate) {
            children.setAlpha(0f);
            children.animate().alpha(1f).setDuration(200);
        } else {
            children.setAlpha(1f);
        }
        holder.toggle(true);
    }
}
