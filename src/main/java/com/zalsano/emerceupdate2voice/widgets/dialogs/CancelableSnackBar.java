/*
 * Wraps a Snackbar so that showing one dismisses the bar most recently shown through this class.
 * That last instance is remembered in a static weak reference. The make factories build the
 * Snackbar with white text. When no view is passed and the context is a BaseActivity, they use the
 * activity's content view as the host. If no host is found, the wrapper holds no bar, and cancel
 * and show do nothing.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;

import java.lang.ref.WeakReference;

public class CancelableSnackBar {

    @Nullable
    private Snackbar internalSnackBar;
    @Nullable
    private static volatile WeakReference<CancelableSnackBar> weakCancelableToast;

    @Nullable
    private static CancelableSnackBar getGlobalCancelableToast() {
        // Null until the first successful show.
        if (weakCancelableToast == null) {
            return null;
        }
        return weakCancelableToast.get();
    }

    private static void setGlobalCancelableToast(@Nullable CancelableSnackBar cancelableToast) {
        weakCancelableToast = new WeakReference<>(cancelableToast);
    }

    /**
     * A null Snackbar leaves internalSnackBar null, which turns cancel and show into no-ops.
     */
    private CancelableSnackBar(Snackbar toast) {
        if (toast != null) {
            internalSnackBar = toast;
        }
    }

    @SuppressLint("ShowToast")
    public static CancelableSnackBar make(View view, Context context, CharSequence text, int duration) {
        return new CancelableSnackBar(getSnackBar(view, context, text, duration));
    }

    /**
     * @throws Resources.NotFoundException if resId was not valid
     */
    @SuppressLint("ShowToast")
    public static CancelableSnackBar make(View view, Context context, int resId, int duration)
            throws Resources.NotFoundException {

        // Resolved before building the bar, so a bad resId throws here and nothing is created.
        String s = context.getString(resId);
        return new CancelableSnackBar(getSnackBar(view, context, s, duration));
    }

    private static Snackbar getSnackBar(View view, Context context, CharSequence text, int duration) {
        Snackbar toast = null;
        // Without a view, only a BaseActivity context can supply its root content view; any other
        // context leaves the bar unmade.
        if (view == null && context instanceof BaseActivity) {
            view = ((BaseActivity) context).findViewById(android.R.id.content);
        }
        if (view != null) {
            toast = Snackbar.make(view, text, duration);
            // Recolors the Snackbar's own message TextView to white.
            TextView textView = (TextView) toast.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(context.getResources().getColor(R.color.white));
        }
        return toast;
    }

    public void cancel() {
        if (internalSnackBar != null) {
            internalSnackBar.dismiss();
        }
    }

    public void show() {
        show(true);
    }


    /**
     * Shows the snack bar and remembers it as the current one.
     *
     * @param cancelPrevious if true, the previously shown snack bar is dismissed first
     */
    private void show(boolean cancelPrevious) {
        if (internalSnackBar != null) {
            if (cancelPrevious) {
                CancelableSnackBar prevCT = getGlobalCancelableToast();
                if (prevCT != null) {
                    prevCT.cancel();
                }
            }
            // Recorded before showing, so the next show can dismiss this one.
            setGlobalCancelableToast(this);
            internalSnackBar.show();
        }
    }

}
