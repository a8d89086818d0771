/*
 * Wraps a single received-data characteristic for the vendor handler contract. It only receives
 * values: it holds no request or command characteristic and offers no unit-change command, so both
 * of those methods return null. It reports isIndication as true and needsConnectionCloseTimer as
 * false.
 */
package com.raldetia.caliperdriver.ble.elias;

import android.bluetooth.BluetoothGattCharacteristic;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.VendorSpecificHandler;

public class EliasHandler extends VendorSpecificHandler {

  private BluetoothGattCharacteristic mDataReceivedCharacteristic;

  public EliasHandler(BluetoothGattCharacteristic characteristic) {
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

    return true;
  }

  @Override
  public boolean needsConnectionCloseTimer() {

    return false;
  }

}
