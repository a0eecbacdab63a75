/*
 * WebView for HTML detail text: each HTML string given to loadDataWithBaseURL is first recolored
 * with the interactive color, and any link the user follows is passed to other apps instead of
 * loading in the view. init configures fonts, caching and the link handler from every constructor,
 * and touch handling keeps drags from scrolling the content.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

public class DetailsWebView extends WebView {
    public int interactiveColor;

    public DetailsWebView(final Context context) {
        super(context);
        init();
    }

    public DetailsWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailsWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Set the interactive color before loading, because the HTML is rewritten with the field's
        // value at call time; it is 0 until set.
        super.loadDataWithBaseURL(baseUrl, ViewUtils.changeLinkColorInHtml(data, getinteractiveColor()), mimeType, encoding, historyUrl);
    }

    private void init() {
        // Converts the default text size from pixels to points: pixels over density give dp, dp
        // over 160 give inches, and inches times 72 give points.
        final int dpi = (int) (getResources().getDimension(R.dimen.default_text_size) * 72.0F / (getResources().getDisplayMetrics().density * 160.0F));
        final WebSettings settings = getSettings();
        settings.setDefaultFontSize((int) (dpi / 0.41));
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        settings.setLoadsImagesAutomatically(true);

        settings.setSaveFormData(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else if (url.startsWith("tel:")) {
                    ActivityUnits.makeCall(getContext(), url);
                } else {
                    ActivityUnits.goToWebSite(getContext(), url);
                }
                return true;
            }
        });

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Move events are consumed here and never reach WebView, so dragging only redraws and does
        // not scroll; other actions such as taps on links pass through.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            postInvalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setinteractiveColor(int interactiveColor) {
        this.interactiveColor = interactiveColor;
    }

    public int getinteractiveColor() {
        return interactiveColor;
    }
}
