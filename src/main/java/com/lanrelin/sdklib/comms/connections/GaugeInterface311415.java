package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class GaugeInterface311415
{
	/* Interval values are in ms */
	private static final int TIMEOUT_PACKET = 10000;
	private static final int TIMEOUT_IDLE = 1000;
	private static final int TIMEOUT_POLL = 3000;

	private static final String COMMAND_REQUEST_SETTING = "U";
	private static final int SETTING_SERIAL_NUMBER = 4;

	private InputStream mInStream;
	private OutputStream mOutStream;

    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

	public GaugeInterface311415(InputStream InStream, OutputStream OutStream)
	{
		// Set up decimal formatter (used to process readings and other values coming from gauges).
		// These are fixed in the correct format for now
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');
		mDf.setDecimalFormatSymbols(mDfSymbols);

		mInStream = InStream;
		mOutStream = OutStream;
	}

	/**
	 * Frames items as SOH, item, MDLM, item, ..., EOP. For example, ("U", "4") sends 01 'U' 1C '4'
	 * 17. The frame is built first so it reaches the stream in one write.
	 */
	public void sendPacket(String... Items) throws IOException
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();

		/* Write the start of header character */
		buff.write(PacketResponse.SOH);

		/* Write each item preceded by the item separator (MDLM) character */
		for (int i = 0; i < Items.length; i++)
		{
			if (i != 0)
			{
				buff.write(PacketResponse.MDLM);
			}

			/* Write packet items as ASCII strings */
			buff.write(Items[i].getBytes("US-ASCII"));
		}

		/* Write the end of packet character */
		buff.write(PacketResponse.EOP);

		/* Now write the packet itself to the gauge interface */
		mOutStream.write(buff.toByteArray());
		mOutStream.flush();
	}

	public void sendPacketAndWait(String... Items) throws IOException
	{
		sendPacket(Items);

		/* The gauge should send ACK to confirm, wait for it */
		if (readPacket().getType() != PacketResponse.PacketType.ACKNOWLEDGE)
		{
			throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
		}
	}

	private PacketResponse readPacket() throws IOException
	{
		/* Store when we started waiting for a packet, if we don't get it in the time allowed we'll
		 * time out */
		long packetTimeStamp = SystemClock.elapsedRealtime();

		/* Store when we last saw a character, if we've had a gap in communication of the ms time period set in
		 * TIMEOUT_IDLE, then we'll abort */
		long lastReceiveTimeStamp = SystemClock.elapsedRealtime();

		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		byte readByte;

		/* Set packet type to DATA and reset its contents to start a new packet. The DATA type is
		 * actually a non-terminated data packet as apposed to the other terminated types, and hence
		 * why it is default */
		PacketResponse.PacketType packetType = PacketResponse.PacketType.DATA;
		boolean startedPacket = false;

		// The packet must finish within 10 s overall, with no gap over 1 s between bytes. The idle
		// timer starts on entry, so a gauge that sends nothing for 1 s times out even though the
		// 10 s limit has not passed.
		while ((SystemClock.elapsedRealtime() - packetTimeStamp < TIMEOUT_PACKET)
				&& (SystemClock.elapsedRealtime() - lastReceiveTimeStamp < TIMEOUT_IDLE))
		{
			if (mInStream.available() > 0)
			{
				/* We've received a new character, update our timestamp to indicate we are still receiving */
				lastReceiveTimeStamp = SystemClock.elapsedRealtime();

				/* Read next data byte from the gauge */
				readByte = (byte)mInStream.read();

				/* Has the gauge replied with a flow control message? */
				if (readByte == PacketResponse.EOT)
				{
					buff.reset();
					packetType = PacketResponse.PacketType.COMPLETE;
					return new PacketResponse(buff.toByteArray(), packetType);
				}
				if (readByte == PacketResponse.ACK)
				{
					buff.reset();
					packetType = PacketResponse.PacketType.ACKNOWLEDGE;
					return new PacketResponse(buff.toByteArray(), packetType);
				}

				if (readByte == PacketResponse.NAK)
				{
					buff.reset();
					packetType = PacketResponse.PacketType.NO_ACKNOWLEDGE;
					return new PacketResponse(buff.toByteArray(), packetType);
				}
				if (readByte == PacketResponse.NA)
				{
					buff.reset();
					packetType = PacketResponse.PacketType.NOT_APPLICABLE;
					return new PacketResponse(buff.toByteArray(), packetType);
				}

				/* Check if this is a start of header character telling us we're beginning a new packet */
				if ((!startedPacket) && (readByte == PacketResponse.SOH))
				{
					buff.reset();
					startedPacket = true;
					continue;
				}

				/* Check if this is an end of packet character telling us that we've finished one packet */

				if (startedPacket && (readByte == PacketResponse.EOP))
				{
					packetType = PacketResponse.PacketType.DATA;
					return new PacketResponse(buff.toByteArray(), packetType);
				}

				/* Otherwise copy the current character into the current packet */
				if (startedPacket)
				{
					buff.write(readByte);
				}
			}
			else
			{
				/* Sleep a little here, otherwise we'll spin poll it and it'll waste too much CPU time.
				 * We don't want to sleep with a sleep(0) as then it won't yield and therefore it'll
				 * still spin waste a lot of CPU time! 1ms is a good shout for speed */
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					// Catching the interrupt clears the thread's interrupted flag, and the caller
					// then sees a timeout exception instead.
					break;
				}
			}
		}

		/* If we get here something has gone wrong and we should raise an exception */
		throw new GaugeInterfaceException("readPacket timeout");
	}

	/* Read line of text from gauge interface */
	public String readln(int Timeout) throws IOException
	{
		long Timer = SystemClock.elapsedRealtime();
		byte[] buffer = new byte[1];
		String line = "";

		while (SystemClock.elapsedRealtime() - Timer < Timeout)
		{
			/* Check to see if there's incoming data */
			if (mInStream.available() > 0)
			{
				/* If data is coming, read next byte */
				mInStream.read(buffer);
				// The LF ends the line and is not included. CRs are dropped wherever they appear.
				// The timeout covers the whole line, not the gap between bytes.
				if (buffer[0] == (byte)0x0A)
				{
					/* explicit return here if we get a newline character */
					return line;
				}
				else if (buffer[0] == (byte)0x0D)
				{
					/* ignore carriage return characters */
					continue;
				}
				else
				{
					/* append other characters to string buffer */
					line = line + MiscUtil.asciiBytesToString(buffer);
				}
			}
			else
			{
				try
				{
					/* Sleep a little here, otherwise we'll spin poll it and it'll waste too much CPU time.
					We don't want to sleep with a sleep(0) as then it won't yield and therefore it'll
					still spin waste a lot of CPU time! 10ms is a good shout for speed */
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		/* If we get here something has gone wrong and we should raise an exception */
		throw new GaugeInterfaceException("readln timeout");
	}

	/* Waits for data to become available.  Returns true if data arrives within time */
	public boolean waitForData(int Timeout) throws IOException
	{
		/* Store timestamp */
		long timeStamp = SystemClock.elapsedRealtime();

		// This only checks for data and never consumes it, so the next read still sees the first
		// byte.
		while (SystemClock.elapsedRealtime() - timeStamp < Timeout)
		{
			/* Check for available data, return true if data is present */
			if (mInStream.available() > 0)
			{
				return true;
			}
			else
			{
				try
				{
					/* Sleep a little here, otherwise we'll spin poll it and it'll waste too much CPU time.
					We don't want to sleep with a sleep(0) as then it won't yield and therefore it'll
					still spin waste a lot of CPU time! 10ms is a good shout for speed */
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

	/* Clears the input data buffer */
	private void flushInput() throws IOException
	{
		/* Whilst we have data, read it to clear the buffer */
		while (mInStream.available() > 0)
		{
			// This drains only what is already buffered. The 1 ms sleep per byte means 100 bytes
			// take at least 100 ms.
			if (mInStream.read() == -1) break;
			
			try
			{
				/* Sleep a little here, otherwise we'll spin poll it and it'll waste too much CPU time.
				We don't want to sleep with a sleep(0) as then it won't yield and therefore it'll
				still spin waste a lot of CPU time! 1ms is a good shout for speed */
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	public GaugeConnectionDetails switchToBatchMode() throws IOException
	{
		/* Create a return value for the connection and batch support details */
		GaugeConnectionDetails details = new GaugeConnectionDetails();

		/* Flush input to ensure buffer is clear */
		flushInput();

		/* We're going to try to switch modes twice */
		int deviceReady = 0;
		// There are at most two rounds of 3 s. In each round a '*' is followed by up to 500 ms of
		// waiting, so about six are sent. switchToReadingMode runs after every failed round,
		// including the last one before the exception.
		while (deviceReady < 2)
		{
			long Timer = SystemClock.elapsedRealtime();

			/* Send asterisk ('*') characters for up to 3 seconds */
			while (SystemClock.elapsedRealtime() - Timer < 3000)
			{
				mOutStream.write(42);

				/* Whilst we transmit wait for data, if data is received then continue */
				if (waitForData(500))
				{
					// The first packet only shows that the gauge answered, and its contents are
					// discarded. Setting 4 (SETTING_SERIAL_NUMBER) is then requested as the gauge
					// ID.
					readPacket();

					/* The gauge has responded, set details */
					details.setGaugeId(MiscUtil.getASCIIString(MiscUtil.getDecodedBytes(readSetting(4))));
					details.setSupportsBatching(false);
					details.setSupportsLive(true);

					return details;
				}
			}

			/* If we get here, we haven't got a response, reset the gauge to reading mode and try again */
			deviceReady += 1;
			switchToReadingMode();
		}

		/* If we get here we couldn't switch to batch mode */
		throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
	}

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
		// 16 and 27 are the same values as PacketResponse.EOS (0x10) and EOC (0x1B). Each is
		// surrounded by 500 ms pauses, so this takes at least 1.5 s. An interrupt returns early
		// and skips the flush.
		mOutStream.write(16);
		mOutStream.flush();
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			return;
		}
		mOutStream.write(27);
		mOutStream.flush();
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			return;
		}

		/* Flush input to ensure buffer is clear */
		flushInput();
	}

	public boolean readReading(int Timeout, LiveReading reading) throws IOException
	{
		String sLine;
		int iLength;

		/* We're not likely to see a gauge reading until we get new data, so check if there is any */
		if (mInStream.available() == 0) return false;

		/* Try to read a line within the timeout otherwise return false */
		try
		{
			sLine = readln(Timeout);
		}
		catch (GaugeInterfaceException  e)
		{
			return false;
		}

		/* Send ACK character to tell the gauge we've received the reading */
		mOutStream.write('O');

		iLength = sLine.length();
		String sUnitDesignation;
		BaseUnit unit;

		// A reading line uses fixed columns: value in 0-7, unit in 9-12, side in 14-15 and a type
		// marker at 19. "MIL" and "THOU" both map to ThouUnit.
		sUnitDesignation = MiscUtil.safeSubString(sLine, 9, 4).toString().trim().toUpperCase();

		if (sUnitDesignation.compareTo("UM") == 0)
		{
			unit = new MicronUnit();
		}
		else if (sUnitDesignation.compareTo("MM") == 0)
		{
			unit = new MillimetreUnit();
		}
		else if (sUnitDesignation.compareTo("MIL") == 0)
		{
			unit = new ThouUnit();
		}
		else if (sUnitDesignation.compareTo("THOU") == 0)
		{
			unit = new ThouUnit();
		}
		else if (sUnitDesignation.compareTo("INCH") == 0)
		{
			unit = new InchUnit();
		}
		else
		{
			return false;
		}

		/* Try to parse the value from the data, error is there is one */
		try
		{
			// The '.' separator is fixed in the constructor, so "12.5" parses the same under any
			// device locale. Text with no leading number raises ParseException, and the method
			// returns false.
			reading.setValue(mDf.parse(MiscUtil.safeSubString(sLine, 0, 8).toLowerCase().trim()).doubleValue());
		}
		catch (NumberFormatException | ParseException e)
		{
			return false;
		}

		reading.setUnit(unit);
		reading.setSide(MiscUtil.safeSubString(sLine, 14, 2).toString().trim());

		LiveReadingTypes311415 readingType = LiveReadingTypes311415.Normal;

		// Lines of 20 characters or fewer have no type marker and stay Normal.
		if (iLength > 19)
		{
			char b = sLine.charAt(19);

			switch (b)
			{
				case 0x87:
					readingType = LiveReadingTypes311415.ScanLive;
					break;

				case 0x84:
					readingType = LiveReadingTypes311415.ScanMinimum;
					break;

				case 0xA4:
					readingType = LiveReadingTypes311415.ScanMean;
					break;

				case 0x93:
					readingType = LiveReadingTypes311415.ScanMaximum;
					break;

				default: break;
			}
		}

		reading.setReadingType(readingType);

		return true;
	}

	/**
	 * Two-step exchange: the request must be ACKed, and then a separate DATA packet carries the
	 * value in item 0.
	 */
	private String readSetting(int number) throws IOException
	{
		/* Send request information for setting */
		sendPacketAndWait(COMMAND_REQUEST_SETTING, Integer.toString(number));

		/* Read the response from the gauge and check it is the type of response we expect */
		PacketResponse response = readPacket();

		/* Check the gauge has responded correctly */
		if (!(response.getType() == PacketResponse.PacketType.DATA))
		{
			throw new GaugeInterfaceException("readSetting invalid response");
		}

		/* Return the queried setting, it will be contained in the first item */
		return response.getItemString(0);
	}

	/**
	 * Holds a received packet with SOH and EOP stripped. Flow-control replies always carry an
	 * empty data array.
	 */
	private static class PacketResponse
	{
		public PacketResponse(byte[] Data, PacketType Type)
		{
			mData = Data;
			mType = Type;
		}

		private byte[] mData;
		private PacketType mType;

		public static final byte SOH = 0x01;
		public static final byte MDLM = 0x1C;
		public static final byte EOP = 0x17;
		public static final byte EOS = 0x10;
		public static final byte EOC = 0x1B;
		public static final byte EOT = 0x14;

		public static final byte ACK = 0x06;
		public static final byte NA = 0x07;
		public static final byte NAK = 0x15;

		public PacketType getType()
		{
			return mType;
		}

		public enum PacketType
		{
			DATA, /* non-terminated, therefore default */
			COMPLETE,
			ACKNOWLEDGE,
			NO_ACKNOWLEDGE,
			NOT_APPLICABLE
		}

		/* Returns the next delimiter in the packet receive buffer
		start is the position in the buffer to start the search
		returns -1 if delimiter not found before end of buffer */
		public int getNextDelim(int start)
		{
			// Returns -1 when start is at or past the end.
			for (int i = start; i<mData.length; i++)
			{
				if (mData[i] == PacketResponse.MDLM) return i;
			}

			return -1;
		}

		/**
		 * Items are split on MDLM. For example, with data "AB", 1C, "CD", item 1 is "CD", item 2
		 * is an empty array, and item 0 of empty data is also empty.
		 */
		public byte[] getItemBytes(int Item)
		{
			int pos = 0; /* position in buffer incase we need to extract a reading */
			int itemCount = 0;
			int nextDelim;

			while (true)
			{
				nextDelim = getNextDelim(pos);

				if (nextDelim != -1)
				{
					if (itemCount == Item)
					{
						/* We've got the correct item, copy data and exit */
						byte[] buff = new byte[nextDelim - pos];
						for (int i = 0; i < (nextDelim - pos); i++)
						{
							buff[i] = mData[pos + i];
						}

						return buff;
					}
					else
					{
						/* Move iterator forward, incase the item isn't here */
						pos = nextDelim + 1;
					}
				}
				else if (itemCount == Item)
				{
					/* We're at the buffer end, so copy item into a results buffer */
					byte[] buff = new byte[mData.length - pos];
					for (int i = 0; i<(mData.length - pos); i++)
					{
						buff[i] = mData[pos + i];
					}
					return buff;
				}
				else
				{
					/* End of buffer, we didn't get the item. Return empty byte array */
					return new byte[0];
				}

				itemCount++;
			}
		}

		public String getItemString(int Item)
		{
			try
			{
				return new String(getItemBytes(Item), "US-ASCII");
			}
			catch (UnsupportedEncodingException e)
			{
				return "";
			}
		}
	}

	/**
	 * Filled in by readReading. The fields are only written once the unit and value have both been
	 * accepted.
	 */
	public static class LiveReading
	{
		private double mValue;
		private BaseUnit mUnit;
		private String mSide;
		private LiveReadingTypes311415 mReadingType;

		public double getValue()
		{
			return mValue;
		}

		public void setValue(double value)
		{
			mValue = value;
		}

		public BaseUnit getUnit()
		{
			return mUnit;
		}

		public void setUnit(BaseUnit unit)
		{
			mUnit = unit;
		}

		public String getSide()
		{
			return mSide;
		}

		public void setSide(String side)
		{
			mSide = side;
		}

		public LiveReadingTypes311415 getReadingType()
		{
			return mReadingType;
		}

		public void setReadingType(LiveReadingTypes311415 readingType)
		{
			mReadingType = readingType;
		}
	}

	public enum LiveReadingTypes311415
	{
		Normal,
		ScanLive,
		ScanMaximum,
		ScanMinimum,
		ScanMean
	}



	/**
	 * Items are fed in one at a time. add returns true when a complete record has been decoded
	 * into the fields. An item that is not 18 characters, or has an unknown flag, makes add throw.
	 */
	public static class PacketItemBuilder311415
	{
		private static final int ITEM_FLAG_CAL_0 = (0x80 | 0x01);
		private static final int ITEM_FLAG_CAL_1 = (0x80 | 0x02);
		private static final int ITEM_FLAG_SNA = (0x80 | 0x03);
		private static final int ITEM_FLAG_SNB = (0x80 | 0x04);

		private static final int ITEM_FLASH_DATE = 0x80;

		private static final long MK4DateDelta = 1262304000L;

		public static Date gaugeDateTimeToJavaDateTime(long gaugeDateTime)
		{
			long realDate;

			/* Add the offset of the gauge epoch and then multiply by 1000,
		   because Java uses milliseconds since 1970, not seconds. */
			realDate = (gaugeDateTime + MK4DateDelta) * 1000;

			return new Date(realDate);
		}

		private double mValue;
		private Date mTimeStamp;
		private int mSide;
		private boolean mCancelled;
		private int mLastReadingRow = -1;
		private String mProbeSerial = "";
		private PacketItemTypes mPacketItemType;

		private ArrayList<String> mItems;

		public PacketItemBuilder311415()
		{
			/* Set up our item collection */
			mItems = new ArrayList<>();
		}

		public boolean add(String item)
		{
			mItems.add(item);

			return processItems();
		}

		private Date getItemDate(int item)
		{
			return gaugeDateTimeToJavaDateTime(getLongWord(MiscUtil.safeSubString(mItems.get(item), 2, 8)));
		}

		private double getItemReading(int item)
		{
			/* Create byte buffer */
			byte[] byteBuf = new byte[4];

			/* Reading is a 32 bit float stored as hex pairs */
			for (int i = 0; i < 4; i++)
			{
				// Characters 10 to 17 hold four hex pairs of a little-endian IEEE float. For
				// example, "0000803F" decodes to 1.0.
				byteBuf[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 10 + (i * 2), 2), 16);
			}

			/* Create byte buffer and insert value bytes */
			ByteBuffer iBuff = ByteBuffer.allocate(4);
			iBuff.order(ByteOrder.LITTLE_ENDIAN);
			iBuff.put(byteBuf);

			return iBuff.getFloat(0);
		}

		/**
		 * Big-endian and held in a long, so the result is always from 0 to 4294967295 and never
		 * negative.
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

		private long getLongWord(String item)
		{
			/* Create byte buffer */
			byte[] byteBuf = new byte[4];

			/* Value is 32 bit, stored as little endian hex pairs */
			for (int i = 0; i < 4; i++)
			{
				// Hex pairs are reversed into big-endian order. For example, "78563412" becomes
				// bytes 12 34 56 78, which is 0x12345678 = 305419896.
				byteBuf[3-i] = (byte)Integer.parseInt(MiscUtil.safeSubString(item, (i * 2), 2), 16);
			}

			/* Create long and insert value bytes */
			return unsignedIntToLong(byteBuf);
		}

		/**
		 * Returns 0 for side A and 1 for side B. Any item that is not 18 characters is side B.
		 */
		private byte getReadingSide(int item)
		{
			/* Side is stored in flag bit 0x20, items of any other length are always side B */
			if (mItems.get(item).length() == 18)
			{
				if ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x20) == 0)
				{
					/* Side is A if bit 6 is set to 0 */
					return 0;
				}
				else
				{
					return 1;
				}
			}
			else
			{
				return 1;
			}
		}

		private PacketGaugeItemTypes getReadingType(int item)
		{
			// An 18-character item holds a flag byte in chars 0-1, a date in 2-9 and a value in
			// 10-17.
			if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_CAL_0))
			{
				/* Side A Calibration entry */
				return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
			}
			if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_CAL_1))
			{
				/* Side B calibration entry */
				return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
			}
			if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_SNA))
			{
				/* Serial number part 1 */
				return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
			}
			if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_SNB))
			{
				/* Serial number part 2 */
				return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
			}
			if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLASH_DATE))
			{
				/* Flash date entry */
				return PacketGaugeItemTypes.TIME_STAMP;
			}
			if ((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x80) == 0))
			{
				/* Reading */
				return PacketGaugeItemTypes.VALUE;
			}
			// This test must stay after the exact-match and VALUE tests. A flag such as 0x87
			// passes both the 0x85 and 0x86 masks, so it is classed as a scan minimum only because
			// this test runs first.
			if ((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x85) == 0x85))
			{
				/* Scan mode minimum */
				return PacketGaugeItemTypes.SCAN_MODE_MINIMUM;
			}
			if ((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x86) == 0x86))
			{
				/* Scan mode maximum */
				return PacketGaugeItemTypes.SCAN_MODE_MAXIMUM;
			}

			throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(item), 0, 2)));
		}

		private boolean isItemCanceled(int item)
		{
			// An 18-character item counts as cancelled when bit 0x40 of its flag byte is clear.
			// Items of any other length are never cancelled.
			return ((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x40) == 0));
		}

		private boolean processItems()
		{
			if (mItems.size() > 0)
			{
				switch (getReadingType(mItems.size() - 1))
				{
					case VALUE:

						mTimeStamp = getItemDate(mItems.size() - 1);

						/* Extract the float value */
						mValue = getItemReading(mItems.size() - 1);

						mCancelled = isItemCanceled(mItems.size() - 1);

						mSide = getReadingSide(mItems.size() - 1);

						mPacketItemType = PacketItemTypes.VALUE;

						mItems.clear();

						return true;

					// TIME_STAMP and PROBE_SERIAL_PART_0 return false without clearing, so the
					// item stays queued for the item that follows it.
					case TIME_STAMP:

						break;

					case CALIBRATION_SIDE_0:

						mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_0;

						mItems.clear();

						return true;

					case CALIBRATION_SIDE_1:

						mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_1;

						mItems.clear();

						return true;

					case PROBE_SERIAL_PART_0:

						break;

					// A serial number is built only when exactly the PART_0 item and this item are
					// queued. Any other count, for example a TIME_STAMP left over in the list,
					// gives an empty serial.
					case PROBE_SERIAL_PART_1:

						/* Check if we have two entries for SN to compile */
						if (mItems.size() == 2)
						{
							/* Two hex encoded characters come from the first item, the remaining 5 characters from the second item */
							char c1 = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16);
							char c2 = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16);
							// Item 0 gives two characters from hex pairs at positions 14 and 16,
							// and item 1 gives five plain characters from position 10. For
							// example, "41" and "42" followed by "12345" give "AB12345".
							mProbeSerial = Character.toString(c1) + Character.toString(c2) + MiscUtil.safeSubString(mItems.get(1), 10, 5);
						}
						else
						{
							mProbeSerial = "";
						}

						mPacketItemType = PacketItemTypes.PROBE_SERIAL;

						mItems.clear();

						return true;

					case SCAN_MODE_MINIMUM:

						mValue = getItemReading(mItems.size() - 1);

						mPacketItemType = PacketItemTypes.SCAN_MODE_MINIMUM;

						mItems.clear();

						return true;

					case SCAN_MODE_MAXIMUM:

						mValue = getItemReading(mItems.size() - 1);

						mPacketItemType = PacketItemTypes.SCAN_MODE_MAXIMUM;

						mItems.clear();

						return true;
				}
			}

			return false;
		}

		public double getValue()
		{
			return mValue;
		}

		public void setValue(double value)
		{
			mValue = value;
		}

		public Date getTimeStamp()
		{
			return mTimeStamp;
		}

		public void setTimeStamp(Date timeStamp)
		{
			mTimeStamp = timeStamp;
		}

		public int getSide()
		{
			return mSide;
		}

		public void setSide(int side)
		{
			mSide = side;
		}

		public String getProbeSerial()
		{
			return mProbeSerial;
		}

		public void setProbeSerial(String probeSerial)
		{
			mProbeSerial = probeSerial;
		}

		public PacketItemTypes getPacketItemType()
		{
			return mPacketItemType;
		}

		public void setPacketItemType(PacketItemTypes packetItemType)
		{
			mPacketItemType = packetItemType;
		}

		public boolean isCancelled()
		{
			return mCancelled;
		}

		public void setCanceled(boolean cancelled)
		{
			mCancelled = cancelled;
		}

		public int getLastReadingRow()
		{
			return mLastReadingRow;
		}

		public void setLastReadingRow(int lastReadingRow)
		{
			mLastReadingRow = lastReadingRow;
		}

		public enum PacketItemTypes
		{
			VALUE,
			CALIBRATION_SIDE_0,
			CALIBRATION_SIDE_1,
			PROBE_SERIAL,
			SCAN_MODE_MINIMUM,
			SCAN_MODE_MAXIMUM
		}

		public enum PacketGaugeItemTypes
		{
			VALUE,
			TIME_STAMP,
			CALIBRATION_SIDE_0,
			CALIBRATION_SIDE_1,
			PROBE_SERIAL_PART_0,
			PROBE_SERIAL_PART_1,
			SCAN_MODE_MINIMUM,
			SCAN_MODE_MAXIMUM
		}

		public enum BatchTypes
		{
			NORMAL,
			COUNTED_AVERAGE,
			IMO_PSPC
		}
	}
}
