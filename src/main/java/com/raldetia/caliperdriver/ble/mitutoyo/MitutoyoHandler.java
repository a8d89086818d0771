/*
 * Pairs a received-data characteristic with a request or command characteristic. It supplies the
 * read command "1" for the caller to write and decodes the binary reply into a value. No
 * unit-change command is offered, and both isIndication and needsConnectionCloseTimer return
 * false.
 */
package com.raldetia.caliperdriver.ble.mitutoyo;

import android.bluetooth.BluetoothGattCharacteristic;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.VendorSpecificHandler;

public class MitutoyoHandler extends VendorSpecificHandler {

  private BluetoothGattCharacteristic mDataReceivedCharacteristic;

  private BluetoothGattCharacteristic dataRequestOrCommandCharacteristic;

  public MitutoyoHandler(BluetoothGattCharacteristic characteristic,
      BluetoothGattCharacteristic requestOrCommandCharacteristic) {

    mDataReceivedCharacteristic = characteristic;
    dataRequestOrCommandCharacteristic = requestOrCommandCharacteristic;
  }

  @Override
  public BluetoothGattCharacteristic getDataReceivedCharacteristic() {

    return mDataReceivedCharacteristic;
  }

  @Override
  public BluetoothGattCharacteristic getDataRequestOrCommandCharacteristic() {

    return dataRequestOrCommandCharacteristic;
  }

  @Override
  protected double readMeasurement(byte[] response) {

    byte aDigitsOfResolution = response[2];
    // Masking each byte with 0xFF stops sign extension before the bytes are combined. Example:
    // byte 3 = 0x2E and byte 4 = 0xFB give 0xFB2E, which the short cast reads as -1234; with byte
    // 2 = 2 the result is -12.34. A payload shorter than 5 bytes throws
    // ArrayIndexOutOfBoundsException.
    int aMantissa = (((int) ((int) response[4] & 0xFF)) << 8) |
        ((int) ((int) response[3] & 0xFF));
    // signed 16-bit little-endian mantissa, scaled by the number of decimal digits in response[2]
    return ((double) ((short) aMantissa)) / Math.pow(10d, (double)aDigitsOfResolution);
  }

  /**
   * Maps each command to the text written to the device, and toString returns that text.
   */
  private enum Command {
    READ("1");

    private String commandValue;

    Command(String mCommandValue) {
      commandValue = mCommandValue;
    }

    @Override
    public String toString() {
      return commandValue;
    }

  }

  @Override
  public String getReadCommand() {

    return Command.READ.toString();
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

}
