package com.zalsano.emerceupdate2voice.interfaces;

/**
 * Interface for triggering an update.
 */
public interface UpdateInterface {
    /**
     * Performs the update.
     */
    void update();
}
