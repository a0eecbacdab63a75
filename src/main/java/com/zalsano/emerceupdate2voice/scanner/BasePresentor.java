/*
 * Base for presenters that hold their view weakly and track in-progress requests by sequence
 * number, so all of them can be unsubscribed at once. Subclasses call registerStartedRequest when
 * a request starts and unregisterExecutedRequest when it finishes. release unsubscribes whatever
 * is still registered, marks the presenter released and drops the view, after which checkReleased
 * throws.
 */
package com.zalsano.emerceupdate2voice.scanner;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePresentor<TView> {

    /**
     * Weak, so the presenter never keeps the view alive; getView returns null once the reference
     * is cleared by release or collected.
     */
    private WeakReference<TView> viewRef;
    /**
     * Keyed by sequence number; registering a second request under the same number replaces the
     * first, so only the second is unsubscribed on dismissal.
     */
    private final Map<Integer, AbstractExecutable<?>> requestInProgress = new HashMap<>();
    private volatile boolean released;
    protected BasePresentor(TView view) {
        super();
        if(view == null) throw new IllegalArgumentException("A valid instance of the View interface must be provided");
        this.viewRef = new WeakReference<>(view);
    }

    protected TView getView() {
        return viewRef.get();
    }

    /**
     * Releases internal resources associated with this presenter.
     * After this method is called, calling other presenter methods is an error.
     */
    public synchronized void release() {
        dismissAllInProgressRequest();
        released = true;
        this.viewRef.clear();
    }

    public synchronized boolean isReleased() {
        return released;
    }

    protected synchronized void checkReleased() {
        if(released) throw new IllegalStateException("Already released!");
    }

    public abstract void initializeView();

    protected void registerStartedRequest(AbstractExecutable<?> request) {
        synchronized (requestInProgress) {
            requestInProgress.put(request.getSequenceNumber(), request);
        }
    }

    protected void unregisterExecutedRequest(final int sequenceNumber) {
        synchronized (requestInProgress) {
            requestInProgress.remove(sequenceNumber);
        }
    }

    protected void dismissAllInProgressRequest() {
        synchronized (requestInProgress) {
            for (AbstractExecutable<?> abstractExecutable : requestInProgress.values()) {
                abstractExecutable.unsubscribe();
            }
            requestInProgress.clear();
        }
    }
}
