/*
 * A closeable view that also supplies an Android Context.
 */
package com.zalsano.emerceupdate2voice.scanner;

import android.content.Context;

public interface ContextProvidingView extends CloseableView {
    Context getContext();
}
