/*
 * Shows a share chooser for one ObjectToShare passed in the intent and sends it by e-mail,
 * Twitter, LinkedIn, Facebook or WhatsApp. onCreate reads the object and flags from the extras,
 * then sends an e-mail at once (quick share), opens Twitter directly (retweet), or shows a
 * ShareDialog whose choices arrive through the select* methods. For image content the chosen
 * network is stored in social and PrepareImageToShareTask fetches the image; shareImage(uri) then
 * dispatches on social, and LinkedIn and Facebook call it directly with a null URI. Text e-mails
 * are built as HTML paragraphs from the object's fields, plus speaker rows from the database in
 * schedules mode.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.ShareCallbackInterface;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.sharing.Facebook;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.sharing.Share;
import com.zalsano.emerceupdate2voice.sharing.Twitter;
import com.zalsano.emerceupdate2voice.tasks.PrepareImageToShareTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ShareDialog;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;

/**
 * Implements ShareCallbackInterface (setResponseCode, showWebView, hideWebView) and passes itself,
 * its WebView and its handler to the Twitter helper, so the helper can report results and display
 * pages inside this activity.
 */
public class ShareActivity extends BaseActivity implements ShareCallbackInterface, ShareDialog.SelectListener {

    /**
     * Presence-only flag: any value for this key makes shareImage true, so the chosen network goes
     * through the image path.
     */
    public static final String ARG_SHARE_IMAGE = "share_image";
    public static final String ARG_SHARE_EVENT = "share_event";
    public static final String TWITTER_MODE = "twitter_mode";
    public static final String QUICK_SHARE = "quickshare";
    public static final String RE_TWEET = "reTweet";
    public static final String MODE = "mode";

    /**
     * SHARE_SPONSOR, SHARE_NOVELTY and SHARE_SCHEDULES are compared against the MODE int extra,
     * which defaults to -1 when absent, so an intent without MODE matches none of them.
     */
    public static final int SHARE_SPONSOR = 101;
    public static final int SHARE_NOVELTY = 102;
	public static final int SHARE_SCHEDULES = 103;

	public static final String WHATS_APP_PACKAGE = "com.whatsapp";
    /**
     * Request code for e-mail intents; onActivityResult closes the activity only when this code
     * comes back.
     */
    private final int SHARE_EMAIL = 100;
    /**
     * Target picked by the user, stored before the image task starts and read in shareImage once
     * the image URI is ready.
     */
    private enum Social {FACEBOOK, LINKED_IN, TWITTER, EMAIL, WHATS_APP}

