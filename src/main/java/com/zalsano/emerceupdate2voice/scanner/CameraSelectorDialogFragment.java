/*
 * Dialog listing every device camera as front facing, rear facing or by id, preselecting the
 * current camera and reporting the chosen id to a listener when OK is pressed. Tapping a row only
 * updates the pending id; nothing is reported until OK. It is retained across configuration
 * changes and is not cancelable, so OK is its only exit.
 */
package com.zalsano.emerceupdate2voice.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalsano.emerceupdate2voice.R;

public class CameraSelectorDialogFragment extends DialogFragment {

    private int mCameraId;
    private CameraSelectorDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCameraId and mListener across configuration changes, since
        // they are set only in newInstance and not stored in arguments.
        setRetainInstance(true);
        setCancelable(false);
    }

    public static CameraSelectorDialogFragment newInstance(CameraSelectorDialogListener listener, int cameraId) {
        CameraSelectorDialogFragment fragment = new CameraSelectorDialogFragment();
        fragment.mCameraId = cameraId;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no listener there is nobody to report to, so the dialog dismisses itself instead of
        // showing.
        if(mListener == null) {
            dismiss();
            return null;
        }

        String[] cameras;
        int cameraCount = Camera.getNumberOfCameras();
        cameras = new String[cameraCount];
        int checked = 0;
        for(int i = 0; i < cameraCount; ++i) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameras[i] = "Front Facing";
            } else if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameras[i] = "Rear Facing";
            } else {
                cameras[i] = "Camera ID: " + i;
            }
            // Preselects mCameraId only when it is a valid index; for example the default -1
            // matches no i, so the first camera (index 0) is checked.
            if(i == mCameraId) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_camera)
                        .setSingleChoiceItems(cameras, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Records the tapped row without notifying; the row index equals
                                // the camera id because cameras was filled in id order.
                                mCameraId = which;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mListener != null) {
                                    mListener.onCameraSelected(mCameraId);
                                }
                            }
                        });
        return builder.create();
    }

    public interface CameraSelectorDialogListener {
        void onCameraSelected(int cameraId);
    }
}
