package com.raldetia.standin.gauge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a classic-Bluetooth gauge (the devices are not at hand): its name and address as
 * discovery reports them, and a thread that answers the host over the streams of an RFCOMM socket.
 * Subclasses speak one protocol family.
 */
public abstract class Gauge {

    private final String mName;
    private final String mAddress;
    private OutputStream mOut;
    private volatile Thread mThread;

    protected Gauge(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Tells a running discovery that the gauge is in range, as the Bluetooth stack does.
     */
    public void announce(Context context) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, mName));
    }

    /**
     * Starts answering on a new connection: fromHost carries what the host writes, toHost what it
     * reads. A previous connection's thread ends.
     */
    public synchronized void serve(final InputStream fromHost, OutputStream toHost) {
        stop();
        mOut = toHost;
        mThread = new Thread(() -> {
            try {
                while (mThread == Thread.currentThread()) {
                    while (fromHost.available() > 0) {
                        received(fromHost.read());
                    }
                    idle();
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException e) {
                // the host has gone
            }
        }, mName);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Ends the connection's thread.
     */
    public synchronized void stop() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    protected void send(byte[] bytes) throws IOException {
        mOut.write(bytes);
        mOut.flush();
    }

    /**
     * One byte from the host.
     */
    protected abstract void received(int b) throws IOException;

    /**
     * Runs between reads, for what the gauge does unasked.
     */
    protected void idle() throws IOException {
    }
}
