/*
 * Runs the batch protocol for one slot on top of RawComms as blocking request-and-reply calls.
 * Each public request resets the shared AutoResetEvent, sends a message ID and waits. The
 * listeners that link() registers then store the reply in mItems, mEntry or mStats and set the
 * event, and the waiting method returns that field. Requests must be made one at a time after
 * link(), since all of them share the same event and result fields. closeLink() unregisters the
 * listeners.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BatchComms
{
	private RawComms mRawComms;
	private byte mSlot;
	/**
	 * Set by the listeners to wake the waiting request. Each request resets it first, so a signal
	 * left from an earlier reply cannot end its wait.
	 */
	private AutoResetEvent mHandle = new AutoResetEvent(false);
	private boolean mIsLinked = false;
	/**
	 * Volatile so that the value written in the link-up callback is visible to link() after its
	 * wait.
	 */
	private volatile boolean mLinkUp = false;
	private ArrayList<BatchDescriptor> mItems;
	private ArrayList<byte[]> mEntry;
	private byte[] mStats;
	
	public BatchComms(RawComms rawComms, byte slot)
	{
		this.mRawComms = rawComms;
		this.mSlot = slot;
	}
	
	/**
	 * The listeners are attached before the link is requested, so the link-up reply reaches this
	 * object. mIsLinked ends true only if onLinkUp fired for this slot; a link-down also wakes the
	 * wait but leaves mLinkUp false.
	 */
	public void link()
	{
		this.mHandle.reset();
		this.mLinkUp = false;
		
		this.mRawComms.setOnLinkUpListener(mLinkUpListener);
		this.mRawComms.setOnLinkDownListener(mLinkDownListener);
		this.mRawComms.setOnDataRXListener(mDataRXListener);
		
		this.mRawComms.link(mSlot, Protocols.Batch);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			// Raised when the waiting thread is interrupted.
			throw new RuntimeException("link timeout");
		}
		
		this.mIsLinked = this.mLinkUp;
	}
	
	/**
	 * Waits for the link-down, or any other signal, before removing the listeners, so the
	 * link-down event can still arrive. mIsLinked is cleared whatever the outcome.
	 */
	public void closeLink()
	{
		this.mHandle.reset();
		
		this.mRawComms.closeLink(mSlot);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("closeLink timeout");
		}
		
		this.mRawComms.removeOnLinkUpListener(mLinkUpListener);
		this.mRawComms.removeOnLinkDownListener(mLinkDownListener);
		this.mRawComms.removeOnDataRXListener(mDataRXListener);
		
		this.mIsLinked = false;
	}
	
	public boolean isLinked()
	{
		return this.mIsLinked;
	}
	
	/**
	 * Message 16 starts a paged transfer. Replies 16 and 17 each add a section, and the listener
	 * requests the next section itself, so this single wait spans several round trips and is given
	 * 60 seconds.
	 */
	public ArrayList<BatchDescriptor> getBatchList()
	{
		this.mHandle.reset();
		
		Message msg = new Message();
		msg.setMsg((short)16);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(60000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("getBatchList timeout");
		}
	
		return this.mItems;
	}
	
	/**
	 * Waits only for the message-18 reply and does not inspect its content.
	 */
	public void open(short batchNo)
	{
		this.mHandle.reset();
		
		BatchNumberMessage msg = new BatchNumberMessage();
		msg.setMsg((short)18);
		msg.setBatchNumber(batchNo);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("open timeout");
		}
	}
	
	public byte[] getStats()
	{
		this.mHandle.reset();
		
		Message msg = new Message();
		msg.setMsg((short)28);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("getStats timeout");
		}
		
		return this.mStats;
	}
	
	/**
	 * getFirstEntries() and getNextEntries() page through entries with messages 19 and 20. The
	 * result is null after a failure reply (21 or 27), and each successful reply replaces it with
	 * a new list.
	 */
	public ArrayList<byte[]> getFirstEntries()
	{
		this.mHandle.reset();
		
		Message msg = new Message();
		msg.setMsg((short)19);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("getFirstEntries timeout");
		}
		
		return mEntry;
	}
	
	public ArrayList<byte[]> getNextEntries()
	{
		this.mHandle.reset();
		
		Message msg = new Message();
		msg.setMsg((short)20);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("getNextEntries timeout");
		}
		
		return mEntry;
	}


	/**
	 * Same paging as getFirstEntries(), but using messages 25 and 26.
	 */
	public ArrayList<byte[]> getFirstDataEntries()
	{
		this.mHandle.reset();
		
		Message msg = new Message();
		msg.setMsg((short)25);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("getFirstEntries timeout");
		}
		
		return mEntry;
	}
	
	public ArrayList<byte[]> getNextDataEntries()
	{
		this.mHandle.reset();
		
		Message msg = new Message();
		msg.setMsg((short)26);
		this.mRawComms.sendMessage(mSlot, msg);
		
		try {			
			this.mHandle.waitOne(5000);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("getNextDataEntries timeout");
		}
		
		return mEntry;
	}

	
	private RawComms.OnLinkUpListener mLinkUpListener = new RawComms.OnLinkUpListener()
	{
		public void onLinkUp(byte slot, Protocols protocol)
		{
			// Are we waiting for this gauge?
			if (slot == mSlot)
			{
				mLinkUp = true;
				mHandle.set();
			}
		}
	};
	
	private RawComms.OnLinkDownListener mLinkDownListener = new RawComms.OnLinkDownListener()
	{
		public void onLinkDown(byte slot, SlotStates state)
		{
			// Are we waiting for this gauge?
			if (slot == mSlot)
			{
				mHandle.set();
			}
		}
	};
	
	private RawComms.OnDataRXListener mDataRXListener = new RawComms.OnDataRXListener()
	{
		public void onDataRX(byte slot, byte flags, byte[] buffer)
		{	
			// Get the message ID byte.		
			Message msg = new Message();
			msg.setBytes(buffer);			
			// Only the low 8 bits of the message ID select the handler.
			int msgId = msg.getMsg() & 0xFF;
			switch (msgId)
			{
			case 16:
				startOfBatchList();
				// The first batch list response also carries a section; fall through.
			case 17:
			{
				batchListSection(buffer);				
				break;
				}
			case 18:
				mHandle.set();
				break;
				
			case 19:
			case 20:
			case 25:
			case 26:
				entryListResponse(buffer);
				break;
				
			case 21:
			case 27:
				entryListFailed();
				break;
				
			case 28:
				statsResponse(buffer);				
				break;

			default:
				break;
			}
		}

		// A null mEntry is how callers of the entry requests see a failure reply or a response too
		// short to hold a count.
		private void entryListFailed()
		{
			mEntry = null;
			mHandle.set();						
		}


		// Layout: two leading bytes are skipped, then a little-endian entry count, then each entry
		// as a little-endian 2-byte length followed by that many bytes. For example, bytes x, x,
		// 2, 0, 3, 0, a, b, c, 1, 0, d give the entries {a, b, c} and {d}. A truncated or negative
		// length stops parsing and keeps the entries read so far.
		private void entryListResponse(byte[] buffer)
		{
			if (buffer == null || buffer.length < 2 + 2)
			{
				entryListFailed();
				return;
			}
			
			ByteBuffer b = ByteBuffer.wrap(buffer, 2, 2);
			b.order(ByteOrder.LITTLE_ENDIAN);
			// Read as signed, so a count above 32767 is negative and yields an empty list.
			int entries = b.getShort();
			mEntry = new ArrayList<byte[]>();
			
			int ptr = 2 + 2;		
			for (int i = 0; i < entries; i++)
			{
				if (ptr + 2 > buffer.length)
				{
					break;
				}
				ByteBuffer lengthBuffer = ByteBuffer.wrap(buffer, ptr, 2);
				lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
				int length = lengthBuffer.getShort();
				if (length < 0 || length > buffer.length - (ptr + 2))
				{
					break;
				}
				byte[] bytes = new byte[length];
				for (int j = 0; j < length; j++)
				{
					bytes[j] = buffer[ptr + 2 + j];
				}
				mEntry.add(bytes);
				ptr += (2 + length);
			}
			
			mHandle.set();					
		}


		// The stats are every byte after the first two; a reply shorter than two bytes gives an
		// empty array.
		private void statsResponse(byte[] buffer)
		{
			int statsLength = Math.max(0, buffer.length - 2);
			byte[] bytes = new byte[statsLength];
			for (int i = 0; i < statsLength; i++)
			{
				bytes[i] = buffer[i + 2];
			}
			mStats = bytes;
			mHandle.set();					
		}
		
		// Descriptors are fixed 52-byte blocks starting at offset 6, as many as getPortionCount()
		// reports, and parsing stops early if the buffer runs short. While fewer than
		// getBatchCount() have been collected, it requests message 17; otherwise it wakes
		// getBatchList(). For example, 25 batches sent 10 per section take a 16 reply and two 17
		// replies, and the event is set after the third.
		private void batchListSection(byte[] buffer)
		{
			BatchMessage msg = new BatchMessage();
			msg.setBytes(buffer);
			
			int batchPtr = 6;
			for (short i = 0; i < msg.getPortionCount(); i++)
			{
				if (batchPtr + 52 > buffer.length)
				{
					break;
				}
				byte[] batchItem = new byte[52];
				System.arraycopy(buffer, batchPtr, batchItem, 0, 52);
				batchPtr += 52;
			
				BatchDescriptor descriptor = new BatchDescriptor();
				descriptor.setBytes(batchItem);
				
				mItems.add(descriptor);
			}
			
			if (mItems.size() < msg.getBatchCount())
			{
				// Get Next Section
				Message listNextMsg = new Message();
				listNextMsg.setMsg((short)17);
				mRawComms.sendMessage(mSlot, listNextMsg);
			}
			else
			{
				mHandle.set();				
			}				
		}

		// Runs only on reply 16, so each getBatchList() starts a new list, and sections from 17
		// replies append to it.
		private void startOfBatchList()
		{
			mItems = new ArrayList<BatchDescriptor>();						
		}			
	};

}
