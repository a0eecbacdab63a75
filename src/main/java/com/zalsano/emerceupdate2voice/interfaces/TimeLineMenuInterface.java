package com.zalsano.emerceupdate2voice.interfaces;

/**
 * Interface which is used for edit, flag, delete options.
 */
public interface TimeLineMenuInterface {

    /**
     * Edit selected timeline's post
     *
     * @param itemId - the id of the item that needs to be edited
     */
    void edit(int itemId);

    /**
     * Delete selected timeline's post.
     *
     * @param itemId - the id of the item that needs to be deleted.
     */
    void delete(int itemId);

    /**
     * Show flag dialog.
     */
    void flag();
}
