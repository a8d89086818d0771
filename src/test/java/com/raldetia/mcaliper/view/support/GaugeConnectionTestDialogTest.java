package com.raldetia.mcaliper.view.support;

import static com.raldetia.standin.gauge.GaugeRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.BLEConnectionTestView;
import com.raldetia.standin.gauge.GaugeRig;
import com.raldetia.standin.gauge.SlotGauge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Gauges in the app: finding the device of a gauge tool picks it, and the connection test dialog shows it ready with its readings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GaugeRig.ShadowGaugeDevice.class)
public class GaugeConnectionTestDialogTest {

    private final Tool mTool = new Tool();

    @After
    public void tearDown() {
        mTool.destroyCaliperDriver(null);
        GaugeRig.closeAll();
        GaugeConnectionManager.getInstance().setConnectionListener(null);
    }

    @Test
    public void pickedGaugeShowsReadyWithItsReadings() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Without the coarse location permission the driver reports it missing instead of
        // connecting, as the driver test's prerequisites case shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SlotGauge gauge = new SlotGauge("E-500 0042", "00:11:22:33:44:21", "AB1234", "PCB77", 34405);
        GaugeRig.install(gauge);
        mTool.setConnectivity(Connectivity.bluetooth_lanrelin);
        // The view callbacks are left empty; the test reads the outcome from the dialogs' views
        // instead.
        BLESetupConnectionProcessor processor = new BLESetupConnectionProcessor(activity, new BLEConnectionTestView() {
            @Override
            public void showMessage(int resourceId) {
            }

            @Override
            public void showMessage(String message) {
            }

            @Override
            public void setChosenDevice(String deviceName, String address) {
            }
        });
        processor.setTool(mTool);
        processor.setMeasurementUnit(MeasurementUnit.MICRON);

        processor.startCaliperConnection("Lanrelin");
        gauge.announce(activity);
        // Idles the main looper so the announced gauge reaches the picker before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's view is a LinearLayout whose first child is the device list; only one gauge
        // is installed here, so position 0 is clicked.
        ListView picker = (ListView) ((LinearLayout) shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);

        // The connection test dialog is an AndroidX AlertDialog, unlike the platform picker, so it
        // is fetched through ShadowDialog.
        androidx.appcompat.app.AlertDialog test = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView status = test.findViewById(R.id.dialog_ble_connection_check_status);
        // Checked straight after the click with no wait, so the ready text must already be set by
        // then.
        assertEquals("Lanrelin is ready. Take a measurement.", status.getText().toString());
        gauge.touch(0.125);
        gauge.press();
        TextView measurement = test.findViewById(R.id.dialog_ble_connection_check_measurement);
        // The reading comes from the SDK's connection thread, so the looper is run until it shows;
        // with the micron unit set above, the touched 0.125 reads 125.0.
        waitFor(() -> measurement.getText().toString().equals("125.0"));
    }
}
