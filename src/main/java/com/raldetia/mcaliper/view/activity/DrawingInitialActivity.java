/*
 * Opens one drawing before measuring and gives the user a start button, a back button, a
 * measurements button and an info button. The UI is built in init only once the application's
 * drawing wrappers and the settings storage are both available. Until then a wait layout is shown.
 * Button clicks, layout changes and lifecycle events are forwarded to a DrawingInitialPresenter,
 * which calls back through the DrawingInitialView methods to draw, navigate, show toasts or ask
 * for Bluetooth, permissions and location services. The answers to those requests come back under
 * codes 235, 236 and 237 and are handed to the presenter as booleans.
 */
package com.raldetia.mcaliper.view.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.presenter.DrawingInitialPresenter;
import com.raldetia.mcaliper.presenter.DrawingInitialPresenterImpl;
import com.raldetia.mcaliper.view.DrawingInitialView;
import com.raldetia.mcaliper.view.custom.TechnicalDrawingView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;

public class DrawingInitialActivity extends BaseActivity implements DrawingInitialView {

    private static final String LOG_TAG = DrawingInitialActivity.class.getSimpleName();

    private DrawingInitialPresenter presenter;

    private TechnicalDrawingView technicalDrawingView;

    private View startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_initial);

        // With wrappers already loaded the screen is built at once; otherwise the wait layout is
        // shown and the wrappers are reloaded, with init passed as the callback that runs when
        // they are ready.
        if (!MCaliperApplication.getDrawingWrappers().isEmpty()) {
            init(savedInstanceState);
        } else {
            findViewById(R.id.drawing_initial_activity_layout_main).setVisibility(View.GONE);
            findViewById(R.id.drawing_initial_activity_layout_wait).setVisibility(View.VISIBLE);

            MCaliperApplication.reinitDrawingWrappers(this, new Runnable() {
                @Override
                public void run() {
                    init(savedInstanceState);
                }
            });
        }
    }

    /**
     * Builds the screen and creates the presenter. It returns without touching any view while the
     * settings storage is null, so the wait layout stays visible and the view fields stay null.
     */
    private void init(Bundle savedInstanceState) {
        if (perOwnerSettingsStorage == null) {
            // The settings still not read.
            return;
        }

        findViewById(R.id.drawing_initial_activity_layout_wait).setVisibility(View.GONE);
        findViewById(R.id.drawing_initial_activity_layout_main).setVisibility(View.VISIBLE);

        technicalDrawingView = findViewById(R.id.drawing_initial_technical_drawing_view);
        technicalDrawingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Every layout change of the drawing view, including the first layout, lets the presenter
        // recompute. An IllegalArgumentException from it is shown as a toast and closes the
        // screen.
        technicalDrawingView.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        try {
                            presenter.onLayoutChange();
                        } catch (IllegalArgumentException e) {
                            showMessage(e.getMessage());
                            finish();
                        }
                    }
                });

        startButton = findViewById(R.id.drawing_initial_start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a measurement is gated on the owner settings; users not allowed to
                // measure only get an error toast.
                if (perOwnerSettingsStorage.isAllowedToMeasure()) {
                    presenter.onStartButtonClicked();
                } else {
                    showMessage(R.string.err_user_cannot_measure);
                }
            }
        });

        findViewById(R.id.drawing_initial_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View measurementsButton = findViewById(R.id.drawing_initial_measurements_button);
        measurementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onMeasurementsButtonClicked();
            }
        });

        View infoButton = findViewById(R.id.drawing_initial_info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onInfoButtonClicked();
            }
        });

        // The presenter is created at most once. If construction throws, the activity finishes and
        // returns before any state restore, so the presenter stays null.
        if (presenter == null) {
            try {
                presenter = new DrawingInitialPresenterImpl(this, getApplicationContext(),
                        getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"), savedInstanceState);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // On recreation the presenter and the drawing view read back what onSaveInstanceState
        // wrote into the same bundle.
        if (savedInstanceState != null) {
            presenter.onRestoreInstanceState(savedInstanceState);
            technicalDrawingView.onRestoreInstanceStateCustom(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        // The drawing view is null until init has finished, for example while the wrappers are
        // still being reloaded, hence the guard here and in onResume and onSaveInstanceState.
        if (technicalDrawingView != null) {
            technicalDrawingView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (technicalDrawingView != null) {
            technicalDrawingView.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (technicalDrawingView != null) {
            // The view and presenter write into the bundle after the superclass, and init reads
            // both back from it.
            technicalDrawingView.onSaveInstanceStateCustom(outState);
        }

        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps each request code to its presenter callback, passing only whether the result was
        // RESULT_OK: 235 comes from enableBluetooth, 236 from onRequestPermissionsResult and 237
        // from the location settings resolution dialog.
        switch (requestCode) {
            case 235:
                presenter.onBluetoothRequestResult(resultCode == Activity.RESULT_OK);
                break;
            case 236:
                presenter.onLocationPermissionRequestResult(resultCode == Activity.RESULT_OK);
                break;
            case 237:
                presenter.onLocationStartRequestResult(resultCode == Activity.RESULT_OK);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to the permission request (236) goes the way of the other request results.
        if (requestCode == 236) {
            // An empty result array means the request was interrupted, so it counts as not
            // granted. Any single denial also fails it; for example, fine location granted and
            // Bluetooth scan denied gives RESULT_CANCELED.
            boolean allGranted = grantResults.length > 0;
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            // Data is null because permission results carry no intent, and the 236 branch in
            // onActivityResult does not read it.
            onActivityResult(requestCode, allGranted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter can be null here if init never ran or its construction failed.
        if (presenter != null) {
            presenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void openDrawing(Drawing drawing, ArrayList measurementSteps,
                            MeasurementUnits measurementUnits, MaxManualScaleFactor maxManualScaleFactor, MaxAutoScaleFactor maxAutoScaleFactor) {
        // The scale limits are passed as percentages taken from the two factor objects.
        technicalDrawingView.setDrawing(
                drawing, measurementUnits, maxManualScaleFactor.getPercentage(), maxAutoScaleFactor.getPercentage(), true);
        technicalDrawingView.setMeasurementSteps(measurementSteps);
    }

    @Override
    public void navigateTo(Class activityClass, Bundle tagBundleData, boolean finish) {
        // Extras from the presenter go to the target activity, and the finish flag decides whether
        // this screen is closed after navigating.
        new ActivityNavigator(this, activityClass)
                .putExtras(tagBundleData)
                .setFinish(finish)
                .navigate();
    }

    @Override
    public void hidePlayButton() {
        startButton.setVisibility(View.GONE);
    }

    @Override
    public void enableBluetooth() {
        // The system asks the user to turn on Bluetooth, and the answer returns to
        // onActivityResult under code 235.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 235);
    }

    @Override
    public void showMessage(int messageId) {
        Toast.makeText(DrawingInitialActivity.this, messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(int messageId, Object... args) {
        // The string resource is used as a MessageFormat pattern, so a resource "Tool {0} not
        // found" with the argument "A" shows "Tool A not found". Single quotes in the pattern are
        // treated as quoting and must be doubled to appear.
        Toast.makeText(DrawingInitialActivity.this, MessageFormat.format(getString(messageId), args), Toast.LENGTH_LONG).show();
    }

    @Override
    public void selectMeasUnitMmInchAndRetry(final Tool tool) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.select_measurement_unit);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_select_meas_unit, null);
        builder.setView(view);

        final TextView toolName = view.findViewById(R.id.tool_name);
        toolName.setText(tool.getName());

        // An empty listener is set here because the real one is attached after show(). That way
        // the dialog stays open when the choice fails validation instead of closing on any press
        // of OK.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Not cancelable, so the dialog is closed only by OK with a valid choice or by Cancel.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        final RadioButton measurementUnitInchButton = view.findViewById(R.id.settings_measurement_unit_inch);
        // Picking either radio button clears the error marker set on the tool name by a failed OK.
        measurementUnitInchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolName.setError(null);
            }
        });
        final RadioButton measurementUnitMmButton = view.findViewById(R.id.settings_measurement_unit_mm);
        measurementUnitMmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolName.setError(null);
            }
        });

        // The positive button exists only after show(), which is why this listener is attached
        // after the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RadioGroup measurementUnitRadioGroup = view.findViewById(R.id.settings_measurement_unit_radio_group);
                int checkedRadioButtonId = measurementUnitRadioGroup.getCheckedRadioButtonId();

                try {
                    // The chosen unit is written into the tool, and the tool is merged into the
                    // application's selected tools before retrying.
                    if (checkedRadioButtonId == measurementUnitMmButton.getId()) {
                        tool.setSelectedUnit(MeasurementUnit.MM);
                        MCaliperApplication.mergeIntoSelectedTools(tool);
                    } else if (checkedRadioButtonId == measurementUnitInchButton.getId()) {
                        tool.setSelectedUnit(MeasurementUnit.INCH);
                        MCaliperApplication.mergeIntoSelectedTools(tool);
                    }
                    else {
                        toolName.setError(getString(R.string.select_measurement_unit));
                        Toast.makeText(DrawingInitialActivity.this, R.string.please_select_measurement_unit, Toast.LENGTH_SHORT).show();

                        return;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot update the settings.", e);
                    toolName.setError(getString(R.string.select_measurement_unit));
                    Toast.makeText(DrawingInitialActivity.this, R.string.please_select_measurement_unit, Toast.LENGTH_SHORT).show();

                    return;
                }

                dialog.dismiss();
                // Re-entering the start path lets the presenter continue with the tool that now
                // has a unit.
                presenter.onStartButtonClicked();
            }
        });
    }

    @Override
    public void showMessage(String mess) {
        Toast.makeText(DrawingInitialActivity.this, mess, Toast.LENGTH_LONG).show();
    }

    @Override
    public void requestLocationPermission() {
        // Location and, from Android 12, Bluetooth scan/connect permissions are requested together
        // under code 236.
        ActivityCompat.requestPermissions(DrawingInitialActivity.this,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        }
                        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                236);
    }

    @Override
    public void requestLocationServiceEnable() {
        // The client connects asynchronously, and the settings check below is queued on it. The
        // client is disconnected again as soon as the result arrives.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // setAlwaysShow makes the resolution dialog appear without offering the user a never-ask
        // option.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                googleApiClient.disconnect();
                // Success and settings-change-unavailable report true and false directly, while
                // resolution-required shows the system dialog whose answer comes back under 237.
                // Any other status code leaves the presenter without a callback.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        presenter.onLocationStartRequestResult(true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(DrawingInitialActivity.this, 237);
                        } catch (IntentSender.SendIntentException e) {
                            presenter.onLocationStartRequestResult(false);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        presenter.onLocationStartRequestResult(false);
                        break;
                }
            }
        });
    }

    @Override
    public void toggleShowSteps() {
        technicalDrawingView.toggleShowSteps();
    }

    @Override
    public void showConnectingIndicator(boolean visible) {
        View startButtonProgressBar = findViewById(R.id.drawing_initial_start_progress_bar);
        // The progress bar and the start icon swap places. INVISIBLE rather than GONE keeps their
        // space, so the button does not change size.
        startButtonProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        View startButtonIcon = findViewById(R.id.drawing_initial_start_button_icon);
        startButtonIcon.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void showSteps() {
        technicalDrawingView.showSteps(true);
    }

    @Override
    public Activity getActivity() {
        // Gives the presenter the activity it needs for things that require an Activity rather
        // than a plain Context.
        return this;
    }
}
