package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.sharing.LinkedIn;
import com.zalsano.emerceupdate2voice.sharing.Share;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Shares on LinkedIn: signs in through the LinkedIn OAuth flow in a WebView, then posts the
 * "message" extra (with the "imageUrl" extra as content, if any) as the member's share. Reports
 * the outcome and closes 2 s later.
 */
public class LinkedInLoginActivity extends BaseActivity implements ShareCallbackInterface {

    private static final String API_URL = "https://api.linkedin.com/v2";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        ((ViewGroup) findViewById(R.id.top_content_container)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            new LinkedIn(helper, webView, new Handler(), this).getToken();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void setResponseCode(final int responseCode, final String token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (responseCode == Share.SHARE_RESULT_OK) {
                    new PostShareTask().safeExecute(token);
                } else {
                    finishWithMessage(false);
                }
            }
        });
    }

    private void finishWithMessage(boolean sent) {
        Toast.makeText(this, sent ? R.string.message_sent : R.string.error_message_not_sent, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Reads the member id with the token, then posts the share; true when LinkedIn created it.
     */
    private class PostShareTask extends AsyncTaskCompat<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... tokens) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + tokens[0]);
            headers.put("X-Restli-Protocol-Version", "2.0.0");
            try {
                String me = Network.doRequest(new NetworkRequest(API_URL + "/me", null,
                        NetworkRequest.Method.GET, headers)).readResponse();
                JSONObject share = new JSONObject()
                        .put("owner", "urn:li:person:" + new JSONObject(me).getString("id"))
                        .put("text", new JSONObject().put("text", getIntent().getStringExtra("message")));
                String imageUrl = getIntent().getStringExtra("imageUrl");
                if (!TextUtils.isEmpty(imageUrl)) {
                    share.put("content", new JSONObject().put("contentEntities",
                            new JSONArray().put(new JSONObject().put("entityLocation", imageUrl))));
                }
                headers.put("Content-Type", "application/json");
                int code = Network.doRequest(new NetworkRequest(API_URL + "/shares", null,
                        NetworkRequest.Method.POST, headers).setData(share.toString().getBytes("UTF-8")))
                        .getResponseCode();
                return code == 200 || code == 201;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            finishWithMessage(sent);
        }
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
