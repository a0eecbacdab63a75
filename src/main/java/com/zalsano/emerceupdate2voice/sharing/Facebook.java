/*
 * Shares an item to Facebook through a browser login in the shared WebView, followed by two Graph
 * requests. The constructor builds the login URL and the post fields from the shared object.
 * post() or getToken() then loads that URL, and the base class's WebView client hands any page
 * whose URL contains callbackUrl to processWebViewUrl. That method reads the code parameter, and
 * requestAccessToken swaps it for a token on a new thread. That thread then either reports the
 * token or calls postMessage, and results reach the caller through
 * activityCallback.setResponseCode.
 */
package com.zalsano.emerceupdate2voice.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Facebook extends Share {
	private final String AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth";
	private final String REVOKE_URL = "https://graph.facebook.com/oauth/access_token";
	private final String POST_URL = "https://graph.facebook.com/me/feed";
	private String loginUrl = "about:blank";
	private String accessToken = null;
	private String title = null;
	private String message = null;
	private String picture = null;
	private String website = null;
	/**
	 * Shared with the token thread, which sets it to OK at the start of each exchange and to error
	 * on any failure.
	 */
	private int resultCode = SHARE_RESULT_OK;
	private String defaultShareUrl;
	private String facebookKey;
	private String facebookSecret;

	public Facebook(SQLiteDataHelper db, ObjectToShare data, WebView webView, Handler h,
			ShareCallbackInterface aCallback) {
		super(data, webView, h, aCallback);

		callbackUrl = webView.getContext().getString(R.string.facebook_api_url);
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
			if (!callbackUrl.replaceAll("\\/\\/", "").contains("/")) {
				callbackUrl = callbackUrl + "/";
			}
		}
		defaultShareUrl = webView.getContext().getString(R.string.share_url);
		facebookKey = webView.getContext().getString(R.string.facebook_api_key);
		facebookSecret = webView.getContext().getString(R.string.facebook_api_secret);
		// The redirect is encoded here and again the same way in the token request, so both
		// requests carry an identical redirect_uri.
		loginUrl = AUTHORIZE_URL + "?client_id=" + facebookKey + "&redirect_uri=" + URLEncoder.encode(callbackUrl)
				+ "&response_type=code&scope=publish_stream&display=wap";

		// With a link, the title and link go as separate post fields and the message is the full
		// info alone. Without one, title and info are joined, e.g. title News and info Text give
		// "News: Text". The title is never null here because ObjectToShare turns null into "".
		if (data != null) {
			if (!TextUtils.isEmpty(data.getLinkUrl())) {
				title = data.getTitle().trim();
				website = data.getLinkUrl().trim();
				message = data.getFullInfo();
			} else {
				message = String.format("%s: %s", data.getTitle(), data.getFullInfo());
			}
			picture = data.getImageUrl();
		}
	}

	@Override
	void processWebViewUrl(String url) {
		final Uri uri = Uri.parse(url);
		String codeResponse = uri.getQueryParameter("code");
		if (TextUtils.isEmpty(codeResponse) && activityCallback != null) {
			activityCallback.setResponseCode(SHARE_RESULT_ERROR, null);
			return;
		}

		requestAccessToken(codeResponse);
	}

	/**
	 * Runs the blocking exchange on a new thread rather than the WebView client's thread, so
	 * setResponseCode and postMessage are called from that new thread.
	 */
	private void requestAccessToken(String codeResponse) {
		final String tokenUrl = REVOKE_URL + "?client_id=" + facebookKey + "&redirect_uri=" + URLEncoder.encode(callbackUrl)
				+ "&client_secret=" + facebookSecret + "&code=" + codeResponse;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				resultCode = SHARE_RESULT_OK;
				NetworkRequest r = new NetworkRequest(tokenUrl, null, NetworkRequest.Method.GET);
				try {
					String response = Network.doRequest(r).readResponse();
					// A body without access_token marks the error but parsing still runs. A failed
					// parse or a missing key throws into the catch below, which also marks the
					// error.
					if (response != null) {
						if (!response.contains("access_token"))
							resultCode = SHARE_RESULT_ERROR;
					}

					JSONObject obj = new JSONObject(response);
					accessToken = obj.getString("access_token");
				} catch (Exception e) {
					e.printStackTrace();
					resultCode = SHARE_RESULT_ERROR;
				}
				// resultCode is reset at the start of each request, so only this request's outcome
				// decides the result here.
				if (resultCode == SHARE_RESULT_ERROR) {
					if (activityCallback != null)
						activityCallback.setResponseCode(resultCode, accessToken);

					return;
				} else if (getToken) {
					if (activityCallback != null) {
						resultCode = TextUtils.isEmpty(accessToken) ? SHARE_RESULT_ERROR
								: SHARE_RESULT_OK;
						activityCallback.setResponseCode(resultCode, accessToken);
					}
				} else
					postMessage();
			}
		});
		t.start();
	}

	@Override
	public void post() {
		// Clears the token-only flag before login, so a successful exchange goes on to publish the
		// post.
		super.post();
		activityCallback.showWebView();
		// Both loads go through the handler in this order, so the blank page is shown before the
		// login page loads.
		loadUrl("about:blank");
		loadUrl(loginUrl);
	}

	@Override
	public void getToken() {
		super.getToken();
		activityCallback.showWebView();
		loadUrl("about:blank");
		loadUrl(loginUrl);
	}

	private boolean loginCallback(String fullRedirectUrl) {
		Uri result = Uri.parse(fullRedirectUrl.replace('#', '?'));
		String error = result.getQueryParameter("error_reason");
		if (error != null) {
			return false;
		}

		accessToken = result.getQueryParameter("access_token");

		if (getToken) {
			if (activityCallback != null)
				activityCallback.setResponseCode(SHARE_RESULT_OK, accessToken);
		}
		return true;
	}

	/**
	 * Sends a blocking form POST to the feed endpoint, called on the token thread after a
	 * successful exchange. The result starts as error, so any exception before the response is
	 * read is reported as an error.
	 */
	public void postMessage() {
		int code = SHARE_RESULT_ERROR;
		HttpClient client = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(POST_URL);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
			// Html.fromHtml drops markup, so "<b>Hi</b>" is sent as "Hi".
			nameValuePairs.add(new BasicNameValuePair("message", Html.fromHtml(message).toString()));
			nameValuePairs.add(new BasicNameValuePair("picture", picture));

			// A post with a link sends that link with the title as description. Otherwise the
			// configured share URL is linked with an empty description.
			if (!TextUtils.isEmpty(website)) {
				nameValuePairs.add(new BasicNameValuePair("link", website));
				nameValuePairs.add(new BasicNameValuePair("description", title));
			} else {
				nameValuePairs.add(new BasicNameValuePair("link", defaultShareUrl));
				nameValuePairs.add(new BasicNameValuePair("description", ""));
			}
			postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse httpresponse = client.execute(postRequest);
			BufferedReader reader = new BufferedReader(new BufferedReader(new InputStreamReader(httpresponse
					.getEntity().getContent())));
			// Only the first line of the body is read. Success means there is no line at all, or a
			// line without the word "error".
			String sResponse = reader.readLine();

			reader.close();

			if (sResponse == null || !sResponse.contains("error")) {
				code = SHARE_RESULT_OK;
			} else {
				code = SHARE_RESULT_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both paths to release the client's connections.
			client.getConnectionManager().shutdown();
		}

		if (activityCallback != null)
			activityCallback.setResponseCode(code, null);
	}
}
