/*
 * Talks to a gauge over a pair of byte streams: commands go out as frames of SOH, US-ASCII items
 * separated by MDLM, and EOP, and replies arrive either as such frames or as single control bytes.
 * readPacket turns incoming bytes into a PacketResponse, whose accessors split the payload into
 * items and decode them as text, hex or little-endian floats. A session starts with
 * switchToBatchMode; the batch list follows requestBatchList and repeated readBatchItem calls, and
 * a batch is fetched with readBatchHeader, then requestBatchReadings and readReadingPacket until
 * it returns false. PacketItemBuilder319Mk3 turns each reading item's hex text into eight scaled
 * values, a validity flag and a timestamp, and readReading reuses it for one live reading. All
 * methods share the two streams, so exchanges must run one at a time.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ClimateBatch;
import com.lanrelin.sdklib.file.ClimateBatchFile;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

public class GaugeInterface319MK3
{
	private InputStream	mInStream;
	private OutputStream	mOutStream;

	/**
	 * Milliseconds: TIMEOUT_POLL bounds each polling round in switchToBatchMode, TIMEOUT_PACKET
	 * bounds a whole readPacket call, and TIMEOUT_IDLE ends readPacket when no byte has arrived
	 * for that long.
	 */
	private final static int	TIMEOUT_POLL	= 3000;
	private final static int	TIMEOUT_PACKET	= 10000;
	private final static int	TIMEOUT_IDLE	= 1000;

	private DecimalFormat mDf = new DecimalFormat();
	private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

	/**
	 * Sent as the first frame item; the details and readings commands add the slot as a second
	 * item, written in decimal by Integer.toString.
	 */
	private static final String COMMAND_REQUEST_BATCHES = "A";
	private static final String COMMAND_REQUEST_DETAILS = "B";
	private static final String COMMAND_REQUEST_READINGS = "C";

	/**
	 * Holds one received payload without SOH and EOP, plus the reply kind; items are the byte runs
	 * between MDLM delimiters, numbered from 0.
	 */
	private static class PacketResponse
	{
		public enum PacketType
		{
			DATA,
			COMPLETE,
			ACKNOWLEDGE,
			NO_ACKNOWLEDGE,
			NOT_APPLICABLE
		}

		private byte[]	mData;
		private PacketType	mType;

		/**
		 * SOH opens a frame, MDLM separates items and EOP closes it; EOT, ACK, NAK and NA arrive
		 * as lone reply bytes, while ACK, EOS and EOC are also sent to the gauge.
		 */
		public static final byte	SOH	= 0x01;

		public static final byte	MDLM	= 0x1C;
		public static final byte	EOP	= 0x17;
		public static final byte	EOT	= 0x14;
		public static final byte	ACK	= 0x06;
		public static final byte	EOS	= 0x10;
		public static final byte	NA	= 0x07;
		public static final byte	NAK	= 0x15;
		public static final byte	EOC	= 0x1B;

		public PacketType getType()
		{
			return mType;
		}

		public PacketResponse(byte[] theData, PacketType theType)
		{
			mData = theData;
			mType = theType;
		}

		/**
		 * Returns the index of the first MDLM at or after curPosition, or -1 when none remains or
		 * curPosition is already past the end.
		 */
		public int getNextDelim(int curPosition)
		{
			int pos = -1;
			boolean found = false;

			while (!found && (curPosition < mData.length))
			{
				if (mData[curPosition] == MDLM)
				{
					found = true;
					pos = curPosition;
				}
				else
				{
					curPosition++;
				}
			}

			return pos;
		}

		/**
		 * Counts delimiters plus one, so an empty payload reports 1 item and a trailing delimiter
		 * adds an empty last item: 'a<MDLM>b<MDLM>' gives 3.
		 */
		public int getItemCount()
		{
			int count = 0;
			int pos = 0;

			pos = getNextDelim(pos);

			while (pos != -1)
			{
				pos++;
				count++;
				pos = getNextDelim(pos);
			}

			return ++count;
		}

		/**
		 * Splits the payload on MDLM into US-ASCII strings, keeping empty items, so an empty
		 * payload yields one empty string.
		 */
		public ArrayList<String> getItemStrings()
		{
			ArrayList<String> result = new ArrayList<String>();

			int pos = 0;
			int startpos = 0;

			boolean done = false;
			String item;
			byte[] itemdata;

			while (!done)
			{
				pos = getNextDelim(startpos);

				if (pos == -1)
				{
					pos = mData.length;
					done = true;
				}

				itemdata = new byte[pos - startpos];

				for (int i = 0; i < itemdata.length; i++)
				{
					itemdata[i] = mData[startpos + i];
				}

				item = "";

				try
				{
					item = new String(itemdata, "US-ASCII");
				}
				catch (UnsupportedEncodingException e)
				{
					item = "";
				}

				result.add(item);

				startpos = pos + 1;
			}

			return result;
		}

		/**
		 * Walks items in order until itemIndex is reached and copies that item's bytes; an index
		 * at or past the item count, or a negative one, returns an empty array instead of
		 * throwing.
		 */
		public byte[] getItemBytes(int itemIndex)
		{
			byte[] returnBytes = new byte[0];

			int pos = 0;
			int startpos = 0;

			boolean done = false;
			int currentItemIndex = 0;

			while (!done)
			{
				pos = getNextDelim(startpos);
				if (pos == -1)
				{
					pos = mData.length;
				}

				if (currentItemIndex == itemIndex)
				{
					returnBytes = new byte[pos - startpos];
					for (int i = 0; i < returnBytes.length; i++)
					{
						returnBytes[i] = mData[startpos + i];
					}
					done = true;
				}

				if (pos == mData.length)
				{
					done = true;
				}
				else
				{
					currentItemIndex++;
					startpos = pos + 1;
				}
			}

			return returnBytes;
		}

		public String getItemString(int itemIndex)
		{
			String result = "";

			try
			{
				result = new String(getItemBytes(itemIndex), "US-ASCII");
			}
			catch (UnsupportedEncodingException e)
			{

			}

			return result;
		}

		public byte[] getDecodedBytes(int itemIndex)
		{
			String item;
			item = getItemString(itemIndex);

			return MiscUtil.getDecodedBytes(item);
		}

		/**
		 * Integer.parseInt throws NumberFormatException for an empty or non-hex item, so a missing
		 * item fails here.
		 */
		public int getItemInt32FromHex(int itemIndex)
		{
			String item = getItemString(itemIndex);
			return Integer.parseInt(item, 16);
		}

		public long getItemUInt32FromHex(int itemIndex)
		{
			return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(itemIndex));
		}

		public int getItemInt32(int itemIndex)
		{
			String item = getItemString(itemIndex);
			return Integer.parseInt(item);
		}

		/**
		 * Reads the decoded bytes as a little-endian float; fewer than four bytes leave the rest
		 * zero, while more than four make put throw BufferOverflowException.
		 */
		private double getFloat(int itemIndex)
		{
			byte[] data;
			data = getDecodedBytes(itemIndex);

			ByteBuffer converter = ByteBuffer.allocate(4);
			converter.order(ByteOrder.LITTLE_ENDIAN);
			converter.put(data);

			return converter.getFloat(0);
		}
	}

	/**
	 * Holds one live reading: the eight column values and whether every column the gauge sent was
	 * valid.
	 */
	public static class LiveReading
	{
		private boolean mIsValid;
		private double[] mValues;

		public boolean isIsValid()
		{
			return mIsValid;
		}

		public void setIsValid(boolean isValid)
		{
			mIsValid = isValid;
		}

		public double[] getValues()
		{
			return mValues;
		}

		public void setValues(double[] values)
		{
			mValues = values;
		}
	}

	/**
	 * Decodes reading items of hex text: characters 2 to 9 hold a little-endian timestamp, and
	 * from offset 10 each column takes four characters forming a little-endian signed 16-bit value
	 * divided by READING_SCALER.
	 */
	public static class PacketItemBuilder319Mk3
	{
		public static final double	READING_SCALER			= 100;
		public static final int		GAUGE_BATCH_COLUMNS	= 8;
		private static final int	COLUMN_TD					= 3;
		private static final long	Mk3DateDelta				= 946771200;

		public enum PacketGaugeItemTypes
		{
			VALUE,
			TIME_STAMP,
			CALIBRATION_SIDE_0,
			CALIBRATION_SIDE_1,
			PROBE_SERIAL_PART_0,
			PROBE_SERIAL_PART_1
		}

		public enum PacketItemTypes
		{
			VALUE,
			CALIBRATION_SIDE_0,
			CALIBRATION_SIDE_1,
			PROBE_SERIAL
		}

		public enum BatchTypes
		{
			NORMAL,
			COUNTED_AVERAGE,
			IMO_PSPC
		}

		private PacketItemTypes			mPacketItemType;
		private ArrayList<String>				mItems			= new ArrayList<String>();
		private double[]						mValue			= new double[GAUGE_BATCH_COLUMNS];
		private Date								mTimeStamp;
		private boolean							mValid;

		/**
		 * Adds Mk3DateDelta seconds, converts to milliseconds and builds a Date. getYear() counts
		 * from 1900, so (getYear() - 100) % 4 is 3 or 0 in years such as 2003 and 2004, and those
		 * dates are moved back one day; 2001 and 2002 are left as is. getYear uses the default
		 * time zone.
		 */
		public static Date gaugeDateTimeToJavaDateTime(long gaugeDateTime)
		{
			Date result;

			gaugeDateTime += Mk3DateDelta;

			gaugeDateTime *= 1000;

			result = new Date(gaugeDateTime);

			if (((result.getYear() - 100) % 4 == 3) || ((result.getYear() - 100) % 4 == 0))
			{
				result.setTime(result.getTime() - 86400000);
			}
			return result;
		}

		public static double calculateSpecficHumidity(double temp)
		{
			return calculateSpecficHumidity(temp, 101.32);
		}

		/**
		 * Computes a vapour pressure in pascals, 611.2 * exp(17.67 T / (T + 243.5)), a ratio 0.622
		 * e / (P - e) with P converted from kPa to Pa, and returns ratio / (1 + ratio) * 1000. At
		 * 20 degrees and 101.32 kPa: e is about 2337, the ratio about 0.01468, the result about
		 * 14.47.
		 */
		public static double calculateSpecficHumidity(double temp, double barometricPressure)
		{
			double result = 0.0;
			double xx = 0.0;
			double pp = 0.0;

			xx = 611.2 * Math.exp(17.67 * temp / (temp + 243.5));
			pp = 0.622 * xx / ((barometricPressure * 1000) - xx);

			result = pp / (1 + pp) * 1000;

			return result;
		}

		// Returns true when data is added and a reading can be created
		public boolean add(String gaugeItem)
		{
			// processItems decodes the item just appended and clears the list, so every call
			// returns true and each item becomes one reading.
			mItems.add(gaugeItem);

			return processItems();
		}

		private Date getItemDate(int index)
		{
			Date result;
			// For the padded live items of readReading these eight timestamp characters are all F.
			result = gaugeDateTimeToJavaDateTime(getLongWord(MiscUtil.safeSubString(mItems.get(index), 2, 8)));
			return result;
		}

		private int getActualColumns(int rowIndex)
		{
			// Ten header characters precede the columns, four per column: a 42-character item
			// gives (42 - 10) / 4 = 8, and integer division drops any partial column.
			return (mItems.get(rowIndex).length() - 10) / 4;
		}

		private double getItemReading(int rowIndex, int colID)
		{
			double result = 0.0;

			// A column the item carries is scaled directly; beyond those the derived humidity is
			// used, or 0.0 when column 3 is missing too.
			if (colID < getActualColumns(rowIndex))
			{
				result = getColumnInteger(rowIndex, colID) / PacketItemBuilder319Mk3.READING_SCALER;
			}
			else if (PacketItemBuilder319Mk3.COLUMN_TD < getActualColumns(rowIndex))
			{
				// Columns past those the item carries are filled with specific humidity derived
				// from column 3 when column 3 is present.
				result = calculateSpecficHumidity(getItemReading(rowIndex, PacketItemBuilder319Mk3.COLUMN_TD));
			}

			return result;
		}

		/**
		 * Reads two hex bytes at offset 10 + 4 * colID and combines them little-endian into a
		 * signed short: '3412' gives 0x1234 = 4660, and '0080' gives Short.MIN_VALUE.
		 */
		private int getColumnInteger(int rowIndex, int colID)
		{
			byte[] data = new byte[2];

			for (int i = 0; i < 2; i++)
			{
				data[i] = (byte) Integer.parseInt(MiscUtil.safeSubString(mItems.get(rowIndex), 10 + (colID * 4) + (i * 2), 2), 16);
			}

			ByteBuffer converter = ByteBuffer.allocate(2);
			converter.order(ByteOrder.LITTLE_ENDIAN);
			converter.put(data);

			return converter.getShort(0);
		}

		/**
		 * Assembles four bytes big-endian into a non-negative long, masking each with 0xFF so a
		 * byte like 0xFF adds 255 instead of sign-extending.
		 */
		private long unsignedIntToLong(byte[] b)
		{
			long l = 0;
			l |= b[0] & 0xFF;
			l <<= 8;
			l |= b[1] & 0xFF;
			l <<= 8;
			l |= b[2] & 0xFF;
			l <<= 8;
			l |= b[3] & 0xFF;
			return l;
		}

		/**
		 * Stores each hex pair in reverse order before the big-endian assembly, so the text reads
		 * little-endian: '78563412' yields 0x12345678.
		 */
		private long getLongWord(String str)
		{
			byte[] data;
			data = new byte[4];

			for (int i = 0; i < 4; i++)
			{
				data[3 - i] = (byte) Integer.parseInt(MiscUtil.safeSubString(str, i * 2, 2), 16);
			}

			return unsignedIntToLong(data);
		}

		private boolean isColumnValid(int rowIndex, int colID)
		{
			return (getColumnInteger(rowIndex, colID) != Short.MIN_VALUE);
		}

		/**
		 * Checks only the columns present, so a row with no columns counts as valid; one
		 * Short.MIN_VALUE column marks the whole row invalid.
		 */
		private boolean isRowValid(int rowID)
		{
			int columns = getActualColumns(rowID);
			boolean result = true;

			for (int i = 0; i < columns; i++)
			{
				if (!isColumnValid(rowID, i))
				{
					result = false;
					break;
				}
			}

			return result;
		}

		/**
		 * Uses only the newest item, filling all GAUGE_BATCH_COLUMNS values and taking validity
		 * and timestamp from that same item before clearing the list.
		 */
		private boolean processItems()
		{
			if (mItems.size() > 0)
			{
				for (int i = 0; i < GAUGE_BATCH_COLUMNS; i++)
				{
					mValue[i] = getItemReading(mItems.size() - 1, i);
				}

				mValid = isRowValid(mItems.size() - 1);
				mTimeStamp = getItemDate(mItems.size() - 1);
				mItems.clear();
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * The index must be below GAUGE_BATCH_COLUMNS or ArrayIndexOutOfBoundsException is thrown.
		 */
		public double getValue(int index)
		{
			return mValue[index];
		}

		public void setValue(int index, double newValue)
		{
			mValue[index] = newValue;
		}

		public Date getTimeStamp()
		{
			return mTimeStamp;
		}

		public void setTimeStamp(Date timeStamp)
		{
			mTimeStamp = timeStamp;
		}

		public PacketItemTypes getPacketItemType()
		{
			return mPacketItemType;
		}

		public void setPacketItemType(PacketItemTypes packetItemType)
		{
			mPacketItemType = packetItemType;
		}

		public boolean isValid()
		{
			return mValid;
		}

		public void setValid(boolean valid)
		{
			mValid = valid;
		}
	}

	public GaugeInterface319MK3(InputStream inStream, OutputStream outStream)
	{
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');
		mDf.setDecimalFormatSymbols(mDfSymbols);

		mInStream = inStream;
		mOutStream = outStream;
	}

	/**
	 * Builds the whole frame in memory and sends it with one write and flush; getBytes encodes
	 * characters outside US-ASCII as '?', and no items gives a bare SOH EOP frame.
	 */
	public void sendPacket(String... items) throws IOException
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		bs.write(PacketResponse.SOH);

		for (int itemID = 0; itemID < items.length; itemID++)
		{
			if (itemID != 0) bs.write(PacketResponse.MDLM);

			bs.write(items[itemID].getBytes("US-ASCII"));
		}

		bs.write(PacketResponse.EOP);

		mOutStream.write(bs.toByteArray());
		mOutStream.flush();
	}

	public void sendPacketAndWait(String... items) throws IOException
	{
		sendPacket(items);
		// Any reply but a lone ACK, including NAK or a data frame, becomes
		// GaugeInterfaceException; timeouts are raised by readPacket itself.
		if (readPacket().getType() != PacketResponse.PacketType.ACKNOWLEDGE) throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
	}

	/**
	 * Polls available() with 1 ms sleeps. A lone EOT, ACK, NAK or NA ends the call at once with an
	 * empty payload, even mid-frame, discarding gathered bytes. Bytes before SOH are ignored;
	 * after it bytes are kept until EOP, and a second SOH is stored as data.
	 */
	private PacketResponse readPacket() throws IOException
	{
		PacketResponse.PacketType type = PacketResponse.PacketType.DATA;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte dataByte = 0;
		boolean gotStart = false;

		long startTime = SystemClock.elapsedRealtime();
		long lastReceivedTime = SystemClock.elapsedRealtime();

		while ((SystemClock.elapsedRealtime() - startTime < TIMEOUT_PACKET) && (SystemClock.elapsedRealtime() - lastReceivedTime < TIMEOUT_IDLE))
		{
			if (mInStream.available() > 0)
			{
				lastReceivedTime = SystemClock.elapsedRealtime();
				dataByte = (byte) mInStream.read();

				if (dataByte == PacketResponse.EOT)
				{
					bs.reset();
					type = PacketResponse.PacketType.COMPLETE;
					return new PacketResponse(bs.toByteArray(), type);
				}
				else if (dataByte == PacketResponse.ACK)
				{
					bs.reset();
					type = PacketResponse.PacketType.ACKNOWLEDGE;
					return new PacketResponse(bs.toByteArray(), type);
				}
				else if (dataByte == PacketResponse.NAK)
				{
					bs.reset();
					type = PacketResponse.PacketType.NO_ACKNOWLEDGE;
					return new PacketResponse(bs.toByteArray(), type);
				}
				else if (dataByte == PacketResponse.NA)
				{
					bs.reset();
					type = PacketResponse.PacketType.NOT_APPLICABLE;
					return new PacketResponse(bs.toByteArray(), type);
				}
				else
				{
					if (!gotStart && (dataByte == PacketResponse.SOH))
					{
						gotStart = true;
						bs.reset();
					}
					else if (gotStart && (dataByte == PacketResponse.EOP))
					{
						type = PacketResponse.PacketType.DATA;
						return new PacketResponse(bs.toByteArray(), type);
					}
					else
					{
						if (gotStart)
						{
							bs.write(dataByte);
						}
					}
				}
			}
			else
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait and is reported as the same timeout exception.
					break;
				}
			}
		}

		throw new GaugeInterfaceException("readPacket timeout");
	}

	/**
	 * Collects bytes up to a newline, dropping carriage returns, and returns the line without
	 * terminator; each byte is decoded alone with the platform default charset.
	 */
	public String readln(int timeout) throws IOException
	{
		byte[] inputbuffer = new byte[1];
		String result = "";

		long startTime = SystemClock.elapsedRealtime();

		while (SystemClock.elapsedRealtime() - startTime < timeout)
		{
			if (mInStream.available() > 0)
			{
				mInStream.read(inputbuffer);
				if (inputbuffer[0] == '\n')
				{
					return result;
				}
				else
				{
					if ((inputbuffer[0] != '\r'))
					{
						result += new String(inputbuffer);
					}
				}
			}
			else
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}

		throw new GaugeInterfaceException("readln timeout");
	}

	/**
	 * Checks every 10 ms whether a byte is waiting, without consuming it; returns false on timeout
	 * or interrupt.
	 */
	public boolean waitForData(int timeout) throws IOException
	{
		long startTime = SystemClock.elapsedRealtime();

		while (SystemClock.elapsedRealtime() - startTime < timeout)
		{
			if (mInStream.available() > 0)
			{
				return true;
			}
			else
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Discards already buffered bytes so stale replies are not taken as the answer to the next
	 * command; stops at end of stream or on interrupt.
	 */
	private void flushInput() throws IOException
	{
		while (mInStream.available() > 0)
		{
			if (mInStream.read() == -1)
			{
				break;
			}

			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Each of two rounds sends '*' repeatedly for up to TIMEOUT_POLL, waiting 500 ms for a reply
	 * each time; the first reply is read as a frame. A silent round runs switchToReadingMode
	 * before the next, and two silent rounds throw.
	 */
	public GaugeConnectionDetails switchToBatchMode() throws IOException
	{
		GaugeConnectionDetails result = new GaugeConnectionDetails();
		PacketResponse response;

		flushInput();

		for (int j = 0; j < 2; j++)
		{
			long startTime = SystemClock.elapsedRealtime();

			while (SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL)
			{
				mOutStream.write('*');

				if (waitForData(500))
				{
					response = readPacket();

					result.setGaugeId(response.getItemString(5));
					// Item 6 equal to 'T', ignoring case, sets both flags; a missing item reads as
					// an empty string, leaving both false.
					result.setSupportsBatching(response.getItemString(6).compareToIgnoreCase("T") == 0 ? true : false);
					result.setSupportsLive(response.getItemString(6).compareToIgnoreCase("T") == 0 ? true : false);

					return result;
				}

			}

			switchToReadingMode();
		}

		throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
	}

	/**
	 * Sends EOS then EOC with 500 ms pauses before, between and after, then flushes input; an
	 * interrupt during a pause returns early, skipping the remaining steps.
	 */
	public void switchToReadingMode() throws IOException
	{
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			return;
		}

		mOutStream.write(PacketResponse.EOS);
		mOutStream.flush();

		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			return;
		}

		mOutStream.write(PacketResponse.EOC);
		mOutStream.flush();

		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			return;
		}

		flushInput();
	}

	/**
	 * GaugeInterfaceException from a non-ACK reply is not an IOException, so it passes through
	 * unchanged; only stream errors are rewrapped.
	 */
	public void requestBatchList()
	{
		try
		{
			sendPacketAndWait(COMMAND_REQUEST_BATCHES);
		}
		catch (IOException e)
		{
			throw new GaugeInterfaceException("requestBatchList IO error");
		}
	}

	/**
	 * A data frame fills result with the trimmed name from item 0 and the slot parsed from hex
	 * item 1; any other reply, such as EOT, returns false and ends the list. ACK is sent in both
	 * cases.
	 */
	public boolean readBatchItem(GaugeConnectionBatch result) throws IOException
	{
		PacketResponse response;	
		
		response = readPacket();
		
		if (response.getType() == PacketResponse.PacketType.DATA)
		{
			result.setName(response.getItemString(0).trim());

			result.setFileType(new ClimateBatchFile(""));
			result.setSlot(response.getItemInt32FromHex(1));
			
			mOutStream.write(PacketResponse.ACK);
			
			return true;
		}
		else
		{
			mOutStream.write(PacketResponse.ACK);
			return false;
		}		
	}

	/**
	 * Channel i's limits sit in items 3i+3 (high), 3i+4 (low) and 3i+5 (flags); for i = 2 these
	 * are items 9, 10 and 11. A channel is set only when those items exist with 8, 8 and 2
	 * characters; otherwise result keeps its existing limits.
	 */
	public void readBatchHeader(int slot, ClimateBatch result) throws IOException
	{
		boolean highEnabled;
		boolean lowEnabled;
		double highValue;
		double lowValue;

		PacketResponse response;

		sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(slot));

		response = readPacket();

		result.setHasDateTime(true);
		// Item 1 is the creation time in hex, converted with the same gauge epoch as reading
		// timestamps.
		result.setCreatedDate(PacketItemBuilder319Mk3.gaugeDateTimeToJavaDateTime(response.getItemUInt32FromHex(1)));

		for (int i = 0; i < 8; i++)
		{
			if (((i * 3) + 5 < response.getItemCount()) && (response.getItemString((i * 3) + 3).length() == 8) && (response.getItemString((i * 3) + 4).length() == 8) && (response.getItemString((i * 3) + 5).length() == 2))
			{
				highValue = response.getFloat((i * 3) + 3) / PacketItemBuilder319Mk3.READING_SCALER;
				lowValue = response.getFloat((i * 3) + 4) / PacketItemBuilder319Mk3.READING_SCALER;
				// Flag value 2 enables the high limit and 1 the low limit, so '03' enables both.
				highEnabled = (response.getItemInt32((i * 3) + 5) & 2) == 2;
				lowEnabled = (response.getItemInt32((i * 3) + 5) & 1) == 1;

				result.setLimitEnabled(i, Batch.BatchLimitTypes.HIGH_LIMIT, highEnabled);
				result.setLimitEnabled(i, Batch.BatchLimitTypes.LOW_LIMIT, lowEnabled);
				result.setLimitValue(i, Batch.BatchLimitTypes.HIGH_LIMIT, highValue);
				result.setLimitValue(i, Batch.BatchLimitTypes.LOW_LIMIT, lowValue);
			}
		}

		mOutStream.write(PacketResponse.ACK);
	}

	public void requestBatchReadings(int slot) throws IOException
	{
		sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(slot));
	}

	/**
	 * Turns each item of one data frame into a reading, marked included or gauge-excluded by row
	 * validity, then sends ACK; a non-data reply also gets ACK and returns false, ending the
	 * caller's loop. batch.getColumnCount() must not exceed GAUGE_BATCH_COLUMNS, or getValue
	 * throws.
	 */
	public boolean readReadingPacket(PacketItemBuilder319Mk3 pib, ClimateBatch batch) throws IOException
	{
		PacketResponse response = readPacket();

		if (response.getType() == PacketResponse.PacketType.DATA)
		{
			for (String item : response.getItemStrings())
			{
				if (pib.add(item) == true)
				{
					double[] values = new double[batch.getColumnCount()];

					for (int i = 0; i < batch.getColumnCount(); i++)
					{
						values[i] = pib.getValue(i);
					}

					int updated = (pib.isValid() ? NativeReading.READING_MASK_INCLUDED : NativeReading.READING_MASK_GAUGE_EXCLUDED);
					batch.addReading(pib.getTimeStamp(), values, updated, null);
				}
			}

			mOutStream.write(PacketResponse.ACK);

			return true;
		}
		else
		{
			mOutStream.write(PacketResponse.ACK);
			return false;
		}
	}

	/**
	 * Any reply other than a data frame throws. Every item overwrites result, so the last item's
	 * values and validity are returned; the method returns true whenever it does not throw.
	 */
	public boolean readReading(LiveReading results) throws IOException
	{
		boolean liveValueResult;
		PacketResponse response;
		
		liveValueResult = false;
		double[] result = new double[8];		
		PacketItemBuilder319Mk3 pib = new PacketItemBuilder319Mk3();

		mOutStream.write('?');

		response = readPacket();

		if (response.getType() != PacketResponse.PacketType.DATA) throw new GaugeInterfaceException("readReading invalid gauge response");

		for (String item : response.getItemStrings())
		{
			// Live items have no timestamp header, so pad them to the batch item layout
			if (pib.add("FFFFFFFFFF" + item))
			{
				for (int i = 0; i < 8; i++)
				{
					result[i] = pib.getValue(i);
					liveValueResult = pib.isValid();
				}
			}
		}

		results.setIsValid(liveValueResult);
		results.setValues(result);
		
		return true;
	}
}
