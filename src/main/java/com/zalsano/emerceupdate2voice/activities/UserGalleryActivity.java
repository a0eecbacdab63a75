package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.UserGalleryPagerAdapter;
import com.zalsano.emerceupdate2voice.adapters.UserGalleryPreviewAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.UserContentModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.DownloadImageDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One album of a user's gallery ("album_id", "title" extras): its pictures in a grid; a tapped
 * picture opens full screen in a zoomable pager, where a tap on the picture offers its download.
 */
public class UserGalleryActivity extends BaseActivity {

    private ViewPager pager;
    private List<UserContentModel> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        int actionBarColor;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            images = helper.getUserContentDAO().queryForEq(UserContentModel.ALBUM_ID_COLUMN,
                    getIntent().getIntExtra("album_id", -1));
            actionBarColor = LFUtils.getActionBarColor(helper);
        } finally {
            releaseHelperInternal();
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new UserGalleryPreviewAdapter(this, images, options, ImageLoader.getInstance(),
                getResources().getDisplayMetrics().widthPixels / grid.getNumColumns(), actionBarColor));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pager.setCurrentItem(position, false);
                pager.setVisibility(View.VISIBLE);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new UserGalleryPagerAdapter(this, images, options, ImageLoader.getInstance()) {
            @Override
            public Object instantiateItem(ViewGroup view, int position) {
                View page = (View) super.instantiateItem(view, position);
                ((PhotoView) page.findViewById(R.id.gallery_item_image)).setOnViewTapListener(onViewTapListener);
                return page;
            }
        });
    }

    private PhotoViewAttacher.OnViewTapListener onViewTapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            new DownloadImageDialog(UserGalleryActivity.this, R.style.TransparentDialog,
                    images.get(pager.getCurrentItem()).getUrl());
        }
    };

    @Override
    public void onBackPressed() {
        // the pager closes back to the grid
        if (pager.getVisibility() == View.VISIBLE) {
            pager.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.user_gallery_activity;
    }
}
