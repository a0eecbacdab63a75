/*
 * A failure's user message, internal message and exception; each may be null.
 */
package com.zalsano.emerceupdate2voice.scanner;

import android.support.annotation.Nullable;

public interface AppError {
    @Nullable
    String userMessage();

    @Nullable
    String internalMessage();

    @Nullable
    Exception exception();

}
