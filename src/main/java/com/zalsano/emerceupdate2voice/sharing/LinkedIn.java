/*
 * Obtains a LinkedIn access token through an authorization-code login in the shared WebView.
 * getToken() loads the authorization URL, and the base class's WebView client passes redirects
 * containing callbackUrl to processWebViewUrl. That method pulls out the code and starts
 * requestAccessToken, whose thread posts the code with the client credentials. The token or an
 * error then goes back through activityCallback. post() is not overridden, so only getToken()
 * starts a login here.
 */
package com.zalsano.emerceupdate2voice.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;

import java.util.Collections;

import org.json.JSONObject;

public class LinkedIn extends Share {
	private static final String CODE_BASE_URL = "https://www.linkedin.com/oauth/v2/authorization?response_type=code";
	private static final String TOKEN_BASE_URL = "https://www.linkedin.com/oauth/v2/accessToken";

	private static final String STATE = "dsa67sd8";

	private String apiKey;
	private String apiSecret;
	private String codeUrl;

	public LinkedIn(SQLiteDataHelper db, WebView webView, Handler h, ShareCallbackInterface aCallback) {
		// No object is shared, so data stays null.
		super(null, webView, h, aCallback);

		apiKey = webView.getContext().getString(R.string.linkedin_api_key);
		apiSecret = webView.getContext().getString(R.string.linkedin_api_secret);

		callbackUrl = webView.getContext().getString(R.string.linkedin_api_url);
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
		}

		this.h = h;
		this.webView = webView;

		// Asks for the r_liteprofile and w_share scopes and sends the fixed STATE value along with
		// the key and redirect URL.
		codeUrl = String.format("%s&client_id=%s&state=%s&redirect_uri=%s&scope=r_liteprofile,w_share", CODE_BASE_URL, apiKey, STATE,
				callbackUrl);
	}

	@Override
	public void getToken() {
		// Sets the token-only flag, then loads the authorization page through the handler.
		super.getToken();
		loadUrl(codeUrl);
	}

	@Override
	void processWebViewUrl(String url) {
		// Turning '#' into '?' lets parameters carried in a fragment be read as query parameters.
		final Uri uri = Uri.parse(url.replace('#', '?'));
		String codeResponse = uri.getQueryParameter("code");

		// The error is reported and no token request follows without a code.
		if (TextUtils.isEmpty(codeResponse)) {
			if (activityCallback != null) {
				activityCallback.setResponseCode(SHARE_RESULT_ERROR, null);
			}
			return;
		}

		requestAccessToken(codeResponse);
	}

	/**
	 * Performs the blocking exchange on its own thread, so setResponseCode is called from that
	 * thread rather than the WebView's.
	 */
	private void requestAccessToken(final String code) {
		// The code and the client credentials go as form fields in the POST body, not in the URL.
		final String body = String.format("grant_type=authorization_code&code=%s&redirect_uri=%s&client_id=%s&client_secret=%s", code,
				callbackUrl, apiKey, apiSecret);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkRequest r = new NetworkRequest(TOKEN_BASE_URL, null, NetworkRequest.Method.POST,
						Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded")).setData(body.getBytes());
				String token = null;
				try {
					String response = Network.doRequest(r).readResponse();

					JSONObject obj = new JSONObject(response);
					// optString gives "" when the key is absent. Like a failed request that leaves
					// token null, that is reported as an error below.
					token = obj.optString("access_token");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (activityCallback != null) {
					int resultCode = TextUtils.isEmpty(token) ? SHARE_RESULT_ERROR
							: SHARE_RESULT_OK;
					activityCallback.setResponseCode(resultCode, token);
				}
			}
		});
		t.start();
	}

}
