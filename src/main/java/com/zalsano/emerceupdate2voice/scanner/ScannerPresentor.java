/*
 * Presenter that receives each decoded barcode and plays the default notification sound. Unless it
 * is released or the view is gone, it then hands the text to the view and closes the view.
 */
package com.zalsano.emerceupdate2voice.scanner;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerPresentor extends BasePresentor<ScannerActivityView> implements ZXingScannerView.ResultHandler {


    public ScannerPresentor(ScannerActivityView view) {
        super(view);
    }

    @Override
    public void initializeView() {
        getView().getContext();
    }

    @Override
    public void handleResult(Result result) {
        playSound();
        setResultAndCloseSafely(result.getText());
    }

    //Sets the result and closes the view unless the presenter is released or the view is gone
    private void setResultAndCloseSafely(@NonNull String text) {
        ScannerActivityView view = getView();
        if(!isReleased() && view != null) {
            view.setScannedResult(text);
            view.close();
        }
    }

    private void playSound() {
        // Any failure is printed and swallowed, such as a missing default sound or a view that is
        // no longer present. The result is still passed on afterwards.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getView().getContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
