/*
 * Shows a cancelable, spinner-only progress dialog as soon as it is constructed. The spinner is
 * tinted with a color read through a borrowed database helper. The wrapped ProgressDialog
 * reference is cleared when the dialog is canceled, detached from its window or dismissed through
 * this class. Every public method checks for null, so calls made after that do nothing.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class CustomProgressDialog {

    private ProgressDialog progress;

    public CustomProgressDialog(Context context) {
        // The anonymous subclass clears the outer field on detach, so a dialog closed by other
        // means is not shown again.
        progress = new ProgressDialog(context, R.style.ProgressDialog){
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                progress = null;
            }
        };
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.show();
        ProgressBar progressBar = new ProgressBar(context);
        // The helper comes from OpenHelperManager and is released in finally, even if tinting
        // throws, which keeps each acquire matched by one release.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                context, SQLiteDataHelper.class);
        try {
            progressBar.setIndeterminate(true);
            // MULTIPLY blends the interactive color into the spinner's existing shading instead of
            // painting it flat.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    LFUtils.getInteractiveColor(helper),
                    PorterDuff.Mode.MULTIPLY);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        progress.setContentView(progressBar);
        // A listener passed to setOnCancelListener later replaces this one, so after that a cancel
        // no longer clears the reference; only dismiss or detach does.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progress = null;
            }
        });
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (progress != null) {
            progress.setOnCancelListener(listener);
        }
    }

    public void dismiss() {
        if (progress != null) {
            progress.dismiss();
            // Cleared so that repeated dismiss calls, or show calls made afterwards, do nothing.
            progress = null;
        }
    }

    public void show() {
        if (progress != null) {
            progress.show();
        }
    }

    public void hide() {
        if (progress != null) {
            progress.hide();
        }
    }

    public void setCancelable(boolean flag) {
        if (progress != null) {
            progress.setCancelable(flag);
        }
    }

}
