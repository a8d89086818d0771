package com.lanrelin.sdklib.comms.connections;

import android.os.Handler;
import android.os.Message;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.batch.CalibrationChangeResponse;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to manage the threads for each connection.
 * 
 * This is a singleton class, so only one instance of this class exists for the entire lifetime of the application.
 */
public class GaugeConnectionManager
{
    /**
     * Guards the connection list, the calibration handler and response id allocation.
     */
    private Object mLock = new Object();

    private Handler mCalibrationHandler;

    /** List of the current connections with the Gauges. */
    private ArrayList<GaugeConnection> mConnectionList = new ArrayList<GaugeConnection>();
    private HashMap<Integer,CalibrationChangeResponse> mCalibrationResponses = new HashMap<Integer, CalibrationChangeResponse>();

    /** Listener for changes to connection list */
    private ConnectionListener mConnectionListener;

    private int mResponseId = 0;

    /**
     * Constructor. This is private so that only one will ever be instantiated through the getInstance() method.
     */
    private GaugeConnectionManager() {
        // Rejects a second instance, for example one made through reflection. While the loader
        // initialises, INSTANCE is still null, so its own call passes.
        if (ConnectionManagerLoader.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * Get the singleton connection manager instance.
     */
    public static GaugeConnectionManager getInstance() {
        return ConnectionManagerLoader.INSTANCE;
    }

    /**
     * Select the connection class matching the gauge name.
     * @param connectionInfo - Connection Information for the gauge.
     * @return Connection class for the gauge. Null if the gauge is not recognised.
     */
    private Class<? extends GaugeConnection> getConnectionClass(GaugeConnectionInfo connectionInfo) {

        if (connectionInfo.Name == null)
            return null;

        Class<? extends GaugeConnection> conn = null;

        // Prefixes are tested top to bottom and the first match wins. A longer prefix must
        // therefore come before any shorter one that would also match.
        if (MiscUtil.startsWith(connectionInfo.Name, "LANRELIN-130", true)) {
            conn = GaugeConnection130.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name, "E-130", true)) {
            conn = GaugeConnection130MK2.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name, "Lanrelin-456/4", true) ||
                MiscUtil.startsWith(connectionInfo.Name.toUpperCase(), "E-456/4", true)) {
            conn = GaugeConnection456MK4.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"E-311",true)) {
            conn = GaugeConnection311.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"E-415",true)) {
            // Names starting E-415 share the GaugeConnection311 class.
            conn = GaugeConnection311.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"Lanrelin 456",true)) {
            conn = GaugeConnection456MK3.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"Lanrelin 319",true) ||
                MiscUtil.startsWith(connectionInfo.Name.toUpperCase(), "E-319/4", true)) {
            conn = GaugeConnection319MK3.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"Lanrelin 224",true)) {
            conn = GaugeConnection224.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"Lanrelin-224/2",true) ||
                MiscUtil.startsWith(connectionInfo.Name.toUpperCase(), "E-224/2", true)) {
            conn = GaugeConnection224MK2.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"E-510",true)) {
            conn = GaugeConnection510.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"E-480",true)) {
            conn = GaugeConnection480.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"E-MTG",true) ||
                   MiscUtil.startsWith(connectionInfo.Name,"E-PTG",true) ||
                   MiscUtil.startsWith(connectionInfo.Name,"E-304",true) ||
                   MiscUtil.startsWith(connectionInfo.Name,"E-307",true)) {
            conn = GaugeConnectionMTG.class;
        } else if (MiscUtil.startsWith(connectionInfo.Name,"E-500",true)) {
            conn = GaugeConnection500.class;
        }

        return conn;
    }

    /**
     * Open a connection to any device that is available with this bluetooth address.
     * @param connectionInfo - Connection Information for the gauge.
     * @return GaugeConnection object if successfully opened. Null otherwise.
     */
    public GaugeConnection open(GaugeConnectionInfo connectionInfo) {
        GaugeConnection newConnection = null;
        synchronized (mLock) {

            Class<? extends GaugeConnection> connClass = getConnectionClass(connectionInfo);

            // Start the Gauge Connection thread.
            if (connClass != null) {

                // Every reflection failure below is reported with this same localised message, and
                // the cause is not kept.
                String elco = ElcoMasterSDK.getContext().getResources().getString(R.string.unable_to_connect).toString();
                // Each connection class needs a public constructor taking only
                // GaugeConnectionInfo, because getConstructor finds only public constructors.
                Constructor<? extends GaugeConnection> constructor = null;
                try {
                    // Acquire constructor for the device.
                    constructor = connClass.getConstructor(GaugeConnectionInfo.class);
                } catch (SecurityException e) {
                    throw new GaugeConnectionException(elco);
                } catch (NoSuchMethodException e) {
                    throw new GaugeConnectionException(elco);
                }

                // Create the new Gauge Connection thread.
                try {
                    newConnection = constructor.newInstance(connectionInfo);
                } catch (IllegalAccessException e) {
                    throw new GaugeConnectionException(elco);
                } catch (InstantiationException e) {
                    throw new GaugeConnectionException(elco);
                } catch (IllegalArgumentException e) {
                    throw new GaugeConnectionException(elco);
                } catch (InvocationTargetException e) {
                    throw new GaugeConnectionException(elco);
                }

                // Add connection to the list.
                mConnectionList.add(newConnection);

                // Start the thread.
                newConnection.start();
            }
        }
        // The listener is called after the lock is released, and only when a connection was
        // created.
        if (mConnectionListener != null && newConnection != null)
            mConnectionListener.onConnection(newConnection);
        return newConnection;
    }

    /**
     * This function removes the thread from the list. Called by the gauge connection thread when its completed.
     * @param connection - Connection to remove from the list.
     */
    void removeThread(GaugeConnection connection) {
        boolean removed = false;
        synchronized (mLock) {
            // Only a connection actually in the list triggers onDisconnection, so a repeated
            // removal raises no event.
            removed = mConnectionList.remove(connection);
            java.lang.System.gc();
        }
        if (mConnectionListener != null && removed)
            mConnectionListener.onDisconnection(connection);
    }

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * Close the specified connection.
     * @param connection - Connection to close.
     */
    public void close(GaugeConnection connection) {
        synchronized (mLock) {
            // Only interrupts the thread. The connection leaves the list when its thread calls
            // removeThread.
            connection.interrupt();
        }
    }

    /**
     * Close all of the connections at once.
     */
    public void closeAll() {
        synchronized (mLock) {
            for (GaugeConnection connection : mConnectionList) {
                connection.interrupt();
            }
        }
    }

    /**
     * Use this function to iterate through the connection list.
     */
    public ArrayList<GaugeConnection> getConnections() {
        synchronized (mLock) {
            // Returns a copy, so callers can iterate while connections are added or removed.
            return new ArrayList<GaugeConnection>(mConnectionList);
        }
    }

    /**
     * Returns connection for a particular bluetooth address if opened.
     * @param btAddress - The Bluetooth address of the device to get.
     * @return The matching connection, or null if none is open.
     */
    public GaugeConnection getConnection(String btAddress) {
        synchronized (mLock) {
            for (GaugeConnection connection : mConnectionList) {
                // Addresses are compared ignoring case, and the first match is returned.
                if (connection.getDeviceAddress().compareToIgnoreCase(btAddress) == 0) {
                    return connection;
                }
            }
        }

        return null;
    }

    public void setCalibrationHandler(Handler handler) {
        synchronized (mLock) {
            mCalibrationHandler = handler;
        }
    }

    /**
     * Returns false and stores nothing when no calibration handler is set.
     */
    public boolean showCalibrationChange(CalibrationChangeResponse response) {
        synchronized (mLock) {
            if (mCalibrationHandler == null)
                return false;

            // Add to the list of responses.
            mCalibrationResponses.put(mResponseId, response);

            Message msg = new Message();
            msg.obj = response;
            msg.arg1 = mResponseId;

            mCalibrationHandler.sendMessage(msg);

            // Ids start at 0 and increase by one on each successful call.
            mResponseId++;
        }

        return true;
    }

    public CalibrationChangeResponse getCalibrationResponse(int id) {
        synchronized (mLock) {
            return mCalibrationResponses.get(id);
        }
    }

    public void completedCalibrationResponse(int id) {
        synchronized (mLock) {
            mCalibrationResponses.remove(id);
        }
    }

    /**
     * Singleton Loader.
     */
    private static class ConnectionManagerLoader {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialisation makes that thread-safe.
         */
        private static final GaugeConnectionManager INSTANCE = new GaugeConnectionManager();
    }

    public interface ConnectionListener {
        void onConnection(GaugeConnection connection);
        void onDisconnection(GaugeConnection connection);
    }
}
