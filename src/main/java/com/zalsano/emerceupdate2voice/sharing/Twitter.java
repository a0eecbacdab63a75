/*
 * Authorizes with Twitter through OAuth in the shared WebView, then either reports the user's
 * screen name or sends a status. The constructor builds the status text from the shared object and
 * a configured hashtag, and takes a retweet or image action from the object when one is set.
 * getLoginUrl creates the OAuth client, replaces the WebView client with one that watches page
 * starts for the callback URL, and loads the authorization page. A background task swaps the
 * callback's verifier for tokens, and onSuccess then runs the token-only or action branch. Results
 * and failures are reported through activityCallback.setResponseCode.
 */
package com.zalsano.emerceupdate2voice.sharing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;

import java.io.File;
import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;

public class Twitter extends Share {
	/**
	 * typeId for news items, whose status is built from title, link and hashtag within the length
	 * limit. Other types get the hashtag followed by "title: info".
	 */
	public static final int SHARE_NEWS = 1001;

	public static enum TwitterAction {
		SHARE, RETWEET, SHARE_IMAGE
	};

	private OAuthSignpostClient client;
	private String message = "";
	private TwitterAction action = TwitterAction.SHARE;
	/**
	 * Makes repeated page starts on the callback URL run the token exchange only once.
	 */
	private boolean loginStarted = false;
	private String statusId;
	private String twitterKey;
	private String twitterSecret;

	public Twitter(SQLiteDataHelper db, ObjectToShare objectToShare, WebView webView, Handler h, ShareCallbackInterface aCallback,
			int typeId) {
		super(objectToShare, webView, h, aCallback);

		twitterKey = webView.getContext().getString(R.string.twitter_api_key);
		twitterSecret = webView.getContext().getString(R.string.twitter_api_secret);

		callbackUrl = webView.getContext().getString(R.string.twitter_api_url);
		String hashTag = ConfigUnits.getString(db, "hashTag");
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
		}

