/*
 * Implements the host side of a serial protocol for a coating-thickness-style gauge over one input
 * and one output stream. In batch mode, sendPacket frames text items between SOH and EOP with MDLM
 * separators, readPacket returns either a single-byte control reply or a framed payload, and
 * PacketResponse splits that payload into items. switchToBatchMode must run first; batch lists,
 * batch details and readings then follow request, reply, ACK sequences (requestBatchList then
 * readBatchItem, readBatchHeader, requestBatchReadings then readReadingPacket).
 * PacketItemBuilder224MK2 keeps reading items across packets until a record is complete. In
 * reading mode, readReading parses fixed-column text lines instead of packets.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationMethods;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.ProfileBatch;
import com.lanrelin.sdklib.data.batch.SingleColumnBatchRuleChecks;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.FileUtil;
import com.lanrelin.sdklib.file.ProfileBatchFile;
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

public class GaugeInterface224MK2
{
    /**
     * Every protocol method reads or writes these two streams directly, with no locking, so one
     * request and reply exchange must finish before the next one starts.
     */
    private InputStream mInStream;
    private OutputStream mOutStream;
    /**
     * Both limits are in milliseconds of SystemClock.elapsedRealtime. TIMEOUT_PACKET caps a whole
     * readPacket call. TIMEOUT_IDLE caps the gap between bytes, so a reply that stalls for one
     * second fails even if ten seconds have not passed.
     */
    private static final int TIMEOUT_PACKET = 10000;
    private static final int TIMEOUT_IDLE = 1000;
    /**
     * The constructor sets '.' as the decimal separator and ' ' as the grouping separator, so
     * readReading parses "12.50" as 12.5 whatever the device locale is.
     */
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
    /**
     * Setting indices sent with COMMAND_REQUEST_SETTING by readSetting.
     */
    private static final int SETTING_SERIAL_NUMBER = 4;
    private static final int SETTING_SOFTWARE_BUILD = 12;

    /**
     * Each command letter goes out as the first item of a packet, followed by any arguments as
     * decimal text.
     */
    private static final String COMMAND_REQUEST_SETTING = "U";
    private static final String COMMAND_REQUEST_DETAILS = "B";
    /**
     * How long one switchToBatchMode attempt keeps polling before it gives up.
     */
    private static final int TIMEOUT_POLL = 3000;
    private static final String COMMAND_REQUEST_BATCHES = "A";
    private static final String COMMAND_REQUEST_READINGS = "C";

    /**
     * Codes found in item 8 of the batch details reply; readBatchHeader maps each one to a
     * CalibrationMethods value, and any other code maps to None.
     */
    private static final int CALIBRATION_METHOD_ZERO = 0;
    private static final int CALIBRATION_METHOD_SMOOTH = 1;
    private static final int CALIBRATION_METHOD_TWOPOINT = 2;
    private static final int CALIBRATION_METHOD_SSPC = 3;
    private static final int CALIBRATION_METHOD_ASTM = 4;
    private static final int CALIBRATION_METHOD_ISO = 5;
    private static final int CALIBRATION_METHOD_ZEROOFFSET = 6;
    private static final int CALIBRATION_METHOD_SWEDISH = 7;
    private static final int CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION = 8;
    private static final int CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION = 9;

    /**
     * Value of item 6 in the batch details reply that selects the PSPC rule check.
     */
    private static final int BATCHTYPE_IMOPSPC = 2;

    public GaugeInterface224MK2(InputStream inStream, OutputStream outStream)
    {
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);
        mInStream = inStream;
        mOutStream = outStream;
    }

    /**
     * Holds the bytes received between SOH and EOP, with the framing removed, plus the reply type.
     * Control replies carry an empty payload. Items are the runs of bytes between MDLM delimiters
     * and are numbered from 0.
     */
    private static class PacketResponse
    {
        /**
         * SOH opens and EOP closes a data frame, and MDLM separates items. EOT, ACK, NAK and NA
         * arrive as single bytes and end readPacket at once. EOS and EOC have the same values as
         * the two bytes written by switchToReadingMode.
         */
        public static final byte SOH = 0x01;
        public static final byte EOT = 0x14;
        public static final byte ACK = 0x06;
        public static final byte NAK = 0x15;
        public static final byte NA  = 0x07;
        public static final byte MDLM = 0x1C;
        public static final byte EOP = 0x17;
        public static final byte EOC = 0x1B;
        public static final byte EOS = 0x10;
        private byte mData[];
        private PacketType mType;

        public PacketResponse(byte[] value, PacketType type)
        {
            mData = value;
            mType = type;
        }

        /**
         * DATA marks a framed payload. Each other type comes from one control byte, and COMPLETE
         * comes from EOT.
         */
        public enum PacketType
        {
            DATA,
            COMPLETE,
            ACKNOWLEDGE,
            NO_ACKNOWLEDGE,
            NOT_APPLICABLE
        }

        public PacketType getType()
        {
            return mType;
        }

        /**
         * Returns the index of the first MDLM at or after start, or -1 when there is none,
         * including when start equals the data length.
         */
        public int getNextDelim(int start)
        {
            for (int i = start; i < mData.length; i++)
            {
                if (mData[i] == MDLM)
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Splits the whole payload. The result always holds one more string than there are
         * delimiters. For example, payload "A␜B␜" gives "A", "B" and "", and an empty payload
         * gives one empty string.
         */
        public ArrayList<String> getItemStrings()
        {
            ArrayList<String> ret = new ArrayList<String>();
            int start = 0;
            int idx;
            do
            {
                idx = getNextDelim(start);
                // The last item runs to the end of the data, because no delimiter follows it.
                byte[] currItem = new byte[(idx!=-1 ? idx : mData.length)-start];
                for (int i = 0; i < currItem.length; i++)
                    currItem[i] = mData[start+i];
                String str = "";
                // Every Java platform must support US-ASCII, so this catch is not expected to run.
                // If it did, the item would be added as "".
                try {
                    str = new String(currItem, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                ret.add(str);
                if (idx != -1)
                    start = idx+1;
            }
            while (idx != -1);
            return ret;
        }

        /**
         * Returns true both for an empty field between two delimiters and for an index past the
         * last item, because getItemBytes returns an empty array in both cases.
         */
        public boolean isItemNull(int item)
        {
            if (getItemBytes(item).length == 0)
                return true;
            else
                return false;
        }

        /**
         * Walks the delimiters and counts items until the count reaches item, then copies that
         * slice. For payload "12␜AB", item 1 gives "AB", and item 2 runs off the end and gives an
         * empty array.
         */
        public byte[] getItemBytes(int item)
        {
            int i = 0;
            int start = 0;
            int idx;
            do
            {
                idx = getNextDelim(start);
                int len = (idx!=-1 ? idx : mData.length)-start;
                if (i == item)
                {
                    byte[] dataOut = new byte[len];
                    for (int j = 0; j < dataOut.length; j++)
                        dataOut[j] = mData[start+j];
                    return dataOut;
                }
                if (idx != -1)
                    start = idx+1;
                i++;
            }
            while (idx != -1);
            return new byte[0];
        }

        public String getItemString(int item)
        {
            String ret = "";
            try {
                ret = new String(getItemBytes(item), "US-ASCII");
            } catch (UnsupportedEncodingException e) {
            }
            return ret;
        }

        /**
         * Passes the item's ASCII text to MiscUtil.getDecodedBytes. The float, unsigned and
         * Unicode getters below build on this.
         */
        public byte[] getDecodedBytes(int item)
        {
            String hexItem = getItemString(item);
            return MiscUtil.getDecodedBytes(hexItem);
        }

        public String getUnicodeString(int item)
        {
            return MiscUtil.getUnicodeString(getDecodedBytes(item));
        }

        /**
         * Parses the item text as base 16, so "1F" gives 31. Empty text, non-hex text, or a value
         * above 7FFFFFFF throws NumberFormatException, and nothing here catches it.
         */
        public int getItemInt32FromHex(int item)
        {
            return Integer.parseInt(getItemString(item),16);
        }

        /**
         * Decodes the item to bytes and widens them through MiscUtil to an unsigned value held in
         * a long.
         */
        public long getItemUInt32FromHex(int item)
        {
            return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(item));
        }


        /**
         * Parses the item as decimal text and throws NumberFormatException on empty or non-numeric
         * text. readBatchHeader relies on this for items 6, 8 and 11.
         */
        public int getItemInt32(int item)
        {
            return Integer.parseInt(getItemString(item));
        }

        /**
         * Reads the decoded item as a little-endian IEEE float, so bytes 00 00 80 3F give 1.0. It
         * expects four bytes: more than four overflow the buffer and throw, and fewer leave the
         * high bytes zero. NaN passes through, and readBatchHeader uses it to disable limits.
         */
        private double getFloat(int item)
        {
            byte[] itemBytes = getDecodedBytes(item);
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(itemBytes);
            return bb.getFloat(0);
        }
    }

    /**
     * Builds the whole frame in memory, then writes and flushes it once. sendPacket("C", "3")
     * writes SOH, 'C', MDLM, '3', EOP. No delimiter goes before the first item or after the last,
     * and with no items only SOH and EOP are sent.
     */
    public void sendPacket(String... items) throws IOException
    {
        byte blockEnd = PacketResponse.MDLM;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(PacketResponse.SOH);
        for (int i = 0; i < items.length; i++)
        {
            if (i != 0)
                baos.write(blockEnd);
            baos.write(items[i].getBytes("US-ASCII"));
        }
        baos.write(PacketResponse.EOP);
        mOutStream.write(baos.toByteArray());
        mOutStream.flush();
    }

    /**
     * Any reply other than ACKNOWLEDGE throws, including DATA, NAK and NA. A timeout propagates
     * from readPacket as its own exception.
     */
    public void sendPacketAndWait(String... items) throws IOException
    {
        sendPacket(items);
        PacketResponse resp = readPacket();
        if (resp.getType() != PacketResponse.PacketType.ACKNOWLEDGE)
        {
            throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
        }
    }

    /**
     * Reads one byte at a time. Before SOH is seen, all bytes except the four control bytes are
     * dropped. After SOH, bytes are collected until EOP. A control byte ends the read at any
     * point, even in the middle of a payload, and the bytes collected so far are thrown away. A
     * second SOH after the header is stored as data.
     */
    private PacketResponse readPacket() throws IOException
    {
        long startTime =SystemClock.elapsedRealtime();
        long packetTime = SystemClock.elapsedRealtime();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PacketResponse.PacketType packetType = PacketResponse.PacketType.DATA;
        boolean hasHeader = false;
        // startTime stays fixed, while packetTime is reset on every byte received, giving the
        // total limit and the idle limit.
        while (SystemClock.elapsedRealtime()-startTime < TIMEOUT_PACKET && SystemClock.elapsedRealtime()-packetTime < TIMEOUT_IDLE)
        {
            if (mInStream.available() > 0)
            {
                packetTime = SystemClock.elapsedRealtime();
                byte c = (byte)mInStream.read();
                // reset() empties the buffer, so a control reply always carries an empty payload.
                if (c == (byte)PacketResponse.EOT)
                {
                    baos.reset();
                    return new PacketResponse(baos.toByteArray(), PacketResponse.PacketType.COMPLETE);
                }
                else if (c==(byte)PacketResponse.ACK)
                {
                    baos.reset();
                    return new PacketResponse(baos.toByteArray(), PacketResponse.PacketType.ACKNOWLEDGE);
                }
                else if (c==(byte)PacketResponse.NAK)
                {
                    baos.reset();
                    return new PacketResponse(baos.toByteArray(), PacketResponse.PacketType.NO_ACKNOWLEDGE);
                }
                else if (c==(byte)PacketResponse.NA)
                {
                    baos.reset();
                    return new PacketResponse(baos.toByteArray(), PacketResponse.PacketType.NOT_APPLICABLE);
                }
                else if (!hasHeader && c==(byte)PacketResponse.SOH)
                {
                    hasHeader = true;
                    baos.reset();
                }
                else if (hasHeader && c==(byte)PacketResponse.EOP)
                {
                    packetType = PacketResponse.PacketType.DATA;
                    return new PacketResponse(baos.toByteArray(), packetType);
                }
                else if (hasHeader)
                {
                    baos.write(c);
                }
            }
            else
            {
                // Sleeps 1 ms when nothing is buffered to avoid a busy spin. An interrupt leaves
                // the loop and ends in the timeout exception below.
                try { Thread.sleep(1); } catch (InterruptedException e) {break;}
            }
        }
        throw new GaugeInterfaceException("readPacket timeout");
    }

    /**
     * Collects bytes until '\n' and drops every '\r', so "12.50\r\n" returns "12.50". The timeout
     * covers the whole line, not the gap between bytes. If it expires, the partial line is lost
     * and an exception is thrown.
     */
    public String readln(int timeout) throws IOException
    {
        long startTime = SystemClock.elapsedRealtime();
        String line = "";
        byte b[] = new byte[1];
        while (SystemClock.elapsedRealtime()-startTime < timeout)
        {
            if (mInStream.available() > 0)
            {
                mInStream.read(b);
                if (b[0]=='\n')
                    return line;
                if (b[0]=='\r')
                    continue;
                // new String(b) decodes the single byte with the platform default charset.
                line += new String(b);
            }
            else
            {
                try { Thread.sleep(10); } catch (InterruptedException e) {break;}
            }
        }
        throw new GaugeInterfaceException("readln timeout");
    }

    /**
     * Returns true as soon as any byte is buffered, without consuming it. It polls every 10 ms and
     * returns false on timeout or interrupt.
     */
    public boolean waitForData(int timeout) throws IOException
    {
        long startTime= SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime()-startTime < timeout)
        {
            if (mInStream.available() > 0)
                return true;
            else
            {
                try { Thread.sleep(10); } catch (InterruptedException e) {break;}
            }
        }
        return false;
    }

    /**
     * Discards only what available() reports right now, pausing 1 ms per byte. It stops when
     * available() reports zero or read() signals end of stream, so bytes arriving later are kept.
     */
    private void flushInput() throws IOException
    {
        while (mInStream.available() > 0)
        {
            int b = mInStream.read();
            if (b == -1)
                break;
            try { Thread.sleep(1); } catch (InterruptedException e) {break;}
        }
    }

    /**
     * Makes up to two attempts. Each attempt writes '*' and waits up to 500 ms for a reply,
     * repeating until TIMEOUT_POLL has passed, which is about six polls. The first reply ends
     * polling: one packet is consumed, then the serial number and build are queried. If an attempt
     * gets no reply, switchToReadingMode runs before the next attempt or before the final
     * exception.
     */
    public GaugeConnectionDetails switchToBatchMode() throws IOException
    {
        GaugeConnectionDetails ret = new GaugeConnectionDetails();
        flushInput();
        for (byte i = 0; i < 2; i++)
        {
            long startTime = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL)
            {
                byte c = (byte) '*';
                mOutStream.write(c);
                if (waitForData(500))
                {
                    // The reply to the poll is read and discarded. A timeout here propagates out
                    // of the method instead of leading to another poll.
                    readPacket();
                    // The serial number setting comes back as encoded text, is decoded to bytes,
                    // and is then read as ASCII.
                    ret.setGaugeId(MiscUtil.getASCIIString(MiscUtil.getDecodedBytes(readSetting(SETTING_SERIAL_NUMBER))));
                    BuildTypes224MK2 gaugeBuild = getBuild();
                    // On booleans, | gives the same result as ||. Batching is reported for
                    // STANDARD and TOP builds, and live reading for STANDARD and BASIC. getBuild
                    // throws for any other letter, so an unknown build makes this method throw.
                    ret.setSupportsBatching((gaugeBuild == BuildTypes224MK2.STANDARD | gaugeBuild == BuildTypes224MK2.TOP));
                    ret.setSupportsLive(
                            (gaugeBuild == BuildTypes224MK2.STANDARD |
                                    gaugeBuild == BuildTypes224MK2.BASIC
                            ));
                    return ret;
                }
            }
            switchToReadingMode();
        }
        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Writes the two mode bytes, each after a 500 ms pause, then pauses again and drains the
     * input, about 1.5 s in all. An interrupt returns early without draining.
     */
    public void switchToReadingMode() throws IOException
    {
        try { Thread.sleep(500); } catch (InterruptedException e) {return;}
        mOutStream.write(0x10);
        mOutStream.flush();
        try { Thread.sleep(500); } catch (InterruptedException e) {return;}
        mOutStream.write(0x1B);
        mOutStream.flush();
        try { Thread.sleep(500); } catch (InterruptedException e) {return;}
        flushInput();
    }

    /**
     * Sends COMMAND_REQUEST_BATCHES and requires an ACK. The list entries then arrive as packets
     * for readBatchItem. The method declares no throws clause, so GaugeInterfaceException must be
     * unchecked, and IO failures leave here unchecked.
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
	 * Plain holder that readReading fills. The side is the raw trimmed text from the line, not a
	 * side number.
	 */
	public static class LiveReading
	{
		private double mValue;
		private BaseUnit mUnit;
		private String mSide;
		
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
	}
	
    /*
	 * Read the next line from the gauge into reading; returns false if there is no valid reading
	 */
	public boolean readReading(int timeout, LiveReading reading) throws IOException
	{
        // Returns false at once when nothing is buffered, so the timeout only applies once a line
        // has started arriving.
        if (mInStream.available() == 0)
            return false;
		try {
			// A readln timeout surfaces as GaugeInterfaceException, which the outer catch turns
			// into false.
			String line = readln(timeout);
			// This byte is written back for every line received, before the line is checked, so
			// even a line rejected below has been answered.
			mOutStream.write(0x4F);
			BaseUnit unitOut;
			// Fixed columns: characters 0 to 7 hold the value, 9 to 12 the unit, and 14 to 15 the
			// side. "   12.50 UM   A1" gives 12.5 in microns on side "A1". Case is ignored, MIL
			// and THOU both map to ThouUnit, and any other unit returns false with reading
			// unchanged.
			String unit = MiscUtil.safeSubString(line,9, 4).toString().trim().toUpperCase();
			if (unit.compareTo("UM") == 0)
				unitOut = new MicronUnit();
			else if (unit.compareTo("MM") == 0)
				unitOut = new MillimetreUnit();
			else if (unit.compareTo("MIL") == 0)
				unitOut = new ThouUnit();
            else if (unit.compareTo("THOU") == 0)
                unitOut = new ThouUnit();
			else if (unit.compareTo("INCH") == 0)
				unitOut = new InchUnit();
			else
				return false;
			try {
				// DecimalFormat.parse reads the leading number and ignores trailing text, and it
				// throws ParseException on empty text. On every false path, reading is left
				// unchanged, because all three setters run only after parsing succeeds.
				reading.setValue(mDf.parse(MiscUtil.safeSubString(line,0, 8).toLowerCase().trim()).doubleValue());
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			catch (ParseException e)
			{
				return false;
			}
			reading.setUnit(unitOut);
			reading.setSide(MiscUtil.safeSubString(line,14, 2).toString().trim());
			return true;
		}
		catch (GaugeInterfaceException e)
		{
			return false;
		}
	}

    /**
     * Each DATA packet describes one batch: item 0 holds the encoded name and item 1 the slot in
     * hex. Any other reply, for example COMPLETE at the end of the list, returns false. An ACK is
     * written in both cases. A bad slot field throws before the ACK is sent.
     */
    public boolean readBatchItem(GaugeConnectionBatch itemOut) throws IOException
    {
        PacketResponse resp = readPacket();
        if (resp.getType() == PacketResponse.PacketType.DATA)
        {
            // The name is decoded to Unicode and then passed through FileUtil.cleanFileName before
            // it is stored.
            itemOut.setName(FileUtil.cleanFileName(resp.getUnicodeString(0)));
            itemOut.setFileType(new ProfileBatchFile(""));
            itemOut.setSlot(resp.getItemInt32FromHex(1));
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
     * Sends the details command with the decimal index, requires an ACK, then reads one details
     * packet. Fields are used by position: 1 date, 2 probe id, 3 probe type, 4 and 5 side labels,
     * 6 batch type, 8 calibration method, 9, 10 and 15 limits, 11 flags, 16 to 21 calibration. The
     * reply is assumed to be DATA; a control reply has no items, and the integer parsing below
     * would then throw.
     */
    public void readBatchHeader(int index, ProfileBatch batchOut) throws IOException
    {
        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(index));
        PacketResponse resp = readPacket();
        batchOut.setHasDateTime(true);
        batchOut.setCreatedDate(PacketItemBuilder224MK2.gaugeDateTimeToJavaDateTime(resp.getItemUInt32FromHex(1)));
        String id = resp.getItemString(2);
        if (id.length()==10)
            id = new StringBuffer(id).insert(7,"-").toString();
        // Keeps the first seven characters of the probe id, so "ABCDEFGHIJ" gives "ABCDEFG".
        batchOut.setProbeId(MiscUtil.safeSubString(id,0,7));
        batchOut.setProbeType(resp.getItemString(3));
        // Trimmed side labels for sides 0 and 1. readReadingPacket later looks them up with
        // batch.getSideType for each reading.
        batchOut.setSideType(0,resp.getItemString(4).trim());
        batchOut.setSideType(1,resp.getItemString(5).trim());
        // Item 6 is parsed as decimal, and only code 2 turns on the PSPC rule check.
        if (resp.getItemInt32(6) == BATCHTYPE_IMOPSPC)
            batchOut.setRuleCheck(SingleColumnBatchRuleChecks.PSPC);
        else
            batchOut.setRuleCheck(SingleColumnBatchRuleChecks.None);
        // Item 8 is parsed as decimal, so an empty or non-numeric field throws instead of reaching
        // the default branch.
        switch (resp.getItemInt32(8))
        {
            case CALIBRATION_METHOD_ZERO:
                batchOut.setCalibrationMethod(CalibrationMethods.Zero);
                break;
            case CALIBRATION_METHOD_SMOOTH:
                batchOut.setCalibrationMethod(CalibrationMethods.Smooth);
                break;
            case CALIBRATION_METHOD_TWOPOINT:
                batchOut.setCalibrationMethod(CalibrationMethods.TwoPoint);
                break;
            case CALIBRATION_METHOD_SSPC:
                batchOut.setCalibrationMethod(CalibrationMethods.SSPC);
                break;
            case CALIBRATION_METHOD_ASTM:
                batchOut.setCalibrationMethod(CalibrationMethods.ASTM);
                break;
            case CALIBRATION_METHOD_ISO:
                batchOut.setCalibrationMethod(CalibrationMethods.ISO);
                break;
            case CALIBRATION_METHOD_ZEROOFFSET:
                batchOut.setCalibrationMethod(CalibrationMethods.ZeroOffset);
                break;
            case CALIBRATION_METHOD_SWEDISH:
                batchOut.setCalibrationMethod(CalibrationMethods.Swedish);
                break;
            case CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION:
                batchOut.setCalibrationMethod(CalibrationMethods.SmoothAutoCalibration);
                break;
            case CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION:
                batchOut.setCalibrationMethod(CalibrationMethods.TwoPointAutoCalibration);
                break;
            default:
                batchOut.setCalibrationMethod(CalibrationMethods.None);
                break;
        }
        // The high and low limits are enabled only when bit 0 of item 11 is set and their float is
        // a number, so item 11 of "3" allows them and "2" disables both. The nominal limit ignores
        // that flag and is enabled whenever item 15 is a number other than zero. All limits apply
        // to column 0.
        batchOut.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, ((resp.getItemInt32(11) & 0x01)==0x01) && !Double.isNaN(resp.getFloat(9)));
        batchOut.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, ((resp.getItemInt32(11) & 0x01)==0x01) && !Double.isNaN(resp.getFloat(10)));
        batchOut.setLimitEnabled(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, !Double.isNaN(resp.getFloat(15)) && ((double)resp.getFloat(15))!=0);

        // Values are stored even when a limit is disabled, NaN included.
        batchOut.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, resp.getFloat(9));
        batchOut.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, resp.getFloat(10));
        batchOut.setLimitValue(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, resp.getFloat(15));
        // Calibration info is set only when all six fields 16 to 21 are present; otherwise both
        // sides keep their previous info. Each side has a date (16 or 19), a thick foil value (17
        // or 20) and a thin foil value (18 or 21).
        if (!resp.isItemNull(16) && !resp.isItemNull(17) && !resp.isItemNull(18) && !resp.isItemNull(19) && !resp.isItemNull(20) && !resp.isItemNull(21))
        {
            CalibrationInfo calInfo0 = new CalibrationInfo();
            CalibrationInfo calInfo1 = new CalibrationInfo();
            calInfo0.setEnabled(true);
            // A zero date marks the factory calibration for that side.
            calInfo0.setFactory(resp.getItemUInt32FromHex(16)==0);
            calInfo0.setDateAsDate(GaugeInterface456MK4.PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(resp.getItemUInt32FromHex(16)));
            calInfo0.setThickFoil(resp.getFloat(17));
            calInfo0.setThinFoil(resp.getFloat(18));
            calInfo1.setEnabled(true);
            calInfo1.setFactory(resp.getItemUInt32FromHex(19)==0);
            calInfo1.setDateAsDate(GaugeInterface456MK4.PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(resp.getItemUInt32FromHex(19)));
            calInfo1.setThickFoil(resp.getFloat(20));
            calInfo1.setThinFoil(resp.getFloat(21));
            batchOut.setCalibrationInfo(0, calInfo0);
            batchOut.setCalibrationInfo(1, calInfo1);
        }
        // The ACK comes only after every field has been parsed, so any exception above leaves the
        // details packet unacknowledged.
        mOutStream.write(PacketResponse.ACK);
    }

    /**
     * After the ACK, readings arrive as packets that readReadingPacket consumes one at a time.
     */
    public void requestBatchReadings(int index) throws IOException
    {
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(index));
    }

    /**
     * Sends the setting command with the decimal index, requires an ACK, and then requires a DATA
     * reply. It returns item 0 as raw text and leaves any decoding to the caller.
     */
    private String readSetting(int index) throws IOException
    {
        sendPacketAndWait(COMMAND_REQUEST_SETTING, Integer.toString(index));
        PacketResponse resp = readPacket();
        if (resp.getType() != PacketResponse.PacketType.DATA)
        {
            throw new GaugeInterfaceException("readSetting invalid response");
        }
        return resp.getItemString(0);
    }

    public enum BuildTypes224MK2
    {
        BASIC,
        STANDARD,
        TOP
    }

    /**
     * Compares the single-letter reply exactly and with case, so "b" or "S " is treated as unknown
     * and throws.
     */
    public BuildTypes224MK2 getBuild() throws IOException
    {
        String build = readSetting(SETTING_SOFTWARE_BUILD);
        if (build.compareTo("B") == 0)
            return BuildTypes224MK2.BASIC;
        else if (build.compareTo("S") == 0)
            return BuildTypes224MK2.STANDARD;
        else if (build.compareTo("T") == 0)
            return BuildTypes224MK2.TOP;
        else
            throw new GaugeInterfaceException("getBuild Unknown gauge build");
    }

    /**
     * Receives reading items one at a time through add and buffers them in mItems until the newest
     * item completes a record, then fills its fields and clears the buffer. An item is 18 hex
     * characters: characters 0 to 1 are a flag byte, 2 to 9 a little-endian timestamp, and 10 to
     * 17 a little-endian float. One instance has to be kept across readReadingPacket calls so that
     * a record split between packets still completes.
     */
    public static class PacketItemBuilder224MK2
    {
        public enum PacketGaugeItemTypes
        {
            VALUE,
            TIME_STAMP,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL_PART_0,
            PROBE_SERIAL_PART_1
        }

        /**
         * The gauge counts seconds from its own epoch. Adding MK4DateDelta moves the count onto
         * Unix seconds, and multiplying by 1000 gives Date milliseconds. A gauge value of 86400
         * therefore lands one day after a value of 0.
         */
        public static Date gaugeDateTimeToJavaDateTime(long gaugeDateTime)
        {
            long javaDateTime = gaugeDateTime + MK4DateDelta;
            return new Date(javaDateTime * 1000);
        }

        private static final int ITEM_FLASH_DATE = 0x80;
        private static final int ITEM_FLAG_CAL_0 = 0x81;
        private static final int ITEM_FLAG_CAL_1 = 0x82;
        private static final int ITEM_FLAG_SNA = 0x83;
        private static final int ITEM_FLAG_SNB = 0x84;
        private static final long MK4DateDelta = 1262304000L;

        /**
         * Returns true only when this item completed a record. The getters then describe that
         * record until the next true result.
         */
        public boolean add(String item)
        {
            mItems.add(item);
            return processItems();
        }

        private Date getItemDate(int item)
        {
            // The timestamp is taken from characters 2 to 9 of the item.
            return gaugeDateTimeToJavaDateTime(getLongWord(MiscUtil.safeSubString(mItems.get(item), 2, 8)));
        }

        /**
         * Reads characters 10 to 17 as four hex byte pairs, in order, and then as a little-endian
         * float. "0000803F" gives the bytes 00 00 80 3F, which is 1.0.
         */
        private double getItemReading(int item)
        {
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                bytes[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 10 + i * 2, 2), 16);
            }
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(bytes);
            return bb.getFloat(0);
        }

        /**
         * Assembles b[0] to b[3] big-endian into a non-negative long, so {0x12, 0x34, 0x56, 0x78}
         * gives 0x12345678 even when b[0] is negative as a Java byte.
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
         * Fills the bytes in reverse, so the hex text is read little-endian. "78563412" puts 0x78
         * in bytes[3] and 0x12 in bytes[0], which gives 0x12345678.
         */
        private long getLongWord(String  word)
        {
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                bytes[3-i] = (byte)Integer.parseInt(MiscUtil.safeSubString(word,i*2,2), 16);
            }
            return unsignedIntToLong(bytes);
        }

        /**
         * Any item that is not 18 characters long counts as side 1.
         */
        private byte getReadingSide(int item)
        {
            // A reading is on side 0 if its size is 18 and bit 0x20 of the first byte is clear
            if ((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    & 0x20) == 0))
                return 0;
            else
                return 1;
        }

        /**
         * Checks are made in order. The exact flags 0x80 to 0x84 come first, because each of them
         * has bit 7 set. After that, any flag with bit 7 clear is a VALUE, so 0x45 is a VALUE and
         * 0x85 throws. An item of any other length also throws.
         */
        private PacketGaugeItemTypes getReadingType(int item)
        {
            if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    == ITEM_FLAG_CAL_0))
                return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
            else if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    == ITEM_FLAG_CAL_1))
                return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
            else if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    == ITEM_FLAG_SNA))
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
            else if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    == ITEM_FLAG_SNB))
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
            else if ((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    == ITEM_FLASH_DATE))
                return PacketGaugeItemTypes.TIME_STAMP;
            else if ((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16)
                    & 0x80) == 0))
                return PacketGaugeItemTypes.VALUE;
            else
                throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(item), 0, 2)));
        }

        /**
         * Bit 0x40 clear means the gauge excluded the reading, so flag 0x40 is kept while flags
         * 0x00 and 0x20 are both cancelled.
         */
        private boolean isItemCanceled(int item)
        {
            return ((mItems.get(item).length() == 18) &&
                    ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x40) == 0));
        }

        /**
         * Classifies only the newest item. TIME_STAMP and PROBE_SERIAL_PART_0 have no case, so
         * they stay buffered and false is returned. An unknown flag throws from getReadingType,
         * and that item stays in mItems.
         */
        private boolean processItems()
        {
            if (mItems.size() > 0)
            {
                switch (getReadingType(mItems.size()-1))
                {
                    case VALUE:
                        setTimeStamp(getItemDate(mItems.size()-1));
                        setValue(getItemReading(mItems.size()-1));
                        setCanceled(isItemCanceled(mItems.size()-1));
                        setSide(getReadingSide(mItems.size()-1));
                        setPacketItemType(PacketItemTypes.VALUE);
                        // Clearing starts the next record with an empty buffer. A VALUE reads only
                        // its own item, so it also drops any earlier buffered item such as a
                        // TIME_STAMP.
                        mItems.clear();
                        return true;
                    case PROBE_SERIAL_PART_1:
                        // A serial is built only when part 0 is directly followed by part 1. Hex
                        // pairs 14 to 15 and 16 to 17 of part 0 become two characters, then five
                        // characters of part 1 from index 10 are appended. Part 0 ending "4142"
                        // with part 1 holding "12345" there gives "AB12345". Any other buffer
                        // gives "".
                        if (mItems.size()==2)
                        {
                            mProbeSerial = String.valueOf((char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16)) +
                                    String.valueOf((char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16)) +
                                    MiscUtil.safeSubString(mItems.get(1), 10, 5);
                        }
                        else
                        {
                            mProbeSerial = "";
                        }
                        setPacketItemType(PacketItemTypes.PROBE_SERIAL);
                        mItems.clear();
                        return true;
                    case CALIBRATION_SIDE_0:
                        setPacketItemType(PacketItemTypes.CALIBRATION_SIDE_0);
                        mItems.clear();
                        return true;
                    case CALIBRATION_SIDE_1:
                        setPacketItemType(PacketItemTypes.CALIBRATION_SIDE_1);
                        mItems.clear();
                        return true;
                }
            }
            return false;
        }

        public enum PacketItemTypes
        {
            VALUE,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL
        }

        /**
         * Fields hold the last completed record. mSide is always 0 or 1, as returned by
         * getReadingSide.
         */
        private double mValue;
        private Date mTimeStamp;
        private int mSide;
        private String mProbeSerial;
        private PacketItemTypes mPacketItemType;
        private boolean mCanceled;
        /**
         * Stays -1 until readReadingPacket stores the row of a VALUE added to the batch.
         */
        private int mLastReadingRow = -1;
        private ArrayList<String> mItems = new ArrayList<String>();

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

        /**
         * Starts the serial as "" so that getProbeSerial never returns null before a serial record
         * arrives.
         */
        public PacketItemBuilder224MK2()
        {
            mProbeSerial = "";
        }

        public boolean isCancelled()
        {
            return mCanceled;
        }

        public void setCanceled(boolean canceled)
        {
            mCanceled = canceled;
        }

        public int getLastReadingRow()
        {
            return mLastReadingRow;
        }

        public void setLastReadingRow(int lastReadingRow)
        {
            mLastReadingRow = lastReadingRow;
        }

        public enum BatchTypes
        {
            NORMAL,
            COUNTED_AVERAGE,
            IMO_PSPC
        }
    }

    /**
     * Reads one packet and passes each of its items to the builder in order. A non-DATA reply, for
     * example COMPLETE after the last packet, returns false. Every completed VALUE is added to the
     * batch, and the builder keeps any incomplete record for the next call.
     */
    public boolean readReadingPacket(GaugeInterface224MK2.PacketItemBuilder224MK2 packet, ProfileBatch batch, CalibrationSideCounter calibrationSideCounter) throws IOException
    {
        PacketResponse resp = readPacket();
        if (resp.getType() == PacketResponse.PacketType.DATA)
        {
            ArrayList<String> items = resp.getItemStrings();
            for (String currItem : items)
            {
                if (packet.add(currItem))
                {
                    switch (packet.getPacketItemType())
                    {
                        case VALUE:
                            // Only column 0 receives the value and the other columns stay 0.0, so
                            // the batch needs at least one column or this assignment throws.
                            double[] values = new double[batch.getColumnCount()];
                            values[0] = packet.getValue();
                            // A cancelled reading is still added, but flagged as excluded by the
                            // gauge instead of included.
                            int readingFlags = NativeReading.READING_MASK_INCLUDED;
                            if (packet.isCancelled())
                                readingFlags = NativeReading.READING_MASK_GAUGE_EXCLUDED;
                            // Counts readings per side so the caller can tell which sides hold
                            // data.
                            if (packet.getSide() == 0)
                                calibrationSideCounter.setSide0Count(calibrationSideCounter.getSide0Count() + 1);
                            else if (packet.getSide() == 1)
                                calibrationSideCounter.setSide1Count(calibrationSideCounter.getSide1Count() + 1);
                            // The side label comes from the labels readBatchHeader stored, and the
                            // new row index is kept in the builder.
                            int row = batch.addReading(packet.getTimeStamp(),
                                    values,
                                    readingFlags,
                                    batch.getSideType(packet.getSide()), null);
                            packet.setLastReadingRow(row);
                            break;
                        case CALIBRATION_SIDE_0:
                            if (packet.getLastReadingRow() != -1)
                            {
                            }
                            break;
                        case CALIBRATION_SIDE_1:
                            if (packet.getLastReadingRow() != -1)
                            {
                            }
                            break;
                        case PROBE_SERIAL:
                            if (packet.getLastReadingRow() != -1)
                            {
                            }
                            break;

                    }
                }
            }
            // The ACK follows all items, so an exception from the builder leaves this packet
            // unacknowledged and propagates to the caller.
            mOutStream.write(PacketResponse.ACK);
            return true;
        }
        else
        {
            mOutStream.write(PacketResponse.ACK);
            return false;
        }
    }
}
