/*
 * Runs model-specific commands against simulated gauges under Robolectric: timed logging on a 319,
 * a 510 adhesion pull, and an MTG reading with its transducer details. Readings that arrive
 * unprompted land in a live batch. That batch is therefore created and set on the connection
 * before the idle-reading command starts, and the tests poll its valid count with waitFor.
 * Commands run through GaugeRig.run, which returns the command so its results can be read from it.
 */
package com.lanrelin.sdklib.comms.connections;

import static com.raldetia.standin.gauge.GaugeRig.run;
import static com.raldetia.standin.gauge.GaugeRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.raldetia.standin.gauge.AsciiGauge;
import com.raldetia.standin.gauge.GaugeRig;
import com.raldetia.standin.gauge.SlotGauge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Timed logging on a 319, the 510's adhesion pull test, an MTG's reading and transducer details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = GaugeRig.ShadowGaugeDevice.class)
public class GaugeModelCommandsTest {

    @Before
    public void setUp() {
        ElcoMasterSDK.initialise(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        GaugeRig.closeAll();
    }

    /**
     * Allocates a reading for the batch and fills it from the given row.
     */
    private static NativeReading reading(Batch batch, int row) {
        NativeReading reading = batch.allocateReading();
        batch.getReading(row, reading);
        return reading;
    }

    @Test
    public void timedLoggingOnA319() {
        AsciiGauge gauge = new AsciiGauge("Lanrelin 319 8", "00:11:22:33:44:03", "C319", "S", "UM");
        // The climate values set here are what each logged reading must carry.
        gauge.climate(60, 15, 20);
        GaugeConnection connection = GaugeRig.open(gauge);
        Batch live = connection.createDefaultLiveBatch();
        // The live batch is set before the idle-reading and logging commands, so readings logged
        // after them are collected in it.
        connection.setLiveBatch(live);
        run(connection, new GaugeConnection.IdleReadingCommand(null));
        run(connection, new GaugeConnection.StartLoggingCommand(null, 1));

        // Waits for at least two logged readings before stopping, so that row 1 exists.
        waitFor(() -> live.getValidCount() >= 2);
        run(connection, new GaugeConnection.StopLoggingCommand(null));
        assertFalse(connection.isLogging());
        assertEquals(60.0, reading(live, 1).getValue(0), 1e-9);
        // Row 1 repeats the climate: 60 in column 0 and 12 in column 3, the same figures the 319
        // download gives for a stored 60, 15, 20.
        assertEquals(12.0, reading(live, 1).getValue(3), 0.01);
    }

    @Test
    public void adhesionPullTestOnA510() {
        SlotGauge gauge = new SlotGauge("E-510 3", "00:11:22:33:44:04", "A510", "P510", 0);
        // touch sets the force the pull reaches, here 3.5.
        gauge.touch(3.5);
        GaugeConnection connection = GaugeRig.open(gauge);

        // The gauge's current settings are fetched first and passed back unchanged to start the
        // pull.
        GaugeInterface510.AdhesionSettings settings = run(connection, new GaugeConnection510.GetSettingsCommand(null)).getSettings();
        GaugeConnection510.StartMeasurementCommand pull = run(connection, new GaugeConnection510.StartMeasurementCommand(null, settings));
        assertEquals(3.5f, pull.getLiveReading().getValue(), 1e-6);
        ArrayList<Float> points = pull.getData();
        // The curve holds 35 points running from 0.1 to 3.5, which matches steps of 0.1 up to the
        // touched value.
        assertEquals(35, points.size());
        assertEquals(0.1f, points.get(0), 1e-6);
        assertEquals(3.5f, points.get(34), 1e-6);
    }

    @Test
    public void mtgReadingAndTransducerDetails() {
        SlotGauge gauge = new SlotGauge("E-MTG4 5", "00:11:22:33:44:05", "M4", "PM4", 34307);
        gauge.fitProbe("T-5MHz", "PR889");
        gauge.touch(6.35);
        GaugeConnection connection = GaugeRig.open(gauge);
        Batch live = connection.createDefaultLiveBatch();
        connection.setLiveBatch(live);
        // Reading mode runs first. The reading taken afterwards arrives in the live batch rather
        // than on the command, so the batch is polled for one entry.
        run(connection, new GaugeConnection.IdleReadingCommand(null));

        MTGTransducerDetails probe = run(connection, new GaugeConnectionMTG.GetTransducerDetailsCommand(null)).getDetails();
        assertEquals("PR889", probe.probeSerial.trim());
        assertEquals("T-5MHz", probe.probeModel.trim());
        run(connection, new GaugeConnectionMTG.TakeReadingCommand(null));
        waitFor(() -> live.getValidCount() == 1);
        assertEquals(6.35, reading(live, 0).getValue(0), 1e-6);
        assertEquals("PE", reading(live, 0).getType());
    }
}
