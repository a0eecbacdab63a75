package com.zalsano.emerceupdate2voice.interfaces;

/**
 * Simple interface which is used for getting sharing callbacks.
 */
public interface ShareCallbackInterface {

    /**
     * Callback which triggers on response.
     *
     * @param responseCode    - the response code.
     * @param sharedItemTitle - shared item's title.
     */
    void setResponseCode(int responseCode, String sharedItemTitle);

    /**
     * Show the webView where the sharing process is taking place.
     */
    void showWebView();

    /**
     * Hide the webView with the sharing process.
     */
    void hideWebView();
}
