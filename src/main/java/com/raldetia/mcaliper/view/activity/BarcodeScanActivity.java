/*
 * Shows a live camera preview whose frames feed a barcode scanning processor, and returns the
 * first lone barcode to the caller. onCreate reads an optional index, then either builds the UI
 * and camera source at once or asks for camera permission, and onRequestPermissionsResult
 * completes that setup and starts the camera. onResume starts the preview only once both preview
 * and source exist, onPause stops it and onDestroy releases the source. When a frame holds exactly
 * one barcode, onRead returns its raw value and the index with RESULT_OK and finishes.
 */
package com.raldetia.mcaliper.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.camera.CameraSource;
import com.raldetia.mcaliper.camera.CameraSourcePreview;
import com.raldetia.mcaliper.camera.GraphicOverlay;
import com.raldetia.mcaliper.vision.BarcodeReadListener;
import com.raldetia.mcaliper.vision.BarcodeScannerProcessor;
import com.google.android.gms.common.annotation.KeepName;
import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * KeepName asks code shrinkers to keep this class name unchanged.
 */
@KeepName
public final class BarcodeScanActivity extends AppCompatActivity implements BarcodeReadListener {

    private static final String TAG = "LivePreviewActivity";

    /**
     * Null until createCameraSource runs, and set back to null when starting fails, so null means
     * no usable source.
     */
    private CameraSource cameraSource = null;
    /**
     * Set only by initUI, which runs once camera permission is held; onResume and onPause treat
     * null as not set up.
     */
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;

    /**
     * Index echoed back as IDX; it stays -1 when the launch bundle has no idx, while idx 3 in the
     * bundle returns IDX 3.
     */
    private int paramIdx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored without any loaded drawings: nothing to scan for, so close.
        if (savedInstanceState != null && MCaliperApplication.getDrawingWrappers().isEmpty()) {
            finish();
            return;
        }

        Bundle extraBundle = getIntent().getBundleExtra("EXTRA_TAG_BUNDLE");

        if (extraBundle != null && extraBundle.containsKey("idx")) {
            paramIdx = extraBundle.getInt("idx");
        }

        // initialize UI and camera if permitted, otherwise request camera permission
        if (allPermissionsGranted()) {
            // The camera is not started here: onResume, which follows, finds preview and
            // cameraSource set and starts it.
            initUI();
            createCameraSource();
        } else {
            // While the request is open preview stays null, so onResume skips starting;
            // onRequestPermissionsResult does it instead.
            getRuntimePermissions();
        }
    }

    private void initUI() {
        setContentView(com.raldetia.mcaliper.R.layout.activity_vision_live_preview);

        preview = findViewById(com.raldetia.mcaliper.R.id.preview_view);
        if (preview == null) {
            Log.d(TAG, "Preview is null");
        }
        graphicOverlay = findViewById(com.raldetia.mcaliper.R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }
    }

    private void createCameraSource() {
        // If there's no existing cameraSource, create one.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }

        try {
            // A new processor is built on every call, and onResume calls this each time, so each
            // resume installs a fresh one.
            cameraSource.setMachineLearningFrameProcessor(new BarcodeScannerProcessor(this, this));
        } catch (RuntimeException e) {
            // The source is kept without this processor, and the toast shows the exception
            // message.
            Log.e(TAG, "Can not create barcode scanning processor.", e);
            Toast.makeText(getApplicationContext(), "Can not create image processor: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // Releasing and clearing the source makes onResume's null check fail from now on,
                // so no later resume retries the camera.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Both must be set: preview shows initUI ran, and cameraSource shows no start has failed.
        if (preview != null && cameraSource != null) {
            createCameraSource();
            startCameraSource();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview is stopped; the source is kept for the next resume and released in
        // onDestroy.
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }


    private String[] getRequiredPermissions() {
        // Camera is the only permission needed; both the check and the request loop over this
        // array.
        return new String[]{Manifest.permission.CAMERA};
    }

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }

        }
        return true;
    }

    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            // Asks only for permissions still missing, with request code 1; nothing is asked when
            // all are held.
            ActivityCompat.requestPermissions(this, allNeededPermissions.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        // The outcome comes from re-checking current permissions, not from requestCode or
        // grantResults.
        if (allPermissionsGranted()) {
            initUI();
            createCameraSource();
            startCameraSource();
        } else {
            // Without camera access the screen stays behind an indefinite snackbar whose OK button
            // closes it.
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), R.string.need_camera_permission, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.button_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

            Button bu = snackbar.getView().findViewById(com.raldetia.mcaliper.R.id.snackbar_action);
            bu.setTextColor(getResources().getColor(com.raldetia.mcaliper.R.color.primary));
            bu.setBackgroundColor(getResources().getColor(com.raldetia.mcaliper.R.color.transparent));
            snackbar.show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    @Override
    public void onRead(List barcodes) {
        // Only a frame with exactly one barcode ends the scan; frames with none or with two are
        // ignored and scanning goes on.
        if (barcodes.size() == 1) {
            Intent data = new Intent();
            data.putExtra("BARCODE", ((Barcode) barcodes.get(0)).getRawValue());
            data.putExtra("IDX", paramIdx);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
