/*
 * Takes and saves the candidate's photo with the front camera. The fragment opens the camera in
 * onResume and releases it in onPause. The SurfaceHolder callbacks and openCamera can arrive in
 * either order, so both check camera, isSurfaceReady and isPhotoTaken before starting the preview.
 * Preview runs only when a camera is open, the surface exists and no saved photo is on screen. One
 * button either captures a picture or, once a photo is saved, returns to the live preview. The
 * JPEG callback writes the file, records its path and unlocks the host's next button.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the candidate's photo with the front camera before the test. The JPEG is saved in the
 * files dir as photo_<TEST_ID>.jpg and its path stored as USER_PHOTO_PATH, which
 * TestResultActivity uploads with the result. The host must be PaidTestStartActivity; its next
 * button stays disabled until a photo has been saved.
 */
public class TestCameraCheckFragment extends Fragment implements SurfaceHolder.Callback
{
    /**
     * Set in onAttach. It stays null if the activity does not implement SetTitleListener, and then
     * the setTitleText call in onCreateView throws.
     */
    public SetTitleListener titleListener;

    /**
     * Non-null only between a successful openCamera and releaseCamera, so every method that uses
     * it checks for null first.
     */
    public Camera camera;
    public SurfaceView previewView;
    public ImageView photoView;
    public TextView messageText;
    public Button takePhotoButton;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. openCamera reads it to decide whether
     * preview can start at once or must wait for surfaceCreated.
     */
    public boolean isSurfaceReady = false;
    /**
     * True while the saved photo is shown. It stops openCamera and surfaceCreated from restarting
     * the preview over the image, and it decides whether a button click captures or retakes.
     */
    public boolean isPhotoTaken = false;

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is only printed; the fragment carries on with a null listener.
            titleListener = (SetTitleListener) activity;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_test_camera_check, container, false);

        titleListener.setTitleText(5);

        previewView = v.findViewById(R.id.cameraPreview);
        photoView = v.findViewById(R.id.photoView);
        messageText = v.findViewById(R.id.cameraMessage);
        takePhotoButton = v.findViewById(R.id.takePhotoButton);

        previewView.getHolder().addCallback(this);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPhotoTaken) {
                    // Back to the live preview for another photo
                    isPhotoTaken = false;
                    photoView.setVisibility(View.GONE);
                    messageText.setVisibility(View.GONE);
                    takePhotoButton.setText(R.string.paid_test_camera_take_photo);
                    startPreview();
                } else {
                    takePhoto();
                }
            }
        });

        // On a view recreated for an instance that already saved a photo, isPhotoTaken is still
        // true, so next stays enabled. The cast throws if the host is any other activity.
        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        if (isPhotoTaken) {
            activity.enableNextButton();
        } else {
            activity.disableNextButton();
        }

        Typeface specialTypeface = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialTypeface != null) {
            CAUtility.setFontToAllTextView(getActivity(), v, specialTypeface);
        }

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Opening here and releasing in onPause means the camera is held only while the fragment
        // is in the foreground.
        openCamera();
    }

    @Override
    public void onPause()
    {
        // The camera is released before super.onPause runs the rest of the pause handling.
        releaseCamera();
        super.onPause();
    }

    /**
     * Opens the first front-facing camera. A failure (no front camera, permission refused, camera
     * busy) shows the error text and keeps the take photo button disabled.
     */
    public final void openCamera() {
        // Makes repeated resumes harmless while the camera is already open.
        if (camera != null) {
            return;
        }
        try {
            int frontIndex = CAUtility.getFrontCameraId();
            // A result of -1 is sent down the same error path as a failed Camera.open.
            if (frontIndex == -1) {
                throw new RuntimeException("No front camera");
            }
            camera = Camera.open(frontIndex);
            // Rotates only the on-screen preview; the JPEG bytes given to the picture callback are
            // not rotated by this.
            camera.setDisplayOrientation(90);
            takePhotoButton.setEnabled(true);
            // If the surface was created first, surfaceCreated found no camera, so the preview has
            // to start here; otherwise surfaceCreated starts it later.
            if (isSurfaceReady && !isPhotoTaken) {
                startPreview();
            }
        } catch (Throwable e) {
            Log.e("TestCameraCheck", "openCamera: " + e);
            camera = null;
            takePhotoButton.setEnabled(false);
            messageText.setText(R.string.paid_test_camera_error);
            messageText.setVisibility(View.VISIBLE);
        }
    }

    public final void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // The holder must be attached before startPreview. An IOException leaves the camera
            // open with a blank preview.
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void releaseCamera() {
        // camera may already be null here, for example after a failed open. Clearing the field
        // lets the next openCamera open the camera again.
        CAUtility.releaseCamera(camera);
        camera = null;
    }

    public final void takePhoto() {
        if (camera == null) {
            return;
        }
        // Disabled so a second click cannot call takePicture before the callback arrives. It is
        // enabled again in the callback, or below if takePicture throws.
        takePhotoButton.setEnabled(false);
        try {
            // Only the JPEG callback is passed. The preview stops after a capture, so every path
            // in the callback that does not keep the photo calls startPreview again.
            camera.takePicture(null, null, pictureCallback);
        } catch (Throwable e) {
            e.printStackTrace();
            takePhotoButton.setEnabled(true);
        }
    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // The callback can arrive after the fragment is detached, when getActivity would
            // return null.
            if (!isAdded()) return;
            takePhotoButton.setEnabled(true);
            if (data == null || data.length == 0) {
                startPreview();
                return;
            }
            // Uses the TEST_ID preference, falling back to "user", so a retake for the same test
            // overwrites the same file. For example, TEST_ID "T42" gives filesDir/photo_T42.jpg.
            String photoPath = getActivity().getFilesDir() + "/photo_" + Preferences.get(getActivity(), "TEST_ID", "user") + ".jpg";
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(photoPath));
                out.write(data);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                messageText.setText(R.string.paid_test_camera_error);
                messageText.setVisibility(View.VISIBLE);
                startPreview();
                return;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                }
            }

            // Stored only after the write succeeds, so the saved path always names a fully written
            // file.
            Preferences.put(getActivity(), "USER_PHOTO_PATH", photoPath);
            CAAnalyticsUtility.sendEvent("Test prerequisites", "PhotoTaken", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));

            // Set before the screen changes so the next button click takes the retake branch.
            isPhotoTaken = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null for bytes it cannot decode; the file is still saved and
            // only the preview image is skipped.
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
                photoView.setVisibility(View.VISIBLE);
            }
            messageText.setText(R.string.paid_test_camera_saved);
            messageText.setVisibility(View.VISIBLE);
            takePhotoButton.setText(R.string.paid_test_camera_retake_photo);

            PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
            activity.enableNextButton();
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        // While a saved photo is shown, a recreated surface does not restart the live preview.
        if (!isPhotoTaken) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Errors from stopPreview are ignored because the surface is going away; the camera itself
        // stays open until onPause.
        isSurfaceReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Throwable e) {
            }
        }
    }
}
