/*
 * Lets the presenter deliver a scan result and pause or resume the preview.
 */
package com.zalsano.emerceupdate2voice.scanner;

public interface ScannerActivityView extends ContextProvidingView{
    void setScannedResult(String text);

    void pausePreview();

    void resumePreview();
}
