/*
 * Shows the current user's QR code image in a square frame, or an empty view when there is no user
 * or no stored code. initData sets the title, inflates the item layout and shows the progress bar.
 * When the network is up, a GetUserQRCodeTask runs first and its onPostExecute calls
 * showQRCodeForUser; offline, that method is called at once. showQRCodeForUser reads the stored
 * code id and waits for the frame's first layout, then starts ShowQRIconTask with that id and the
 * frame width to decode the image file off the main thread. onPerformDiffUpdatedResult runs the
 * whole sequence again.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.GetUserQRCodeTask;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class QRCodeActivity extends BaseActivity {
    private String mTitle;

    private ViewGroup vUserDocumentsTopContainer;
    private ViewGroup mUserDocumentsInternalContainer;

    private TextView emptyView;

    /**
     * Non-null only from its start until its onPostExecute, so onBackPressed can cancel a decode
     * that is still running.
     */
    private ShowQRIconTask mShowQRIconTask;

    /**
     * Its onPostExecute is overridden to carry on with showQRCodeForUser once the task has
     * finished.
     */
    private AsyncTaskCompat<Void, Void, Void> mCheckUserForQRCodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Optional; a missing or empty extra makes initData read the title through the database
        // helper instead.
        mTitle = getIntent().getStringExtra("title");
        emptyView = (TextView) findViewById(R.id.empty_view);
        vUserDocumentsTopContainer = (ViewGroup) findViewById(R.id.user_docs_container);
        mUserDocumentsInternalContainer = (ViewGroup) vUserDocumentsTopContainer.findViewById(R.id.user_documents_content);
        initData();
    }

    private void initData() {
        // Released in the finally block on every path, including the early return for a missing
        // user.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String title;
            if (TextUtils.isEmpty(mTitle)) {
                title = LFUtils.getTitle(59, helper);
            } else {
                title = mTitle;
            }
            setTitle(title);
            int currentUserId = UsersUtils.getCurrentUserId();
            // -1 means there is no current user: the empty view is shown, the container is hidden
            // and nothing is loaded.
            if (currentUserId == -1) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            if (currentUserId == -1) {
                vUserDocumentsTopContainer.setVisibility(View.GONE);
                return;
            }

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.qr_core_item, mUserDocumentsInternalContainer, false);
            // When initData runs again, the item added by the earlier run sits at index 1 and is
            // removed so only one copy stays; index 0 is left in place.
            if (mUserDocumentsInternalContainer.getChildCount() > 1) {
                mUserDocumentsInternalContainer.removeViewAt(1);
            }
            mUserDocumentsInternalContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vUserDocumentsTopContainer.setVisibility(View.VISIBLE);
            // The inner container stays hidden behind the progress bar until showQRCodeForUser
            // finds a stored id.
            mUserDocumentsInternalContainer.setVisibility(View.GONE);
            updateProgressBarVisibility(true);

            // Offline, showQRCodeForUser uses whatever id is already stored in Settings.
            if (Network.isNetworkAvailable(this)) {
                mCheckUserForQRCodeTask = new GetUserQRCodeTask(this) {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        showQRCodeForUser();
                    }
                };
                mCheckUserForQRCodeTask.safeExecute();
            } else {
                showQRCodeForUser();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open QR dialog and keeps the screen; only without one is the decode
        // cancelled and the activity finished.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("QR_CODE_DIALOG");
        if (fragment != null && fragment instanceof DialogFragment) {
            ((DialogFragment)fragment).dismiss();
            return;
        }
        if (mShowQRIconTask != null) {
            mShowQRIconTask.cancel(true);
            mShowQRIconTask = null;
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void showQRCodeForUser() {
        updateProgressBarVisibility(false);
        // The default -1 means no code is stored, which leads to the same empty state as having no
        // user.
        final int id = Settings.get().getInt("current_user_qr_id", -1);
        if (id != -1) {
            mUserDocumentsInternalContainer.setVisibility(View.VISIBLE);
            final FrameLayout container = (FrameLayout) vUserDocumentsTopContainer.findViewById(R.id.settings_qr_container);
            ViewTreeObserver vto = container.getViewTreeObserver();
            // The frame's width is only known after layout, so sizing and decoding wait for the
            // first global layout callback.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width = container.getMeasuredWidth();
                    ViewGroup.LayoutParams params = container.getLayoutParams();
                    // Height equal to width makes the frame square, e.g. 600 px wide gives 600 px
                    // tall.
                    params.height = width;
                    container.requestLayout();
                    container.invalidate();
                    mShowQRIconTask = new ShowQRIconTask((ImageView) vUserDocumentsTopContainer.findViewById(R.id.settings_qr_code));
                    mShowQRIconTask.safeExecute(id, width);
                    // The listener removes itself so the decode starts once per call, not on every
                    // later layout pass.
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
            vUserDocumentsTopContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        initData();
    }

    @Override
    public int getContentViewId() {
        return R.layout.qr_code_activity;
    }

    private class ShowQRIconTask extends AsyncTaskCompat<Integer, Void, Bitmap> {

        /**
         * A weak reference, so a task that is still running does not keep the ImageView alive.
         */
        private WeakReference<ImageView> ivRef;

        public ShowQRIconTask(ImageView imageView) {
            ivRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... args) {
            File file = ImageUtils.getImageFile(args[0]);
            int width = args[1];
            // Read only the bounds first to pick a sample size for large images
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int minSize = Math.min(options.outWidth, options.outHeight);
            // The smaller image side divided by twice the target width; e.g. 2400x2000 at width
            // 500 gives 2000/1000 = 2, so the image is decoded at half size, while width 600 gives
            // 1 and falls through.
            int sampleSize = minSize / (width * 2);
            if (sampleSize >= 2) {
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }

            // Below a factor of 2 the file is decoded at full size with default options.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Cleared first so a later back press does not try to cancel a finished task.
            mShowQRIconTask = null;
            if (bitmap != null) {
                ImageView iv = ivRef.get();
                if (iv != null) {
                    iv.setImageBitmap(bitmap);
                }
            } else {
                // A bitmap that could not be decoded gives the same empty state as a missing code
                // id.
                emptyView.setVisibility(View.VISIBLE);
                vUserDocumentsTopContainer.setVisibility(View.GONE);
            }
        }
    }
}
