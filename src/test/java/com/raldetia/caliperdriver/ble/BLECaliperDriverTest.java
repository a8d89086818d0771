/*
 * Connects BLECaliperDriver to simulated BLE calipers under Robolectric and checks what reaches
 * its listeners. The connect helper creates a driver, chooses the device by address and adds the
 * shared Events recorder as connection and measurement listener with the requested unit. It then
 * waits for the ready report, and tearDown destroys every driver made this way. Tests act on the
 * simulated caliper (measure, hold, drop, advertise) or on its surroundings (foot switch,
 * main-looper time, alarms). They then poll with await for the recorded values, units and
 * connection events, and for the messages the caliper received.
 */
package com.raldetia.caliperdriver.ble;

import static com.raldetia.mcaliper.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.Ui;
import com.raldetia.standin.ble.BleCaliper;
import com.raldetia.standin.ble.BleCaliper.Vendor;
import com.raldetia.standin.usb.UsbFootSwitch;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** BLECaliperDriver connects through RxAndroidBle to a stand-in caliper of each vendor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLECaliperDriverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One recorder is shared by every driver a test connects, so indexes into its lists count
     * across all of them.
     */
    private final Events events = new Events();
    /**
     * Holds every driver made by connect, so tearDown can destroy each one.
     */
    private final List<BLECaliperDriver> drivers = new ArrayList<>();

    @Before
    public void setUp() {
        Ui.bluetoothOn();
    }

    @After
    public void tearDown() {
        for (BLECaliperDriver driver : drivers) {
            driver.destroy(app);
        }
    }

    @Test
    public void eachVendorsReadingReachesTheListener() {
        int i = 0;
        for (Vendor vendor : Vendor.values()) {
            // Each vendor gets its own address by appending the loop index.
            String address = "00:11:22:33:44:5" + i++;
            BleCaliper caliper = new BleCaliper(vendor, "CAL", address);
            // ECLATORQ readings are asked for in NM and every other vendor's in MM, and the
            // measured 12.34 is expected back as it is.
            connect(address, vendor == Vendor.ECLATORQ ? MeasurementUnit.NM : MeasurementUnit.MM);
            caliper.measure(12.34);
            await(() -> events.values.size() == 1);
            // remove takes the value out, so the next vendor's await again waits for size 1; the
            // vendor's name labels any failure.
            assertEquals(vendor.name(), 12.34, events.values.remove(0), 1e-9);
        }
    }

    @Test
    public void unitFollowsTheToolOrComesWithTheReading() {
        BleCaliper sylvac = new BleCaliper(Vendor.SYLVAC, "SY289", "00:11:22:33:44:61");
        // Asking for inches makes the driver send "IN" to the Sylvac, and a 25.4 mm measurement
        // arrives as 1.0.
        connect("00:11:22:33:44:61", MeasurementUnit.INCH);
        sylvac.measure(25.4);
        await(() -> events.values.size() == 1);
        assertEquals(List.of("IN"), sylvac.received());
        assertEquals(1.0, events.values.get(0), 1e-9);

        // The wrench shows lbf.in while the driver asks for NM. The reading arrives tagged LBIN at
        // 109.22, which is 12.34 N·m expressed in lbf·in, so here the unit comes with the reading.
        BleCaliper wrench = new BleCaliper(Vendor.ECLATORQ, "ECLATORQ", "00:11:22:33:44:62").show("lbf.in");
        connect("00:11:22:33:44:62", MeasurementUnit.NM);
        wrench.measure(12.34);
        // Both conditions are awaited: the second recorded value and the wrench's second received
        // message, "ack 1".
        await(() -> events.values.size() == 2 && wrench.received().size() == 2);
        assertEquals(List.of("registered", "ack 1"), wrench.received());
        // Index 1, because the Sylvac's reading above took index 0 in the shared recorder.
        assertEquals(MeasurementUnit.LBIN, events.units.get(1));
        assertEquals(109.22, events.values.get(1), 1e-9);
    }

    @Test
    @Config(shadows = UsbFootSwitch.Connection.class)
    public void footSwitchForcesARead() {
        UsbFootSwitch footSwitch = new UsbFootSwitch(app);
        BleCaliper caliper = new BleCaliper(Vendor.SYLVAC, "SY289", "00:11:22:33:44:91");
        connect("00:11:22:33:44:91", MeasurementUnit.MM);
        caliper.hold(7.5);
        // The caliper holds 7.5 without sending it. The press makes the driver send "?" after its
        // "MM" unit command, and the value follows.
        footSwitch.press();
        await(() -> events.values.contains(7.5));
        assertEquals(List.of("MM", "?"), caliper.received());
    }

    @Test
    public void idleSylvacIsDisconnectedAfterThreeMinutes() {
        // Alarms set through AlarmManager fire by themselves as the looper's clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        BleCaliper caliper = new BleCaliper(Vendor.SYLVAC, "SY289", "00:11:22:33:44:71");
        connect("00:11:22:33:44:71", MeasurementUnit.MM);
        // At 179 seconds nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertNull(shadowOf(app).peekNextStartedService());

        // the alarm fires the disconnect timer's job; the platform then starts android-job's service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent job = shadowOf(app).getNextStartedService();
        // Robolectric records a started service without running it, so the job's service is built
        // and started here with that intent.
        Robolectric.buildService(PlatformAlarmServiceExact.class, job).create().startCommand(0, 1);
        await(() -> events.seen.contains("closed true"));
        // The closed report comes first; the await then waits for the caliper itself to lose the
        // connection.
        await(() -> !caliper.isConnected());
    }

    @Test
    public void linkLostWithStatus133IsFoundAgainByAScan() {
        BleCaliper caliper = new BleCaliper(Vendor.TESA, "TLC-BLE", "00:11:22:33:44:81");
        BLECaliperDriver driver = connect("00:11:22:33:44:81", MeasurementUnit.MM);
        // Ending the link with status 133 makes the driver report "closed false".
        caliper.drop(133);
        await(() -> events.seen.contains("closed false"));
        // the caliper keeps advertising until the driver's scan for its address sees it
        await(() -> {
            caliper.advertise();
            return events.seen.contains("closed true");
        });
        // retryToConnect is called only after the "closed true" report. The ready report then
        // shows the link is back, and a new reading gets through.
        driver.retryToConnect(app);
        await(() -> events.seen.contains("ready"));
        caliper.measure(3.5);
        await(() -> events.values.contains(3.5));
    }

    /** Chooses the device and listens to it until the driver reports the caliper ready. */
    private BLECaliperDriver connect(String address, MeasurementUnit unit) {
        BLECaliperDriver driver = new BLECaliperDriver(app);
        drivers.add(driver);
        driver.setupChosenBluetoothDevice(app, address, null);
        driver.addConnectionListener(events);
        driver.registerMeasurementTakenListener(app, unit, events);
        // remove both checks for and consumes the "ready" entry, so a later connect waits for its
        // own ready and not an earlier one.
        await(() -> events.seen.remove("ready"));
        return driver;
    }

    /** Records what the driver reports. */
    private static class Events extends CaliperConnectionListener implements MeasurementTakenListener {
        /**
         * Copy-on-write lists let await read them while driver callbacks append.
         */
        final List<Double> values = new CopyOnWriteArrayList<>();
        final List<MeasurementUnit> units = new CopyOnWriteArrayList<>();
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onMeasurementTaken(double value, boolean newData) {
            // Readings without a unit are recorded with null, keeping units and values aligned by
            // index.
            onMeasurementTaken(value, null, newData);
        }

        @Override
        public void onMeasurementTaken(double value, MeasurementUnit unit, boolean newData) {
            units.add(unit);
            values.add(value);
        }

        @Override
        public void onCaliperReady() {
            seen.add("ready");
        }

        @Override
        public void onConnectionClosed(boolean unexpectedly) {
            seen.add("closed " + unexpectedly);
        }
    }
}
