/*
 * Holds three characteristics: one that delivers data, one that requests or commands are written
 * to, and one for the answers to them. It supplies the text commands the caller writes, "?" for a
 * read and "MM" or "IN" for a unit change. It reports both isIndication and
 * needsConnectionCloseTimer as true.
 */
package com.raldetia.caliperdriver.ble.sylvac;

import android.bluetooth.BluetoothGattCharacteristic;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.VendorSpecificHandler;

public class SylvacHandler extends VendorSpecificHandler {

    private BluetoothGattCharacteristic mDataReceivedCharacteristic;
    private BluetoothGattCharacteristic mDataRequestOrCommandCharacteristic;
    private BluetoothGattCharacteristic mAnswerToDataRequestOrCommandCharacteristic;

    public SylvacHandler(BluetoothGattCharacteristic dataReceivedCharacteristic,
            BluetoothGattCharacteristic dataRequestOrCommandCharacteristic,
            BluetoothGattCharacteristic answerToDataRequestOrCommandCharacteristic) {

        mDataReceivedCharacteristic = dataReceivedCharacteristic;
        mDataRequestOrCommandCharacteristic = dataRequestOrCommandCharacteristic;
        mAnswerToDataRequestOrCommandCharacteristic = answerToDataRequestOrCommandCharacteristic;
    }

  /**
   * Each constant carries the exact text sent to the device, and toString returns that text
   * instead of the constant name.
   */
  private enum Command {
    ENABLE_UNIT_SWITCH("UNI ON"), DISABLE_UNIT_SWITCH("UNI OFF"), UNIT_SWITCH_TO_MM("MM"),
    UNIT_SWITCH_TO_IN("IN"), CONTINUOUS_DATA_TRANSMISSION_ON("OUT ON"),
    CONTINUOUS_DATA_TRANSMISSION_OFF("OUT OFF"), READ("?");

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

    // Only INCH selects the inch command. Any other unit, null included, falls back to
    // millimetres, because == on a null reference does not throw.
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

    return mDataRequestOrCommandCharacteristic;
  }

  @Override
  public BluetoothGattCharacteristic getAnswerToDataRequestOrCommandCharacteristic() {

    return mAnswerToDataRequestOrCommandCharacteristic;
  }

  @Override
  public String getReadCommand() {

    return Command.READ.toString();
  }

  @Override
  public boolean isIndication() {

    return true;
  }

  @Override
  public boolean needsConnectionCloseTimer() {

    return true;
  }

}
