package com.zalsano.emerceupdate2voice.widgets.spinnerwheel;

/**
 * Told when the user starts turning a wheel and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
