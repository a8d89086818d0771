package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* This receiver is setup to ensure gauge threads get cleaned up when they're closed abruptly */
public class DisconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If a device has been rudely disconnected, then close off our connection to it as well
        final String action = intent.getAction();
        // Only ACL disconnects are handled. The device is matched by address against open
        // connections, and a device with no open connection is ignored.
        if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
            BluetoothDevice closedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Look for the device in our open connections, and if found tidy it up!
            GaugeConnection connection = GaugeConnectionManager.getInstance().getConnection(closedDevice.getAddress());
            if (null != connection) {
                GaugeConnectionManager.getInstance().removeThread(connection);
            }
        }
    }
}
