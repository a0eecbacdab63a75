/*
 * Base for the sharing providers. It holds the WebView, handler, callback and shared object, and
 * routes WebView navigation to the provider. Its WebView client sends any URL containing
 * callbackUrl to processWebViewUrl instead of loading it. Subclasses set callbackUrl, start a
 * login, and use the getToken flag to choose between returning a token and publishing.
 */
package com.zalsano.emerceupdate2voice.sharing;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;

import java.util.HashMap;

public abstract class Share {
	protected WebView webView;
	protected Handler h;
	protected ShareCallbackInterface activityCallback;
	protected ObjectToShare data;
	/**
	 * Read by the WebView client at navigation time, so a value a subclass constructor sets after
	 * super() still applies.
	 */
	protected String callbackUrl;
	/**
	 * Set by getToken() and cleared by post(). Subclasses read it after login to decide whether to
	 * report the token or publish.
	 */
	protected boolean getToken;

	/**
	 * Distinct result codes passed to setResponseCode.
	 */
	public static final int SHARE_RESULT_OK = 111;
	public static final int SHARE_RESULT_ERROR = 222;
	public static final int SHARE_RESULT_DUPLICATE = 333;

	protected Share(ObjectToShare data, WebView webView, Handler h, ShareCallbackInterface aCallback) {
		this.data = data;
		this.webView = webView;
		this.h = h;
		activityCallback = aCallback;

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect itself; other URLs
				// load normally.
				if (url.contains(callbackUrl)) {
					processWebViewUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
	}

	protected void loadUrl(final String url, final String sUserAgent) {
		final HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
		additionalHttpHeaders.put("User-agent", sUserAgent);
		// The load runs on h's thread, which lets background threads call this; h needs to belong
		// to the WebView's thread.
		h.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url, additionalHttpHeaders);
			}
		});
	}

	protected void loadUrl(final String url) {
		h.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	public void post() {
		getToken = false;
	}

	public void getToken() {
		getToken = true;
	}

	public WebView getWebView() {
		return webView;
	}

	abstract void processWebViewUrl(String url);
}
