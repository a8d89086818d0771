package com.lanrelin.sdklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanrelin.sdklib.comms.connections.DisconnectReceiver;
import com.lanrelin.sdklib.comms.connections.DiscoverReceiver;
import com.lanrelin.sdklib.comms.connections.GaugeConnection;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionInfo;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;

/**
 * All state is static, so only one picker and one disconnect receiver exist at a time, shared by
 * every caller.
 */
public class ElcoMasterSDK {
    public interface DeviceSelectedListener {
        void onDeviceSelected(GaugeConnection device);
    }

    private static Context mContext;
    private static AlertDialog mDialog;
    private static DiscoverReceiver mDiscoverReceiver;
    private static DisconnectReceiver mDisconnectReceiver;
    private static BluetoothDevicesAdaptor mListViewAdaptor;
    /**
     * A discovered device is offered only if its name starts with one of these.
     */
    private static String[] mPrefixes = { "E-", "Lanrelin", "LANRELIN-" };
    private static BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();


    /**
     * Initialise this 'library' and pass in the application level context
     * @param initialContext the application level context
     */
    public static void initialise(Context initialContext) {
        // getContext returns null until this has been called.
        mContext = initialContext;

        // Watch for devices that get disconnected at a low level, so that the sdk can tidy up
        mDisconnectReceiver = new DisconnectReceiver();
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        initialContext.registerReceiver(mDisconnectReceiver, connectionFilter);
    }

    /**
     * Retrieve the global application context that was used to initialise this 'library'
     * @return the context passed to initialise
     */
    public static Context getContext() { return mContext; }


    /**
     * Show a list of discovered gauges, let the user pick one, then fire the event
     * @param activityContext the activity showing the picker
     * @param title the dialog title
     * @param deviceNameForInstrumentModel text the device name must contain, or null for any
     * @param listener notified with the connection to the picked gauge
     */
    public static void showPicker(final Activity activityContext, String title, String deviceNameForInstrumentModel, final DeviceSelectedListener listener) {
        // Setup the list view that will be displayed to the user for selection of a gauge
        ListView listView = new ListView(activityContext);

        // Each call replaces the static adaptor and receiver, so an earlier picker's references
        // are overwritten.
        mListViewAdaptor = new BluetoothDevicesAdaptor(activityContext);

        mDiscoverReceiver = new DiscoverReceiver(
            deviceNameForInstrumentModel,
            mListViewAdaptor,
            mPrefixes
        );

        IntentFilter discoverFilter = new IntentFilter();
        discoverFilter.addAction(BluetoothDevice.ACTION_FOUND);
        discoverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the activity and unregistered in the dismiss listener below, so each
        // picker pairs one register with one unregister.
        activityContext.registerReceiver(mDiscoverReceiver, discoverFilter);

        listView.setAdapter(mListViewAdaptor);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // mDialog is null once the picker is dismissed or cleanupActivity ran, so a later
                // tap opens no second connection.
                if (null != mDialog) {
                    // Get the BT device that was clicked in the list
                    BluetoothDevice btDevice = mListViewAdaptor.getBluetoothDevice(i);
                    // Connect to the clicked device
                    GaugeConnectionInfo connectionInfo = new GaugeConnectionInfo(btDevice.getAddress(), btDevice.getName());
                    // The connection is opened before the listener hears about it, so the listener
                    // always gets the open result.
                    GaugeConnection connection = GaugeConnectionManager.getInstance().open(connectionInfo);
                    // Use the callback to notify the user about the communication channel now available
                    if (null != listener) {
                        listener.onDeviceSelected(connection);
                    }

                    // Hide this dialog
                    mDialog.dismiss();
                    // Cleared so further taps before the dialog is gone are ignored.
                    mDialog = null;
                }
            }
        });

        // Create a layout control that we can use to wrap the list view
        LinearLayout layout = new LinearLayout(activityContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listView);

        // Give the list view an explicit height of 200 units scaled by the vertical screen density
        int lvDesiredHeight = Math.round(activityContext.getResources().getDisplayMetrics().ydpi / 160 * 200);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lvDesiredHeight));

        // Create an alert to wrap the list view, using a cancel button, and set the content view to be the layout!
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setView(layout);
        builder.setTitle(title);
        // A null listener still dismisses the dialog, which runs the dismiss listener below.
        builder.setNegativeButton(android.R.string.cancel, null);

        // Create the dialog so we can save the reference to it for later dismissal of the UI (below), then call show()
        mDialog = builder.create();
        final DiscoverReceiver discoverReceiver = mDiscoverReceiver;
        // Runs on cancel, back and item selection alike, so discovery is stopped and the receiver
        // unregistered on every way out. Discovery starts only after this and the receiver are in
        // place, so no found event is missed.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stop the discovery of devices, and remove our receiver since we no longer need updates
                mBTAdapter.cancelDiscovery();
                activityContext.unregisterReceiver(discoverReceiver);
            }
        });

        // Search out any devices that are using the Bluetooth discovery service
        mBTAdapter.startDiscovery();

        // Now that the dialog and broadcast receiver are setup, let the user know to pick one
        mDialog.show();
    }


    /**
     * Drops the references to the picker's adaptor, receiver and dialog when the current activity goes away
     */
    public static void cleanupActivity() {
        // Remove any internal references since the current activity is being GC'd
        mListViewAdaptor = null;
        // Dismissing the dialog runs its dismiss listener, which stops discovery and unregisters
        // the picker's receiver.
        if (null != mDialog) {
            mDialog.dismiss();
        }
        mDiscoverReceiver = null;
        mDialog = null;
    }
}
