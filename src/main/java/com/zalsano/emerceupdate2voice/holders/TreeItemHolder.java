/*
 * Builds the row view for one node of a general tree. Items whose contentType equals the DIVIDER
 * value become a small or a full divider. All other items become a row with a title, an optional
 * icon, an arrow for non-leaf nodes and an optional number badge. Below level 1, the background is
 * brightened by depth, and the divider line or the icon is shifted right by 36dp per level. The
 * latest row's arrow is kept so that toggle can show arrow_down when active and arrow_right when
 * not.
 */
package com.zalsano.emerceupdate2voice.holders;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;

/**
 * Holder for tree item.
 */
public class TreeItemHolder extends TreeNode.BaseNodeViewHolder<TreeItemHolder.TreeItem> {

    /**
     * Set only when a non-divider row is built, and overwritten by each later one. While it is
     * null, toggle does nothing.
     */
    private ImageView arrowView;

    public TreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, TreeItem item) {
        View contentView;
        LayoutInflater inflater = LayoutInflater.from(context);
        int level = node.getLevel();
        // icon_width is one 36dp indentation step in pixels. tree_logo is the side length of the
        // square icon on indented rows.
        int icon_width = LFUtils.getPixelsFromDp(context, 36);
        int tree_logo = (int) context.getResources().getDimension(R.dimen.tree_icon);
        int base_margin = (int) context.getResources().getDimension(R.dimen.base_margin);

        // The type code alone decides the divider path. The smallDivider flag is consulted only
        // after that.
        if (item.contentType == ContentListModel.ContentType.DIVIDER.get()) {
            if (item.smallDivider) {
                contentView = inflater.inflate(R.layout.tree_item_divider_2, null, false);
            } else {
                contentView = inflater.inflate(R.layout.tree_item_divider, null, false);

                // Full dividers at level 1 keep the layout's default background and line
                // placement.
                if (level != 1) {
                    View divider = contentView.findViewById(R.id.divider);
                    int action_color = item.actionBarColor;
                    int time = level - 1;
                    // At level 2 the factor is about 0.04, which adds 10 to each color channel. At
                    // level 3 it adds 20.
                    double alpha = 0.04f * time;
                    contentView.setBackgroundColor(brighten(action_color, alpha));

                    // The line is 1dp tall and shifted by one step per level below the first. For
                    // example, level 3 gives a 72dp left margin.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LFUtils.getPixelsFromDp(context, 1));
                    layoutParams.setMargins(icon_width * (level - 1), 0, 0, 0);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                    divider.setLayoutParams(layoutParams);
                }

            }
        } else {
            contentView = inflater.inflate(R.layout.tree_item, null, false);
            TextView textView = contentView.findViewById(R.id.text);
            textView.setText(item.title);
            int action_cell_color = context.getResources().getColor(R.color.action_bar_and_top_cel);
            textView.setTextColor(action_cell_color);
            arrowView = contentView.findViewById(R.id.arrow);
            arrowView.setVisibility(node.isLeaf() ? View.GONE : View.VISIBLE);
            DrawableCompat.setTint(arrowView.getDrawable().mutate(), context.getResources().getColor(R.color.action_bar_and_top_cel));

            ImageView iconView = contentView.findViewById(R.id.icon);
            // Zero and negative ids both hide the icon. INVISIBLE keeps its space so titles stay
            // aligned.
            if (item.imageId > 0) {
                iconView.setVisibility(View.VISIBLE);
                AsyncImageLoader.displayImage(iconView, item.imageId);
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }

            // Level-1 rows keep the layout's own background and icon placement.
            if (level != 1) {
                int action_color = item.actionBarColor;
                int time = (level - 1);
                double alpha = 0.04f * time;
                contentView.setBackgroundColor(brighten(action_color, alpha));

                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(tree_logo, tree_logo);
                // Example: level 2 gives a left margin of 36dp + base_margin, and level 3 gives
                // 72dp + base_margin. The right margin is half of base_margin, truncated to int.
                layout.setMargins(icon_width * (level - 1) + base_margin, 0, (int) (base_margin / 2.0), 0);
                layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                iconView.setLayoutParams(layout);
            }

            TextView badgeNumber = contentView.findViewById(R.id.number_badge);
            // Any non-zero count, negative ones included, is shown as text. Zero hides the badge
            // and removes its space.
            if (item.badgeCount != 0) {
                badgeNumber.setText(String.valueOf(item.badgeCount));
                badgeNumber.setVisibility(View.VISIBLE);
            } else {
                badgeNumber.setVisibility(View.GONE);
            }
        }
        return contentView;
    }

    @Override
    public void toggle(boolean active) {
        if (null != arrowView) {
            // Active shows arrow_down and inactive shows arrow_right. The tint is applied again
            // because setImageResource installs a new drawable.
            arrowView.setImageResource(active ? R.drawable.arrow_down : R.drawable.arrow_right);
            DrawableCompat.setTint(arrowView.getDrawable().mutate(), context.getResources().getColor(R.color.action_bar_and_top_cel));
        }
    }

    /**
     * Adds 255 * brightness to each RGB channel, capped at 255, and keeps alpha. For example, red
     * 240 with brightness 0.08 gives 260.4, capped to 255.
     */
    public static int brighten(int color, double brightness) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        red = (int) Math.round(Math.min(255, red + 255 * brightness));
        int green = Color.green(color);
        green = (int) Math.round(Math.min(255, green + 255 * brightness));
        int blue = Color.blue(color);
        blue = (int) Math.round(Math.min(255, blue + 255 * brightness));
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Row data. contentType selects the divider path, imageId and badgeCount control the icon and
     * the badge, and actionBarColor is the base for depth brightening.
     */
    public static class TreeItem {
        public int imageId;
        public String title;
        public int badgeCount;
        public String content;
        public int contentType;
        private boolean smallDivider;
        private int actionBarColor;

        public TreeItem(int imageId,
                        String title,
                        int badgeCount,
                        String content,
                        int contentType,
                        boolean smallDivider,
                        int actionBarColor) {

            this.imageId = imageId;
            this.title = title;
            this.badgeCount = badgeCount;
            this.content = content;
            this.contentType = contentType;
            this.smallDivider = smallDivider;
            this.actionBarColor = actionBarColor;
        }
    }
}
