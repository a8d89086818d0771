package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;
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

/**
 * This class handles all of the low level communications between the SDK and a
 * 456 MK3
 * 
 * @hide
 */
public class GaugeInterface456MK3 {

	public GaugeInterface456MK3(InputStream inStream, OutputStream outStream) {
		super();

		// These symbols are fixed so that gauge numbers parse the same on every locale.
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');

		mDf.setDecimalFormatSymbols(mDfSymbols);

		mInStream = inStream;
		mOutStream = outStream;

	}

	/**
	 * Sends a packet to the gauge using an array of strings as the packet
	 * items.
	 * 
	 * @param items
	 *            Array of items to send
	 * @throws IOException
	 */
	public void sendPacket(String... items) throws IOException {
		// The frame is SOH, then the items separated by MDLM, then EOP. With no items only SOH and
		// EOP are sent.
		ByteArrayOutputStream builder = new ByteArrayOutputStream();

		builder.write(PacketResponse.SOH);

		for (int i = 0; i < items.length; i++) {
			if (i != 0) {
				builder.write(PacketResponse.MDLM);
			}
			String item = items[i];
			// Characters outside US-ASCII are encoded as '?'.
			builder.write(item.getBytes("US-ASCII"));
		}

		builder.write(PacketResponse.EOP);

		mOutStream.write(builder.toByteArray());
		mOutStream.flush();

	}

	/**
	 * Sends something to a gauge and waits for an Acknowledge response
	 * 
	 * @param items
	 *            Items to send
	 * @throws IOException
	 */
	public void sendPacketAndWait(String... items) throws IOException {
		sendPacket(items);

		// Any reply other than a bare ACK, including NAK and N/A, is treated as a failure.
		PacketResponse resp = readPacket();
		if (resp.getType() != PacketResponse.PacketType.ACKNOWLEDGE) {

			// Unexpected response

			throw new GaugeInterfaceException(
					"sendPacketAndWait invalid gauge response");
		}

	}

