/*
 * Shows a URL given through setUrl in an embedded WebView with JavaScript and DOM storage turned
 * on. When the network is available, onActivityCreated rewrites the URL and loads it. Document
 * links are routed through a Google Docs viewer, a {userId} placeholder is filled in, and a
 * missing scheme gets http. Until the user first touches the view, navigations stay inside the
 * WebView. After that, mailto, tel and other links are handed to outside apps. SSL errors ask the
 * user in a dialog whether to go on.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

public class WebViewFragment extends BaseFragment {

	private View view;
	private WebView webview;
	private ProgressBar progressBar;
	private String url;
	private String googleDocsViewer = "https://docs.google.com/gview?embedded=true&url=";
	/**
	 * Stays true until the first touch, so redirects during the initial load stay in the WebView.
	 */
	private boolean firstLoad = true;

	/**
	 * Must be called before onActivityCreated, which reads url directly.
	 */
	public WebViewFragment setUrl(String url) {
		this.url = url;
		return this;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.webview_fragment, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		webview = (WebView) view.findViewById(R.id.web_view);

		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SQLiteDataHelper h = getHelperInternal();
		// -1 means no user id, and the {userId} replacement is then skipped.
		int userId = -1;
		try {
			userId = UsersUtils.getCurrentUserId();
			progressBar.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(h), PorterDuff.Mode.MULTIPLY);
		} finally {
			if (h != null) {
				releaseHelperInternal();
			}
		}

		if (Network.isNetworkAvailable(getActivity())) {

			progressBar.setVisibility(View.VISIBLE);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every branch returns true, so the WebView never navigates on its own. In the
					// first-load case, loadUrl does the navigation explicitly.
					if (firstLoad) {
						view.loadUrl(url);
					} else {
						if (url.startsWith("mailto:")) {
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
							try {
								// If no app can handle the mailto link, the tap is silently
								// ignored.
								startActivity(intent);
							} catch (ActivityNotFoundException ignored) {
							}
						} else if (url.startsWith("tel:")) {
							ActivityUnits.makeCall(getActivity(), url);
						} else {
							ActivityUnits.goToWebSite(getActivity(), url);
						}
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.error_notification_ssl_cert_invalid);
					builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// Links are followed inside the WebView only until the user first touches it
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the touch still reach the WebView for scrolling and
					// taps.
					firstLoad = false;
					return false;
				}
			});

			// The check matches the substring anywhere, query strings included, so
			// "site.com/a.pdf?x=1" is wrapped. ".docx" and ".pptx" are already covered by ".doc"
			// and ".ppt".
			if (url.contains(".pdf") || url.contains(".docx") ||
					url.contains(".doc") || url.contains(".ppt") || url.contains(".pptx")) {
				// "{}" are left unencoded, so a {userId} placeholder inside the wrapped URL is
				// still replaced by the next step.
				url = String.format("%s%s", googleDocsViewer, Uri.encode(url, "{}"));
			}
			if (url.contains("{userId}") && userId != -1) {
				url = url.replace("{userId}", String.valueOf(userId));
			}

			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;

			webview.loadUrl(url);
		} else {
			webview.setVisibility(View.GONE);
		}
	}
}