		if (data != null) {
			if (typeId == SHARE_NEWS) {
				message = data.getTitle();
				// Each piece is added only while the text stays under 114 characters. A title of
				// 80 and a link of 30 give 80+30+1=111, so the link is added; a hashtag of 5 then
				// gives 111+5+1=117, so the hashtag is dropped.
				if (message.length() + data.getLinkUrl().length() + 1 < 114) {
					message += " " + data.getLinkUrl();
				}
				if (message.length() + hashTag.length() + 1 < 114) {
					message += " " + hashTag;
				}
			} else {
				// Here the hashtag leads and no length check is made; SHARE later cuts the text to
				// 114 characters.
				message = hashTag + " " + String.format("%s: %s", data.getTitle(), data.getFullInfo());
			}
			// A set action overrides the default SHARE, and statusId is used only by RETWEET.
			if (data.getTwitterAction() != null) {
				action = data.getTwitterAction();
				statusId = data.getTwitterStatusId();
			}
		}
	}

	@Override
	public void post() {
		super.post();
		// Unlike getToken(), post() loads a blank page before starting the login.
		loadUrl("about:blank");
		getLoginUrl();
	}

	@Override
	public void getToken() {
		super.getToken();
		getLoginUrl();
	}

	/**
	 * Authorizes with Twitter by starting a dialog with a Twitter login page.
	 */
	public void getLoginUrl() {
		// A new client per login, shared by the callback handler and the authorization task below.
		client = new OAuthSignpostClient(twitterKey, twitterSecret, callbackUrl);
		activityCallback.showWebView();
		// This replaces the client set by Share, so processWebViewUrl is not reached for this
		// WebView; callback URLs are handled in onPageStarted instead.
		getWebView().setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!url.contains(callbackUrl))
					return;

				// A callback URL without oauth_verifier is reported as a failure.
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");

				if (verifier == null) {
					onFail();
				} else {
					if (!loginStarted) {
						loginStarted = true;
						// get the access token data back from twitter
						AsyncTaskCompat<Void, Void, String[]> task = new AsyncTaskCompat<Void, Void, String[]>() {
							@Override
							protected String[] doInBackground(Void... v) {
								try {
									client.setAuthorizationCode(verifier);
									return client.getAccessToken();
								} catch (Exception ex) {
									ex.printStackTrace();
									return null;
								}
							}

							@Override
							protected void onPostExecute(String[] tokens) {
								// A failed token exchange reports an error.
								if (tokens != null) {
									// first hide the webview
									activityCallback.hideWebView();
									onSuccess(new winterwell.jtwitter.Twitter(null, client));
								} else {
									onFail();
								}
							}
						};
						task.execute();

					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});

		// load the authorization page after a 10ms delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					AsyncTaskCompat<Void, Void, URI> task = new AsyncTaskCompat<Void, Void, URI>() {
						@Override
						protected URI doInBackground(Void... v) {
							// authorizeUrl makes a network request, so it runs in the background.
							// A failure reports an error and returns null, which skips the page
							// load.
							try {
								return client.authorizeUrl();
							} catch (Exception ex) {
								onFail();
							}
							return null;
						}

						@Override
						protected void onPostExecute(URI authUrl) {
							if (authUrl != null) {
								getWebView().loadUrl(authUrl.toString());
							}
						}
					};
					task.execute();

				} catch (Exception ex) {
					onFail();
				}
			}
		}, 10);
	}

	/**
	 * Called if the authentication is successful.
	 * 
	 * @param twitter
	 *            - the return value of the authentication attempt
	 */
	private void onSuccess(final winterwell.jtwitter.Twitter twitter) {
		// Each branch runs its network call in a background task and reports from onPostExecute.
		try {
			// token request: report the screen name
			if (getToken) {
				AsyncTaskCompat<Void, Void, String> task = new AsyncTaskCompat<Void, Void, String>() {
					private boolean failed = false;

					@Override
					protected String doInBackground(Void... v) {
						try {
							return twitter.getScreenName();
						} catch (Exception ex) {
							ex.printStackTrace();
							failed = true;
							return null;
						}
					}

					@Override
					protected void onPostExecute(String userName) {
						// The flag tells a failed lookup apart from a null screen name.
						if (failed) {
							onFail();
						} else {
							activityCallback.setResponseCode(SHARE_RESULT_OK, userName);
						}
					}
				};
				task.execute();
			} else {
				// perform the requested action
				switch (action) {
				case RETWEET:
					AsyncTaskCompat<Void, Void, Boolean> task2 = new AsyncTaskCompat<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... v) {
							try {
								// statusId is parsed as a long, so a missing or non-numeric id
								// throws and is reported as an error.
								twitter.retweet(twitter.getStatus(Long.parseLong(statusId)));
							} catch (Exception ex) {
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							activityCallback.setResponseCode(result ? SHARE_RESULT_OK
									: SHARE_RESULT_ERROR, null);
						}
					};
					task2.execute();
					break;
				case SHARE:
					AsyncTaskCompat<Void, Void, Boolean> task3 = new AsyncTaskCompat<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... v) {
							try {
								// Status text is cut to its first 114 characters. When an image
								// Uri is present, its path is read as a local file and attached.
								if (data.getImageUri() != null) {
									twitter.updateStatusWithMedia(message.substring(0, Math.min(message.length(), 114)), null, new File(
											data.getImageUri().getPath()));
								} else {
									twitter.updateStatus(message.substring(0, Math.min(message.length(), 114)));
								}
							} catch (Exception ex) {
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							activityCallback.setResponseCode(result ? SHARE_RESULT_OK
									: SHARE_RESULT_ERROR, null);
						}
					};
					task3.execute();
					break;
				case SHARE_IMAGE:
					AsyncTaskCompat<Void, Void, Boolean> task4 = new AsyncTaskCompat<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... v) {
							try {
								// Posts the image with empty text; the message built in the
								// constructor is not used here.
								twitter.updateStatusWithMedia("", null, new File(data.getImageUri().getPath()));
							} catch (Exception ex) {
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							activityCallback.setResponseCode(result ? SHARE_RESULT_OK
									: SHARE_RESULT_ERROR, null);
						}
					};
					task4.execute();
					break;
				}
			}

		} catch (Exception ex) {
			onFail();
		}
	}

	/**
	 * Called when the login is unsuccessful
	 */
	private void onFail() {
		((BaseActivity) getWebView().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread through the activity, so onFail can be called from
				// background tasks. The WebView's context has to be a BaseActivity for the cast to
				// work.
				activityCallback.setResponseCode(SHARE_RESULT_ERROR, null);
			}
		});
	}

	@Override
	void processWebViewUrl(String url) {
	}
}
