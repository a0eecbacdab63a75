/*
 * Downloads the file at the intent's URL into the public Downloads directory through the system
 * DownloadManager, first asking for write-storage permission when it is not yet granted. download
 * is started either from onCreate or from the permission callback. A receiver then waits for the
 * completion broadcast matching the enqueued id, shows a snack bar and finishes the activity two
 * seconds later. A denied permission or an unknown request code finishes the activity at once.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;

public class DownloadImageActivity extends BaseActivity {

    public static final String ARG_URL = "url";

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request code 2018 must match the case in onRequestPermissionsResult.
        if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2018
            );
        } else {
            download();
        }
    }

    private void download() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getIntent().getStringExtra(ARG_URL)));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(getString(R.string.app_name));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameFor(getIntent().getStringExtra(ARG_URL)));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is kept so the receiver reacts only to this download's completion
        // broadcast and ignores the others.
        final long imageReference = manager.enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1, which is not an id this enqueue returned.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (imageReference == reference) {
                    CancelableSnackBar.make(null, context, R.string.gallery_image_downloaded, Snackbar.LENGTH_SHORT).show();
                    // The delay leaves the snack bar visible briefly before the activity closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                }
            }
        };

        registerReceiver(receiver, filter);
    }

    /**
     * Appends .png to the whole URL and turns every forward and back slash into '_', so the name
     * has no path separators; e.g. host/img/a.jpg becomes host_img_a.jpg.png.
     */
    private static String fileNameFor(String url) {
        return String.format("%s.png", url).replaceAll("[/\\\\]", "_");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2018:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download();
                } else {
                    finish();
                }
                break;
            default:
                finish();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }
}