    /**
     * Created in onCreate but only attached to the layout when showWebView runs; in the
     * quick-share path it stays null.
     */
    private WebView webView;
    private ObjectToShare data;
    private boolean shareImage;
    /**
     * Passed to the Twitter helper; like webView it is only created outside the quick-share path.
     */
    private Handler handler;
    private Social social;
    private PrepareImageToShareTask prepareImageToShare;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The payload arrives as a Serializable under "message_object"; every share path reads its
        // fields from data.
        data = (ObjectToShare) getIntent().getExtras().getSerializable("message_object");
        shareImage = getIntent().hasExtra(ARG_SHARE_IMAGE);
        // Quick share sends an e-mail without showing the chooser and closes right away; finish()
        // only schedules the close, so the e-mail intent started inside email() is still launched.
        if (getIntent().hasExtra(QUICK_SHARE)) {
            email();
            finish();
        } else {
            handler = new Handler();
            webView = new WebView(this);

            final WebSettings settings = webView.getSettings();
            // JavaScript is needed by pages the share helpers load into this WebView; saved
            // passwords, form data and caches are all switched off for it.
            settings.setJavaScriptEnabled(true);

            settings.setSavePassword(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);
            settings.setSaveFormData(false);

            webView.requestFocus(View.FOCUS_DOWN);
            // Re-requesting focus on each press and release lets fields inside the page receive
            // keyboard input; returning false lets the WebView handle the touch itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // A retweet skips the chooser and goes straight to the Twitter path.
            if (getIntent().hasExtra(RE_TWEET)) {
                twitter();
            } else {
                ShareDialog.Mode dialogMode = ShareDialog.Mode.DEFAULT;
                if (shareImage) {
                    // image content: offer WhatsApp only when it is installed
                    dialogMode = ViewUtils.isPackageInstalled(WHATS_APP_PACKAGE, this) ? ShareDialog.Mode.SHOW_FACEBOOK_AND_WHATS_APP :
                                ShareDialog.Mode.SHOW_FACEBOOK;
                }
                // The dialog is built with this activity, which implements
                // ShareDialog.SelectListener; the mode controls which extra buttons the dialog
                // offers.
                new ShareDialog(this, R.style.ShareDialog, dialogMode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only e-mail results close the activity; the LinkedIn login started with request code 0
        // is ignored here.
        if (requestCode == SHARE_EMAIL) {
            finish();
        }
    }

    private void email() {
        // Image e-mails wait for the download; shareImage then finishes this activity and sends
        // the file as an attachment.
        if (shareImage) {
            social = Social.EMAIL;
            startPrepareImageToShareTask();
        } else {
            final String text = (getIntent().hasExtra(ARG_SHARE_EVENT))
                    ? getEventEmailMessage() : getDefaultEmailMessage();
            // Novelty mode sends a plain-text ACTION_SEND whose body is the full info plus an
            // optional PDF line; the HTML text built above is not used in this branch.
            if (getIntent().getIntExtra(MODE, -1) == ShareActivity.SHARE_NOVELTY) {
                String noveltyMessage = data.getFullInfo();
				// this is set from where PDF's are available otherwise this will be null
				if (!TextUtils.isEmpty(data.getPdfUrl())) {
					// Example: full info "Info" with a non-empty PDF URL gives "Info", a newline,
					// then share_download_pdf filled with the title and that URL.
					noveltyMessage = noveltyMessage + "\n" +
							getString(R.string.share_download_pdf, data.getTitle(), data.getPdfUrl());
				}
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, !TextUtils.isEmpty(data.getTitle()) ? data.getTitle() : "");
				emailIntent.putExtra(Intent.EXTRA_TEXT, noveltyMessage);
				startActivityForResult(emailIntent, SHARE_EMAIL);
            } else {
                // Subject rule: an empty title gives an empty subject; in schedules mode a
                // non-empty title is replaced by the share_schedules text. The body is the HTML
                // message turned into styled text by Html.fromHtml and inserted with %s, after it
                // is passed through Uri.encode like the subject.
                startActivityForResult(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse(
                        String.format("mailto:%s?subject=%s &body=%s", Uri.encode(""), Uri.encode(!TextUtils.isEmpty(data.getTitle())
                                ? (getIntent().getIntExtra(MODE, -1) == ShareActivity.SHARE_SCHEDULES)
								? getString(R.string.share_schedules) : data.getTitle() : ""), Uri.encode(Html.fromHtml(text).toString())))),
						SHARE_EMAIL);
            }
        }
    }

