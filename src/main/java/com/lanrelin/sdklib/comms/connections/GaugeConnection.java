package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationChangeResponse;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessMode;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessProfileCorrection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/*
    Thread to create and maintain a communication link to a gauge over Bluetooth.

    Each gauge type has a sub class associated with it i.e. GaugeConnection130
    to drive the device correctly given the type of gauge it is connected to
 */

public class GaugeConnection extends Thread
{

	public static final int MESSAGE_TOAST = 1;

	public static final int IDLE_STATE_NOTHING = 0;
	public static final int IDLE_STATE_READING = 1;

	/**********************************************************************************************
	 * Private static fields
	 **********************************************************************************************/

	private static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**********************************************************************************************
	 * Protected fields, subclasses can use these and the sync lock
	 **********************************************************************************************/

	protected Object mLock = new Object();
	/**
	 * FIFO, guarded by mLock. Other threads add with queueCommand; only the connection thread
	 * removes.
	 */
	protected ArrayList<Command> mCommandQueue = new ArrayList<>();
	protected int mIdleState = IDLE_STATE_NOTHING;
	protected BluetoothAdapter mBluetoothAdapter;
	protected GaugeConnectionInfo mInfo;
	protected BluetoothDevice mBluetoothDevice;
	protected BluetoothSocket mBluetoothSocket;
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;

	/**
	 * A single response object is reused for every calibration prompt. Its complete/status flags
	 * are reset before each showing.
	 */
	protected CalibrationChangeResponse mCalibrationChangeResponse =new CalibrationChangeResponse();
	protected boolean mAskedContinueCollect = false;
	protected boolean mAskedCalibrationChanged = false;
	protected int mLoggingRate = 0;
	protected boolean mIsLogging = false;
	/**
	 * Set by interrupt(): a command's wait can swallow the interrupt itself, so run() checks this.
	 */
	private volatile boolean mClosing = false;


	protected Batch mLiveBatch = null;

	public GaugeConnection(GaugeConnectionInfo info)
	{
		mInfo = info;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}


	/**
	 * The loop below only ends by exception, including the InterruptedException from sleep after
	 * interrupt(). The outer finally always unregisters the thread, even when getRemoteDevice
	 * throws or the connection fails.
	 */
	@Override
	public void run()
	{
		try{
			// Get a BluetoothDevice for the given address
			mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(getDeviceAddress());

			// Make a connection to the BluetoothSocket unless we were interrupted
			if (!isInterrupted() && connectSocket()){
				// Runs only after connectSocket succeeded, so subclasses can rely on mInputStream
				// and mOutputStream being set here.
				threadStart();

				try{
					//resolve the device resources
					ElcoMasterSDK.getContext().getResources();

					try{
						while(true)
						{
							threadRun();

							//sleep this thread a bit between iterations
							Thread.sleep(10);
							if (mClosing)
								throw new InterruptedException();
						}
					}catch(Exception e){
						//bluetooth has been terminated abruptly or the thread was interrupted
						e.printStackTrace();

						//set back to original state
						try{
							// Reset the idle state while the streams are still open, before
							// threadStop, so a subclass can still talk to the gauge. IOException
							// is ignored because the link may already be gone.
							startIdle(IDLE_STATE_NOTHING);
						}catch(IOException e2){
						}
					}
				}finally{
					//terminate io
					threadStop();
				}

				try{
					// Closed after threadStop has finished with the streams. This is reached only
					// when the connection succeeded; a failed connect closes its own socket.
					mBluetoothSocket.close();
				}catch(IOException e){
				}
			}
		}finally{
			//resolve the device resources
			ElcoMasterSDK.getContext().getResources();

			// Remove the thread from the manager
			GaugeConnectionManager.getInstance().removeThread(this);
		}
	}


	@Override
	public void interrupt()
	{
		mClosing = true;
		super.interrupt();
	}


	/**********************************************************************************************
	 * Public synchronized access methods and classes
	 **********************************************************************************************/

	public String getDeviceAddress()
	{
		synchronized(mLock)
		{
			return mInfo.Address;
		}
	}

	public String getDeviceName() {
		synchronized (mLock) {
			return mInfo.Name;
		}
	}

