/*
 * Shows a full-width dialog anchored to the bottom of the screen with a download button. Tapping
 * the button passes the stored url to ViewUtils.downloadImage and closes the dialog. The
 * constructor shows the dialog at once and then sizes its window. onCreate, which runs during that
 * first show, inflates the layout and wires up the button.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

public class DownloadImageDialog extends ProgressDialog {

    private String url;

    public DownloadImageDialog(Context context, int theme, String url) {
        super(context, theme);
        this.url = url;
        init(context);
    }

    private void init(Context context) {
        // show() triggers onCreate, so the layout and button listener exist before the window
        // attributes are changed.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width spans the screen edge to edge, and WRAP_CONTENT
        // keeps the height to the layout's needs.
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_image);
        findViewById(R.id.download).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the download button is wired to this listener.
            if (v.getId() == R.id.download) {
                ViewUtils.downloadImage(getContext(), url);
                dismiss();
            }
        }
    };
}