    /**
     * Builds an HTML body of <p> paragraphs; empty fields are skipped by the add helpers, so
     * missing data leaves no blank lines.
     */
    private String getDefaultEmailMessage() {
        StringBuilder emailContent = new StringBuilder();
		// Schedules mode lists title, time, each related speaker and the full info, instead of the
		// contact fields used by other modes.
		if (getIntent().getIntExtra(MODE, -1) == ShareActivity.SHARE_SCHEDULES) {
			addDataToMessage(emailContent, data.getTitle());
			addDataToMessage(emailContent, data.getTime());
			StringBuilder stringBuilder = new StringBuilder();
			Cursor cursor = null;
			final SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
			try {
				final String[] params = new String[]{"localizedSpeakerFirstName",
						"localizedSpeakerFullName", "insertion", "company"};
				// Speaker relations are read for the item id from the "id" extra in the current
				// language, asking only for the four name and company columns listed in params.
				cursor = sqLiteDataHelper.getPreparedQueries().getItemRelations(true, 0,
						Global.currentLanguage, getIntent().getIntExtra("id", -1),
						1, 4, params);
				if (cursor.moveToFirst()) {
					do {
						// The builder is reused for each row, so it is cleared first; each speaker
						// line reads first name, insertion, full name and company. Example: "F",
						// "I", "N", "C" gives "F I N - C", and empty first name and company give
						// just "I N".
						stringBuilder.setLength(0);
						String firstName = cursor.getString(cursor.getColumnIndex("localizedSpeakerFirstName"));
						if (!TextUtils.isEmpty(firstName)) {
							stringBuilder.append(firstName).append(' ');
						}
						String insertion = cursor.getString(cursor.getColumnIndex("insertion"));
						if (!TextUtils.isEmpty(insertion)) {
							stringBuilder.append(insertion).append(' ');
						}
						stringBuilder.append(cursor.getString(cursor.getColumnIndex("localizedSpeakerFullName")));
						String company = cursor.getString(cursor.getColumnIndex("company"));
						if (!TextUtils.isEmpty(company)) {
							stringBuilder.append(" - ").append(company);
						}
						addDataToMessage(emailContent, stringBuilder.toString());
					} while (cursor.moveToNext());
				}
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				if (null != sqLiteDataHelper) {
					releaseHelperInternal();
				}
			}
			// An empty paragraph separates the speaker list from the description.
			emailContent.append("<p>").append("</p>");
			final String fullInfo = data.getFullInfo();
			if (!TextUtils.isEmpty(fullInfo)) {
				// Every '&' is removed from the description before it is wrapped in HTML, so
				// Html.fromHtml later finds no entity references coming from this text.
				emailContent.append("<p>").append(fullInfo.replaceAll("&", "")).append("</p>");
				emailContent.append("<br>");
			}
		} else {
			addDataToMessageWithDescription(emailContent, data.getLocation(), getString(R.string.mb_user_location));
			addDataToMessageWithDescription(emailContent, data.getContactPerson(), getString(R.string.key_contact_person));
			addDataToMessage(emailContent, data.getDate());
			addDataToMessage(emailContent, data.getTime());
			addDataToMessageWithDescription(emailContent, data.getPrice(), getString(R.string.key_price));

			// The full description is preferred; only sponsors fall back to the brief info when
			// the full info is empty, and other modes then show no description.
			final String fullInfo = data.getFullInfo();
			if (!TextUtils.isEmpty(fullInfo)) {
				emailContent.append("<p>").append(fullInfo.replaceAll("&", "")).append("</p>");
				emailContent.append("<br>");
			} else {
				if (getIntent().getIntExtra(MODE, -1) == ShareActivity.SHARE_SPONSOR) {
					final String briefInfo = data.getBriefInfo();
					if (!TextUtils.isEmpty(briefInfo)) {
						emailContent.append("<p>").append(briefInfo.replaceAll("&", "")).append("</p>");
						emailContent.append("<br>");
					}
				}
			}
			// Up to three websites are added, each with the same key_website label.
			addDataToMessageWithDescription(emailContent, data.getLinkUrl(), getString(R.string.key_website));
			addDataToMessageWithDescription(emailContent, data.getWebSite2(), getString(R.string.key_website));
			addDataToMessageWithDescription(emailContent, data.getWebSite3(), getString(R.string.key_website));
			addDataToMessageWithDescription(emailContent, data.getEmail(), getString(R.string.email));
			addDataToMessageWithDescription(emailContent, data.getPhone(), getString(R.string.key_phone));
			addDataToMessageWithDescription(emailContent, data.getAddress(), getString(R.string.key_address));

			if (getIntent().getIntExtra(MODE, -1) == ShareActivity.SHARE_SCHEDULES) {
				final int itemId = getIntent().getIntExtra("id", -1);
				String[] params = new String[]{"_id", "title", "pdfLink"};
				Cursor cursor = null;
				final SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
				try {
					cursor = sqLiteDataHelper.getPreparedQueries().getPdfs(itemId, 1, params);
					if (cursor.moveToFirst()) {
						do {
							final String title = cursor.getString(cursor.getColumnIndex("title"));
							final String pdfUrl = cursor.getString(cursor.getColumnIndex("pdfLink"));
							addDataToMessage(emailContent, getString(R.string.share_download_pdf, title, pdfUrl));
						} while (cursor.moveToNext());
					}
				} finally {
					if (null != cursor && !cursor.isClosed()) {
						cursor.close();
					}
					if (null != sqLiteDataHelper) {
						releaseHelperInternal();
					}
				}
			} else {
				// A single PDF link paragraph, skipped when empty.
				addDataToMessage(emailContent, data.getPdfUrl());
			}

			addDataToMessageWithDescription(emailContent, data.getLinkedId(), getString(R.string.linkedin));
			addDataToMessageWithDescription(emailContent, data.getTwitter(), getString(R.string.twitter));
			addDataToMessageWithDescription(emailContent, data.getFacebook(), getString(R.string.facebook));
		}
        return emailContent.toString();
    }