	/**
	 * Reads a packet from the gauge
	 * 
	 * @return The packet response
	 * @throws IOException
	 */
	private PacketResponse readPacket() throws IOException {
		long startTime = SystemClock.elapsedRealtime();
		long lastReadTime = SystemClock.elapsedRealtime();

		ByteArrayOutputStream builder = new ByteArrayOutputStream();
		boolean genuineStart = false;
		PacketResponse.PacketType returnType = PacketResponse.PacketType.DATA;

		// The read fails after 10000 ms in total, or after 1000 ms with no new byte, whichever
		// comes first. The idle clock restarts on every byte received.
		while (((SystemClock.elapsedRealtime() - startTime) < TIMEOUT_PACKET)
				&& ((SystemClock.elapsedRealtime() - lastReadTime) < TIMEOUT_IDLE)) {
			if (mInStream.available() > 0) {
				lastReadTime = SystemClock.elapsedRealtime();
				byte byteRead = (byte) mInStream.read();

				// The four single-byte replies are checked before the framing bytes, so any of
				// them ends the read at once, even in the middle of a packet, and the partial data
				// is dropped. A DATA payload therefore cannot contain any of these byte values.
				if (byteRead == PacketResponse.EOT) {

					// Reset builder - we're sending a response
					builder.reset();
					return new PacketResponse(builder.toByteArray(),
							PacketResponse.PacketType.COMPLETE);

				} else if (byteRead == PacketResponse.ACK) {

					// Reset builder - we're sending a response
					builder.reset();
					return new PacketResponse(builder.toByteArray(),
							PacketResponse.PacketType.ACKNOWLEDGE);

				} else if (byteRead == PacketResponse.NAK) {

					// Reset builder - we're sending a response
					builder.reset();
					return new PacketResponse(builder.toByteArray(),
							PacketResponse.PacketType.NO_ACKNOWLEDGE);

				} else if (byteRead == PacketResponse.NA) {

					// Reset builder - we're sending an N/A response
					builder.reset();
					return new PacketResponse(builder.toByteArray(),
							PacketResponse.PacketType.NOT_APPLICABLE);

				} else if (!genuineStart && (byteRead == PacketResponse.SOH)) {
					// Bytes before the first SOH are discarded. Once a packet has started, a
					// further SOH is not matched here and is stored as ordinary data.
					builder.reset();
					genuineStart = true;
				}

				else if (genuineStart && byteRead == PacketResponse.EOP) {
					return new PacketResponse(builder.toByteArray(),
							PacketResponse.PacketType.DATA);
				} else {
					if (genuineStart) {
						builder.write(byteRead);
					}
				}
			}

			else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt leaves the loop and is reported as a timeout. The interrupt
					// flag is not restored.
					break;
				}
			}
		}

		// We've timed out

		throw new GaugeInterfaceException("readPacket timeout");

	}

	/**
	 * Reads a line of text from the gauge. Used for reading live data from 456 MK3
	 * 
	 * @param msTimeout
	 * @return The line read, without line terminators
	 * @throws IOException
	 */
	public String readln(int msTimeout) throws IOException {
		// LF ends the line and CR is dropped. Each byte is decoded on its own with the platform
		// charset.
		long startTime = SystemClock.elapsedRealtime();
		String buffer = "";

		byte[] ch = new byte[1];

		while (((SystemClock.elapsedRealtime() - startTime) < msTimeout)) {
			if (mInStream.available() > 0) {
				mInStream.read(ch);

				if (ch[0] == 10) {
					return buffer;
				} else if (ch[0] == 13) {
					// ignore (don't add)
				} else {
					buffer = buffer + new String(ch);
				}
			}

			else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		// We've timed out
		throw new GaugeInterfaceException("readln timeout");
	}

	/**
	 * Waits for data to become available within the specified timeout
	 * 
	 * @param msTimeout
	 * @return True if data received
	 * @throws IOException
	 */
	public boolean waitForData(int msTimeout) throws IOException {
		long startTime = SystemClock.elapsedRealtime();

		// No data is consumed here. Returns false on timeout or interrupt.
		while (((SystemClock.elapsedRealtime() - startTime) < msTimeout)) {
			if (mInStream.available() > 0) {
				return true;
			}

			else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Removes all incoming data from the input stream
	 * 
	 * @throws IOException
	 */
	private void flushInput() throws IOException {
		// This only drains bytes already available. It pauses 1 ms per byte, so a large backlog
		// takes a while.
		while (mInStream.available() > 0) {
			if (mInStream.read() == -1) {
				break;
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}

	}

	/**
	 * Switches the gauge to batch mode to enable it to receive commands such as
	 * requesting a batch list and download specific batches.
	 * @return The connection details of the gauge
	 * @throws IOException
	 */
	public GaugeConnectionDetails switchToBatchMode() throws IOException {
		GaugeConnectionDetails connectionDetails = new GaugeConnectionDetails();

		flushInput();

		// Two rounds are made. Each round writes '*' (42) about every 500 ms for up to 3000 ms,
		// then sends the reset sequence before the next round.
		for (int x = 0; x < 2; x++) {
			long startTime = SystemClock.elapsedRealtime();

			while (((SystemClock.elapsedRealtime() - startTime) < TIMEOUT_POLL)) {
				mOutStream.write(42);

				if (waitForData(500)) {
					PacketResponse resp = readPacket();
					// Whatever packet comes first is taken as the reply. A missing item 5 gives an
					// empty gauge ID.
					connectionDetails.setGaugeId(resp.getItemString(5));
					connectionDetails.setSupportsBatching(true);
					connectionDetails.setSupportsLive(true);

					return connectionDetails;
				}
			}

			//
			// No response...maybe the gauge is in the wrong state...use reset
			// sequence
			//

			switchToReadingMode();
		}

		throw new GaugeInterfaceException("switchToBatchMode no response from gauge");

	}

	/**
	 * Takes the gauge out of batch mode (if it is in it) back into reading mode
	 * @throws IOException
	 */
	public void switchToReadingMode() throws IOException {
		// An interrupt during any pause returns at once, leaving the rest of the sequence unsent.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return;
		}

		mOutStream.write(PacketResponse.EOS);
		mOutStream.flush();

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return;
		}

		mOutStream.write(PacketResponse.EOC);
		mOutStream.flush();

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return;
		}

		flushInput();

	}

	/**
	 * This sends a request for the list of batches stored by the 456 MK3 gauge
	 * This is an asynchronous call and must be followed by at least one call
	 * to readBatchItem
	 */
	public void requestBatchList() {
		try {
			// IOException is wrapped as GaugeInterfaceException with no cause attached.
			sendPacketAndWait(COMMAND_REQUEST_BATCHES);
		} catch (IOException e) {
			throw new GaugeInterfaceException("requestBatchList IO error");
		}
	}

	/**
	 * Reads a single reading from the gauge (if there is one waiting) in live
	 * mode
	 * @param msTimeout
	 * @param reading
	 * @return True if a valid reading was read
	 * @throws IOException
	 */
	public boolean readReading(int msTimeout, LiveReading reading)
			throws IOException {
		//
		// If no data available, return immediately
		//

		if (mInStream.available() == 0) {
			return false;
		}

		String liveReadingItem;

		try {
			// msTimeout only applies once at least one byte is waiting. With nothing waiting the
			// method has already returned false.
			liveReadingItem = readln(msTimeout);
		} catch (GaugeInterfaceException ex) {
			return false;
		}

		// 0x4F is sent for every line read, even if the parsing below then fails.
		mOutStream.write(0x4F);

		BaseUnit unit;
		// The live line has fixed columns: value in 0-7, unit in 9-12 and side in 14-15. Both MIL
		// and THOU map to thou.
		String unitStr = MiscUtil.safeSubString(liveReadingItem, 9, 4).toString()
				.trim().toUpperCase();
		if (unitStr.compareTo("UM") == 0) {
			unit = new MicronUnit();
		} else if (unitStr.compareTo("MM") == 0) {
			unit = new MillimetreUnit();
		} else if (unitStr.compareTo("MIL") == 0) {
			unit = new ThouUnit();
		} else if (unitStr.compareTo("THOU") == 0) {
			unit = new ThouUnit();
		} else if (unitStr.compareTo("INCH") == 0) {
			unit = new InchUnit();
		} else {
			return false;
		}

		// Reading value

		try {
			// This is parsed with mDf, so '.' is the decimal separator whatever the device locale.
			// Text with no leading number throws ParseException.
			String val = MiscUtil.safeSubString(liveReadingItem, 0, 8).toLowerCase().trim();
			reading.setValue(mDf.parse(val).doubleValue());
		} catch (NumberFormatException | ParseException ex) {
			return false;
		}
		reading.setUnit(unit);

		//
		// Extract side string
		//

		reading.setSide(MiscUtil.safeSubString(liveReadingItem, 14, 2).toString().trim());

		return true;
	}

	/**
	 * Reads a single batch list item after a call to requestBatchList
	 * 
	 * @param batch
	 *            The reference to a batch object which will be populated with
	 *            the batch details
	 * @return True if the gauge returns a valid batch
	 * @throws IOException
	 */
	public boolean readBatchItem(GaugeConnectionBatch batch) throws IOException {
		PacketResponse response = readPacket();

		// A non-DATA packet, such as the EOT completion, marks the end of the list. It is still
		// acknowledged before false is returned.
		if (response.getType() == PacketResponse.PacketType.DATA) {
			//
			// Parse the batch details
			//

			String name = response.getItemString(0);
			batch.setName(name.trim());

			// Empty file type

			batch.setFileType(new DryFilmThicknessBatchFile(""));

			//
			// Slot index is sent as hex
			//

			batch.setSlot(response.getItemInt32FromHex(1));

			// The slot is parsed from hex before this ack, so a bad slot throws and the ack is
			// never sent.
			mOutStream.write(0x06);

			return true;
		} else {
			mOutStream.write(0x06);
			return false;
		}
	}

	/**
	 * Extracts a batch header from the gauge for a given batch slot index after
	 * requesting a batch download
	 * 
	 * @param slotIndex
	 *            The batch slot to read
	 * @param header
	 *            Reference to a header which will be populated with batch
	 *            information
	 * @throws IOException
	 */

	public void readBatchHeader(int slotIndex, DryFilmThicknessCommonBatch header)
			throws IOException {
		//
		// Request batch data
		//

		sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(slotIndex));

		// Item 1 is the date, 2 the probe serial, 3 the probe type, 4 and 5 the side types, 10 and
		// 11 the limits, and 12 the limit flags.
		PacketResponse detailsPacket = readPacket();

		//
		// Reset batch settings
		//

		header.setHasDateTime(false);

		//
		// Batch parameters
		//

		long rDateTime = detailsPacket.getItemUInt32FromHex(1);
		Date decDateTime = PacketItemBuilder456MK3.decodeHexDate(rDateTime);
		header.setCreatedDate(decDateTime);

		//
		// Batch Probe Serial Number Format is 1234-567 but the gauge may send 0001234567
		// add a hyphen in this case
		//

		String probeSerial = detailsPacket.getItemString(2);

		// For example "0001234567" becomes "0001234-567". Any other serial keeps only its first 7
		// characters.
		if (probeSerial.length() == 10) {
			StringBuffer sb = new StringBuffer(probeSerial);
			sb.insert(7, '-');

			probeSerial = sb.toString();
		} else {
			probeSerial = MiscUtil.safeSubString(probeSerial, 0, 7);
		}

		header.setProbeId(probeSerial);
		header.setProbeType(detailsPacket.getItemString(3));

		header.setSideType(0, detailsPacket.getItemString(4).trim());
		header.setSideType(1, detailsPacket.getItemString(5).trim());

		// Bit 0 of item 12 enables both the high and the low limit together.
		header.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, (detailsPacket.getItemInt32(12) & 1) == 1);
		header.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, (detailsPacket.getItemInt32(12) & 1) == 1);

		header.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, detailsPacket.getFloat(10));
		header.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, detailsPacket.getFloat(11));

		// The details packet is acknowledged only after every field has parsed. A parse exception
		// leaves it unacknowledged.
		mOutStream.write(0x06);

	}

	/**
	 * Sends a request to the gauge for the readings for a given batch slot
	 * @param slotIndex
	 * @throws IOException
	 */
	public void requestBatchReadings(int slotIndex) throws IOException {
		sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(slotIndex));
	}

	/**
	 * Reads a single reading packet from the gauge after a call to
	 * requestBatchReadings
	 * 
	 * @param packetBuilder
	 *            A reference to the packet builder object which stores reading
	 *            information across packet boundaries
	 * @param batch
	 *            The reference to a batch which will be populated with readings
	 *            from the packet builder
	 * @return True if a valid packet has been successfully received from the
	 *         gauge
	 * @throws IOException
	 */
	public boolean readReadingPacket(PacketItemBuilder456MK3 packetBuilder,
			DryFilmThicknessCommonBatch batch) throws IOException {

		PacketResponse readingsDetails = readPacket();

		// The gauge is acknowledged with 0x06 after every packet, whether or not it is DATA. A
		// non-DATA packet ends the readings and returns false.
		if (readingsDetails.getType() == PacketResponse.PacketType.DATA) {
			for (String item : readingsDetails.getItemStrings()) {
				// The builder keeps pending items between calls, so a serial split across two
				// packets is still paired.
				if (packetBuilder.add(item)) {
					switch (packetBuilder.getPacketItemType()) {
					case CALIBRATION_SIDE_0:
						int rowIndex = packetBuilder.getLastReadingRow();

						break;
					case CALIBRATION_SIDE_1:

						rowIndex = packetBuilder.getLastReadingRow();

						break;
					case PROBE_SERIAL:
						rowIndex = packetBuilder.getLastReadingRow();

						break;
					case VALUE: {

						// Only column 0 is filled. Any other columns stay 0.0.
						double value[] = new double[batch.getColumnCount()];
						//
						// Store appropriate value if column available
						//
						value[0] = packetBuilder.getValue();

						//
						// Try to add the reading to the batch
						//

						int index = batch
								.addReading(
										null,
										value,
										packetBuilder.isCancelled() ? NativeReading.READING_MASK_GAUGE_EXCLUDED
												: NativeReading.READING_MASK_INCLUDED,
										batch.getSideType(packetBuilder
												.getSide()), null);

						// This row index is what the calibration and serial cases read back.
						packetBuilder.setLastReadingRow(index);

						break;
					}
					}
				}
			}

			//
			// Send acknowledgement
			//

			mOutStream.write(0x06);

			return true;
		} else {
			mOutStream.write(0x06);
			return false;
		}
	}

	/**
	 * 456MK3 gauge build types
	 */
	public enum BuildTypes456MK3 {
		BASIC, STANDARD, TOP;
	}

	/**
	 * Describes a live reading
	 * 
	 */
	public static class LiveReading {
		public double getValue() {
			return mValue;
		}

		public void setValue(double value) {
			mValue = value;
		}

		public BaseUnit getUnit() {
			return mUnit;
		}

		public void setUnit(BaseUnit unit) {
			mUnit = unit;
		}

		public String getSide() {
			return mSide;
		}

		public void setSide(String side) {
			mSide = side;
		}

		private double mValue;
		private BaseUnit mUnit;
		private String mSide;
	}

	/**
	 * This represents a single response packet from the gauge
	 * 
	 */
	private static class PacketResponse {
		public PacketResponse(byte[] resp_data, PacketType type) {
			super();
			mData = resp_data;
			mType = type;
		}

		/**
		 * Packet delimiter codes
		 */
		public static final byte SOH = (byte) 0x01;
		public static final byte EOT = (byte) 0x14;
		public static final byte ACK = (byte) 0x06;
		public static final byte NAK = (byte) 0x15;
		public static final byte EOS = (byte) 0x10;
		public static final byte NA = (byte) 0x07;
		public static final byte EOP = (byte) 0x17;
		public static final byte MDLM = (byte) 0x1C;
		public static final byte EOC = (byte) 0x1B;

		private byte[] mData;

		/**
		 * Describes response packet types
		 * 
		 */
		public enum PacketType {
			DATA, COMPLETE, ACKNOWLEDGE, NO_ACKNOWLEDGE, NOT_APPLICABLE;
		}

		private PacketType mType;

		public PacketType getType() {
			return mType;
		}

		public int getNextDelim(int start) {
			for (int i = start; i < mData.length; i++) {
				if (mData[i] == MDLM) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * The result always has at least one entry: empty data gives [""], and a trailing
		 * delimiter adds a trailing "". For example "AB", MDLM, "CD" gives ["AB", "CD"].
		 */
		public ArrayList<String> getItemStrings() {
			boolean end = false;
			int chunkStart = 0;

			ArrayList<String> result = new ArrayList<String>();

			while (!end) {
				int nextDelim = getNextDelim(chunkStart);
				int index = nextDelim;

				if (nextDelim == -1) {
					index = mData.length;
					end = true;
				}

				byte[] raw = new byte[index - chunkStart];

				for (int i = 0; i < raw.length; i++) {
					raw[i] = mData[i + chunkStart];
				}

				String strChunk = "";

				try {
					strChunk = new String(raw, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}

				result.add(strChunk);

				chunkStart = nextDelim + 1;
			}

			return result;

		}

		/**
		 * An index past the last item returns an empty array.
		 */
		public byte[] getItemBytes(int index) {
			boolean end = false;
			int chunkStart = 0;
			int currIndex = 0;

			while (!end) {
				int nextDelim = getNextDelim(chunkStart);

				if (currIndex == index) {
					int indexEnd = nextDelim;

					if (nextDelim == -1) {
						indexEnd = mData.length;
					}

					byte[] raw = new byte[indexEnd - chunkStart];

					for (int i = 0; i < raw.length; i++) {
						raw[i] = mData[i + chunkStart];
					}

					return raw;

				}

				if (nextDelim == -1) {
					return new byte[0];
				}

				chunkStart = nextDelim + 1;
				currIndex++;
			}

			return new byte[0];

		}

		public String getItemString(int index) {
			String strChunk = "";

			try {
				strChunk = new String(getItemBytes(index), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
			}

			return strChunk;
		}

		public byte[] getDecodedBytes(int index) {
			return MiscUtil.getDecodedBytes(getItemString(index));
		}

		public int getItemInt32FromHex(int index) {
			return Integer.parseInt(getItemString(index), 16);
		}

		public long getItemUInt32FromHex(int index) {
			return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(index));
		}

		public int getItemInt32(int index) {
			return Integer.parseInt(getItemString(index));
		}

		private double getFloat(int index) {
			byte[] decData = getDecodedBytes(index);

			// The decoded data is read as a 4-byte little-endian float. Fewer bytes leave the
			// upper bytes zero. More than four throw BufferOverflowException.
			ByteBuffer wrapper = ByteBuffer.allocate(4);
			wrapper.order(ByteOrder.LITTLE_ENDIAN);

			wrapper.put(decData);
			return wrapper.getFloat(0);
		}
	}

	/**
	 * This class extracts information from incoming readings packets into a
	 * 'reading' item
	 * 
	 */
	public static class PacketItemBuilder456MK3 {
		private static final long TimeMaskMinsUnits = 15;
		private static final long TimeMaskHoursUnits = 1920;
		private static final long TimeMaskDaysUnits = 122880;
		private static final long TimeMaskMonthUnits = 7864320;
		private static final long TimeMaskYearUnits = 0xf000000;
		private static final long TimeMaskMinsTens = 112;
		private static final long TimeMaskHoursTens = 6144;
		private static final long TimeMaskDaysTens = 393216;
		private static final long TimeMaskMonthTens = 8388608;
		private static final long TimeMaskYearTens = 0xf0000000;

		public enum PacketItemTypes {
			VALUE, CALIBRATION_SIDE_0, CALIBRATION_SIDE_1, PROBE_SERIAL;
		}

		private PacketItemTypes mPacketItemType;

		public enum PacketGaugeItemTypes {
			VALUE, TIME_STAMP, CALIBRATION_SIDE_0, CALIBRATION_SIDE_1, PROBE_SERIAL_PART_0, PROBE_SERIAL_PART_1
		}

		private static final int ITEM_FLAG_CAL_0 = 0x81;
		private static final int ITEM_FLAG_CAL_1 = 0x82;
		private static final int ITEM_FLASH_DATE = 0x80;
		private static final int ITEM_FLAG_SNA = 0x83;
		private static final int ITEM_FLAG_SNB = 0x84;

		private ArrayList<String> mItems = new ArrayList<String>();

		/**
		 * -1 means no reading row has been stored yet.
		 */
		private int mLastReadingRow = -1;

		/**
		 * The 32-bit value packs two decimal digits per field: minutes in bits 0-6, hours in 7-12,
		 * day in 13-18, month in 19-23 and year in 24-31, with the units digit in the lower bits
		 * of each field. For example 14:35 is 0x35 (minutes 3 and 5) plus 0x800 and 0x200 (hours 1
		 * and 4).
		 */
		public static Date decodeHexDate(long rawData) {
			int minsUnits = (int) (rawData & TimeMaskMinsUnits);
			int hoursUnits = (int) ((rawData & TimeMaskHoursUnits) >> 7);
			int daysUnits = (int) ((rawData & TimeMaskDaysUnits) >> 13);
			int monthUnits = (int) ((rawData & TimeMaskMonthUnits) >> 19);
			int yearUnits = (int) ((rawData & TimeMaskYearUnits) >> 24);

			int minsTens = (int) (rawData & TimeMaskMinsTens) >> 4;
			int hoursTens = (int) (rawData & TimeMaskHoursTens) >> 11;
			int daysTens = (int) (rawData & TimeMaskDaysTens) >> 17;
			int monthTens = (int) (rawData & TimeMaskMonthTens) >> 23;
			int yearTens = (int) ((rawData & TimeMaskYearTens) >> 28);

			int year, month, day, hour, min;

			min = (minsTens * 10) + minsUnits;
			hour = (hoursTens * 10) + hoursUnits;
			day = (daysTens * 10) + daysUnits;
			month = (monthTens * 10) + monthUnits;
			// A two-digit year below 50 becomes 20xx and 50 or above becomes 19xx, so 49 gives
			// 2049 and 50 gives 1950.
			year = (yearTens * 10) + yearUnits;

			//
			// Convert the two digit year
			//

			year += year < 50 ? 2000 : 1900;

			Date d;

			try {
				// All bits set means there is no date, and the current time is returned. The
				// deprecated Date constructor rolls out-of-range fields over instead of throwing,
				// so only this explicit throw reaches the catch.
				if (rawData == 0xFFFFFFFFL) {
					throw new IllegalArgumentException();
				}
				// Date expects the year relative to 1900
				d = new Date(year - 1900, month - 1, day);
				d.setHours(hour);
				d.setMinutes(min);
			} catch (IllegalArgumentException e) {

				d = new Date();
			}

			return d;
		}

		public int getSide() {
			return mSide;
		}

		public void setSide(int side) {
			mSide = side;
		}

		private double mValue;
		private int mSide;
		private String mProbeSerial = "";

		public double getValue() {
			return mValue;
		}

		public void setValue(double value) {
			mValue = value;
		}

		public String getProbeSerial() {
			return mProbeSerial;
		}

		public void setProbeSerial(String probeSerial) {
			mProbeSerial = probeSerial;
		}

		public PacketItemTypes getPacketItemType() {
			return mPacketItemType;
		}

		public void setPacketItemType(PacketItemTypes packetItemType) {
			mPacketItemType = packetItemType;
		}

		public boolean isCancelled() {
			return mCancelled;
		}

		public void setCanceled(boolean canceled) {
			mCancelled = canceled;
		}

		private boolean mCancelled;

		public boolean add(String item) {
			mItems.add(item);

			return processItems();
		}

		/**
		 * An item is two hex flag characters followed by four hex bytes, read as a little-endian
		 * float. For example "00" + "0000C842" gives bytes 00 00 C8 42, which is 100.0.
		 */
		private double getItemReading(int itemIndex) {
			byte[] byteData = new byte[4];

			for (int i = 0; i < 4; i++) {
				byteData[i] = (byte) Integer.parseInt(
						MiscUtil.safeSubString(mItems.get(itemIndex), 2 + (i * 2),
								2), 16);
			}

			ByteBuffer wrapper = ByteBuffer.allocate(4);
			wrapper.order(ByteOrder.LITTLE_ENDIAN);

			wrapper.put(byteData);
			double value = wrapper.getFloat(0);

			return value;
		}

		/**
		 * The side is taken from the flag byte of a 10-character item. Every other item reports
		 * side 1.
		 */
		private byte getReadingSide(int itemIndex) {
			//
			// Get side of reading
			//

			byte side = 1;
			
			if (mItems.get(itemIndex).length() == 10) {
				int readingFlag = Integer.parseInt(
						MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16);

				// Bit 0x20 clear means side 0.
				if ((readingFlag & 0x20) == 0) {
					side = 0;
				}
			}

			return side;
		}

		/**
		 * Only 10-character items are classified. Flags 0x80 to 0x84 are special items, and any
		 * other flag with bit 0x80 clear is a reading. Any other item throws
		 * GaugeInterfaceException.
		 */
		private PacketItemBuilder456MK3.PacketGaugeItemTypes getReadingType(
				int itemIndex) {
			if (mItems.get(itemIndex).length() == 10
					&& Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0,
							2), 16) == ITEM_FLAG_CAL_0) {
				return PacketGaugeItemTypes.CALIBRATION_SIDE_0;

			} else if (mItems.get(itemIndex).length() == 10
					&& Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0,
							2), 16) == ITEM_FLAG_CAL_1) {
				return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
			}

			else if (mItems.get(itemIndex).length() == 10
					&& Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0,
							2), 16) == ITEM_FLAG_SNA) {
				return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;

			}

			else if (mItems.get(itemIndex).length() == 10
					&& Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0,
							2), 16) == ITEM_FLAG_SNB) {
				return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;

			}

			else if (mItems.get(itemIndex).length() == 10
					&& Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0,
							2), 16) == ITEM_FLASH_DATE) {
				return PacketGaugeItemTypes.TIME_STAMP;

			}

			else if (mItems.get(itemIndex).length() == 10
					&& ((Integer.parseInt(
							MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) & 0x80) == 0)) {
				//
				// This is a reading...let's decode
				// Check status bits
				// Bit 0x20 relates to side
				//

				return PacketGaugeItemTypes.VALUE;
			} else {
				throw new GaugeInterfaceException(String.format(
						"getReadingType Unknown reading type %s",
						MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2)));
			}
		}

		private boolean isItemCanceled(int itemIndex) {
			//
			// Is there a status byte
			//

			if (mItems.get(itemIndex).length() == 10) {

				//
				// Get cancelled state
				//

				int readingFlag = Integer.parseInt(
						MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16);
				// The reading is cancelled when bit 0x40 is clear, not when it is set.
				boolean cancelled = ((readingFlag & 0x40) == 0);
				return cancelled;
			} else {
				return false;
			}
		}

		/**
		 * Only the newest item is classified. Time stamps and the first half of a probe serial
		 * stay in mItems and return false. A complete item clears everything pending and returns
		 * true.
		 */
		private boolean processItems() {
			if (mItems.size() > 0) {
				switch (getReadingType(mItems.size() - 1)) {
				case CALIBRATION_SIDE_0:
					mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_0;
					mItems.clear();
					return true;
				case CALIBRATION_SIDE_1:
					mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_1;
					mItems.clear();
					return true;
				// A time stamp is kept pending and is cleared by the next complete item. If one
				// comes before a serial pair, the pair count check below fails.
				case TIME_STAMP:

					break;
				case VALUE:
					mValue = getItemReading(mItems.size() - 1);
					mCancelled = isItemCanceled(mItems.size() - 1);
					mSide = getReadingSide(mItems.size() - 1);

					mPacketItemType = PacketItemTypes.VALUE;
					mItems.clear();
					return true;

				case PROBE_SERIAL_PART_0:

					break;
				case PROBE_SERIAL_PART_1:

					// A serial is only built when exactly part 0 then part 1 are pending. It is
					// two characters from hex pairs at offsets 14 and 16 of part 0, followed by 5
					// characters from offset 10 of part 1. Otherwise the serial is set to empty.
					if (mItems.size() == 2) {
						String probeSerial = "";
						probeSerial += (char) Integer.parseInt(MiscUtil.safeSubString(
								mItems.get(0), 14, 2), 16);
						probeSerial += (char) Integer.parseInt(MiscUtil.safeSubString(
								mItems.get(0), 16, 2), 16);
						probeSerial += MiscUtil.safeSubString(mItems.get(1), 10, 5);


						mProbeSerial = probeSerial;
					} else {
						mProbeSerial = "";
					}

					mPacketItemType = PacketItemTypes.PROBE_SERIAL;
					mItems.clear();
					return true;
				}
			}

			return false;
		}

		public int getLastReadingRow() {
			return mLastReadingRow;
		}

		public void setLastReadingRow(int lastReadingRow) {
			mLastReadingRow = lastReadingRow;
		}

	}

	private InputStream mInStream;
	private OutputStream mOutStream;
	/**
	 * The timeout used for an I/O poll operation
	 */
	private static final int TIMEOUT_POLL = 3000;

	/**
	 * The timeout used for an I/O packet operation
	 */
	private static final int TIMEOUT_PACKET = 10000;

	/**
	 * The maximum length of time we can go without receiving data
	 */
	private static final int TIMEOUT_IDLE = 1000;

	private static final String COMMAND_REQUEST_BATCHES = "A";
	private static final String COMMAND_REQUEST_DETAILS = "B";
	private static final String COMMAND_REQUEST_READINGS = "C";
	private DecimalFormat mDf = new DecimalFormat();
	private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
}
