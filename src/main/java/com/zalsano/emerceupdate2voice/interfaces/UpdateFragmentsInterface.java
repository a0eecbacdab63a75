package com.zalsano.emerceupdate2voice.interfaces;

/**
 * Interface which is used to update fragments.
 */
public interface UpdateFragmentsInterface {

    /**
     * Updates the fragments.
     */
    void updateFragments();
}