    /**
     * Builds the event e-mail body: description first, then contact, date, price, links and social
     * handles, each as its own paragraph.
     */
    private String getEventEmailMessage() {
        StringBuilder eventEmailMessage = new StringBuilder();
        // A null getFullInfo() adds no description paragraph.
        addDataToMessage(eventEmailMessage, data.getFullInfo() == null ? null : data.getFullInfo().replaceAll("&", ""));
        addDataToMessageWithDescription(eventEmailMessage, data.getLocation(), getString(R.string.mb_user_location));
        addDataToMessageWithDescription(eventEmailMessage, data.getContactPerson(), getString(R.string.key_contact_person));
        addDataToMessage(eventEmailMessage, data.getDate());
        addDataToMessageWithDescription(eventEmailMessage, data.getPrice(), getString(R.string.key_price));
        addDataToMessageWithDescription(eventEmailMessage, data.getLinkUrl(), getString(R.string.key_website));
        // Some labels get a trailing colon here that getDefaultEmailMessage does not add.
        addDataToMessageWithDescription(eventEmailMessage, data.getEmail(), getString(R.string.email) + ":");
        addDataToMessageWithDescription(eventEmailMessage, data.getPhone(), getString(R.string.key_phone));
        addDataToMessageWithDescription(eventEmailMessage, data.getAddress(), getString(R.string.key_address));
        addDataToMessage(eventEmailMessage, data.getPdfUrl());
        addDataToMessageWithDescription(eventEmailMessage, data.getLinkedId(), getString(R.string.linkedin) + ":");
        addDataToMessageWithDescription(eventEmailMessage, data.getTwitter(), getString(R.string.twitter) + ":");
        addDataToMessageWithDescription(eventEmailMessage, data.getFacebook(), getString(R.string.facebook) + ":");
        return eventEmailMessage.toString();
    }

    /**
     * Appends "<p>data</p>" only when data is neither null nor empty; example: "10:00" gives
     * "<p>10:00</p>", "" adds nothing.
     */
    private void addDataToMessage(StringBuilder stringBuilder, String data) {
        if (!TextUtils.isEmpty(data)) {
            stringBuilder.append("<p>").append(data).append("</p>");
        }
    }

    /**
     * Appends the label and the value joined by one space in a paragraph; example: description "D"
     * and data "x" give "<p>D x</p>", and empty data adds nothing, whatever the label.
     */
    private void addDataToMessageWithDescription(StringBuilder stringBuilder, String data, String description) {
        if (!TextUtils.isEmpty(data)) {
            stringBuilder.append("<p>").append(String.format("%s %s", description, data)).append("</p>");
        }
    }

