/*
 * Synchronously run work with a sequence number, subscription state and completion or failure
 * callbacks.
 */
package com.zalsano.emerceupdate2voice.scanner;

public interface Executable {
    void executeSynchronously() throws Exception;

    int getSequenceNumber();

    boolean isSubscribed();

    void onExecuted();

    void onExceptionWhileExecuted(Exception e);
}
