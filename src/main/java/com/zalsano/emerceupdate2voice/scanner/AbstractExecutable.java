/*
 * A unit of work that yields a result of type T. Each instance gets its own sequence number, so a
 * presenter can track and cancel the requests it started. It reports to its callback after running
 * unless it was unsubscribed first.
 */
package com.zalsano.emerceupdate2voice.scanner;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractExecutable<T> implements Executable {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final int sequenceNumber = SEQUENCE.incrementAndGet();
    private volatile Callback<T> callback;
    private T response;

    protected AbstractExecutable(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * Does the work and returns its result.
     */
    protected abstract T execute() throws Exception;

    @Override
    public void executeSynchronously() throws Exception {
        response = execute();
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public boolean isSubscribed() {
        return callback != null;
    }

    /**
     * Drops the callback: the result of a request still running is no longer delivered.
     */
    public void unsubscribe() {
        callback = null;
    }

    @Override
    public void onExecuted() {
        Callback<T> current = callback;
        if (current != null) current.onSuccess(this, response);
    }

    @Override
    public void onExceptionWhileExecuted(Exception e) {
        Callback<T> current = callback;
        if (current != null) current.onError(this);
    }
}
