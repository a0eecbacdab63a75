/*
 * Builds the row view for one FAQ node: a divider when smallDivider is set, otherwise a title with
 * an arrow that is shown only on non-leaf nodes. Below level 1, the background is brightened by
 * depth. The title is indented by one 24dp step per level, with one step less for white items. The
 * arrow from the latest non-divider row is kept in a field so that toggle can swap its image
 * between up and down and tint it again.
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
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;

/**
 * Holder for faq item.
 */
public class FaqItemHolder extends TreeNode.BaseNodeViewHolder<FaqItemHolder.Item> {

    /**
     * Set only when a non-divider row is built, and replaced by each later one. While it is null,
     * toggle does nothing.
     */
    private ImageView arrowView;

    public FaqItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, Item item) {
        View contentView;
        LayoutInflater inflater = LayoutInflater.from(context);
        int level = node.getLevel();
        // One indentation step of 24dp, converted to pixels for this device.
        int icon_width = LFUtils.getPixelsFromDp(context, 24);
        int base_margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        if (item.smallDivider) {
            contentView = inflater.inflate(R.layout.tree_item_divider_2, null, false);
        } else {
            contentView = inflater.inflate(R.layout.faq_item, null, false);
            TextView textView = contentView.findViewById(R.id.text);
            textView.setText(item.title);
            int action_cell_color = context.getResources().getColor(R.color.action_bar_and_top_cel);
            textView.setTextColor(action_cell_color);
            arrowView = contentView.findViewById(R.id.arrow);
            arrowView.setVisibility(node.isLeaf() ? View.GONE : View.VISIBLE);
            // mutate() gives this arrow its own drawable state, so the tint does not spread to
            // other views that share the same resource.
            DrawableCompat.setTint(arrowView.getDrawable().mutate(), context.getResources().getColor(R.color.action_bar_and_top_cel));

            // Level-1 rows keep the layout's own background and the default title color.
            if (level != 1) {
                int action_color = item.actionBarColor;
                int time = level - 1;
                // At level 2 the factor is about 0.04, which adds 10.2, rounded to 10, to each
                // color channel.
                double alpha = 0.04f * time;
                contentView.setBackgroundColor(brighten(action_color, alpha));

                if (item.actionBarColor == Color.WHITE) {
                    textView.setTextColor(Color.BLACK);
                }
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            // Calculate left padding depending on level and white background
            int leftPadding = item.actionBarColor != Color.WHITE
                    ? icon_width * (level - 1) + base_margin
                    : icon_width * (level - 1 - 1) + base_margin;

            // Example: at level 3, a non-white item gets 2 * 24dp + base_margin of left padding,
            // while a white item gets 24dp + base_margin. At level 1, a white item gets
            // base_margin minus 24dp. The right padding is a fixed 32dp.
            textView.setPadding(leftPadding, 0, LFUtils.getPixelsFromDp(context, 32), 0);
            textView.setLayoutParams(layoutParams);
        }
        return contentView;
    }

    @Override
    public void toggle(boolean active) {
        // Guards the case where this holder has built no row, or only divider rows.
        if (null != arrowView) {
            // Active shows arrow_up and inactive shows arrow_down. setImageResource installs a new
            // drawable, so the tint has to be applied again.
            arrowView.setImageResource(active ? R.drawable.arrow_up : R.drawable.arrow_down);
            DrawableCompat.setTint(arrowView.getDrawable().mutate(), context.getResources().getColor(R.color.action_bar_and_top_cel));
        }
    }

    /**
     * Adds 255 * brightness to each RGB channel, capped at 255, and keeps alpha. For example, a
     * channel of 100 with brightness 0.08 becomes 120.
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
     * Row data. smallDivider picks the divider layout, and actionBarColor is the base for depth
     * brightening and for the white-item checks.
     */
    public static class Item {
        public String title;
        private boolean smallDivider;
        private int actionBarColor;

        public Item(String title,
                    boolean smallDivider,
                    int actionBarColor) {

            this.title = title;
            this.smallDivider = smallDivider;
            this.actionBarColor = actionBarColor;
        }
    }
}
