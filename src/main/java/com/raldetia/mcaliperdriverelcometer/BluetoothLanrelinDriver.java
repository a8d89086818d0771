/*
 * Adapts the gauge SDK's connection manager to the caliper driver interface. The constructor
 * registers one connection listener with the manager, and every connection it reports goes through
 * onConnected. onConnected opens a live batch whose readings are forwarded on the UI thread to the
 * registered measurement listener. Device selection either reopens the remembered address or shows
 * the SDK picker, while a daemon reconnect thread sleeps until a disconnection notifies it and
 * then reopens the remembered gauge. Fields are shared between SDK callbacks, that thread and UI
 * calls without locking, and destroy clears them all and stops the thread.
 */
package com.raldetia.mcaliperdriverelcometer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.comms.connections.GaugeConnection;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionInfo;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;

import java.util.ArrayList;

public class BluetoothLanrelinDriver implements ICaliperDriver {

	private String gaugeAddress;
	private String gaugeName;
	/**
	 * Raw list of CaliperConnectionListener, cast when iterated; add does not check for
	 * duplicates, and remove drops only the first match.
	 */
	private ArrayList connectionListeners = new ArrayList();
	private Thread reconnectThread = null;
	private GaugeConnection gaugeConnection;
	private Batch batch;
	private MeasurementTakenListener measurementTakenListener;
	private MeasurementUnit measurementUnit;
	private Activity activity;

