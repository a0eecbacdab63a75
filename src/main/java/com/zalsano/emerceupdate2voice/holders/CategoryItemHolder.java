/*
 * Builds the row view for one category node in a tree widget: a divider row when the item's
 * smallDivider flag is set, otherwise an image, a title and an optional location subtitle. Leaf
 * nodes get black text on white, with a fixed-size image pinned to the left. Non-leaf nodes get a
 * background made from the item's actionBarColor, brightened more at deeper levels. toggle does
 * nothing, so expanding or collapsing never changes the row.
 */
package com.zalsano.emerceupdate2voice.holders;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.widgets.treeview.TreeNode;

/**
 * Holder for category item.
 */
public class CategoryItemHolder extends TreeNode.BaseNodeViewHolder<CategoryItemHolder.Item> {
    public CategoryItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, Item item) {
        View contentView;
        LayoutInflater inflater = LayoutInflater.from(context);
        int level = node.getLevel();
        int treeLogoWidth = (int) context.getResources().getDimension(R.dimen.smaller_item_logo);
        int base_margin = (int) context.getResources().getDimension(R.dimen.base_margin);

        // A divider row skips every other step, so image, text and colors are set only for real
        // category rows.
        if (item.smallDivider) {
            contentView = inflater.inflate(R.layout.tree_item_divider_3, null, false);
        } else {
            contentView = inflater.inflate(R.layout.category_item, null, false);
            ImageView imageView = contentView.findViewById(R.id.image);
            // An imageId of 0 means no image. INVISIBLE still reserves the image's space, so
            // titles stay aligned with rows that do have one.
            if (item.imageId == 0) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                AsyncImageLoader.displayImage(imageView, item.imageId);
            }
            TextView textView = contentView.findViewById(R.id.text);
            TextView sub_title = contentView.findViewById(R.id.sub_title);

            // isEmpty treats both null and "" as no location. GONE removes the subtitle's space
            // entirely.
            if (TextUtils.isEmpty(item.location)) {
                sub_title.setVisibility(View.GONE);
            } else {
                sub_title.setVisibility(View.VISIBLE);
                sub_title.setText(item.location);
            }

            textView.setText(item.title);
            // This is the default title color. It is overridden below for leaf rows and for
            // non-leaf rows whose base color is white.
            int action_cell_color = context.getResources().getColor(R.color.action_bar_and_top_cel);
            textView.setTextColor(action_cell_color);

            if (node.isLeaf()) {
                textView.setTextColor(Color.BLACK);
                contentView.setBackgroundColor(Color.WHITE);

                // Leaf images become a square of the smaller_item_logo size, with base_margin on
                // the left and half of it on the right, truncated to int; for example, a
                // base_margin of 15px gives a 7px right margin.
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(treeLogoWidth, treeLogoWidth);
                layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layout.setMargins(base_margin, 0, (int) (base_margin / 2.0), 0);
                imageView.setLayoutParams(layout);
            } else {
                int action_color = item.actionBarColor;
                // Level 1 gives factor 0, so the background equals actionBarColor. Level 3 gives
                // about 0.08, which adds 255 * 0.08 = 20.4, rounded to 20, to each channel.
                int time = (node.getLevel() - 1);
                double factor = 0.04f * time;
                contentView.setBackgroundColor(brighten(action_color, factor));

                // Only an exact match with opaque white switches the title to black.
                if (item.actionBarColor == Color.WHITE) {
                    textView.setTextColor(Color.BLACK);
                }
            }
        }
        return contentView;
    }

    /**
     * Adds 255 * brightness to each of red, green and blue, caps each at 255, and keeps alpha
     * unchanged. For example, with brightness 0.08 a channel of 200 becomes 220, and a channel of
     * 250 becomes 270.4, capped to 255.
     */
    private int brighten(int color, double brightness) {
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
     * Left empty, so expanding or collapsing a category row leaves its view as built.
     */
    @Override
    public void toggle(boolean active) {
    }

    /**
     * A plain data object read by createNodeView. The enclosing holder can read its private
     * actionBarColor directly.
     */
    public static class Item {
        public int imageId;
        public int id;
        public String title;
        public String location;
        public boolean smallDivider;
        private int actionBarColor;

        public Item(int id,
                    String title,
                    int imageId,
                    boolean smallDivider,
                    int actionBarColor,
                    String location) {

            this.id = id;
            this.location = location;
            this.imageId = imageId;
            this.title = title;
            this.smallDivider = smallDivider;
            this.actionBarColor = actionBarColor;
        }
    }
}
