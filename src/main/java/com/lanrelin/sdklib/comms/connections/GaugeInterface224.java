/*
 * Talks to a gauge over a pair of byte streams in two modes: a line-based live mode that yields
 * single readings, and a packet-based batch mode for downloading stored batches. Batch packets are
 * framed as SOH, then items separated by MDLM, then EOP, while single control bytes such as ACK,
 * NAK, NA and EOT answer commands or end a sequence. A batch session starts with
 * switchToBatchMode; each request sends a one-letter command, optionally with a slot number, waits
 * for ACK through sendPacketAndWait, then reads data packets with readPacket and answers each one
 * with ACK. Reading packets carry hex-coded items that PacketItemBuilder224 keeps across packets
 * and turns into values added to a ProfileBatch, and switchToReadingMode returns the gauge to live
 * mode. Every wait polls available() with short sleeps and is bounded by
 * SystemClock.elapsedRealtime timeouts.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ProfileBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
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

public class GaugeInterface224
{
    public enum BuildTypes224
    {
        BASIC,
        STANDARD,
        TOP
    }

    /**
     * Milliseconds. readPacket gives up after TIMEOUT_PACKET in total or after TIMEOUT_IDLE
     * without a new byte, whichever comes first, and TIMEOUT_POLL bounds one prompting attempt in
     * switchToBatchMode.
     */
    private static final int TIMEOUT_IDLE = 1000;
    private static final int TIMEOUT_PACKET = 10000;
    private static final int TIMEOUT_POLL = 3000;
    /**
     * One-letter commands sent as the first packet item; B and C are followed by the batch slot as
     * a decimal string.
     */
    private static final String COMMAND_REQUEST_BATCHES = "A";
    private static final String COMMAND_REQUEST_DETAILS = "B";
    private static final String COMMAND_REQUEST_READINGS = "C";

    private InputStream mInStream;
    private OutputStream mOutStream;

    /**
     * Parser for live reading values; the constructor gives it '.' as the decimal point and a
     * space as the grouping mark, so '.' is read as the decimal point whatever the device locale
     * uses.
     */
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    public GaugeInterface224(InputStream inStream, OutputStream outStream)
    {
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        mInStream = inStream;
        mOutStream = outStream;

    }

    /**
     * Frames the items as SOH, then the ASCII bytes of each item with MDLM between items, then
     * EOP. For example sendPacket("B", "3") sends the bytes 1, 'B', 28, '3', 23, and a call with
     * no items sends just 1, 23.
     */
    public void sendPacket(String ... items) throws IOException
    {
        // The frame is built in memory first so the gauge receives the whole packet in one write
        // followed by a flush.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(PacketResponse.SOH);

        for(int item = 0; item < items.length; item++)
        {
            if(item != 0)
                data.write(PacketResponse.MDLM);

            data.write(items[item].getBytes("US-ASCII"));
        }

        data.write(PacketResponse.EOP);
        mOutStream.write(data.toByteArray());
        mOutStream.flush();
    }

    /**
     * The gauge must answer with a lone ACK byte. NAK, NA, EOT, a data packet or a timeout all end
     * in GaugeInterfaceException, and a data packet read here is consumed, so later reads cannot
     * see it.
     */
    public void sendPacketAndWait(String ... items) throws IOException
    {
        sendPacket(items);

        PacketResponse response = readPacket();
        if(response.getType() != PacketResponse.PacketType.ACKNOWLEDGE)
            throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
    }

    /**
     * Collects one response. A lone control byte (EOT, ACK, NAK or NA) returns at once with empty
     * data, while a data packet starts at SOH, ends at EOP and returns only the bytes in between.
     * Control bytes are checked before framing, so one of them arriving mid-packet ends the read
     * and drops the partial data. Bytes before SOH, including a stray EOP, are ignored, and a
     * second SOH inside a packet is kept as data.
     */
    private PacketResponse readPacket() throws IOException
    {
        long startTime = SystemClock.elapsedRealtime();
        long lastDataTime = SystemClock.elapsedRealtime();
        boolean started = false;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PacketResponse.PacketType packetType = PacketResponse.PacketType.DATA;

        // Two limits apply: 10 s in total, and 1 s since the last byte or since the start.
        // lastDataTime is refreshed on each byte, so a slow but steady stream still stops at the
        // 10 s cap.
        while ((SystemClock.elapsedRealtime() - startTime < TIMEOUT_PACKET) && (SystemClock.elapsedRealtime() - lastDataTime < TIMEOUT_IDLE))
        {
            if(mInStream.available() > 0)
            {
                lastDataTime = SystemClock.elapsedRealtime();
                byte value = (byte)mInStream.read();

                if(value == PacketResponse.EOT)
                {
                    data.reset();
                    packetType = PacketResponse.PacketType.COMPLETE;

                    return new PacketResponse(data.toByteArray(), packetType);
                }
                else
                if(value == PacketResponse.ACK)
                {
                    data.reset();
                    packetType = PacketResponse.PacketType.ACKNOWLEDGE;

                    return new PacketResponse(data.toByteArray(), packetType);
                }
                else
                if(value == PacketResponse.NAK)
                {
                    data.reset();
                    packetType = PacketResponse.PacketType.NO_ACKNOWLEDGE;

                    return new PacketResponse(data.toByteArray(), packetType);
                }
                else
                if(value == PacketResponse.NA)
                {
                    data.reset();
                    packetType = PacketResponse.PacketType.NOT_APPLICABLE;

                    return new PacketResponse(data.toByteArray(), packetType);
                }

                if((!started) && (value == PacketResponse.SOH))
                {
                    started = true;
                    data.reset();
                }
                else
                if((started) && (value == PacketResponse.EOP))
                {
                    return new PacketResponse(data.toByteArray(), PacketResponse.PacketType.DATA);
                }
                else
                {
                    if(started)
                        data.write(value);
                }
            }
            else
            {
                // With nothing waiting, sleep 1 ms instead of spinning; an interrupt leaves the
                // loop and is reported as the same timeout exception.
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


        throw new GaugeInterfaceException("readPacket timeout");
    }

    /**
     * Read a line of text from the gauge consume and discard any \r bytes
     * Throw a GaugeInterfaceException if TIMEOUT expires before a \n is received
     *
     * @return  String
     * @throws IOException
     */
    public String readln(int timeoutMS) throws IOException
    {
        // Each byte is turned into a String with the platform default charset and appended, so a
        // multi-byte character split over reads is not reassembled.
        long startTime = SystemClock.elapsedRealtime();
        byte[] b = new byte[1];
        String received = "";

        while(SystemClock.elapsedRealtime() - startTime < timeoutMS)
        {
            if(mInStream.available() > 0)
            {
                mInStream.read(b);
                // Byte 10 ('\n') ends the line and is not included, and 13 ('\r') is dropped, so
                // the bytes of "12.5 MM\r\n" return "12.5 MM".
                if(b[0] == 10 )
                    return received;
                else if(b[0] != 13 )
                    received += new String(b);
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
     * Returns true as soon as at least one byte is waiting, without consuming it; returns false
     * after timeoutMS or when the sleeping thread is interrupted.
     */
    public boolean waitForData(int timeoutMS) throws IOException
    {
        long startTime = SystemClock.elapsedRealtime();
        while(SystemClock.elapsedRealtime() - startTime < timeoutMS)
        {
            if(mInStream.available() > 0)
                return true;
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
     * Discards the bytes already buffered, stopping when none are available, at end of stream or
     * on interrupt; it does not wait for bytes still in transit.
     */
    private void flushInput() throws IOException
    {
        while(mInStream.available() > 0 && mInStream.read() != -1)
        {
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

    public GaugeConnectionDetails switchToBatchMode() throws IOException
    {
        GaugeConnectionDetails details = new GaugeConnectionDetails();
        // Stale input is dropped first so the first byte seen after the prompt belongs to the
        // gauge's reply.
        flushInput();

        // Up to two attempts. Each one writes byte 42 ('*') and waits up to 500 ms for any reply,
        // repeating until TIMEOUT_POLL has passed, so roughly six prompts go out per attempt.
        for(int retries = 0; retries < 2; retries++)
        {
            long startTime = SystemClock.elapsedRealtime();

            while(SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL)
            {
                mOutStream.write(42);
                if(waitForData(500))
                {
                    // Have data so read the gauge details from it
                    PacketResponse response = readPacket();

                    // The gauge id is item 5, the sixth MDLM-separated field; a packet with fewer
                    // items gives an empty string. Batching and live support are set to true
                    // whatever the packet holds.
                    details.setGaugeId(response.getItemString(5));
                    details.setSupportsBatching(true);
                    details.setSupportsLive(true);
                    return details;
                }
            }

            // A failed attempt sends the leave-batch-mode sequence, which also flushes the input,
            // before trying again.
            switchToReadingMode();
        }

        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Sends EOS and then EOC, with 500 ms pauses before, between and after them, then discards
     * whatever the gauge sent meanwhile, about 1.5 s in all. An interrupt during any pause returns
     * at once and skips the remaining bytes and the flush.
     */
    public void switchToReadingMode() throws IOException
    {
        // Switch back to reading mode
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

    public void requestBatchList()
    {
        try
        {
            // Only IO errors are rewrapped here; a non-ACK reply already throws
            // GaugeInterfaceException from sendPacketAndWait, and that exception passes through
            // unchanged.
            sendPacketAndWait(COMMAND_REQUEST_BATCHES);
        }
        catch (IOException e)
        {
            throw new GaugeInterfaceException("requestBatchList IO error");
        }
    }

    /**
     * Returns false at once when nothing is waiting. Otherwise it reads one line within timeoutMS
     * and expects fixed columns: value in characters 0-7, unit in 9-12 and side in 14-15. For
     * example "  12.345 MM   A " gives 12.345, MillimetreUnit and side "A". The reading is written
     * only when both unit and value parse.
     */
    public boolean readReading(int timeoutMS, LiveReading reading) throws IOException
    {
        if(mInStream.available() == 0)
            return false;

        String dataLine;
        try
        {
            dataLine = readln(timeoutMS);
        }
        catch(GaugeInterfaceException e)
        {
            return false;
        }

        // The 'O' (79) answer goes out as soon as a line is read, before parsing, so the gauge
        // moves on even when the line is rejected below.
        mOutStream.write(79); // Send ok to go to next

        BaseUnit unit;

        // The unit is matched after trimming and upper-casing, so "mm" also counts. MIL and THOU
        // both map to ThouUnit, and any other unit text rejects the line.
        String unitStr = MiscUtil.safeSubString(dataLine, 9, 4).toString().trim().toUpperCase();

        if(unitStr.compareTo("UM" ) == 0)
            unit = new MicronUnit();
        else if(unitStr.compareTo("MM" ) == 0)
            unit = new MillimetreUnit();
        else if(unitStr.compareTo("MIL" ) == 0)
            unit = new ThouUnit();
        else if(unitStr.compareTo("THOU" ) == 0)
            unit = new ThouUnit();
        else if(unitStr.compareTo("INCH" ) == 0)
            unit = new InchUnit();
        else
            return false;

        try
        {
            // The value field is trimmed before parsing, e.g. "  12.345" becomes 12.345.
            // DecimalFormat.parse reads the leading number and throws ParseException when the text
            // does not start with one.
            reading.setValue(mDf.parse(MiscUtil.safeSubString(dataLine, 0, 8).toLowerCase().trim()).doubleValue());
        }
        catch(NumberFormatException | ParseException e)
        {
            return false;
        }

        reading.setUnit(unit);
        reading.setSide(MiscUtil.safeSubString(dataLine, 14, 2).toString().trim());

        return true;
    }

    public boolean readBatchItem(GaugeConnectionBatch batch) throws IOException
    {
        // A data packet gives the entry name from item 0, trimmed, and the slot from item 1 as
        // hex, e.g. "1A" becomes 26. Any other response, such as the COMPLETE type produced by
        // EOT, returns false. ACK is written in both cases, but a non-hex slot throws
        // NumberFormatException before the ACK goes out.
        PacketResponse response = readPacket();
        if(response.getType() == PacketResponse.PacketType.DATA)
        {
            batch.setName(response.getItemString(0).trim());
            // Every listed batch gets a ProfileBatchFile with an empty name as its file type.
            batch.setFileType(new ProfileBatchFile(""));
            batch.setSlot(response.getItemInt32FromHex(1));

            mOutStream.write(PacketResponse.ACK);

            return true;
        }

        mOutStream.write(PacketResponse.ACK);
        return false;
    }

    public void readBatchHeader(int batchSlot, ProfileBatch batch) throws IOException
    {
        // Sends command B for the slot and waits for ACK, then reads the details packet and
        // answers it with ACK at the end. Items used: 1 is the packed date, 2 the probe serial, 10
        // and 11 the high and low limits, and 12 a decimal flag word.
        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(batchSlot));
        PacketResponse response = readPacket();

        batch.setHasDateTime(false);
        // The packed date word is decoded by decodeHexDate; hasDateTime is still set to false.
        batch.setCreatedDate(PacketItemBuilder224.decodeHexDate(response.getItemUInt32FromHex(1)));

        String serial = response.getItemString(2);

        // A 10-character serial gets a dash after its seventh character, e.g. "ABC1234567" becomes
        // "ABC1234-567", and the probe id is the first seven characters.
        if(serial.length() == 10)
            serial = new StringBuffer(serial).insert(7, "-").toString();

        batch.setProbeId(MiscUtil.safeSubString(serial, 0, 7));
        // Fixed single-sided setup: side 0 is "P1" and side 1 is blank.
        batch.setProbeType("P");
        batch.setSideType(0, "P1");
        batch.setSideType(1, "");

        // Bit 0 of item 12 sets the enabled state of both the high and the low limit on side 0,
        // e.g. 1 enables both and 2 disables both.
        batch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, (response.getItemInt32(12) & 0x01) == 1);
        batch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, (response.getItemInt32(12) & 0x01) == 1);

        batch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, response.getFloat(10));
        batch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, response.getFloat(11));

        mOutStream.write(PacketResponse.ACK);
    }

    public void requestBatchReadings(int batchSlot) throws IOException
    {
        // Sends command C with the slot as a decimal string, e.g. slot 3 gives the bytes 1, 'C',
        // 28, '3', 23, and throws unless the gauge replies with ACK.
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(batchSlot));
    }

    /**
     * Reads the next packet from the gauge and runs each of its items
     * through the supplied decoder, if the decoder reveals a valid reading,
     * then it will be added to the supplied batch
     * Returns false when the packet received is not a data packet
     *
     * @param builder
     * @param batch
     */
    public boolean readReadingPacket(PacketItemBuilder224 builder, ProfileBatch batch) throws IOException
    {
        // The builder is shared across calls, so items that do not yet complete an entry, such as
        // the first half of a probe serial, carry over into the next packet.
        PacketResponse response = readPacket();
        if(response.getType() == PacketResponse.PacketType.DATA)
        {
            ArrayList<String> items = response.getItemStrings();

            for(String item : items)
            {
                // An item of unknown type throws from builder.add, which leaves the loop before
                // the ACK below is written.
                if (builder.add(item))
                {
                    // Once a packet is found process it

                    switch (builder.getPacketItemType())
                    {
                        // Calibration and probe-serial entries add no row to the batch.
                        case CALIBRATION_SIDE_0:
                        {
                            builder.getLastReadingRow();
                            break;
                        }
                        case CALIBRATION_SIDE_1:
                        {
                            builder.getLastReadingRow();
                            break;
                        }
                        case PROBE_SERIAL:
                        {
                            builder.getLastReadingRow();
                            break;
                        }
                        case VALUE:
                        {
                            // Each VALUE becomes a new batch row whose column 0 holds the value
                            // and whose other columns stay 0.0. A reading the gauge marked
                            // cancelled is stored with the gauge-excluded mask, and the new row
                            // index returned by addReading goes back into the builder.
                            double columnValues[] = new double[batch.getColumnCount()];
                            columnValues[0] = builder.getValue();
                            String custom1 = "";

                            int mask = (builder.isCancelled() ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED);

                            builder.setLastReadingRow(batch.addReading(null, columnValues, mask, custom1, null));

                            break;
                        }
                    }
                }
            }
            // The data packet is answered with ACK only after all its items are processed; a
            // non-data response is also answered with ACK and returns false.
            mOutStream.write(PacketResponse.ACK);
            return true;
        }

        mOutStream.write(PacketResponse.ACK);
        return false;
    }

    /**
     * Class for storing the response received from the gauge for a sent packet
     * The type can be used to determine what the packet represented
     *
     */
    private static class PacketResponse
    {
        public final static byte SOH = 1; // Start of header
        public final static byte MDLM = 28; // Mid data field mark
        public final static byte EOT = 20; // End of transmission

        // Control characters
        public final static byte EOS = 16; // End of stream
        public final static byte EOP = 23; // End of Packet
        public final static byte EOC = 27; // End of comms
        public final static byte ACK = 6;
        public final static byte NAK = 21;
        public final static byte NA  = 7;

        /**
         * mType tells callers how the response ended; mData holds only the bytes between SOH and
         * EOP, and it is empty for control-byte responses.
         */
        private PacketType mType;
        private byte[] mData;

        public PacketResponse(byte[] data, PacketType type)
        {
            mData = data;
            mType = type;
        }

        public enum PacketType
        {
            DATA,               // Has DATA in the buffer
            COMPLETE,           // Reached EOT
            ACKNOWLEDGE,        // Reached ACK
            NO_ACKNOWLEDGE,     // NAK
            NOT_APPLICABLE      // NA
        }

        public PacketType getType()
        {
            return mType;
        }

        /**
         * Returns the index of the next MDLM at or after start, or -1 when there is none.
         */
        public int getNextDelim(int start)
        {
            for(int index = start; index < mData.length; index++)
            {
                if(mData[index] == MDLM)
                    return index;
            }

            return -1;
        }

        /**
         * Splits mData at every MDLM and always returns at least one item. Empty data gives [""],
         * a trailing MDLM adds an empty last item, and the bytes "AB", 28, "CD" give ["AB", "CD"].
         */
        public ArrayList<String> getItemStrings()
        {
            int offset = 0;
            ArrayList<String> items = new ArrayList<>();

            while(true)
            {
                int next = getNextDelim(offset);
                int length = (next == -1 ? mData.length - offset : next - offset);

                byte[] itemData = new byte[length];
                for (int index = 0; index < length; index++)
                    itemData[index] = (byte) mData[index + offset];

                String itemString = "";

                try
                {
                    // US-ASCII is a charset every Java platform must support, so the catch below
                    // leaves the empty string in place only if that were not so.
                    itemString = new String(itemData, "US-ASCII");
                }
                catch (UnsupportedEncodingException e)
                {
                }

                items.add(itemString);

                if (next == -1)
                    return items;
                else
                    offset = next + 1;
            }
        }

        /**
         * Follows the same split as getItemStrings but stops at the requested index; an index past
         * the last item returns an empty array, so getItemString(5) on a three-item packet returns
         * "".
         */
        public byte[] getItemBytes(int index)
        {
            int itemIndex = 0;
            int offset = 0;

            while(true)
            {
                int next = getNextDelim(offset);

                int length = (next != -1 ? next : mData.length) - offset;


                if(itemIndex == index)
                {
                    byte[] itemData = new byte[length];
                    for (int itemOffset = 0; itemOffset < length; itemOffset++)
                        itemData[itemOffset] = (byte) mData[itemOffset + offset];

                    return itemData;
                }

                if(next == -1)
                    return new byte[0];

                offset = next + 1;
                itemIndex++;
            }
        }

        public String getItemString(int index)
        {
            try
            {
                return new String(getItemBytes(index), "US-ASCII");
            }
            catch (UnsupportedEncodingException e)
            {
                return "";
            }
        }

        public byte[] getDecodedBytes(int index)
        {
            return MiscUtil.getDecodedBytes(getItemString(index));
        }

        /**
         * Parses the item as a signed hex int, e.g. "1A" gives 26; empty or non-hex text throws
         * NumberFormatException.
         */
        public int getItemInt32FromHex(int index)
        {
            return Integer.parseInt(getItemString(index), 16);
        }

        public long getItemUInt32FromHex(int index)
        {
            return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(index));
        }

        /**
         * Parses the item as a decimal int; empty or non-numeric text throws
         * NumberFormatException.
         */
        public int getItemInt32(int index)
        {
            return Integer.parseInt(getItemString(index));
        }

        /**
         * The decoded bytes are read as a little-endian float, e.g. 00 00 80 3F gives 1.0. Fewer
         * than four bytes leave the upper bytes zero, and more than four throw
         * BufferOverflowException from put.
         */
        private double getFloat(int index)
        {
            byte[] decodedBytes = getDecodedBytes(index);
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(decodedBytes);

            return buffer.getFloat(0);
        }
    }

    /**
     * Holds a reading from the gauge in live mode
     *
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

    /**
     * Takes individual data packet items and decodes them to values
     *
     */
    public static class PacketItemBuilder224
    {
        /**
         * Status-byte values, taken from the first two hex characters of an item, that mark the
         * non-reading items; a status byte with bit 0x80 clear marks a reading.
         */
        private static final int ITEM_FLASH_DATE = 0x80;
        private static final int ITEM_FLAG_CAL_0 = 0x81;
        private static final int ITEM_FLAG_CAL_1 = 0x82;
        private static final int ITEM_FLAG_SNA = 0x83;
        private static final int ITEM_FLAG_SNB = 0x84;

        // Dates are packed as BCD digits
        private static final long TimeMaskDaysTens =    0b00000000000001100000000000000000L;
        /**
         * From the low bit up: minute units in bits 0-3, minute tens 4-6, hour units 7-10, hour
         * tens 11-12, day units 13-16, day tens 17-18, month units 19-22, month tens 23, year
         * units 24-27 and year tens from bit 28 up.
         */
        private static final long TimeMaskDaysUnits =   0b00000000000000011110000000000000L;
        private static final long TimeMaskMonthTens =   0b00000000100000000000000000000000L;
        private static final long TimeMaskMonthUnits =  0b00000000011110000000000000000000L;
        private static final long TimeMaskYearTens =    0xFFFFFFFFF0000000L;
        private static final long TimeMaskYearUnits =   0b00001111000000000000000000000000L;
        private static final long TimeMaskHoursTens =   0b00000000000000000001100000000000L;
        private static final long TimeMaskHoursUnits =  0b00000000000000000000011110000000L;
        private static final long TimeMaskMinsTens =    0b00000000000000000000000001110000L;
        private static final long TimeMaskMinsUnits =   0b00000000000000000000000000001111L;

        /**
         * Entries that processItems reports once they are complete; VALUE and PROBE_SERIAL are the
         * ones that carry data for callers.
         */
        public enum PacketItemTypes
        {
            VALUE,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL,
        }

        // Each time a packet item is received the value received is
        // added to the array list, the list is cleared once the items
        // decode to a complete packet item
        private ArrayList<String> mItems;

        /**
         * Classification of a single raw item. TIME_STAMP and PROBE_SERIAL_PART_0 complete nothing
         * by themselves.
         */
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
         * Each digit is masked and shifted down, then tens are multiplied by ten. For example a
         * low byte of 0x35 gives 3 tens and 5 units, so 35 minutes. A year of 49 becomes 2049 and
         * 50 becomes 1950.
         */
        public static Date decodeHexDate(long hexDate)
        {
            long mins   = (hexDate & TimeMaskMinsUnits)           + (((hexDate & TimeMaskMinsTens)    >> 4) * 10);
            long hours  = ((hexDate & TimeMaskHoursUnits)   >> 7 ) + (((hexDate & TimeMaskHoursTens)   >> 11) * 10);
            long days   = ((hexDate & TimeMaskDaysUnits)    >> 13) + (((hexDate & TimeMaskDaysTens)    >> 17) * 10);
            long months = ((hexDate & TimeMaskMonthUnits)   >> 19) + (((hexDate & TimeMaskMonthTens)   >> 23) * 10);
            long years  = ((hexDate & TimeMaskYearUnits)    >> 24) + (((hexDate & TimeMaskYearTens)    >> 28) * 10);

            // Year is stored as 2 digits so offset alters depending on which century we are in
            years += (years < 50 ? 2000 : 1900);

            Date date;

            try
            {
                // The Date constructor takes years since 1900 and a zero-based month, hence the
                // subtractions. It normalises out-of-range fields, so a month of 13 rolls into the
                // next year. The catch below falls back to the current time.
                date = new Date((int)years - 1900, (int)months - 1, (int)days);
                date.setHours((int)hours);
                date.setMinutes((int)mins);
            }
            catch (IllegalArgumentException e)
            {
                date = new Date();
            }

            return date;
        }

        /**
         * mValue, mSide and mCancelled describe the last VALUE item; mLastReadingRow starts at -1
         * and is set only through its setter.
         */
        private double mValue;
        private int mSide;
        private String mProbeSerial;
        private PacketItemTypes mPacketItemType;
        private boolean mCancelled;
        private int mLastReadingRow = -1;

        public PacketItemBuilder224()
        {
            mProbeSerial = "";
            mItems = new ArrayList<>();
        }

        /**
         * Appends the item and returns true when it completes an entry; the getters then describe
         * that entry until a later add completes another.
         */
        public boolean add(String packetItem)
        {
            mItems.add(packetItem);
            return processItems();
        }

        /**
         * Characters 0-1 are the status byte; characters 2-9 are read as four hex bytes in
         * little-endian order and returned as a float. For example "400000803F" gives bytes 00 00
         * 80 3F, which is 1.0.
         */
        private double getItemReading(int itemIndex)
        {
            byte bytes[] = new byte[4];

            for (int nextIndex = 0; nextIndex < 4; nextIndex++)
                bytes[nextIndex] = (byte) Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 2 + (nextIndex * 2), 2), 16);


            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(bytes);

            return buffer.getFloat(0);
        }

        private byte getReadingSide(int itemIndex)
        {
            // A 10-character item carries a status byte. Bit 0x20 set, or any other item
            // length, means side B.
            if(mItems.get(itemIndex).length() == 10)
            {
                // For example status 0x40 has bit 0x20 clear, so side A (0), while 0x60 gives side
                // B (1).
                int statusByte = Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16);

                if((statusByte & 0x20) == 0)
                    return 0;  // Side A
            }

            return 1; // Side B
        }

        /**
         * Tests the specific flags first: 0x81 and 0x82 are the two calibration sides, 0x83 and
         * 0x84 the serial halves and 0x80 the time stamp, and any other status below 0x80 is a
         * reading. Anything else throws GaugeInterfaceException, e.g. status 0x85 or an item that
         * is not 10 characters long, and a non-hex status throws NumberFormatException.
         */
        private PacketGaugeItemTypes getReadingType(int itemIndex)
        {
            if(mItems.get(itemIndex).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) == ITEM_FLAG_CAL_0)
                return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
            else if(mItems.get(itemIndex).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) == ITEM_FLAG_CAL_1)
                return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
            else if(mItems.get(itemIndex).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) == ITEM_FLAG_SNA)
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
            else if(mItems.get(itemIndex).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) == ITEM_FLAG_SNB)
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
            else if(mItems.get(itemIndex).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) == ITEM_FLASH_DATE)
                return PacketGaugeItemTypes.TIME_STAMP;
            else if(mItems.get(itemIndex).length() == 10 && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16)) & 0x80) == 0)
                return PacketGaugeItemTypes.VALUE;
            else
                throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2)));
        }

        /**
         * Bit 0x40 of the status byte marks a reading as kept, and the reading is cancelled when
         * it is clear, e.g. 0x40 is kept and 0x00 is cancelled. Items of any other length are
         * never cancelled.
         */
        private boolean isItemCanceled(int itemIndex)
        {
            if(mItems.get(itemIndex).length() == 10)
            {
                int statusByte = Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16);
                return ((statusByte & 0x40) == 0);
            }

            return false;
        }

        private boolean processItems()
        {
            // VALUE and the calibration items complete at once and clear the list, and
            // PROBE_SERIAL_PART_1 completes a serial. TIME_STAMP and PROBE_SERIAL_PART_0 have no
            // case here, so they stay in the list and add returns false.
            if(mItems.size() > 0)
            {
                PacketGaugeItemTypes itemType = getReadingType(mItems.size() - 1);

                switch(itemType)
                {
                    case VALUE:
                    {
                        mValue = getItemReading(mItems.size() - 1);
                        mCancelled = isItemCanceled(mItems.size() - 1);
                        mSide = getReadingSide(mItems.size() - 1);
                        mPacketItemType = PacketItemTypes.VALUE;

                        mItems.clear();
                        return true;
                    }

                    case CALIBRATION_SIDE_1:
                        mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_1;
                        mItems.clear();
                        return true;

                    case CALIBRATION_SIDE_0:
                        mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_0;
                        mItems.clear();
                        return true;

                    case PROBE_SERIAL_PART_1:
                    {
                        // The serial is built only when exactly one item comes before PART_1: two
                        // characters from the hex pairs at offsets 14 and 16 of the first item,
                        // then five characters from offset 10 of the second. With any other count,
                        // such as a time stamp between the two halves, the serial becomes empty.
                        if(mItems.size() == 2)
                        {
                            mProbeSerial = Character.toString((char) Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16))
                                    + Character.toString((char) Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16))
                                    + MiscUtil.safeSubString(mItems.get(1), 10, 5);
                        }
                        else
                        {
                            mProbeSerial = "";
                        }

                        mPacketItemType = PacketItemTypes.PROBE_SERIAL;

                        mItems.clear();
                        return true;
                    }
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

        public void setCanceled(boolean canceled)
        {
            mCancelled = canceled;
        }

        /**
         * Row index that readReadingPacket stores after each batch.addReading; it stays -1 until a
         * row is stored.
         */
        public int getLastReadingRow()
        {
            return mLastReadingRow;
        }

        public void setLastReadingRow(int lastReadingRow)
        {
            mLastReadingRow = lastReadingRow;
        }
    }
}
