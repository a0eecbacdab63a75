/*
 * Shows a sharing sheet pinned to the bottom of the screen at full width, with a set of buttons
 * chosen by a Mode, and passes the user's choice to the hosting context, which must implement
 * SelectListener. The constructor shows the dialog at once. show() runs onCreate, which inflates
 * the layout for the mode and gives every button one shared click listener. A button press calls
 * the matching listener method and dismisses the dialog, while a cancel calls cancel() instead.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.emerceupdate2voice.R;

public class ShareDialog extends ProgressDialog {

    private SelectListener selectListener;
    private Mode mode = Mode.DEFAULT;

    /**
     * DEFAULT offers email, Twitter and LinkedIn. SHOW_FACEBOOK adds Facebook, and
     * SHOW_FACEBOOK_AND_WHATS_APP adds WhatsApp as well.
     */
    public enum Mode {DEFAULT, SHOW_FACEBOOK, SHOW_FACEBOOK_AND_WHATS_APP}

    public interface SelectListener {
        void selectEmail();

        void selectTwitter();

        void selectLinkedIn();

        void selectFacebook();

        void selectWhatsApp();

        void cancel();
    }

    public ShareDialog(Context context, int theme, Mode mode) {
        super(context, theme);
        // Must be assigned before init(), because show() inside init triggers onCreate, which
        // reads the mode to pick the layout.
        this.mode = mode;
        init(context);
    }

    private void init(Context context) {
        // The dialog is shown first, and the window attributes below then move it to the bottom
        // edge at full width and content height.
        show();
        Window window1 = getWindow();
        WindowManager.LayoutParams winAttr = window1.getAttributes();
        winAttr.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        winAttr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        winAttr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window1.setAttributes(winAttr);
        // Callbacks go straight to the context, and any other context makes the constructor throw
        // IllegalArgumentException.
        if (context instanceof SelectListener) {
            this.selectListener = (SelectListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        // Fires on back press or an outside touch. dismiss() from a button does not reach this
        // listener, so a button press reports only its select method.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectListener.cancel();
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.email:
                    selectListener.selectEmail();
                    break;
                case R.id.twitter:
                    selectListener.selectTwitter();
                    break;
                case R.id.linkedin:
                    selectListener.selectLinkedIn();
                    break;
                case R.id.facebook:
                    selectListener.selectFacebook();
                    break;
                case R.id.whats_app:
                    selectListener.selectWhatsApp();
                    break;
            }
            dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each mode inflates its own layout, and the wiring below expects that layout to hold the
        // buttons for the mode.
        switch (mode) {
            case DEFAULT:
                setContentView(R.layout.dialog_share_3);
                break;
            case SHOW_FACEBOOK:
                setContentView(R.layout.dialog_share_4);
                break;
            case SHOW_FACEBOOK_AND_WHATS_APP:
                setContentView(R.layout.dialog_share_5);
                break;
        }
        findViewById(R.id.email).setOnClickListener(onClickListener);
        findViewById(R.id.twitter).setOnClickListener(onClickListener);
        findViewById(R.id.linkedin).setOnClickListener(onClickListener);
        // Facebook is wired only in the two non-default modes, and WhatsApp only in
        // SHOW_FACEBOOK_AND_WHATS_APP.
        if (mode != Mode.DEFAULT) {
            findViewById(R.id.facebook).setOnClickListener(onClickListener);
        }
        if (mode == Mode.SHOW_FACEBOOK_AND_WHATS_APP) {
            findViewById(R.id.whats_app).setOnClickListener(onClickListener);
        }
    }
}
