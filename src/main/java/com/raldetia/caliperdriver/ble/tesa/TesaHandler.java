/*
 * Pairs a received-data characteristic with a command characteristic and supplies the text
 * commands the caller writes to it: "?" to read, and lowercase "mm" or "in" to change units. It
 * reports isIndication as false and needsConnectionCloseTimer as true.
 */
package com.raldetia.caliperdriver.ble.tesa;

import android.bluetooth.BluetoothGattCharacteristic;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.VendorSpecificHandler;

public class TesaHandler extends VendorSpecificHandler {

  private BluetoothGattCharacteristic mDataReceivedCharacteristic;
  private BluetoothGattCharacteristic mCommandCharacteristic;

  public TesaHandler(BluetoothGattCharacteristic dataReceivedCharacteristic, BluetoothGattCharacteristic commandCharacteristic) {

    mDataReceivedCharacteristic = dataReceivedCharacteristic;
    mCommandCharacteristic = commandCharacteristic;
  }

  private enum Command {
    UNIT_SWITCH_TO_MM("mm"), UNIT_SWITCH_TO_IN("in"), READ("?");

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
  public String getChangeMeasurementUnitCommand(MeasurementUnit unit) {

    String command;

    // INCH selects "in"; every other unit, null included, gets "mm".
    if (unit == MeasurementUnit.INCH) {
      command = Command.UNIT_SWITCH_TO_IN.toString();
    } else {
      command = Command.UNIT_SWITCH_TO_MM.toString();
    }

    return command;
  }

  @Override
  public BluetoothGattCharacteristic getDataReceivedCharacteristic() {

    return mDataReceivedCharacteristic;
  }

  @Override
  public BluetoothGattCharacteristic getDataRequestOrCommandCharacteristic() {

    // The same command characteristic carries both read requests and unit changes, and no separate
    // answer characteristic is held.
    return mCommandCharacteristic;
  }

  @Override
  public String getReadCommand() {

    return Command.READ.toString();
  }

  @Override
  public boolean isIndication() {

    return false;
  }

  @Override
  public boolean needsConnectionCloseTimer() {

    return true;
  }

}
