/*
 * Wraps the received-data characteristic and decodes each incoming byte payload into a signed
 * measurement. It sends no requests or unit-change commands, and it reports both isIndication and
 * needsConnectionCloseTimer as false. readMeasurement reads a status byte for validity and sign,
 * then parses a length-prefixed ISO-8859-1 number string.
 */
package com.raldetia.caliperdriver.ble.microtech;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.MeasurementNotReadyException;
import com.raldetia.caliperdriver.ble.VendorSpecificHandler;

import java.io.UnsupportedEncodingException;

public class MicrotechHandler extends VendorSpecificHandler {

    private static final String LOG_TAG = "MicrotechHandler";

    private BluetoothGattCharacteristic mDataReceivedCharacteristic;

    public MicrotechHandler(BluetoothGattCharacteristic characteristic) {

        mDataReceivedCharacteristic = characteristic;
    }

    @Override
    public BluetoothGattCharacteristic getDataReceivedCharacteristic() {

        return mDataReceivedCharacteristic;
    }

    @Override
    public BluetoothGattCharacteristic getDataRequestOrCommandCharacteristic() {

        return null;
    }

    @Override
    public String getChangeMeasurementUnitCommand(MeasurementUnit unit) {

        return null;
    }

    @Override
    public boolean isIndication() {

        return false;
    }

    @Override
    public boolean needsConnectionCloseTimer() {

        return false;
    }

    @Override
    protected double readMeasurement(byte[] response) throws MeasurementNotReadyException, UnsupportedEncodingException {

        int mySign;
        // Payloads shorter than 8 bytes cannot hold both the status byte and the length byte at
        // index 7, so they are treated as not ready.
        if(response.length < 8) throw new MeasurementNotReadyException();
        /*
            Index 2 gibt die Bedeutung der restlichen Bytes an:
            bit 1:
                0: measurement is not valid
                1: measurement contains valid data
            bit 2:
                0: measurement is positive
                1: measurement is negative
            Index 7 holds the length of the measurement text starting at index 8.
        */
        if ((response[2] & 2)!=2) throw new MeasurementNotReadyException();
        // Bit value 4 of the status byte marks a negative reading. For example, status 6 has bits
        // 2 and 4 set, so it is valid and negative.
        if ((response[2] & 4)==4) mySign = -1; else mySign = 1;
        if (response.length < 3) throw new MeasurementNotReadyException();

        // The whole text must fit in the payload. For example, response[7] = 5 needs at least 13
        // bytes.
        if (response.length < (8 + response[7])) throw new MeasurementNotReadyException();

        // ISO-8859-1 maps each byte to exactly one char, so the string has response[7] characters.
        String measurement = new String(response, 8, response[7], "ISO-8859-1");
        if (mySign > 0) Log.d(LOG_TAG, "received "+ measurement);
        else Log.d(LOG_TAG, "received -"+ measurement);

        // Example: text "12.34" with the sign bit set returns -12.34. Text that is not a number
        // makes parseDouble throw NumberFormatException.
        return mySign * Double.parseDouble(measurement);
    }

}