	public BluetoothLanrelinDriver(final Activity activity) {
		// The SDK is initialised with the application context only when it has no context yet, so
		// a second driver reuses it.
		if (ElcoMasterSDK.getContext() == null)
			ElcoMasterSDK.initialise(activity.getApplicationContext());
		this.activity = activity;
		// The manager holds one listener, so this replaces any earlier one; cleanupActivity sets
		// it back to null.
		GaugeConnectionManager.getInstance().setConnectionListener(new GaugeConnectionManager.ConnectionListener() {
			@Override
			public void onConnection(final GaugeConnection connection) {
				onConnected(connection);
			}

			@Override
			public void onDisconnection(GaugeConnection connection) {
				if (gaugeConnection != null)
					if (connection == null || gaugeConnection.getDeviceAddress().equals(connection.getDeviceAddress())) {
						if (batch != null) {
							try {
								// The listener is detached before closing so no reading is
								// forwarded from a closing batch.
								batch.setBatchListener(null);
								batch.close();
							} catch (NullPointerException e) {}
						}
						batch = null;
						gaugeConnection = null;
						// Each listener gets onConnectionClosed(true), posted to the UI thread.
						for (final CaliperConnectionListener listener : (ArrayList<CaliperConnectionListener>)connectionListeners)
						{
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onConnectionClosed(true);
								}
							});
						}
						// wake the reconnect thread if address is known
						final Thread thread = reconnectThread;
						if (gaugeAddress != null && thread != null)
							synchronized (thread) {
								thread.notify();
							}
					}
			}
		});
	}

	private void onConnected(final GaugeConnection connection) {
		// A connection to a different address tears everything down via destroy, which also clears
		// the measurement listener and stops the reconnect thread, so the block below adopts the
		// new gauge.
		if (gaugeAddress != null && !gaugeAddress.equals(connection.getDeviceAddress()))
			destroy(activity.getApplicationContext());
		// When a connection is already held, the new one is not adopted, yet listeners still
		// receive onCaliperReady.
		if (gaugeConnection == null) {
			gaugeConnection = connection;
			gaugeName = connection.getDeviceName();
			gaugeAddress = connection.getDeviceAddress();
			batch = gaugeConnection.createDefaultLiveBatch();
			batch.setBatchListener(new Batch.BatchListener() {
				@Override
				public void onNewReading(NativeReading nativeReading) {
					// Only column 0 is read; a batch without columns drops the reading.
					if (batch.getColumnCount() > 0) {
						final double val = nativeReading.getValue(0);
						final String unitName = batch.getColumn(0).getUnits().getStoreUnit().getLongName();
						if (measurementTakenListener != null)
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
		                            // The registered unit is used unless the store unit's long
		                            // name is "Micron" in any case, which forces MICRON; the
		                            // listener is checked again because it may be removed before
		                            // the runnable runs.
		                            MeasurementUnit caliperMeasurementUnit = measurementUnit;
		                            if (unitName.equalsIgnoreCase("Micron"))
		                                caliperMeasurementUnit = MeasurementUnit.MICRON;
									if (measurementTakenListener != null)
										measurementTakenListener.onMeasurementTaken(val, caliperMeasurementUnit, false);
								}
							});
					}
				}
			});
			// The batch becomes the live batch only after its listener is installed, so its
			// readings are forwarded.
			connection.setLiveBatch(batch);
			gaugeConnection.queueCommand(new GaugeConnection.IdleReadingCommand(null));
		}
		for (final CaliperConnectionListener listener : (ArrayList<CaliperConnectionListener>)connectionListeners)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onCaliperReady();
				}
			});
		}
	}

	/**
	 * Checks run in order and stop at the first failure with one callback, e.g. an adapter that is
	 * present but disabled yields only onBluetoothNotEnabled.
	 */
	public void searchDevices(Context context, String deviceType, final CaliperConnectionListener listener) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			listener.onBluetoothNotSupported();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			listener.onBluetoothNotEnabled();
			return;
		}
		if (!checkLocationPermission()) {
			listener.onLocationPermissionNotGranted();
			return;
		}
		// With a remembered address the gauge is opened directly; if open returns null, the picker
		// is shown instead.
		if (gaugeAddress != null) {
			GaugeConnection connection = GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(gaugeAddress, gaugeName));
			if (connection != null) {
				// Callbacks run in this order: found, then ready via onConnected, then
				// onPrerequisitesOk.
				listener.onDeviceFoundAndConnected(gaugeAddress, gaugeName);
				onConnected(connection);
				listener.onPrerequisitesOk();
				return;
			}
		}
		ElcoMasterSDK.showPicker(activity,"Select Bluetooth Device","",new ElcoMasterSDK.DeviceSelectedListener(){
			@Override
			public void onDeviceSelected(GaugeConnection gaugeConnection) {
				listener.onDeviceFoundAndConnected(gaugeConnection.getDeviceAddress(), gaugeConnection.getDeviceName());
				onConnected(gaugeConnection);
				listener.onPrerequisitesOk();
			}
		});
	}

	@Override
	public void checkPrerequisites(Context context, CaliperConnectionListener listener) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			listener.onBluetoothNotSupported();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			listener.onBluetoothNotEnabled();
			return;
		}
		if (!checkLocationPermission()) {
			listener.onLocationPermissionNotGranted();
			return;
		}
		listener.onPrerequisitesOk();
	}

	private boolean checkLocationPermission() {
		// Only coarse location is checked.
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void startConnection(Context context, String deviceType, CaliperConnectionListener listener) {
		searchDevices(context,deviceType,listener);
	}

	@Override
	public void addConnectionListener(CaliperConnectionListener listener) {
		connectionListeners.add(listener);
	}

	@Override
	public void removeConnectionListener(CaliperConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	@Override
	public void cleanupActivity() {
		ElcoMasterSDK.cleanupActivity();
		GaugeConnectionManager.getInstance().setConnectionListener(null);
	}

	@Override
	public void setupChosenBluetoothDevice(Context context, String deviceAddress, String deviceName) {
		// A different address destroys the old connection and thread; the same address keeps both,
		// and a thread is created only if none exists.
		if (gaugeAddress != null && !gaugeAddress.equals(deviceAddress))
			destroy(context);
		gaugeAddress = deviceAddress;
		gaugeName = deviceName;
		setupReconnectThread();
	}

	private void setupReconnectThread() {
		// At most one thread exists; destroy interrupts it and nulls the field, so a later call
		// starts a fresh one.
		if (reconnectThread == null) {
			reconnectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						// The thread waits on its own monitor until onDisconnection notifies it;
						// an interrupt from destroy ends the loop.
						synchronized (Thread.currentThread()) {
							try {
								Thread.currentThread().wait();
							} catch (InterruptedException e) {

								break; // terminates thread
							}
						}
						// Only re-connect if address is known, no active connection is detected, and a callback for results has already been set by the user.
						if (gaugeAddress != null && gaugeConnection == null && measurementTakenListener != null)
							GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(gaugeAddress, gaugeName));
					}
				}
			});
			// As a daemon it does not keep the process alive.
			reconnectThread.setDaemon(true);
			reconnectThread.start();
		}
	}

	@Override
	public void registerMeasurementTakenListener(Context applicationContext, MeasurementUnit measurementUnit, MeasurementTakenListener measurementTakenListener) {
		this.measurementTakenListener = measurementTakenListener;
		this.measurementUnit = measurementUnit;
		// This is a single attempt; success arrives through the manager's onConnection callback.
		if (gaugeAddress != null && gaugeConnection == null) {
			// single attempt to re-connect
			GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(gaugeAddress, gaugeName));
		}
	}

	@Override
	public void removeMeasurementTakenListener() {
		this.measurementTakenListener = null;
		this.measurementUnit = null;
	}

	@Override
	public void destroy(@SuppressWarnings("unused") Context applicationContext) {
		// The thread is stopped and dropped first, so onDisconnection finds no thread to wake.
		if (reconnectThread != null)
			reconnectThread.interrupt();
		reconnectThread = null;
		if (batch != null) {
			batch.setBatchListener(null);
			batch.close();
		}
		if (gaugeConnection != null)
			GaugeConnectionManager.getInstance().close(gaugeConnection);
		gaugeConnection = null;
		batch = null;
		measurementTakenListener = null;
		measurementUnit = null;
		gaugeName = null;
		// With the address cleared, isConnected is false and searchDevices goes to the picker next
		// time.
		gaugeAddress = null;
	}

	@Override
	public void setBluetoothDeviceAddress(String deviceAddress) {
		// not required
	}

	@Override
	public String getBluetoothDeviceAddress() {
		return gaugeAddress;
	}

	@Override
	public void setBluetoothDeviceName(String deviceName) {
		// not required
	}

	@Override
	public String getBluetoothDeviceName() {
		return gaugeName;
	}

	@Override
	public BluetoothDevice getConnectingBluetoothDevice() {
		return null; // not required
	}

	@Override
	public String getDeviceType() {
		return "Lanrelin";
	}

	@Override
	public boolean isConnected() {
		// True only while onConnected has stored a connection that neither onDisconnection nor
		// destroy has cleared.
		return gaugeConnection != null;
	}

	@Override
	public void retryToConnect(Context context) {
		// not required
	}
}
