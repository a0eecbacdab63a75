package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;
import android.view.Menu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.fragments.ContentPageFragment;

/**
 * Shows the content page of the "id" extra in a ContentPageFragment under the "title" extra. An
 * info page ("prohibit_navigation") has no drawer. Back leaves the video's full screen first.
 */
public class ContentPageActivity extends BaseActivity {

    private ContentPageFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(title);

        fragment = new ContentPageFragment().setData(getIntent().getIntExtra("id", -1), title,
                true, true, false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An info page offers no info item of its own.
        if (!isCrossNavigationProhibited()) {
            getMenuInflater().inflate(R.menu.regular_activity, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        boolean fullScreen = fragment.getTubeFullScreen();
        fragment.onBackPressed();
        if (!fullScreen) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return getIntent().getBooleanExtra("prohibit_navigation", false);
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
