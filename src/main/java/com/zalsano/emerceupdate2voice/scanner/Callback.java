/*
 * Receives a request's response on success, or the request alone on error.
 */
package com.zalsano.emerceupdate2voice.scanner;

public interface Callback<T> {
    void onSuccess(AbstractExecutable<T> request, T response);

    void onError(AbstractExecutable<T> request);
}
