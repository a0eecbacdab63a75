/*
 * A view that can be asked to close itself.
 */
package com.zalsano.emerceupdate2voice.scanner;

public interface CloseableView {
    void close();
}
