package com.raldetia.mcaliperdriverelcometer;

import static com.raldetia.standin.gauge.GaugeRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;
import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.standin.gauge.AsciiGauge;
import com.raldetia.standin.gauge.Gauge;
import com.raldetia.standin.gauge.GaugeRig;
import com.raldetia.standin.gauge.SlotGauge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Gauges at the driver: the picker lists the gauges found, choosing one connects, live readings reach the listener with their unit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = GaugeRig.ShadowGaugeDevice.class)
public class BluetoothLanrelinDriverTest {

    private Activity mActivity;
    private BluetoothLanrelinDriver mDriver;
    /**
     * Connection callbacks as short strings in arrival order, e.g. "found <address> <name>",
     * "ready", "ok".
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Readings as formatted by listen(), e.g. "125.0 micron".
     */
    private final List<String> mReadings = new ArrayList<>();

    private final CaliperConnectionListener mReady = new CaliperConnectionListener() {
        @Override
        public void onCaliperReady() {
            mEvents.add("ready");
        }
    };

    private final CaliperConnectionListener mListener = new CaliperConnectionListener() {
        /** Listens for the gauge being ready, as the app's test dialog does. */
        @Override
        public void onDeviceFoundAndConnected(String address, String name) {
            mEvents.add("found " + address + " " + name);
            // Removing before adding means a repeated find never leaves mReady registered twice,
            // so "ready" appears once per connection.
            mDriver.removeConnectionListener(mReady);
            mDriver.addConnectionListener(mReady);
        }

        @Override
        public void onPrerequisitesOk() {
            mEvents.add("ok");
        }

        @Override
        public void onBluetoothNotEnabled() {
            mEvents.add("bluetooth off");
        }

        @Override
        public void onLocationPermissionNotGranted() {
            mEvents.add("no location");
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mDriver = new BluetoothLanrelinDriver(mActivity);
        listen();
    }

    private void listen() {
        // Registered with MM, yet the readings arrive through the three-argument callback as
        // micron, which is what the expected strings hold; the two-argument callback is left
        // empty.
        mDriver.registerMeasurementTakenListener(mActivity, MeasurementUnit.MM, new MeasurementTakenListener() {
            @Override
            public void onMeasurementTaken(double value, boolean newData) {
            }

            @Override
            public void onMeasurementTaken(double value, MeasurementUnit unit, boolean newData) {
                mReadings.add(String.format("%.1f %s", value, unit.getValue()));
            }
        });
    }

    @After
    public void tearDown() {
        mDriver.destroy(mActivity);
        GaugeRig.closeAll();
        GaugeConnectionManager.getInstance().setConnectionListener(null);
    }

    /** Shows the picker, lets the gauge be discovered and chooses the first entry. */
    private void pick(Gauge gauge) {
        mDriver.startConnection(mActivity, "Lanrelin", mListener);
        gauge.announce(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) ((LinearLayout) shadowOf(picker).getView()).getChildAt(0);
        // In the two-family test this requires that the Headset, installed and announced before
        // the picker opened, is not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(gauge.getName(), ((BluetoothDevice) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void pickedGaugesOfBothFamiliesSendLiveReadingsInMicrons() {
        SlotGauge dft = new SlotGauge("E-500 0042", "00:11:22:33:44:11", "AB1234", "PCB77", 34405);
        GaugeRig.install(dft);
        AsciiGauge headset = new AsciiGauge("Headset", "00:11:22:33:44:13", "", "", "");
        GaugeRig.install(headset);
        headset.announce(mActivity);
        pick(dft);
        assertTrue(mDriver.isConnected());
        dft.touch(0.125);
        dft.press();
        // The first reading is awaited before destroy so it is recorded from the first connection.
        waitFor(() -> mReadings.size() == 1);

        mDriver.destroy(mActivity);
        mDriver.cleanupActivity(); // as the app's activities do once the picker's receiver is unregistered
        // Registers the reading listener again on the same driver before the second gauge is
        // picked.
        listen();
        AsciiGauge coating = new AsciiGauge("E-456/4 7", "00:11:22:33:44:12", "S456", "T", "MIL");
        GaugeRig.install(coating);
        pick(coating);
        coating.measure(50.8);
        waitFor(() -> mReadings.size() == 2);
        assertEquals(List.of("125.0 micron", "50.8 micron"), mReadings);
        // "ready" falls between each "found" and "ok", so mReady, added inside the found callback,
        // is told in the same connection pass.
        assertEquals(List.of("found 00:11:22:33:44:11 E-500 0042", "ready", "ok", "found 00:11:22:33:44:12 E-456/4 7", "ready", "ok"), mEvents);
    }

    @Test
    public void rememberedGaugeOpensWithoutThePicker() {
        GaugeRig.install(new SlotGauge("E-500 0042", "00:11:22:33:44:14", "AB1234", "PCB77", 34405));
        mDriver.setupChosenBluetoothDevice(mActivity, "00:11:22:33:44:14", "E-500 0042");
        mDriver.searchDevices(mActivity, "Lanrelin", mListener);
        // Asserted without waitFor, so searchDevices delivers these callbacks before it returns;
        // the remembered address skips the picker, which the null dialog check confirms.
        assertEquals(List.of("found 00:11:22:33:44:14 E-500 0042", "ready", "ok"), mEvents);
        assertTrue(mDriver.isConnected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scanOnA456ReachesTheListenerOnceAsItsMean() {
        AsciiGauge coating = new AsciiGauge("E-456/4 7", "00:11:22:33:44:15", "S456", "T", "UM");
        GaugeRig.install(coating);
        mDriver.setupChosenBluetoothDevice(mActivity, coating.getAddress(), coating.getName());
        mDriver.searchDevices(mActivity, "Lanrelin", mListener);
        // A scan of 40, 50 and 60 gives a single reading of their mean, (40 + 50 + 60) / 3 = 50.0;
        // the exact two-item list shows no per-point readings came through.
        coating.scan(40, 50, 60);
        coating.measure(70);
        waitFor(() -> mReadings.size() == 2);
        assertEquals(List.of("50.0 micron", "70.0 micron"), mReadings);
    }

    @Test
    public void prerequisitesNeedBluetoothOnAndLocationPermission() {
        // With Bluetooth off, checkPrerequisites reports only that.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mDriver.checkPrerequisites(mActivity, mListener);
        // Bluetooth is switched back on so the second call fails on the denied location permission
        // alone; the exact list shows neither call reported "ok".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mActivity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mDriver.startConnection(mActivity, "Lanrelin", mListener);
        assertEquals(List.of("bluetooth off", "no location"), mEvents);
    }
}
