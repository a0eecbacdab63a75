/*
 * Keeps the address in a field so that the share item sends exactly the string the fragment was
 * told to load. The fragment is added with replace in onCreate, and the menu is built from
 * activity_web_view.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.fragments.WebViewFragment;

/**
 * Shows the "url" extra in a WebViewFragment under the "title" extra. With the "share" extra set
 * (own content files), a menu item shares the address.
 */
public class WebViewActivity extends BaseActivity {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        setTitle(getIntent().getStringExtra("title"));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, new WebViewFragment().setUrl(url)).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_web_view, menu);
        // The share item stays hidden unless the launcher passed share=true.
        menu.findItem(R.id.share).setVisible(getIntent().getBooleanExtra("share", false));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            // The chooser always shows the system picker, headed by the same title as the screen,
            // and sends the bare url as plain text.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, url), getIntent().getStringExtra("title")));
            // Returning true consumes the tap so the base class does not handle it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