    private void twitter() {
        // Without a network a message is shown and the activity closes after 2000 ms; the delay
        // leaves time to read the message.
        if (Network.isNetworkAvailable(this)) {
            if (shareImage) {
                // message content is an image
                social = Social.TWITTER;
                startPrepareImageToShareTask();
            } else {
                // if we have an image Url
                // we need convert it into local URI to share properly
                if (!TextUtils.isEmpty(data.getImageUrl())) {
                    social = Social.TWITTER;
                    startPrepareImageToShareTask();
                } else {
                    // we have a text message content to send out
                    shareTwitter();
                }
            }
        } else {
            // makeToastInUI posts to the UI thread, so this is fine even when called off it.
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The delayed close may run after the activity is gone; any exception is
                        // only logged.
                        ShareActivity.this.finish();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 2000);
        }
    }

    /**
     * The database helper is released in finally as soon as post() returns, even if post() throws.
     */
    private void shareTwitter() {

        SQLiteDataHelper data_fetch = getHelperInternal(ShareActivity.this);
        try {
            // The TWITTER_MODE extra is passed through unchanged, -1 when absent.
            new Twitter(data_fetch, this.data, webView, handler, ShareActivity.this, getIntent().getIntExtra(TWITTER_MODE, -1)).post();

        } finally {
            if (null != data_fetch) {
                releaseHelperInternal();
            }
        }
    }

    private void linkedin() {
        if (Network.isNetworkAvailable(this)) {
            // LinkedIn image shares skip the download and reach shareImage with a null URI, which
            // stores that null on data and then calls shareLinkedIn.
            if (shareImage) {
                social = Social.LINKED_IN;
                shareImage(null);
            } else {
                shareLinkedIn();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ShareActivity.this.finish();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 2000);
        }
    }

    private void shareLinkedIn() {
        SQLiteDataHelper fetch = getHelperInternal(this);
        try {
            String data_to_share = "";
            // For images the message stays empty and only the image URL is passed. Example for
            // text: title "T", full info "I" and hashtag "#h" give "T: I #h".
            if (data != null && !shareImage) {
				data_to_share = String.format("%s: %s", data.getTitle(), data.getFullInfo()) + " " +
						ConfigUnits.getString(fetch, "hashTag");
            }
            // The login screen receives the message and image URL as extras; its result comes back
            // with request code 0, which onActivityResult ignores.
            startActivityForResult(new Intent(this, LinkedInLoginActivity.class).putExtra("message",
					data_to_share).putExtra("imageUrl", data.getImageUrl()), 0);
            // Closes the share dialog and this screen behind the newly started login activity.
            onBackPressed();

        } finally {
            if (null != fetch) {
                releaseHelperInternal();
            }
        }
    }

    private void whatsApp() {
        // WhatsApp is only offered for image content, so nothing happens here when shareImage is
        // false.
        if (Network.isNetworkAvailable(this)) {
            if (shareImage) {
                social = Social.WHATS_APP;
                startPrepareImageToShareTask();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ShareActivity.this.finish();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 2000);
        }
    }

    private void facebook() {
        if (Network.isNetworkAvailable(this)) {
            // Facebook image shares skip the download task and call shareImage with a null URI,
            // which stores that null on data.
            if (shareImage) {
                social = Social.FACEBOOK;
                shareImage(null);
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ShareActivity.this.finish();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 2000);
        }
    }

    private void shareFaceBook() {

        SQLiteDataHelper data_fetch = getHelperInternal(ShareActivity.this);
        try {
            new Facebook(data_fetch, data, webView, handler, ShareActivity.this).post();
        } finally {
            if (null != data_fetch) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Resolves a string resource and shows it through the String overload.
     */
    private void makeToastInUI(int messageID) {
        makeToastInUI(getString(messageID));
    }

    /**
     * Wrapped in runOnUiThread so callbacks from the share helpers or background tasks can show
     * messages safely from any thread.
     */
    private void makeToastInUI(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelableSnackBar.make(getView(), ShareActivity.this, message, -1).show();
            }
        });
    }

    @Override
    public void setResponseCode(int response_code, final String responseMessage) {
        switch (response_code) {
            case Share.SHARE_RESULT_OK:
                makeToastInUI(R.string.message_sent);
                break;
            case Share.SHARE_RESULT_DUPLICATE:
                makeToastInUI(R.string.error_duplicate);
                break;
            default:
                makeToastInUI(R.string.error_message_not_sent);
                break;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareActivity.this.finish();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    public void showWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup root = (ViewGroup) findViewById(R.id.top_content_container);
                root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    @Override
    public void hideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.top_content_container).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void selectEmail() {
        email();
    }

    @Override
    public void selectTwitter() {
        twitter();
    }

    @Override
    public void selectLinkedIn() {
        linkedin();
    }

    @Override
    public void selectFacebook() {
        facebook();
    }

	@Override
	public void selectWhatsApp() {
		whatsApp();
	}

	@Override
    public void cancel() {
        onBackPressed();
    }

    /**
     * Creates a new task on each call; the listener is set before execute() so processFinish can
     * hand the local URI to shareImage.
     */
    private void startPrepareImageToShareTask() {
        // download image
        prepareImageToShare = new PrepareImageToShareTask(this, data.getImageUrl());
        prepareImageToShare.result = prepareImageToShareListener;
        prepareImageToShare.execute();
    }

    /**
     * Receives the local image URI when the download finishes and continues the share for the
     * network stored in social.
     */
    private PrepareImageToShareTask.PrepareListener prepareImageToShareListener = new PrepareImageToShareTask.PrepareListener() {

        @Override
        public void processFinish(Uri uri) {
            shareImage(uri);
        }
    };

    /**
     * Dispatches on social, which must already be set; uri is null for Facebook and LinkedIn,
     * which call this directly.
     */
    private void shareImage(Uri uri) {
        SQLiteDataHelper data_fetch = getHelperInternal(ShareActivity.this);
        try {
            data.setImageUri(uri);
            data.setImageUrl(data.getImageUrl());

            switch (social) {
                case FACEBOOK:
                    // Closes the chooser before handing off to the external share screen.
                    onBackPressed(); // dismiss dlg

                    // Facebook-app installed or not?
                    if (appInstalledOrNot("com.facebook.katana")) {
                        // Facebook-Popup
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setPackage("com.facebook.katana");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, data.getImageUrl());
                        startActivity(shareIntent);
                    } else {
                        // Facebook SDK share dialog
                        FacebookSdk.sdkInitialize(this);
                        com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
                        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(data.getImageUrl())) // content: image Url
                                .build();
                        shareDialog.show(content);
                    }
                    break;
                case LINKED_IN:
                    shareLinkedIn();
                    break;
                case TWITTER:
                    // Marks the post as an image share only for image content; a text share with
                    // an image URL keeps its previous action.
                    if (shareImage) {
                        data.setTwitterAction(Twitter.TwitterAction.SHARE_IMAGE);
                    }
                    shareTwitter();
                    break;
                case EMAIL:
                    // finish() only schedules the close, so the e-mail or WhatsApp intent below is
                    // still started from this activity.
                    finish();
                    shareImageViaEmail(uri);
                    break;

                case WHATS_APP:
                    finish();
                    shareImageViaWhatsApp(uri);
                    break;

                default:
                    break;
            }
        } finally {
            if (null != data_fetch) {
                releaseHelperInternal();
            }
        }
    }

	/**
	 * Returns true when the package manager knows the named package and false when it throws
	 * NameNotFoundException.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return false;
	}

    /**
     * Sends the downloaded image as a one-element attachment list with ACTION_SEND_MULTIPLE.
     */
    private void shareImageViaEmail(Uri imageUri) {
        ArrayList<Uri> uris = new ArrayList<>();

        //Add Your attachments in uris
		uris.add(0, imageUri);

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        // This second setType replaces "text/html", so the intent is sent as image/jpeg.
        intent.setType("image/jpeg");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(intent);
    }

    /**
     * Sends the image straight to the WhatsApp package and grants it read access to the URI; if no
     * activity can handle it, the error is only logged.
     */
    private void shareImageViaWhatsApp(Uri imageUri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setPackage(WHATS_APP_PACKAGE);
        share.putExtra(Intent.EXTRA_TEXT, "");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        share.setType("image/jpeg");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getContentViewId() {
        // This layout provides top_content_container, which showWebView and hideWebView look up.
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        // Returns fixed flags to BaseActivity: cross navigation is prohibited here and no action
        // bar is added.
        return true;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }
}
