/*
 * Array adapter over discovered BluetoothDevice objects for a one-line list. hasBluetoothDevice
 * compares addresses so a caller can check before adding, and getView shows each device's name in
 * the stock text row.
 */
package com.lanrelin.sdklib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of the Bluetooth gauges found so far, shown by name in the gauge picker.
 */
public class BluetoothDevicesAdaptor extends ArrayAdapter<BluetoothDevice> {

    public BluetoothDevicesAdaptor(Context context) {
        // android.R.layout.simple_list_item_1 is a single TextView, which is why getView can cast
        // the row to TextView.
        super(context, android.R.layout.simple_list_item_1);
    }

    public BluetoothDevice getBluetoothDevice(int position) {
        return getItem(position);
    }

    /**
     * Devices are matched by their address.
     */
    public boolean hasBluetoothDevice(BluetoothDevice device) {
        for (int i = 0; i < getCount(); i++) {
            // Compares address strings rather than the objects, so two BluetoothDevice instances
            // for the same hardware count as one.
            if (getItem(i).getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces the text the base adapter set from the item's toString with the device name.
        view.setText(getItem(position).getName());
        return view;
    }
}