	public Batch getLiveBatch()
	{
		synchronized(mLock)
		{
			return mLiveBatch;
		}
	}

	public void setLiveBatch(Batch newBatch)
	{
		synchronized(mLock)
		{
			mLiveBatch = newBatch;
		}
	}


	/**********************************************************************************************
	 * Protected methods
	 **********************************************************************************************/

	protected boolean connectSocket()
	{
		// On a device with this exact name, the insecure attempt is skipped and the channel-1
		// method is tried first.
		if(getDeviceName().compareTo("asus ME173X") != 0) {
			//try the hidden insecure interface first
			Method insecureSocketMethod = null;
			try {
				insecureSocketMethod = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord",
						new Class[]{UUID.class});
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

			//if the method exists, create the socket via reflection
			if (insecureSocketMethod != null) {
				try {
					mBluetoothSocket = (BluetoothSocket) insecureSocketMethod.invoke(mBluetoothDevice, RFCOMM_UUID);
				} catch (IllegalArgumentException e) {
					mBluetoothSocket = null;
				} catch (IllegalAccessException e) {
					mBluetoothSocket = null;
				} catch (InvocationTargetException e) {
					mBluetoothSocket = null;
				}
			}
		}

		//fall back to the hidden createRfcommSocket(channel) method
		if(mBluetoothSocket == null) {
			// Reached when the insecure attempt is skipped, the method is missing, or the invoke
			// fails.
			Method m = null;
			try {
				m = mBluetoothDevice.getClass().getMethod("createRfcommSocket",
						new Class[] {Integer.TYPE});
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

			//if the method exists, create the socket on channel 1 via reflection
			if (m != null) {
				try {
					// Channel 1 is used directly, without an SDP lookup by UUID.
					mBluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, 1);
				} catch (IllegalArgumentException e) {
					mBluetoothSocket = null;
				} catch (IllegalAccessException e) {
					mBluetoothSocket = null;
				} catch (InvocationTargetException e) {
					mBluetoothSocket = null;
				}
			}
		}

		//if we still don't have something, then use the standard secure interface
		if(mBluetoothSocket == null){
			try {
				mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(RFCOMM_UUID);
			} catch (IOException e) {
				return false;
			}
		}



		// This is a blocking call and will only return on a
		// successful connection or an exception
		try {
			mBluetoothSocket.connect();
		} catch (IOException e) {
			// Close the socket
			try {
				mBluetoothSocket.close();
			} catch (IOException e2) {
			}

			// The socket field stays set but is closed. run() does not touch it because false is
			// returned.
			return false;
		}

		//test that we have reader/writers
		try {
			mInputStream = mBluetoothSocket.getInputStream();
			mOutputStream = mBluetoothSocket.getOutputStream();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	public void queueCommand(Command command)
	{
		synchronized(mLock)
		{
			mCommandQueue.add(command);
		}
	}
	/**
	 * Returns the oldest queued command, or null when the queue is empty. Check and removal happen
	 * under one lock, so concurrent queueCommand calls cannot interleave with them.
	 */
	protected Command deQueueCommand()
	{
		Command cmd = null;
		synchronized(mLock)
		{
			if (mCommandQueue.size() > 0)
			{
				cmd = mCommandQueue.get(0);
				mCommandQueue.remove(0);
			}
		}
		return cmd;
	}

	/**
	 * The base only records the state. Overrides should call super so idleReading gating in
	 * threadRun still works.
	 */
	protected void startIdle(int newState) throws IOException
	{
		mIdleState = newState;
	}

	protected void idleReading() throws IOException
	{
	}

	protected void startLogging(Command command)
	{
		setIsLogging(true);

		// Only threadRun calls this, and only for a StartLoggingCommand. A wrong type would throw
		// ClassCastException, and threadRun reports that through finish(false, ...).
		StartLoggingCommand comms = (StartLoggingCommand)command;
		mLoggingRate = comms.getLoggingRate();
	}
	protected void stopLogging(Command command)
	{
		setIsLogging(false);
	}
	protected void startCommsMode(Command command) throws IOException
	{

	}
	protected void requestBatchList(Command command) throws IOException
	{

	}
	protected void requestBatchDownload(Command command) throws IOException
	{

	}

	protected void askCalibrationChange(BatchCalibrationEntry130MK2.MeasurementMode measurementMode, SurfaceCleanlinessMode cleanMode, SurfaceCleanlinessProfileCorrection profileMode)
	{
		mCalibrationChangeResponse.setComplete(false);
		mCalibrationChangeResponse.setStatus(false);

		mCalibrationChangeResponse.setMeasurementMode(measurementMode);
		mCalibrationChangeResponse.setCleanlinessMode(cleanMode);
		mCalibrationChangeResponse.setProfileCorrection(profileMode);

		mCalibrationChangeResponse.setSupported(true);

		// Records whether the manager actually showed the prompt.
		mAskedCalibrationChanged = GaugeConnectionManager.getInstance().showCalibrationChange(mCalibrationChangeResponse);
	}

	protected void batchNotSupported()
	{
		mCalibrationChangeResponse.setComplete(false);
		mCalibrationChangeResponse.setStatus(false);
		mCalibrationChangeResponse.setSupported(false);

		mAskedCalibrationChanged = GaugeConnectionManager.getInstance().showCalibrationChange(mCalibrationChangeResponse);
	}

	protected void threadStart()
	{

	}
	/**
	 * One command per iteration. idleReading runs only when the queue is empty, so a busy queue
	 * pauses live reading.
	 */
	protected void threadRun() throws IOException
	{
		//try and get a command from the queue, null if none available
		Command cmd = deQueueCommand();

		//if we have a command resolve it
		if(cmd != null)
		{
			//resolve our commands
			try {
				// Checked with instanceof in this order, so a subclass of any listed type gets the
				// built-in handling and its process() is not called.
				if (cmd instanceof IdleNothingCommand) {
					startIdle(IDLE_STATE_NOTHING);
				} else if (cmd instanceof IdleReadingCommand) {
					startIdle(IDLE_STATE_READING);
				} else if (cmd instanceof CommsModeCommand) {
					startCommsMode(cmd);
				} else if (cmd instanceof BatchListCommand) {
					requestBatchList(cmd);
				} else if (cmd instanceof BatchDownloadCommand) {
					requestBatchDownload(cmd);
				} else if (cmd instanceof StartLoggingCommand) {
					startLogging(cmd);
				} else if (cmd instanceof StopLoggingCommand) {
					stopLogging(cmd);
				} else {
					cmd.process(this);
				}

				//no failures
				cmd.finish(true, "");
			}catch(Exception e) {
				//failure
				cmd.finish(false, e.getMessage());
			}
		}else{
			//no command issued, lets do something constructive while we wait
			if(mIdleState == IDLE_STATE_READING)
				idleReading();
		}
	}

	/**
	 * Starts a new sub-batch on the first reading of each collect group. Every other reading is
	 * added to the latest sub-batch. With a collect count of 3: valid counts 1 and 4 create
	 * sub-batches "1" and "2", while counts 2, 3, 5 and 6 are appended.
	 */
	protected void updateSubBatch(Batch batch)
	{

		if(batch.getHasCollect())
		{
			if ( ((batch.getValidCount() > 0) && ((batch.getValidCount() - 1) % batch.getCollectCount() == 0)) ) {
				batch.addSubBatch(Integer.toString(batch.getSubBatchCount() + 1), 1);
			} else if( (batch.getValidCount() > 0) ) {
				//add all collect readings to the sub-batch entry
				batch.addReadingToLastSubBatch();
			}
		}
	}

	protected void threadStop()
	{
	}

	public boolean isLogging()
	{
		synchronized(mLock)
		{
			return mIsLogging;
		}
	}
	private void setIsLogging(boolean isLogging)
	{
		synchronized(mLock)
		{
			mIsLogging=isLogging;
		}
	}
	/**
	 * The base has no default batch. Subclasses return one of the type they can fill.
	 */
	public Batch createDefaultLiveBatch()
	{
		return null;
	}


	/**********************************************************************************************
	 * Command classes
	 **********************************************************************************************/

	//Parent command class
	public static class Command
	{
		private Handler mHandler;
		/**
		 * This guards the status fields. informHandler locks on the command itself instead, so the
		 * two locks are distinct.
		 */
		private Object mLock = new Object();
		private boolean mSuccess = false;
		private boolean mCancelled = false;
		private String mError = "";

		public Command(Handler handler)
		{
			mHandler = handler;
		}

		public void process(GaugeConnection connection)
		{

		}

		/**
		 * Sends a message whose obj is this command. Called directly, it notifies even when the
		 * command has been cancelled.
		 */
		public void informHandler()
		{
			synchronized(this)
			{
				if (mHandler != null)
				{
					//create the message object carrying this command
					Message msg = new Message();
					msg.obj = this;

					//send the message to the handler
					mHandler.sendMessage(msg);
				}
			}
		}

		/**This is called when the command has been processed by the GaugeConnection**/
		public void finish(boolean success, String error)
		{
			synchronized(mLock)
			{
				mSuccess = success;

				if(error != null)
				{
					mError = error;
				}

				//if this command was not cancelled, also inform the handler
				if (!mCancelled)
				{

					if (mHandler != null)
					{
						informHandler();
					}
				}
			}
		}

		public boolean isSuccess()
		{
			synchronized(mLock)
			{
				return mSuccess;
			}
		}
		public String getError() {
			synchronized(mLock) {
				return mError;
			}
		}
		public boolean isCancelled() {
			synchronized(mLock)
			{
				return mCancelled;
			}
		}
		public void setCancelled(boolean cancelled) {
			synchronized(mLock)
			{
				mCancelled = cancelled;
			}
		}
		public void setHandler(Handler handler) {
			synchronized(mLock)
			{
				mHandler = handler;
			}
		}
	}

	public static class IdleNothingCommand extends Command
	{
		public IdleNothingCommand(Handler handler)
		{
			super(handler);
		}
	}
	public static class IdleReadingCommand extends Command
	{
		public IdleReadingCommand(Handler handler)
		{
			super(handler);
		}
	}

	public static class StartLoggingCommand extends Command
	{
		private int mLoggingRate;

		public StartLoggingCommand(Handler handler, int loggingRate)
		{
			super(handler);
			mLoggingRate = loggingRate;

		}
		public int getLoggingRate()
		{
			return mLoggingRate;
		}
	}
	public static class StopLoggingCommand extends Command
	{
		public StopLoggingCommand(Handler handler)
		{
			super(handler);
		}
	}
	public static class CommsModeCommand extends Command
	{
		private GaugeConnectionDetails mDetails;

		public CommsModeCommand(Handler handler) {
			super(handler);
		}

		public GaugeConnectionDetails getDetails() {
			return mDetails;
		}

		public void setDetails(GaugeConnectionDetails details) {
			mDetails = details;
		}
	}
	public static class BatchListCommand extends Command
	{
		/**
		 * The live list is returned. The connection thread fills it in place.
		 */
		private ArrayList<GaugeConnectionBatch> mBatches = new ArrayList<GaugeConnectionBatch>();

		public BatchListCommand(Handler handler) {
			super(handler);
		}

		public ArrayList<GaugeConnectionBatch> getBatches() {
			return mBatches;
		}
	}
	public static class BatchDownloadCommand extends Command
	{
		/**
		 * Replaced by the constructor argument, so the caller's list is used as is.
		 */
		private ArrayList<GaugeConnectionBatch> mBatchesToDownload = new ArrayList<GaugeConnectionBatch>();
		private ArrayList<Batch> mDownloadedBatches = new ArrayList<Batch>();

		public BatchDownloadCommand(Handler handler, ArrayList<GaugeConnectionBatch> batchesToDownload) {
			super(handler);

			mBatchesToDownload = batchesToDownload;
		}

		public BatchDownloadCommand(Handler handler, ArrayList<GaugeConnectionBatch> batchesToDownload, String filePathAndName) {
			super(handler);

			mBatchesToDownload = batchesToDownload;
		}

		public ArrayList<GaugeConnectionBatch> getBatchesToDownload()
		{
			return mBatchesToDownload;
		}

		public ArrayList<Batch> getDownloadedBatches()
		{
			return mDownloadedBatches;
		}
	}

}
