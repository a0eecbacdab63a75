/*
 * onCreate adds a full-size WebView with JavaScript enabled to the container, picks a Share
 * implementation from the selected-account extra and calls getToken on it. The Share drives the
 * WebView and reports back through ShareCallbackInterface: showWebView and hideWebView toggle
 * visibility, and setResponseCode ends the activity with its result. Any value other than the
 * LinkedIn or Twitter request codes, including a missing extra (-1), falls to Facebook.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.UserProfileFragment;
import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;
import com.zalsano.emerceupdate2voice.sharing.Facebook;
import com.zalsano.emerceupdate2voice.sharing.LinkedIn;
import com.zalsano.emerceupdate2voice.sharing.Share;
import com.zalsano.emerceupdate2voice.sharing.Twitter;

/**
 * Runs the OAuth sign-in of the account named by the "selected_account" extra (the profile's
 * LinkedIn, Twitter or Facebook request code) in a WebView, and returns RESULT_OK with the
 * "token" extra, or RESULT_CANCELED when the sign-in fails.
 */
public class WebViewOauthActivity extends BaseActivity implements ShareCallbackInterface {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // Set before any page can load, because getToken is called only at the end of onCreate.
        webView.getSettings().setJavaScriptEnabled(true);
        ((ViewGroup) findViewById(R.id.top_content_container)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Created on the UI thread, so it is bound to the main looper.
        Handler handler = new Handler();
        Share share;
        // The lease ends in finally as soon as the Share is built, before getToken starts.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            switch (getIntent().getIntExtra(UserProfileFragment.ARG_SELECTED_ACCOUNT, -1)) {
                case UserProfileFragment.REQUEST_LINKEDIN:
                    share = new LinkedIn(helper, webView, handler, this);
                    break;
                case UserProfileFragment.REQUEST_TWITTER:
                    share = new Twitter(helper, null, webView, handler, this, -1);
                    break;
                default:
                    share = new Facebook(helper, null, webView, handler, this);
                    break;
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Starts the sign-in; its outcome arrives later through setResponseCode.
        share.getToken();
    }

    @Override
    public void setResponseCode(final int responseCode, final String token) {
        // setResponseCode may be called from another thread, so setting the result and finishing
        // are moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any code other than SHARE_RESULT_OK cancels without a token.
                if (responseCode == Share.SHARE_RESULT_OK) {
                    setResult(RESULT_OK, new Intent().putExtra("token", token));
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    @Override
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWebView() {
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
