/*
 * Binds a list of TwitterModel items to list rows, each showing a picture, an info line, a message
 * with clickable links and a retweet button. The constructor reads the colours once from the
 * database, using a helper that is acquired before the queries and released after them. It passes
 * four of those colours to a TwitterUtils instance, which getView later uses to format each row's
 * info text. getView reuses rows through a tagged ViewHolder and reloads a picture only when its
 * URL changes. Tapping the retweet button builds a share object that carries the tweet's status id
 * and starts ShareActivity for a result.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ShareActivity;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TwitterModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.sharing.Twitter;
import com.zalsano.emerceupdate2voice.utils.TwitterUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class TwitterAdapter extends BaseAdapter {

	private Context context;
	private List<TwitterModel> tweets;
	private TwitterUtils tUtils;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	/**
	 * Message text and link colours, read once in the constructor and applied only when a row is
	 * first inflated.
	 */
	private int contentColor;
	private int linkColor;
	
	public class ViewHolder {
		public TextView text;
		public TextView info;
		public ImageView image;
		public ImageView reTweet;
	}

	public TwitterAdapter(List<TwitterModel> tweets, Context context) {
		this.tweets = tweets;
		this.context = context;
		// Every image uses these options. Views are reset before loading so a recycled row never
		// shows the previous picture, images are cached on disk and scaled exactly to the view,
		// RGB_565 uses two bytes per pixel instead of four, and each image fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		imageLoader = ImageLoader.getInstance();
		// Initialises the process-wide loader singleton with a default configuration built from
		// this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		int uiColor;
		int secondColor;
		int iconsColor;
		int highlightColor;
		// The helper is obtained here and released in the finally block, so every colour lookup
		// must stay inside the try; if a query throws, the helper is still released before the
		// exception leaves the constructor.
		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			contentColor = databaseHelper.getPreparedQueries().getLFColor(String.valueOf(107), 4);
			linkColor = databaseHelper.getPreparedQueries().getLFColor(String.valueOf(107), 6);
			uiColor = databaseHelper.getPreparedQueries().getLFColor(String.valueOf(107), 8);
			iconsColor = databaseHelper.getPreparedQueries().getLFColor(String.valueOf(107), 9);
			secondColor = databaseHelper.getPreparedQueries().getLFColor(String.valueOf(107), 7);
			highlightColor = databaseHelper.getPreparedQueries().getLFColor(String.valueOf(107), 3);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		// The remaining four colours are used only by TwitterUtils, which formats each tweet's
		// info line in getView.
		tUtils = new TwitterUtils(context, uiColor, secondColor, iconsColor, highlightColor);
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	@Override
	public Object getItem(int position) {
		return tweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row has its child views looked up and its colours applied; a recycled row
		// already carries its holder and colours.
		if (vi == null) {
			vi = LayoutInflater.from(context).inflate(
					R.layout.twitter_list_row, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) vi.findViewById(R.id.picture);
			holder.reTweet = (ImageView) vi.findViewById(R.id.re_tweet);
			holder.text = (TextView) vi.findViewById(R.id.message);
			holder.text.setLinkTextColor(linkColor);
			holder.text.setTextColor(contentColor);
			holder.info = (TextView) vi.findViewById(R.id.info);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		TwitterModel tweet = tweets.get(position);
		// The listener and status id are set on every bind because a recycled row may now show a
		// different tweet; onClick reads the id back from this tag.
		holder.reTweet.setOnClickListener(onClickListener);
		holder.reTweet.setTag(tweet.getStatusId());
		String imageUrl;
		// An empty or null picture URL falls back to a bundled drawable URI, so every row always
		// requests some image.
		if (!TextUtils.isEmpty(tweet.getPictureUrl())) {
			imageUrl = tweet.getPictureUrl();
		} else {
			imageUrl = "drawable://2131165405";
		}
		// The image view's tag remembers the last requested URL. For example, when a row is
		// rebound to the same tweet, the URLs match and the load is skipped, which avoids a
		// flicker.
		if(holder.image.getTag() == null || !holder.image.getTag().equals(imageUrl)) {
			holder.image.setImageBitmap(null);
			imageLoader.displayImage(imageUrl, holder.image, options);
			holder.image.setTag(imageUrl);
		} 
		holder.info.setText(tweet.getPreparedTweetInfo(tUtils));
		// The message is parsed as HTML first, then Linkify adds clickable spans for plain web
		// URLs on top of it, and the HTML anchor links are put back afterwards.
		Spanned html = Html.fromHtml(tweet.getPreparedMessage());
		SpannableString message = new SpannableString(html);
		URLSpan[] htmlLinks = message.getSpans(0, message.length(), URLSpan.class);
		Linkify.addLinks(message, Linkify.WEB_URLS);
		for (URLSpan link : htmlLinks) {
			message.setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), html.getSpanFlags(link));
		}
		holder.text.setText(message);
		if (message.getSpans(0, message.length(), URLSpan.class).length > 0) {
			holder.text.setMovementMethod(LinkMovementMethod.getInstance());
		}
		return vi;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The share object is built with empty fields and a blank ImageModel; only the retweet
			// action and status id are filled in.
			ObjectToShare ots = new ObjectToShare(null, null, null, null,
					new ImageModel());
			ots.setTwitterAction(Twitter.TwitterAction.RETWEET);
			ots.setTwitterStatusId(String.valueOf(v.getTag()));
			Intent i = new Intent(context, ShareActivity.class);
			// ShareActivity receives the prepared object plus a flag marking this as a retweet.
			i.putExtra("message_object", ots);
			i.putExtra("reTweet", true);
			((BaseActivity) context).startActivityForResult(i, 0);
		}
	};

}
