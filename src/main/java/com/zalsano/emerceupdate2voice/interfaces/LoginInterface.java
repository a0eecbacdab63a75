package com.zalsano.emerceupdate2voice.interfaces;

/**
 * An interface, which is used when logging in.
 */
public interface LoginInterface {

    /**
     * Executes when the login is successful.
     */
    void onSuccess(int officeId);

    /**
     * Executes when the login is cancelled.
     */
    void onCancel();
}
