package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrelin.sdklib.BluetoothDevicesAdaptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Filters found devices into the list and restarts discovery after each round, so the list keeps
 * refreshing until the receiver is unregistered.
 */
public class DiscoverReceiver extends BroadcastReceiver {

    private String mContains;
    private BluetoothDevicesAdaptor mListViewAdaptor;
    private ArrayList<String> mPrefixes = new ArrayList<>();
    private ArrayList<BluetoothDeviceFreshness> mFreshDevices = new ArrayList<>();
    private BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

    public DiscoverReceiver() {}

    public DiscoverReceiver(String contains, BluetoothDevicesAdaptor listViewAdaptor, String[] prefixes) {
        mContains = contains;
        mListViewAdaptor = listViewAdaptor;
        // A null prefixes array throws a NullPointerException here.
        for (String prefix : prefixes) {
            mPrefixes.add(prefix);
        }
    }

    /**
     * Last time a device was seen, used to drop devices unseen for over 30 seconds.
     */
    private class BluetoothDeviceFreshness {
        private BluetoothDevice mDevice;
        private Date mLastSeen;

        public BluetoothDeviceFreshness(BluetoothDevice device, Date lastSeen) {
            mDevice = device;
            mLastSeen = lastSeen;
        }

        public BluetoothDevice getDevice() { return mDevice; }
        public Date getLastSeen() { return mLastSeen; }
        public void setLastSeen(Date dt) { mLastSeen = dt; }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == BluetoothDevice.ACTION_FOUND) {

            // Retrieve the device that created this event
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // If the device name starts with any of our allowed prefixes, then add it to the list!
            boolean found = false;
            for (String prefix : mPrefixes){
                // A device with no name never matches, so unnamed devices are never listed.
                if (null != device.getName() && device.getName().startsWith(prefix)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // Null means any model. The match is a case-sensitive substring test, so
                // "Lanrelin 456" is listed when the filter is "456".
                if (mContains == null || (null != device.getName() && device.getName().contains(mContains))) {
                    // Discovery repeats in rounds, so the same device is reported again and must
                    // not be listed twice.
                    if (!mListViewAdaptor.hasBluetoothDevice(device)) {
                        mListViewAdaptor.add(device);
                    }
                }
            }

            // Capture how fresh a device is, make a note of when we last saw it!
            BluetoothDeviceFreshness currentDevice = null;
            // Freshness is kept for every found device, including ones filtered out of the list.
            // Entries are added only when no address matches, so each address appears at most
            // once.
            for (BluetoothDeviceFreshness foundDevice : mFreshDevices) {
                // Devices are matched by their address
                if (foundDevice.getDevice().getAddress().equals(device.getAddress())) {
                    currentDevice = foundDevice;
                }
            }

            if (null != currentDevice) {
                currentDevice.setLastSeen(Calendar.getInstance().getTime());
            } else {
                mFreshDevices.add(new BluetoothDeviceFreshness(device, Calendar.getInstance().getTime()));
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
            // Work out which devices have timed out before re-initiating the search
            Date now = Calendar.getInstance().getTime();

            // Build up a list of devices that have expired
            ArrayList<BluetoothDeviceFreshness> tooOld = new ArrayList<>();
            for (BluetoothDeviceFreshness foundDevice : mFreshDevices) {
                // Strictly over 30000 ms: a device last seen exactly 30 s ago stays, one seen 31 s
                // ago is removed.
                if (now.getTime() - foundDevice.getLastSeen().getTime() > 30000) /* 30secs */ {
                    tooOld.add(foundDevice);
                }
            }

            // Remove each device that has become too old from our cache
            for (BluetoothDeviceFreshness oldDevice : tooOld) {
                // Expired devices are collected first because removing from mFreshDevices inside
                // its own for-each loop would throw ConcurrentModificationException.
                mListViewAdaptor.remove(oldDevice.getDevice());
                mFreshDevices.remove(oldDevice);
            }

            // Starts the next round; this only stops once the dismiss listener cancels discovery
            // and unregisters this receiver.
            mBTAdapter.startDiscovery();
        }
    }
}
