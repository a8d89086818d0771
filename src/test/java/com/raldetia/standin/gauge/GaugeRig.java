package com.raldetia.standin.gauge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.lanrelin.sdklib.comms.connections.GaugeConnection;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionInfo;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Plays the gauge stand-ins to the SDK through the Bluetooth shadows, and waits on the SDK with a bound. */
public final class GaugeRig {

    private static final List<Gauge> sGauges = new ArrayList<>();
    private static final List<Object> sDelivered = Collections.synchronizedList(new ArrayList<>());

    private GaugeRig() {}

    /** A device whose RFCOMM socket (the kind the SDK opens first) reaches the gauge installed at its address. */
    @Implements(BluetoothDevice.class)
    public static class ShadowGaugeDevice extends ShadowBluetoothDevice {
        private Gauge mGauge;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (mGauge == null) {
                throw new IOException("no gauge in range");
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket streams = Shadow.extract(socket);
            mGauge.serve(streams.getOutputStreamSink(), streams.getInputStreamFeeder());
            return socket;
        }
    }

    /** Switches Bluetooth on and puts the gauge in range under its name. */
    public static void install(Gauge gauge) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(gauge.getAddress());
        ShadowGaugeDevice shadow = Shadow.extract(device);
        shadow.setName(gauge.getName());
        shadow.mGauge = gauge;
        sGauges.add(gauge);
    }

    /** Installs the gauge and opens the SDK's connection to it. */
    public static GaugeConnection open(Gauge gauge) {
        install(gauge);
        return GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(gauge.getAddress(), gauge.getName()));
    }

    /** Queues the command with the rig's handler and waits until the SDK reports it done. */
    public static <T extends GaugeConnection.Command> T run(GaugeConnection connection, T command) {
        command.setHandler(new Handler(Looper.getMainLooper(), message -> sDelivered.add(message.obj)));
        connection.queueCommand(command);
        waitFor(() -> sDelivered.contains(command) && command.isSuccess());
        return command;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Closes every connection, waits until their threads have ended, then stops the gauges. */
    public static void closeAll() {
        GaugeConnectionManager.getInstance().closeAll();
        waitFor(() -> GaugeConnectionManager.getInstance().getConnections().isEmpty());
        for (Gauge gauge : sGauges) {
            gauge.stop();
        }
        sGauges.clear();
        sDelivered.clear();
    }
}
