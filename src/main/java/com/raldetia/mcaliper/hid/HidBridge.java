/*
 * Polls one USB device, matched by vendor and product id, on a background thread and reports
 * readings that arrive close to a value seen before. OpenDevice, or the attach broadcast, must set
 * _usbDevice before StartReadingThread. The reader then reads endpoint 0 of interface 0 every few
 * milliseconds, turns each packet into a number and de-duplicates it against earlier readings. A
 * broadcast receiver reports attach and detach through the callback. _usbDevice, isRunning and
 * _readingThread are shared between the caller's thread and the reader thread.
 */
package com.raldetia.mcaliper.hid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class HidBridge {
    private static final String LOG_TAG = HidBridge.class.getSimpleName();

    /**
     * Boxed so that OpenDevice can treat null ids as "take the first device"; the constructor
     * always sets both.
     */
    private Integer _vendorId;
    private Integer _productId;
    private Context _context;
    private UsbManager _usbManager;
    /**
     * Guards each read-and-compare step of the reader loop.
     */
    private Object _locker = new Object();
    private UsbDevice _usbDevice;
    /**
     * Written by StartReadingThread and StopReadingThread on the caller's thread and read by the
     * reader thread, hence volatile.
     */
    private volatile boolean isRunning;
    private volatile Thread _readingThread = null;
    private String _deviceName;
    private Queue _receivedQueue;

    private IHidBridgeCallback callback;

    public HidBridge(Context context, IHidBridgeCallback callback, int productId, int vendorId) {
        this.callback = callback;
        _context = context;
        _productId = productId;
        _vendorId = vendorId;
        _receivedQueue = new LinkedList();
        this._usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Time of the last hidEventDetected call, used to send at most one event per 2000 ms. Only the
     * reader thread touches it.
     */
    private Date latestDetected;

    private Runnable readerReceiver = new Runnable() {
        @Override
        public void run() {
            // Without a device the thread stops itself at once, so a call to StartReadingThread
            // made before a device is found does nothing lasting.
            if (_usbDevice == null) {
                Log("No device to read from");
                StopReadingThread();
                return;
            }

            // Every distinct reading seen since this thread started, stored as boxed Long values.
            // It is never cleared while the thread runs.
            Set collectedValues = new HashSet();
            UsbDeviceConnection deviceConnection = null;
            UsbEndpoint endpoint = null;
            UsbInterface usbInterface = null;

            try {
                usbInterface = _usbDevice.getInterface(0);
                endpoint = usbInterface.getEndpoint(0);
                deviceConnection = _usbManager.openDevice(_usbDevice);
                // openDevice returns null when permission is missing. The message is logged only
                // if the device is still attached, and StopReadingThread makes the loop condition
                // false, so the loop never runs with a null connection.
                if (deviceConnection == null) {
                    if (currentDeviceAvailable()) {
                        Log("Cannot start reader because of lack of permissions.");
                    }
                    StopReadingThread();
                } else {
                    // force=true detaches a kernel driver that holds the interface, so
                    // bulkTransfer can read from it.
                    deviceConnection.claimInterface(usbInterface, true);
                    Log("!!! Reader was started !!!");
                }
            } catch (SecurityException exception) {
                Log.e(LOG_TAG, "Cannot start reader because of lack of permissions.", exception);
                StopReadingThread();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error using device.", e);
                StopReadingThread();
            }

            try {
                // Comparing against the current thread lets StopReadingThread end this loop. It
                // also keeps a reader that is still finishing from running alongside a newer one
                // started after a stop.
                while (isRunning && _readingThread == Thread.currentThread()) {
                    synchronized (_locker) {
                        try {
                            int maxPacketSize = endpoint.getMaxPacketSize();
                            byte[] buffer = new byte[maxPacketSize];
                            // 50 ms timeout. A negative length, returned on timeout or error,
                            // skips the packet.
                            int length = deviceConnection.bulkTransfer(endpoint, buffer, maxPacketSize, 50);

                            if (length >= 0) {
                                // Bytes are read big-endian, so a packet {0x01, 0x02} becomes 258
                                // and is logged as "0102".
                                long composed = composeLong(buffer, length);
                                String sComposed = composeString(buffer, length);
                                Log(String.format("Message received of length %s and content: %s", length, sComposed));

                                // An exact repeat is ignored. A new value within 500 of any stored
                                // value counts as a match, e.g. 1300 against a stored 1000. A
                                // value 500 or more away from all of them, e.g. 2000, is stored
                                // instead.
                                if (!collectedValues.contains(composed)) {
                                    boolean isUnique = true;
                                    Iterator i = collectedValues.iterator();
                                    while (i.hasNext()) {
                                        long res = ((Long) i.next()).longValue();
                                        if (Math.abs(res - composed) < 500) {
                                            isUnique = false;
                                        }
                                    }

                                    if (isUnique) {
                                        collectedValues.add(composed);
                                    } else {
                                        Date now = new Date();
                                        // Throttles events: a second match 1500 ms after the last
                                        // event is dropped, while one 2500 ms later fires.
                                        if (latestDetected == null || now.getTime() - latestDetected.getTime() > 2000) {
                                            if (callback != null) {
                                                callback.hidEventDetected();
                                            }
                                            latestDetected = now;
                                        }
                                    }
                                }
                            }
                        } catch (ThreadDeath exception) {
                            Log("Error happened while reading. No device or the connection is busy");
                            String log = Log.getStackTraceString(exception);
                            Log.e("HidBridge", log);
                        } catch (Throwable ex) {
                            Log("Error happened while reading. No device or the connection is busy");
                            String log = Log.getStackTraceString(ex);
                            Log.e("HidBridge", log);
                        }
                    }

                    // Sleeps outside the lock, between polls.
                    Sleep(10); // poll every 10 ms
                }
            } finally {
                // The interface is released and the connection closed on every exit path,
                // including when the loop never started.
                if (deviceConnection != null) {
                    deviceConnection.releaseInterface(usbInterface);
                    deviceConnection.close();
                }
            }
        }
    };

    /**
     * Also used as the filter action for attach notices. The receiver is registered as not
     * exported, so other apps cannot send it this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.raldetia.mcaliper.ACTION_USB_DEVICE_ATTACHED";

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getExtras() != null) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        Log.d(LOG_TAG, "Device attached.");
                        return;
                    }

                    Log.d(LOG_TAG, "Device '" + device.getVendorId() + "/" + device.getProductId() + "' attached.");

                    // A matching device is stored only when a callback exists. Starting the reader
                    // is left to whoever handles hidDeviceConnected.
                    if (_productId == device.getProductId() && _vendorId == device.getVendorId()) {
                        if (callback != null) {
                            _usbDevice = device;
                            _deviceName = _usbDevice.getDeviceName();
                            callback.hidDeviceConnected();
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Device attached.");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (intent.getExtras() != null) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        Log.d(LOG_TAG, "Device detached.");
                        return;
                    }

                    Log.d(LOG_TAG, "Device '" + device.getVendorId() + "/" + device.getProductId() + "' detached.");

                    // A detach only notifies the callback; _usbDevice and any running reader are
                    // left as they are.
                    if (_productId == device.getProductId() && _vendorId == device.getVendorId()) {
                        if (callback != null) {
                            callback.hidDeviceDisconnected();
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Device detached.");
                }
            }
        }
    };

    public void listenForDeviceChanges() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        _context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void stopListenForDeviceChanges() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Swallowing it lets CloseTheDevice run even if listenForDeviceChanges was
            // never called.
            _context.unregisterReceiver(mUsbReceiver);
        } catch (Throwable t) {
        }
    }

    public boolean OpenDevice() {
        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        // Cleared first, so a failed search returns false even after an earlier success.
        _usbDevice = null;

        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();

            // With ids set, the loop keeps scanning, so the last matching device in the map wins.
            if (_productId != null && _vendorId != null) {
                if (usbDevice.getProductId() == _productId && usbDevice.getVendorId() == _vendorId) {
                    _usbDevice = usbDevice;
                    _deviceName = _usbDevice.getDeviceName();
                }

                continue;
            }

            // Without ids, the first device in the map is taken, and its ids are kept for later
            // matching.
            _usbDevice = usbDevice;
            _productId = usbDevice.getProductId();
            _vendorId = usbDevice.getVendorId();
            _deviceName = _usbDevice.getDeviceName();

            Log("First device is" + _deviceName + ", VendorId: " + _vendorId + ", ProductId: " + _productId);
            break; // always connects to just the first one
        }

        if (_usbDevice == null) {
            Log(String.format("Cannot find the device. Did you forgot to plug it?\t Searching for VendorId: %s and ProductId: %s", _vendorId, _productId));
            return false;
        }

        Log("Found the device");
        return true;
    }

    private boolean currentDeviceAvailable() {
        for (UsbDevice device : _usbManager.getDeviceList().values()) {
            // Matches by ids rather than by the stored UsbDevice, so a replugged device still
            // counts as available.
            if (device.getProductId() == _productId && device.getVendorId() == _vendorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the reader before unregistering, so no new connect events arrive while it winds down.
     */
    public void CloseTheDevice() {
        StopReadingThread();
        stopListenForDeviceChanges();
    }

    public void StartReadingThread() {
        // Only one reader thread at a time; calling again while one is running only logs. After a
        // stop the field is null, so a new thread can start at once.
        if (_readingThread == null) {
            _readingThread = new Thread(readerReceiver);
            isRunning = true;
            _readingThread.start();
        } else {
            Log("Reading thread already started");
        }
    }

    public void StopReadingThread() {
        if (_readingThread != null) {
            // Does not interrupt or join the reader. The reader notices on its next loop check, at
            // most about one 50 ms read plus a 10 ms sleep later, and releases the connection
            // itself.
            isRunning = false;
            _readingThread = null;
        } else {
            Log("No reading thread to stop");
        }
    }

    private void Sleep(int milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
    }

    public void Log(String message) {
        Log.d(LOG_TAG, message);
    }

    private String composeString(byte[] buffer, int len) {
        StringBuffer composed = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
            composed.append(String.format("%02X", buffer[i] & 0xFF));
        }
        return composed.toString();
    }

    private long composeLong(byte[] buffer, int len) {
        long composed = 0;
        for (int i = 0; i < len; i++) {
            // Byte i is shifted left by 8*(len-i-1) bits, so the first byte is the most
            // significant.
            composed += ((long) (buffer[i] & 0xFF)) << 8 * (len - i - 1);
        }
        return composed;
    }

    /**
     * hidEventDetected is called from the reader thread. hidDeviceConnected and
     * hidDeviceDisconnected are called from the broadcast receiver.
     */
    public interface IHidBridgeCallback {
        void hidEventDetected();

        void hidDeviceConnected();

        void hidDeviceDisconnected();
    }
}
