package com.raldetia.standin.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the USB foot switch the app's HidBridge polls (HID, vendor 0x0FC5, product 0xB010,
 * one interrupt IN endpoint): it is attached through Robolectric's USB manager shadow, and each
 * press sends two one-byte reports (bit 0 = pedal down, then up). Robolectric's connection shadow
 * does not model IN transfers, so {@link Connection} hands the reports to them.
 */
public class UsbFootSwitch {

    private static final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

    /** Plugs the foot switch into the phone, with permission to use it. */
    public UsbFootSwitch(Context context) {
        reports.clear();
        UsbInterface hid = new UsbInterface(0, 0, "Foot switch", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 1, 10)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0FC5, 0xB010, 0, 0, 0, null, "Foot switch", "1.0",
                new UsbConfiguration[] {configuration}, "FS1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "FS1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** The pedal goes down and up. */
    public void press() {
        reports.add(new byte[] {1});
        reports.add(new byte[] {0});
    }

    /** Robolectric's USB connection, whose IN transfers receive the foot switch's reports. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            try {
                byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
                if (report == null) {
                    return -1;
                }
                System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
                return Math.min(length, report.length);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
}
