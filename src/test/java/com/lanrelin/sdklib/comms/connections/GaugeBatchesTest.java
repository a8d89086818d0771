/*
 * Drives simulated gauges through GaugeConnection commands under Robolectric, with GaugeRig's
 * shadow acting as the device. Each test builds a SlotGauge or AsciiGauge, stores batches or state
 * on it and opens a connection through GaugeRig. It then runs commands in the order the SDK needs
 * them: the comms-mode identity first, then the batch list, then a download of batches taken from
 * that list. One test feeds raw packet strings straight to the 456 MK3 and 224 item builders. Two
 * others cover failure: an unrecognised gauge name or build, and a close issued mid-command.
 */
package com.lanrelin.sdklib.comms.connections;

import static com.raldetia.standin.gauge.GaugeRig.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;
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

/** A gauge's identity (comms mode), its batch list and a batch downloaded, through the SDK's commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = GaugeRig.ShadowGaugeDevice.class)
public class GaugeBatchesTest {

    @Before
    public void setUp() {
        // Runs before every test, so the SDK has its application context before any connection is
        // opened.
        ElcoMasterSDK.initialise(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closes every connection the rig opened, so none carries over into the next test.
        GaugeRig.closeAll();
    }

    @Test
    public void identityBatchListAndDownloadFromA500() {
        SlotGauge gauge = new SlotGauge("E-500 0042", "00:11:22:33:44:01", "AB1234", "PCB77", 34405);
        // Deck is stored first with two readings and Hull second with one; the index checks below
        // rely on the batch list keeping that order.
        gauge.store("Deck", 0.120, 0.135);
        gauge.store("Hull", 0.250);
        GaugeConnection connection = GaugeRig.open(gauge);

        // run hands back the command it was given, so the details are read straight off it.
        GaugeConnectionDetails details = run(connection, new GaugeConnection.CommsModeCommand(null)).getDetails();
        assertEquals("AB1234", details.getGaugeId().trim());
        assertEquals("PCB77", details.getGaugePCBId().trim());
        assertTrue(details.isSupportsBatching());

        ArrayList<GaugeConnectionBatch> batches = run(connection, new GaugeConnection.BatchListCommand(null)).getBatches();
        assertEquals(2, batches.size());
        assertEquals("Deck", batches.get(0).getName());
        // The second stored batch, Hull, reports slot 2, so slots here count from 1.
        assertEquals(2, batches.get(1).getSlot());
        assertTrue(batches.get(0).getFileType() instanceof DryFilmThicknessBatchFile);

        // Only Deck is asked for; the download command takes an ArrayList, so the one-element
        // sublist is copied into a new one.
        ArrayList<GaugeConnectionBatch> wanted = new ArrayList<>(batches.subList(0, 1));
        Batch deck = run(connection, new GaugeConnection.BatchDownloadCommand(null, wanted)).getDownloadedBatches().get(0);
        assertEquals("Deck", deck.getOriginalID());
        assertEquals("AB1234", deck.getGaugeId().trim());
        // Worked check: Deck's stored 0.120 and 0.135 come back as 120 and 135. Reading 1 is the
        // second of these (135), the mean is (120 + 135) / 2 = 127.5 and the minimum is 120.
        assertEquals(2, deck.getValidCount());
        // allocateReading supplies the reading object that getReading then fills for a given row.
        NativeReading reading = deck.allocateReading();
        deck.getReading(1, reading);
        assertEquals(135.0, reading.getValue(0), 1e-3);
        NativeStatistic statistic = new NativeStatistic();
        deck.getStatistics(0, statistic);
        assertEquals(127.5, statistic.getMean(), 1e-3);
        assertEquals(120.0, statistic.getMin(), 1e-3);
    }

    @Test
    public void identityBatchListAndDownloadFromA319() {
        AsciiGauge gauge = new AsciiGauge("Lanrelin 319 7", "00:11:22:33:44:02", "C319", "S", "UM");
        gauge.store("Tank", 1748736000L, new double[]{60, 15, 20}, new double[]{80, 10, 12});
        GaugeConnection connection = GaugeRig.open(gauge);

        assertEquals("C319", run(connection, new GaugeConnection.CommsModeCommand(null)).getDetails().getGaugeId());
        ArrayList<GaugeConnectionBatch> batches = run(connection, new GaugeConnection.BatchListCommand(null)).getBatches();
        assertEquals(1, batches.size());
        assertEquals("Tank", batches.get(0).getName());

        // The whole list is passed here, since it holds only Tank.
        Batch tank = run(connection, new GaugeConnection.BatchDownloadCommand(null, batches)).getDownloadedBatches().get(0);
        assertEquals("C319", tank.getGaugeId());
        // Two readings, one for each stored value triple.
        assertEquals(2, tank.getValidCount());
        NativeReading reading = tank.allocateReading();
        tank.getReading(0, reading);
        assertEquals("2025-06-01 00:01:00", reading.getDateString());
        assertEquals(60.0, reading.getValue(0), 1e-9);
        // Columns 3 and 4 give 12 and 3, values not among the three stored for this reading, and
        // they are checked to 0.01 rather than exactly.
        assertEquals(12.0, reading.getValue(3), 0.01);
        assertEquals(3.0, reading.getValue(4), 0.01);
    }

    /** A batch reading's flag byte: bit 0x20 clear is side 0, bit 0x40 clear a cancelled reading. */
    @Test
    public void batchReadingFlagsGiveItsSideAndCancel() {
        // Trace: "400000C842" starts with flag byte 0x40, so 0x20 is clear (side 0) and 0x40 is
        // set (not cancelled). "200000C842" starts with 0x20, so it is side 1, and with 0x40 clear
        // it is cancelled.
        GaugeInterface456MK3.PacketItemBuilder456MK3 mk3 = new GaugeInterface456MK3.PacketItemBuilder456MK3();
        assertTrue(mk3.add("400000C842"));
        assertEquals(100.0, mk3.getValue(), 1e-9);
        assertEquals(0, mk3.getSide());
        assertFalse(mk3.isCancelled());
        assertTrue(mk3.add("200000C842"));
        assertEquals(1, mk3.getSide());
        assertTrue(mk3.isCancelled());

        // The 224 builder is fed the same two strings and must reach the same side and cancel
        // results.
        GaugeInterface224.PacketItemBuilder224 first = new GaugeInterface224.PacketItemBuilder224();
        assertTrue(first.add("400000C842"));
        assertEquals(0, first.getSide());
        assertFalse(first.isCancelled());
        assertTrue(first.add("200000C842"));
        assertEquals(1, first.getSide());
        assertTrue(first.isCancelled());
    }

    @Test
    public void unknownNameOpensNothingAndUnknownBuildFailsTheCommand() {
        // A name the manager does not recognise yields no connection, and nothing is added to its
        // connection list.
        assertNull(GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo("00:11:22:33:44:06", "E-999 1")));
        assertTrue(GaugeConnectionManager.getInstance().getConnections().isEmpty());

        // This ASCII gauge differs from the working ones only in its fourth argument, and the
        // identity command is where its build is rejected.
        GaugeConnection connection = GaugeRig.open(new AsciiGauge("E-456/4 2", "00:11:22:33:44:07", "S456", "X", "UM"));
        GaugeConnection.CommsModeCommand identity = new GaugeConnection.CommsModeCommand(null);
        // The command is queued and polled rather than passed to run, because it is expected to
        // end with an error string instead of success.
        connection.queueCommand(identity);
        GaugeRig.waitFor(() -> identity.getError().length() > 0);
        assertFalse(identity.isSuccess());
        assertEquals("getBuild Unknown gauge build", identity.getError());
    }

    @Test
    public void closeDuringACommandEndsTheConnection() {
        GaugeConnection connection = GaugeRig.open(new AsciiGauge("E-456/4 3", "00:11:22:33:44:08", "S456", "T", "UM"));
        // An idle-reading command is left running, and the close is issued only once mIdleState
        // shows the reading state, so it lands during the command.
        connection.queueCommand(new GaugeConnection.IdleReadingCommand(null));
        GaugeRig.waitFor(() -> connection.mIdleState == GaugeConnection.IDLE_STATE_READING);
        GaugeConnectionManager.getInstance().close(connection);
        // The close must stop the connection, so isAlive has to turn false.
        GaugeRig.waitFor(() -> !connection.isAlive());
    }
}
