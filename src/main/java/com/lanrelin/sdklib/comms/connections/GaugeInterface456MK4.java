/*
 * Drives a serial-style dialogue with a thickness gauge over a pair of byte streams. Commands go
 * out as framed packets, and most must be answered with a single acknowledge byte before anything
 * else happens. switchToBatchMode must succeed first. It identifies the gauge and reports what it
 * supports. Batch transfer then runs as a list request followed by repeated item reads, then a
 * header request and repeated reading-packet reads, each answered with ACK. Reading items are hex
 * strings that a caller-held PacketItemBuilder456MK4 turns into readings, calibration notes, probe
 * changes and scan minima or maxima. Live mode instead reads text lines, with readReading parsing
 * one line at a time.
 */
package com.lanrelin.sdklib.comms.connections;

import android.content.res.Resources;
import android.os.SystemClock;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationMethods;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.batch.SingleColumnBatchRuleChecks;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;
import com.lanrelin.sdklib.file.FileUtil;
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
 * Not synchronised; the two streams and the shared number format assume one caller thread at a
 * time.
 */
public class GaugeInterface456MK4 {
    private static final int SETTING_SERIAL_NUMBER = 4;
    private static final int SETTING_SOFTWARE_BUILD = 12;

    private static final int BATCHTYPE_IMOPSPC = 2;

    /**
     * Milliseconds: the whole-packet limit in readPacket.
     */
    private static final int TIMEOUT_PACKET = 10000;
    /**
     * Milliseconds of silence after which readPacket gives up, even if TIMEOUT_PACKET has not
     * passed.
     */
    private static final int TIMEOUT_IDLE = 1000;
    /**
     * Milliseconds that each attempt in switchToBatchMode keeps polling before it falls back to
     * switchToReadingMode and retries.
     */
    private static final int TIMEOUT_POLL = 3000;

    /**
     * Command letters sent as the first item of a packet; the batch index or setting number
     * follows as a decimal string.
     */
    private static final String COMMAND_REQUEST_BATCHES = "A";
    private static final String COMMAND_REQUEST_DETAILS = "B";
    private static final String COMMAND_REQUEST_READINGS = "C";
    private static final String COMMAND_REQUEST_SETTING = "U";

    /**
     * Values the gauge reports in header item 8, matched in readBatchHeader; the two CAP codes map
     * to the same methods as their non-CAP forms.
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
    private static final int CALIBRATION_METHOD_SMOOTHAUTOCALIBRATIONCAP = 10;
    private static final int CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATIONCAP = 11;

    private InputStream mInStream;
    private OutputStream mOutStream;
    /**
     * Used only by readReading to parse live values; the constructor fixes its separators.
     */
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    /**
     * Forces '.' as the decimal separator and space as the grouping separator, so parsing gauge
     * text does not depend on the device locale.
     */
    public GaugeInterface456MK4(InputStream inputStream, OutputStream outputStream) {
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);
        mInStream = inputStream;
        mOutStream = outputStream;
    }

    /**
     * Builds the whole frame in memory and writes it in one call, so the gauge never sees a
     * partial header.
     */
    public void sendPacket(String... items) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // Frame layout: SOH, items joined by MDLM, then EOP; sendPacket("B", "3") sends SOH 'B'
        // MDLM '3' EOP.
        packet.write(PacketResponse.SOH);
        for (int index = 0; index < items.length; ++index) {
            if (index != 0)
                packet.write(PacketResponse.MDLM);
            // Items are encoded as US-ASCII.
            packet.write(items[index].getBytes("US-ASCII"));
        }
        packet.write(PacketResponse.EOP);
        // Flushed at once because the caller usually blocks in readPacket straight after.
        mOutStream.write(packet.toByteArray());
        mOutStream.flush();
    }

    /**
     * Any reply other than ACK throws, including NAK, NA and a data packet.
     * GaugeInterfaceException is unchecked, since getReadingType throws it without declaring it.
     */
    public void sendPacketAndWait(String... items) throws IOException {
        sendPacket(items);
        PacketResponse packet = readPacket();
        if (packet.getType() != PacketResponse.PacketType.ACKNOWLEDGE)
            throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
    }

    /**
     * Polls the stream byte by byte and returns on the first complete frame or single-byte status
     * code. It throws GaugeInterfaceException when TIMEOUT_PACKET passes overall, when
     * TIMEOUT_IDLE passes with no byte, or when the thread is interrupted.
     */
    private PacketResponse readPacket() throws IOException {
        long beginTime = SystemClock.elapsedRealtime();
        // Reset on every byte received, so a slow but steady sender is limited only by
        // TIMEOUT_PACKET.
        long idleTime = SystemClock.elapsedRealtime();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        PacketResponse.PacketType packetType = PacketResponse.PacketType.DATA;
        // Bytes before SOH are ignored until a frame opens.
        boolean started = false;
        byte value;
        while (SystemClock.elapsedRealtime() - beginTime < TIMEOUT_PACKET) {
            // With 1000 ms idle and 10000 ms total, a gauge that stops sending is dropped after
            // about one second.
            if (SystemClock.elapsedRealtime() - idleTime >= TIMEOUT_IDLE) {
                break;
            }
            if (mInStream.available() > 0) {
                // Only reached when available() is positive, so the read below does not block.
                idleTime = SystemClock.elapsedRealtime();
                value = (byte)mInStream.read();
                // The status codes are checked before the frame markers, so they end the read at
                // once whether or not a frame has begun. Any bytes already gathered are discarded
                // and the result carries empty data.
                if (value == PacketResponse.EOT) {
                    packet.reset();
                    return new PacketResponse(packet.toByteArray(), PacketResponse.PacketType.COMPLETE);
                }
                else if (value == PacketResponse.ACK) {
                    packet.reset();
                    return new PacketResponse(packet.toByteArray(), PacketResponse.PacketType.ACKNOWLEDGE);
                }
                else if (value == PacketResponse.NAK) {
                    packet.reset();
                    return new PacketResponse(packet.toByteArray(), PacketResponse.PacketType.NO_ACKNOWLEDGE);
                }
                else if (value == PacketResponse.NA) {
                    packet.reset();
                    return new PacketResponse(packet.toByteArray(), PacketResponse.PacketType.NOT_APPLICABLE);
                }
                else if (!started && value == PacketResponse.SOH) {
                    packet.reset();
                    started = true;
                }
                else if (started && value == PacketResponse.EOP)
                    return new PacketResponse(packet.toByteArray(), PacketResponse.PacketType.DATA);
                else if (started)
                    packet.write(value);
            }
            else {
                // A 1 ms nap keeps the poll from spinning while keeping latency low.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // An interrupt also lands here, reported as the same timeout.
        throw new GaugeInterfaceException("readPacket timeout");
    }

    /**
     * Reads one text line from live mode within timeout milliseconds overall. CR bytes are dropped
     * and LF ends the line without being included. On timeout or interrupt it throws
     * GaugeInterfaceException, even if some text has arrived.
     */
    public String readln(int timeout) throws IOException {
        long beginTime = SystemClock.elapsedRealtime();
        byte[] value = new byte[1];
        String text = "";
        // The limit is total elapsed time, not idle time, unlike readPacket.
        while (SystemClock.elapsedRealtime() - beginTime < timeout) {
            if (mInStream.available() > 0) {
                mInStream.read(value);
                if (value[0] == '\n')
                    return text;
                else if (value[0] == '\r')
                    continue;
                else
                    text += MiscUtil.asciiBytesToString(value);
            }
            else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        throw new GaugeInterfaceException("readln timeout");
    }

    /**
     * Returns true as soon as at least one byte is waiting, without consuming it, so the following
     * readPacket still sees the whole reply.
     */
    public boolean waitForData(int maxWaitTime) throws IOException {
        long beginTime = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - beginTime < maxWaitTime) {
            if (mInStream.available() > 0) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return false;
    }

    /**
     * Drains whatever is already buffered, sleeping 1 ms between bytes so that trailing bytes
     * still arriving are caught too. It returns when nothing is available, at end of stream, or on
     * interrupt.
     */
    private void flushInput() throws IOException {
        while (mInStream.available() > 0) {
            if (mInStream.read() == -1)
                break;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Stateful decoder for the hex items of reading packets. Each item is 18 hex characters,
     * holding a flag byte, a 4-byte little-endian time value and a 4-byte little-endian float.
     * Items are fed one at a time through add; when add returns true, getPacketItemType tells
     * which result fields are fresh. The caller must keep one instance for a whole batch transfer,
     * because a probe serial spans two items and the last reading row is remembered here.
     */
    public static class PacketItemBuilder456MK4 {
        /**
         * Raw classification of a single item from its flag byte, before items are combined.
         */
        public enum PacketGaugeItemTypes {
            VALUE,
            TIME_STAMP,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL_PART_0,
            PROBE_SERIAL_PART_1,
            SCAN_MODE_MINIMUM,
            SCAN_MODE_MAXIMUM
        }

        /**
         * Result kinds seen by the caller; the two probe serial parts collapse into PROBE_SERIAL,
         * and TIME_STAMP never surfaces.
         */
        public enum PacketItemTypes {
            VALUE,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL,
            SCAN_MODE_MINIMUM,
            SCAN_MODE_MAXIMUM
        }

        /**
         * Row index returned by the batch for the latest VALUE, set by readReadingPacket; -1 means
         * no reading has been added yet, so comments and scan values have nothing to attach to.
         */
        private int mLastReadingRow;
        private double mValue;
        private int mSide;
        private Date mTimeStamp;
        private String mProbeSerial;
        private PacketItemTypes mPacketItemType;
        private boolean mCancelled;
        /**
         * Items kept until a result completes; most results clear it, so normally it holds at most
         * the pending probe serial part 0.
         */
        private ArrayList<String> mItems;

        /**
         * Seconds added to a gauge time value to count from the Java epoch instead of the gauge's
         * own base.
         */
        private static final long MK4DateDelta = 1262304000L;
        /**
         * Exact flag-byte values tested in getReadingType before the bit tests.
         */
        private static final int ITEM_FLASH_DATE = 0x80;
        private static final int ITEM_FLAG_CAL_0 = 0x81;
        private static final int ITEM_FLAG_CAL_1 = 0x82;
        private static final int ITEM_FLAG_SNA = 0x83;
        private static final int ITEM_FLAG_SNB = 0x84;

        /**
         * Starts with no reading row and an empty serial.
         */
        public PacketItemBuilder456MK4() {
            mLastReadingRow = -1;
            mProbeSerial = "";
            mItems = new ArrayList<>();
        }

        /**
         * Gauge time is unsigned seconds; adding MK4DateDelta and multiplying by 1000 gives Java
         * milliseconds, so a gauge value of 0 maps to MK4DateDelta seconds after the Java epoch.
         */
        public static Date gaugeDateTimeToJavaDateTime(long gaugeDateTime) {
            return new Date((gaugeDateTime + MK4DateDelta) * (long)1000);
        }

        /**
         * Returns true when the item just added completed a result, in which case the getters hold
         * its data. An item whose flag byte fits no known type throws.
         */
        public boolean add(String item) {
            mItems.add(item);
            return processItems();
        }

        /**
         * The time value is hex characters 2 to 9 of the item.
         */
        private Date getItemDate(int index) {
            // For example "10000000" gives bytes reversed to 00 00 00 10, which is 16 seconds.
            String itemString = MiscUtil.safeSubString(mItems.get(index), 2, 8);
            long gaugeDateTime = getLongWord(itemString);
            return gaugeDateTimeToJavaDateTime(gaugeDateTime);
        }

        /**
         * The float is hex characters 10 to 17, least significant byte first; "0000803F" decodes
         * to 1.0.
         */
        private double getItemReading(int index) {
            byte[] floatBytes = new byte[4];
            // Each pair becomes one byte; values above 7F wrap to negative bytes, which keeps the
            // bit pattern.
            for (int i = 0; i < 4; ++i)
                floatBytes[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 10 + (i * 2), 2), 16);
            // A little-endian buffer reads the bytes in gauge order without reversing them.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put(floatBytes);
            return byteBuffer.getFloat(0);
        }

        /**
         * Joins four bytes, most significant first, into a non-negative long. Masking with 0xFF
         * stops sign extension, so FF FF FF FF yields 4294967295 rather than -1.
         */
        private long unsignedIntToLong(byte[] bytes) {
            long value = (long)(bytes[0] & 0xFF);
            value = (value << 8) | (bytes[1] & 0xFF);
            value = (value << 8) | (bytes[2] & 0xFF);
            value = (value << 8) | (bytes[3] & 0xFF);
            return value;
        }

        /**
         * Reads eight hex characters as a little-endian 32-bit unsigned value by storing pair i at
         * position 3-i before the big-endian join.
         */
        private long getLongWord(String hexString) {
            byte[] longBytes = new byte[4];
            for (int i = 0; i < 4; ++i)
                longBytes[3 - i] = (byte)Integer.parseInt(MiscUtil.safeSubString(hexString, i * 2, 2), 16);
            return unsignedIntToLong(longBytes);
        }

        /**
         * Side is 0 only when bit 0x20 of the flag byte is clear. An item of any length other than
         * 18 reports side 1.
         */
        private byte getReadingSide(int index) {
            // Bit D5
            return (mItems.get(index).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) & 32) == 0) ? (byte)0 : (byte)1;
        }

        /**
         * Classifies an item by its first two hex characters. Any item whose length is not 18
         * fails every test and throws.
         */
        private PacketGaugeItemTypes getReadingType(int index) {
            // Order matters. The exact values 0x80 to 0x84 are tested first; after them, any flag
            // with bit 0x80 clear is a VALUE. Only then come the scan masks, where 0x85 and 0x87
            // both pass the 0x85 test before 0x86 is tried.
            if (mItems.get(index).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) == ITEM_FLAG_CAL_0)
                return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
            else if (mItems.get(index).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) == ITEM_FLAG_CAL_1)
                return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
            else if (mItems.get(index).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) == ITEM_FLAG_SNA)
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
            else if (mItems.get(index).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) == ITEM_FLAG_SNB)
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
            else if (mItems.get(index).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) == ITEM_FLASH_DATE)
                return PacketGaugeItemTypes.TIME_STAMP;
            else if (mItems.get(index).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) & 0x80) == 0)
                return PacketGaugeItemTypes.VALUE;
            else if (mItems.get(index).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) & 0x85) == 0x85)
                return PacketGaugeItemTypes.SCAN_MODE_MINIMUM;
            else if (mItems.get(index).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) & 0x86) == 0x86)
                return PacketGaugeItemTypes.SCAN_MODE_MAXIMUM;
            else
                throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(index), 0, 2)));
        }

        /**
         * Bit 0x40 clear marks a reading the gauge excluded; for example flag 0x21 is cancelled
         * and on side 1, while 0x61 is kept and on side 1.
         */
        private boolean isItemCanceled(int index) {
            // Bit D6
            return mItems.get(index).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(index), 0, 2), 16) & 0x40) == 0;
        }

        /**
         * Looks only at the newest item. A PROBE_SERIAL_PART_0 or TIME_STAMP item matches no case,
         * stays in the list and returns false, waiting for a later item to complete it.
         */
        private boolean processItems() {
            // Only true on the very first call with nothing added, since add always appends before
            // calling.
            if (mItems.size() > 0) {
                switch (getReadingType(mItems.size() - 1)) {
                    // Scan minimum and maximum update only the value, not the time, side or
                    // cancelled fields, and the item list is not cleared here.
                    case SCAN_MODE_MINIMUM:
                        mValue = getItemReading(mItems.size() - 1);
                        mPacketItemType = PacketItemTypes.SCAN_MODE_MINIMUM;
                        return true;
                    case SCAN_MODE_MAXIMUM:
                        mValue = getItemReading(mItems.size() - 1);
                        mPacketItemType = PacketItemTypes.SCAN_MODE_MAXIMUM;
                        return true;
                    // A VALUE carries its own time, float, side and cancelled bit, all taken from
                    // one item.
                    case VALUE:
                        mTimeStamp = getItemDate(mItems.size() - 1);
                        mValue = getItemReading(mItems.size() - 1);
                        mCancelled = isItemCanceled(mItems.size() - 1);
                        mSide = getReadingSide(mItems.size() - 1);
                        mPacketItemType = PacketItemTypes.VALUE;
                        mItems.clear();
                        return true;
                    // A serial is built only when exactly two items are pending, part 0 then part
                    // 1; any other count yields an empty serial. Either way the result is reported
                    // and the list cleared.
                    case PROBE_SERIAL_PART_1:
                        if (mItems.size() == 2) {
                            // Hex characters 14 to 17 of part 0 give two characters; for example
                            // "5058" gives "PX".
                            char probeModelChar0 = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16);
                            char probeModelChar1 = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16);
                            // Five characters from position 10 of part 1 are appended as text,
                            // without hex decoding; "PX" plus "12345" gives "PX12345".
                            mProbeSerial = Character.toString(probeModelChar0) + Character.toString(probeModelChar1) + MiscUtil.safeSubString(mItems.get(1), 10, 5);
                        }
                        else
                            mProbeSerial = "";
                        mPacketItemType = PacketItemTypes.PROBE_SERIAL;
                        mItems.clear();
                        return true;
                    // Calibration items carry no data used here; only the side they name matters
                    // to the caller.
                    case CALIBRATION_SIDE_0:
                        mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_0;
                        mItems.clear();
                        return true;
                    case CALIBRATION_SIDE_1:
                        mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_1;
                        mItems.clear();
                        return true;
                }
            }
            // False means nothing new is ready and the getters still hold the previous result.
            return false;
        }

        public double getValue() {
            return mValue;
        }

        public void setValue(double mValue) {
            this.mValue = mValue;
        }

        public Date getTimeStamp() {
            return mTimeStamp;
        }

        public void setTimeStamp(Date mTimeStamp) {
            this.mTimeStamp = mTimeStamp;
        }

        public int getSide() {
            return mSide;
        }

        public void setSide(int mSide) {
            this.mSide = mSide;
        }

        public String getProbeSerial() {
            return mProbeSerial;
        }

        public void setProbeSerial(String mProbeSerial) {
            this.mProbeSerial = mProbeSerial;
        }

        public PacketItemTypes getPacketItemType() {
            return mPacketItemType;
        }

        public void setPacketItemType(PacketItemTypes mPacketItemType) {
            this.mPacketItemType = mPacketItemType;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void setCanceled(boolean mCancelled) {
            this.mCancelled = mCancelled;
        }

        public int getLastReadingRow() {
            return mLastReadingRow;
        }

        public void setLastReadingRow(int mLastReadingRow) {
            this.mLastReadingRow = mLastReadingRow;
        }

        /**
         * Not used elsewhere in this class.
         */
        public enum BatchTypes {
            NORMAL,
            COUNTED_AVERAGE,
            IMO_PSPC
        }
    }

    /**
     * One received frame or status code. The data holds the bytes between SOH and EOP, and items
     * are located by scanning for MDLM on each call, so no parsed form is cached.
     */
    private static class PacketResponse {
        /**
         * DATA comes from a full frame; the other four come from single status bytes and always
         * carry empty data.
         */
        public enum PacketType {
            DATA,
            COMPLETE,
            ACKNOWLEDGE,
            NO_ACKNOWLEDGE,
            NOT_APPLICABLE
        }

        private byte[] mData;
        private PacketType mType;
        /**
         * Framing and status byte values shared by sending, receiving and acknowledging code.
         */
        public final static byte SOH = 0x01;
        public final static byte MDLM = 0x1c;
        public final static byte EOP = 0x17;
        public final static byte EOT = 0x14;
        public final static byte ACK = 0x06;
        public final static byte NAK = 0x15;
        public final static byte NA = 0x07;
        public final static byte EOS = 0x10;
        public final static byte EOC = 0x1B;

        public PacketResponse(byte[] data, PacketType type) {
            mData = data;
            mType = type;
        }

        public PacketType getType() {
            return mType;
        }

        /**
         * Returns the index of the first MDLM at or after offset, or -1 when none is left.
         */
        public int getNextDelim(int offset) {
            for (int index = offset; index < mData.length; ++index) {
                if (mData[index] == MDLM)
                    return index;
            }
            return -1;
        }

        /**
         * Splits the data on MDLM into ASCII strings. Empty data yields one empty item, and
         * neighbouring delimiters yield empty items between them, so data "A", MDLM, MDLM, "B"
         * gives "A", "" and "B".
         */
        public ArrayList<String> getItemStrings() {
            ArrayList<String> items = new ArrayList<String>();
            int startOffset = 0;
            int endOffset;
            // The loop runs at least once and stops after the piece with no following delimiter.
            do {
                endOffset = getNextDelim(startOffset);
                boolean lastItem = endOffset == -1;
                if (lastItem)
                    endOffset = mData.length;
                byte[] itemBytes = new byte[endOffset - startOffset];
                for (int index = 0; index < itemBytes.length; ++index)
                    itemBytes[index] = mData[startOffset + index];
                String item = "";
                try {
                    item = new String(itemBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                // If US-ASCII were unsupported the item would stay empty rather than being
                // skipped, so item positions remain aligned.
                items.add(item);
                if (lastItem)
                    break;
                // Skips the delimiter byte itself.
                startOffset = endOffset + 1;
            } while (true);
            return items;
        }

        /**
         * True for an item that is present but empty and also for an index past the last item,
         * because getItemBytes returns an empty array in both cases.
         */
        public boolean isItemNull(int index) {
            return getItemBytes(index).length == 0;
        }

        /**
         * Walks the delimiters from the start on every call, so each lookup costs a pass over the
         * data up to that item.
         */
        public byte[] getItemBytes(int index) {
            int startOffset = 0;
            int endOffset;
            int foundIndex = 0;
            do {
                endOffset = getNextDelim(startOffset);
                boolean lastItem = endOffset == -1;
                if (lastItem)
                    endOffset = mData.length;
                // Index 0 is the text before the first MDLM.
                if (foundIndex == index) {
                    byte[] itemBytes = new byte[endOffset - startOffset];
                    for (int i = 0; i < itemBytes.length; ++i)
                        itemBytes[i] = mData[startOffset + i];
                    return itemBytes;
                }
                ++foundIndex;
                if (lastItem)
                    break;
                startOffset = endOffset + 1;
            } while (true);
            // Reached only when index is beyond the last item.
            return new byte[0];
        }

        public String getItemString(int index) {
            String result = "";
            try {
                result = new String(getItemBytes(index), "US-ASCII");
            }
            catch (UnsupportedEncodingException ignored) {
            }
            return result;
        }

        /**
         * Decoding is done by MiscUtil on the item's ASCII text.
         */
        public byte[] getDecodedBytes(int index) {
            return MiscUtil.getDecodedBytes(getItemString(index));
        }

        public String getUnicodeString(int index) {
            return MiscUtil.getUnicodeString(getDecodedBytes(index));
        }

        /**
         * Parses the item as hex into a signed int; an empty or missing item makes
         * Integer.parseInt throw NumberFormatException.
         */
        public int getItemInt32FromHex(int index) {
            return Integer.parseInt(getItemString(index), 16);
        }

        /**
         * Used for gauge time values, which need the full unsigned 32-bit range.
         */
        public long getItemUInt32FromHex(int index) {
            return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(index));
        }

        /**
         * Decimal rather than hex, unlike getItemInt32FromHex; the header uses both forms for
         * different items.
         */
        public int getItemInt32(int index) {
            return Integer.parseInt(getItemString(index));
        }

        /**
         * Reads the decoded bytes of an item as a little-endian float.
         */
        private double getFloat(int index) {
            byte[] floatBytes = getDecodedBytes(index);
            // A freshly allocated buffer is zero-filled, so fewer than four decoded bytes leave
            // the missing high-order bytes zero, while more than four make put throw
            // BufferOverflowException.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // getFloat(0) reads by absolute index, so the position moved by put does not matter.
            byteBuffer.put(floatBytes);
            return byteBuffer.getFloat(0);
        }
    }

    /**
     * Holder filled by readReading for one live value; the side is the raw text the gauge sent.
     */
    public static class LiveReading {
        private double mValue;
        private BaseUnit mUnit;
        private String mSide;
        private LiveReadingTypes456MK4 mReadingType;

        public double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public BaseUnit getUnit() {
            return mUnit;
        }

        public void setUnit(BaseUnit mUnit) {
            this.mUnit = mUnit;
        }

        public String getSide() {
            return mSide;
        }

        public void setSide(String side) {
            this.mSide = side;
        }

        public LiveReadingTypes456MK4 getReadingType() {
            return mReadingType;
        }

        public void setReadingType(LiveReadingTypes456MK4 readingType) {
            this.mReadingType = readingType;
        }
    }

    /**
     * Chosen in readReading from the marker character after the side field; Normal is used when no
     * known marker is present.
     */
    public enum LiveReadingTypes456MK4 {
        Normal,
        ScanLive,
        ScanMaximum,
        ScanMinimum,
        ScanMean
    }

    /**
     * Decoded from the one-letter answer to the software build setting; switchToBatchMode derives
     * feature support from it.
     */
    public enum BuildTypes456MK4 {
        ECO,
        BASIC,
        STANDARD,
        TOP,
        IPC
    }

    /**
     * Makes up to two attempts. Each repeatedly writes '*' for up to TIMEOUT_POLL ms, waiting 500
     * ms each time for any reply. The first reply is read as one packet and discarded, then the
     * serial number and build are queried. Between attempts switchToReadingMode resets the gauge.
     */
    public GaugeConnectionDetails switchToBatchMode() throws IOException {
        GaugeConnectionDetails gaugeConnectionDetails = new GaugeConnectionDetails();
        // Stale live-mode text would otherwise be taken as the gauge's reply to the poll.
        flushInput();
        for (int retry = 0; retry < 2; ++retry) {
            long beginTime = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - beginTime < TIMEOUT_POLL) {
                // Not flushed explicitly; about six polls fit in each 3000 ms attempt.
                mOutStream.write('*');
                if (waitForData(500)) {
                    // Only consumed here; its type and content are not checked.
                    readPacket();
                    // The serial setting arrives encoded, so it is decoded to bytes and then read
                    // as ASCII.
                    gaugeConnectionDetails.setGaugeId(MiscUtil.getASCIIString(MiscUtil.getDecodedBytes(readSetting(SETTING_SERIAL_NUMBER))));
                    BuildTypes456MK4 buildType = getBuild();
                    // Batches are offered only for STANDARD and TOP builds, and live readings for
                    // every build but ECO.
                    gaugeConnectionDetails.setSupportsBatching(buildType == BuildTypes456MK4.STANDARD || buildType == BuildTypes456MK4.TOP);
                    gaugeConnectionDetails.setSupportsLive(buildType == BuildTypes456MK4.BASIC || buildType == BuildTypes456MK4.STANDARD || buildType == BuildTypes456MK4.TOP || buildType == BuildTypes456MK4.IPC);
                    return gaugeConnectionDetails;
                }
            }
            // Reached after an attempt gets no reply.
            switchToReadingMode();
        }
        // Both attempts got no reply.
        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Sends the bytes 16 and 27, the same values as EOS and EOC, with 500 ms pauses before,
     * between and after, then drains input. An interrupt returns at once and skips the remaining
     * steps.
     */
    public void switchToReadingMode() throws IOException {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        mOutStream.write(16);
        mOutStream.flush();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        mOutStream.write(27);
        mOutStream.flush();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        // Discards any batch-mode bytes left behind, so the next readln starts on a live line.
        flushInput();
    }

    /**
     * Sends the list command and requires ACK. Each batch is then collected with readBatchItem
     * until it returns false.
     */
    public void requestBatchList() {
        try {
            sendPacketAndWait(COMMAND_REQUEST_BATCHES);
        }
        catch (IOException e) {
            // Only IOException is converted; a GaugeInterfaceException such as a timeout or
            // non-ACK reply is unchecked and passes through unchanged.
            throw new GaugeInterfaceException("requestBatchList IO error");
        }
    }

    /**
     * Returns false with no side effects when no byte is waiting, so it can be polled. Once a full
     * line is read, the gauge is answered with 'O' before parsing, so a line that then fails to
     * parse is still acknowledged.
     */
    public boolean readReading(int timeout, LiveReading reading) throws IOException {
        // Checked before readln so an idle gauge costs no wait.
        if (mInStream.available() == 0)
            return false;
        String text;
        // A partial line that times out is dropped.
        try {
            text = readln(timeout);
        }
        catch (GaugeInterfaceException ignore) {
            return false;
        }
        mOutStream.write('O');
        // MIL   Unicode 181 (Micro) Unicode 181 (Micro) Unicode 181 (Micro)
        // 03467    0                 0                 0
        // UM                         MIL
        String unitString = MiscUtil.safeSubString(text, 9, 4).toString().trim().toUpperCase();
        BaseUnit unit;
        if (unitString.compareTo("UM") == 0)
            unit = new MicronUnit();
        else if (unitString.compareTo("MM") == 0)
            unit = new MillimetreUnit();
        else if (unitString.compareTo("MIL") == 0)
            unit = new ThouUnit();
        else if (unitString.compareTo("THOU") == 0)
            unit = new ThouUnit();
        else if (unitString.compareTo("INCH") == 0)
            unit = new InchUnit();
        else
            return false;
        // The first eight characters hold the number; parse reads the leading numeric part, so
        // "03467   " gives 3467.0, and text without a leading number raises ParseException.
        double value;
        try {
            value = mDf.parse(MiscUtil.safeSubString(text, 0, 8).toLowerCase().trim()).doubleValue();
        }
        catch (NumberFormatException | ParseException e) {
            return false;
        }
        // The reading object is changed only after both unit and value have parsed.
        reading.setValue(value);
        reading.setUnit(unit);
        // Characters 14 and 15 hold the side label, trimmed.
        reading.setSide(MiscUtil.safeSubString(text, 14, 2).toString().trim());
        LiveReadingTypes456MK4 readingType = LiveReadingTypes456MK4.Normal;
        // A line of 19 characters or fewer has no marker and stays Normal, as does any marker
        // outside the four listed.
        if (text.length() > 19) {
            if (text.charAt(19) == 0x87)
                readingType = LiveReadingTypes456MK4.ScanLive;
            else if (text.charAt(19) == 0x84)
                readingType = LiveReadingTypes456MK4.ScanMinimum;
            else if (text.charAt(19) == 0xa4)
                readingType = LiveReadingTypes456MK4.ScanMean;
            else if (text.charAt(19) == 0x93)
                readingType = LiveReadingTypes456MK4.ScanMaximum;
        }
        reading.setReadingType(readingType);
        return true;
    }

    /**
     * Reads one batch-list entry after requestBatchList. It returns true and fills batch from a
     * DATA packet; any other packet, such as COMPLETE at the end of the list, returns false. ACK
     * is sent in both cases so the gauge moves on.
     */
    public boolean readBatchItem(GaugeConnectionBatch batch) throws IOException {
        PacketResponse packet = readPacket();
        if (packet.getType() == PacketResponse.PacketType.DATA) {
            // Item 0 is the encoded batch name, decoded and cleaned for use as a file name.
            batch.setName(FileUtil.cleanFileName(packet.getUnicodeString(0)));
            batch.setFileType(new DryFilmThicknessBatchFile(""));
            // Item 1 is the gauge slot number in hex.
            batch.setSlot(packet.getItemInt32FromHex(1));
            // Item 5 is the scanning flag in hex, where 1 means scanning; an empty or missing item
            // counts as not scanning.
            batch.setScanningBatch(!packet.isItemNull(5) ? (packet.getItemInt32FromHex(5) == 1) : false);
            mOutStream.write(PacketResponse.ACK);
            return true;
        }
        else
            mOutStream.write(PacketResponse.ACK);
        return false;
    }

    /**
     * Requests and decodes the header of one batch, then acknowledges it. The reply is parsed
     * without a type check. The batch's column count must already be set, because limits are
     * applied per column.
     */
    public void readBatchHeader(int requestedBatchIndex, DryFilmThicknessCommonBatch batch) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(requestedBatchIndex));
        // The ACK in sendPacketAndWait only confirms the command; the header follows as a separate
        // packet.
        PacketResponse packet = readPacket();

        batch.setHasDateTime(true);
        // Item 1 is the creation time in gauge seconds, encoded.
        batch.setCreatedDate(PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(packet.getItemUInt32FromHex(1)));
        String probeID = packet.getItemString(2);
        // A 10-character probe ID gets a dash after seven characters, but only the first seven are
        // kept; "ABC1234567" becomes "ABC1234-567" and then "ABC1234".
        if (probeID.length() == 10)
            probeID = new StringBuffer(probeID).insert(7, "-").toString();
        batch.setProbeId(MiscUtil.safeSubString(probeID, 0, 7));
        batch.setProbeType(packet.getItemString(3));
        // Items 4 and 5 name the two calibration sides; readReadingPacket looks them up by side
        // index when storing readings.
        batch.setSideType(0, packet.getItemString(4).trim());
        batch.setSideType(1, packet.getItemString(5).trim());
        // Item 6 is the decimal batch type; only BATCHTYPE_IMOPSPC turns on the PSPC rule check.
        if (packet.getItemInt32(6) == BATCHTYPE_IMOPSPC)
            batch.setRuleCheck(SingleColumnBatchRuleChecks.PSPC);
        else
            batch.setRuleCheck(SingleColumnBatchRuleChecks.None);
        // Item 8 is the calibration method in hex; unknown codes give None.
        switch (packet.getItemInt32FromHex(8)) {
            case CALIBRATION_METHOD_ZERO:
                batch.setCalibrationMethod(CalibrationMethods.Zero);
                break;
            case CALIBRATION_METHOD_SMOOTH:
                batch.setCalibrationMethod(CalibrationMethods.Smooth);
                break;
            case CALIBRATION_METHOD_TWOPOINT:
                batch.setCalibrationMethod(CalibrationMethods.TwoPoint);
                break;
            case CALIBRATION_METHOD_SSPC:
                batch.setCalibrationMethod(CalibrationMethods.SSPC);
                break;
            case CALIBRATION_METHOD_ASTM:
                batch.setCalibrationMethod(CalibrationMethods.ASTM);
                break;
            case CALIBRATION_METHOD_ISO:
                batch.setCalibrationMethod(CalibrationMethods.ISO);
                break;
            case CALIBRATION_METHOD_ZEROOFFSET:
                batch.setCalibrationMethod(CalibrationMethods.ZeroOffset);
                break;
            case CALIBRATION_METHOD_SWEDISH:
                batch.setCalibrationMethod(CalibrationMethods.Swedish);
                break;
            case CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION:
                batch.setCalibrationMethod(CalibrationMethods.SmoothAutoCalibration);
                break;
            case CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION:
                batch.setCalibrationMethod(CalibrationMethods.TwoPointAutoCalibration);
                break;
            // The CAP codes have no separate method and reuse the plain auto-calibration values.
            case CALIBRATION_METHOD_SMOOTHAUTOCALIBRATIONCAP:
                batch.setCalibrationMethod(CalibrationMethods.SmoothAutoCalibration);
                break;
            case CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATIONCAP:
                batch.setCalibrationMethod(CalibrationMethods.TwoPointAutoCalibration);
                break;
            default:
                batch.setCalibrationMethod(CalibrationMethods.None);
        }

        // Every column gets the same limits taken from items 9, 10, 11 and 15.
        for (int index = 0; index < batch.getColumnCount(); ++index) {
            // High and low limits are on only when bit 0 of decimal item 11 is set and the limit
            // value is a number; flag 3 with a NaN high limit leaves high off but low on.
            batch.setLimitEnabled(index, Batch.BatchLimitTypes.HIGH_LIMIT, ((packet.getItemInt32(11) & 0x01) == 0x01) && !Double.isNaN(packet.getFloat(9)));
            batch.setLimitEnabled(index, Batch.BatchLimitTypes.LOW_LIMIT, ((packet.getItemInt32(11) & 0x01) == 0x01) && !Double.isNaN(packet.getFloat(10)));
            // A nominal of exactly 0 is treated as no nominal.
            batch.setLimitEnabled(index, Batch.BatchLimitTypes.NOMINAL_LIMIT, !Double.isNaN(packet.getFloat(15)) && packet.getFloat(15) != 0);

            batch.setLimitValue(index, Batch.BatchLimitTypes.HIGH_LIMIT, packet.getFloat(9));
            batch.setLimitValue(index, Batch.BatchLimitTypes.LOW_LIMIT, packet.getFloat(10));
            batch.setLimitValue(index, Batch.BatchLimitTypes.NOMINAL_LIMIT, packet.getFloat(15));
        }
        // Both calibration records are set only when all six items 16 to 21 are present; if any is
        // empty, neither is set.
        if (!(packet.isItemNull(16) || packet.isItemNull(17) || packet.isItemNull(18) || packet.isItemNull(19) || packet.isItemNull(20) || packet.isItemNull(21))) {
            CalibrationInfo calibration0 = new CalibrationInfo();
            CalibrationInfo calibration1 = new CalibrationInfo();
            calibration0.setEnabled(true);
            // Items 16 and 19 are calibration times in gauge seconds; a time of 0 marks a factory
            // calibration, and the date is still set from it.
            calibration0.setFactory(packet.getItemUInt32FromHex(16) == 0);
            calibration0.setDateAsDate(PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(packet.getItemUInt32FromHex(16)));
            calibration0.setThickFoil(packet.getFloat(17));
            calibration0.setThinFoil(packet.getFloat(18));
            calibration1.setEnabled(true);
            calibration1.setFactory(packet.getItemUInt32FromHex(19) == 0);
            calibration1.setDateAsDate(PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(packet.getItemUInt32FromHex(19)));
            calibration1.setThickFoil(packet.getFloat(20));
            calibration1.setThinFoil(packet.getFloat(21));
            batch.setCalibrationInfo(0, calibration0);
            batch.setCalibrationInfo(1, calibration1);
        }
        // Offsets in items 22 and 23 are used only when the calibration method decoded above is
        // ZeroOffset; otherwise they are ignored.
        if (!(packet.isItemNull(22) || packet.isItemNull(23))) {
            if (batch.getCalibrationMethod() == CalibrationMethods.ZeroOffset) {
                batch.setHasOffset(true);
                batch.setOffset(0, packet.getFloat(22));
                batch.setAltOffset(0, packet.getFloat(23));
            }
        }
        // Sent only after every item has been parsed, so a parse error leaves the header
        // unacknowledged.
        mOutStream.write(PacketResponse.ACK);
    }

    /**
     * Starts the reading transfer for one batch; readReadingPacket is then called until it returns
     * false.
     */
    public void requestBatchReadings(int requestedBatchIndex) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(requestedBatchIndex));
    }

    /**
     * Sends the setting request, expects ACK and then a DATA packet, and returns item 0 as raw
     * text, which callers decode as needed.
     */
    private String readSetting(int setting) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_SETTING, Integer.toString(setting));
        PacketResponse packet = readPacket();
        if (packet.getType() != PacketResponse.PacketType.DATA)
            throw new GaugeInterfaceException("readSetting invalid response");
        return packet.getItemString(0);
    }

    /**
     * Maps the one-letter build code to a build type; any other answer, including an empty one,
     * throws.
     */
    public BuildTypes456MK4 getBuild() throws IOException {
        String build = readSetting(SETTING_SOFTWARE_BUILD);
        if (build.compareTo("E") == 0)
            return BuildTypes456MK4.ECO;
        if (build.compareTo("B") == 0)
            return BuildTypes456MK4.BASIC;
        else if (build.compareTo("S") == 0)
            return BuildTypes456MK4.STANDARD;
        else if (build.compareTo("T") == 0)
            return BuildTypes456MK4.TOP;
        else if (build.compareTo("I") == 0)
            return BuildTypes456MK4.IPC;
        else
            throw new GaugeInterfaceException("getBuild Unknown gauge build");
    }

    /**
     * Reads one packet of reading items and applies each completed result to batch. It returns
     * true after a DATA packet and false for any other, such as COMPLETE at the end of the
     * transfer, sending ACK either way. The builder and side counter must be shared across all
     * calls for one batch, so results that span packets combine and row links stay valid.
     */
    public boolean readReadingPacket(PacketItemBuilder456MK4 packetItemBuilder, DryFilmThicknessCommonBatch batch, CalibrationSideCounter calibrationSideCounter) throws IOException {
        // Reading the application's Context before the packet type is checked means the SDK must
        // already hold a context.
        PacketResponse packet = readPacket();
        Resources res = ElcoMasterSDK.getContext().getResources();

        if (packet.getType() == PacketResponse.PacketType.DATA) {
            // Items go to the builder in order, since a probe serial needs part 0 before part 1.
            ArrayList<String> items = packet.getItemStrings();
            for (String item : items) {
                if (packetItemBuilder.add(item)) {
                    switch (packetItemBuilder.getPacketItemType()) {
                        // Each reading starts a new row; only column 0 is filled, and the rest
                        // stay NaN until scan results arrive.
                        case VALUE:
                            double[] values = new double[batch.getColumnCount()];
                            for (int valueIndex = 0; valueIndex < batch.getColumnCount(); ++valueIndex)
                                values[valueIndex] = Double.NaN;
                            values[0] = packetItemBuilder.getValue();
                            // Reading Flags
                            int flags = !packetItemBuilder.isCancelled() ? NativeReading.READING_MASK_INCLUDED : NativeReading.READING_MASK_GAUGE_EXCLUDED;
                            // The counter tracks readings per calibration side; sides other than 0
                            // and 1 are not counted.
                            if (packetItemBuilder.getSide() == 0)
                                calibrationSideCounter.setSide0Count(calibrationSideCounter.getSide0Count() + 1);
                            else if (packetItemBuilder.getSide() == 1)
                                calibrationSideCounter.setSide1Count(calibrationSideCounter.getSide1Count() + 1);
                            // The row index is kept so that following calibration, probe and scan
                            // items attach to this reading.
                            packetItemBuilder.setLastReadingRow(batch.addReading(packetItemBuilder.getTimeStamp(), values, flags, batch.getSideType(packetItemBuilder.getSide()), null));
                            // Updates column data with this reading; NaN marks the columns left
                            // empty.
                            batch.updateColumnsForReading(values);
                            break;
                        // A recalibration is noted on the latest reading's comment, naming the
                        // side; before any reading it is dropped.
                        case CALIBRATION_SIDE_0:
                            if (packetItemBuilder.getLastReadingRow() != -1) {
                                NativeReading reading = batch.allocateReading();
                                batch.getReading(packetItemBuilder.getLastReadingRow(), reading);
                                String comment = reading.getComment();
                                // An existing non-empty comment gets ", " so notes accumulate; a
                                // null comment is treated as empty.
                                if (comment != null && !comment.isEmpty())
                                    comment = comment + ", ";
                                else if (comment == null)
                                    comment = "";
                                reading.setComment(comment + String.format(res.getString(R.string.recalibration_for_s), batch.getSideType(0)));
                                batch.updateReading(packetItemBuilder.getLastReadingRow(), reading);
                            }
                            break;
                        case CALIBRATION_SIDE_1:
                            if (packetItemBuilder.getLastReadingRow() != -1) {
                                NativeReading reading = batch.allocateReading();
                                batch.getReading(packetItemBuilder.getLastReadingRow(), reading);
                                String comment = reading.getComment();
                                if (comment != null && !comment.isEmpty())
                                    comment = comment + ", ";
                                else if (comment == null)
                                    comment = "";
                                reading.setComment(comment + String.format(res.getString(R.string.recalibration_for_s), batch.getSideType(1)));
                                batch.updateReading(packetItemBuilder.getLastReadingRow(), reading);
                            }
                            break;
                        // A probe change is recorded the same way, as a comment on the latest
                        // reading carrying the decoded serial.
                        case PROBE_SERIAL:
                            if (packetItemBuilder.getLastReadingRow() != -1) {
                                NativeReading reading = batch.allocateReading();
                                batch.getReading(packetItemBuilder.getLastReadingRow(), reading);
                                String comment = reading.getComment();
                                if (comment != null && !comment.isEmpty())
                                    comment = comment + ", ";
                                else if (comment == null)
                                    comment = "";
                                reading.setComment(comment + String.format(res.getString(R.string.probe_changed_s_), packetItemBuilder.getProbeSerial()));
                                batch.updateReading(packetItemBuilder.getLastReadingRow(), reading);
                            }
                            break;
                        // Scan minimum goes into column 1 of the latest reading and is fed to the
                        // column update alone; with a single column it is ignored.
                        case SCAN_MODE_MINIMUM:
                            if (batch.getColumnCount() > 1) {
                                NativeReading reading = batch.allocateReading();
                                batch.getReading(packetItemBuilder.getLastReadingRow(), reading);
                                reading.setValue(1, packetItemBuilder.getValue());
                                batch.updateReading(packetItemBuilder.getLastReadingRow(), reading);
                                double[] values2 = new double[batch.getColumnCount()];
                                for (int valueIndex = 0; valueIndex < batch.getColumnCount(); ++valueIndex)
                                    values2[valueIndex] = Double.NaN;
                                values2[1] = packetItemBuilder.getValue();
                                batch.updateColumnsForReading(values2);
                            }
                            break;
                        // Scan maximum likewise goes into column 2 of the latest reading.
                        case SCAN_MODE_MAXIMUM:
                            if (batch.getColumnCount() > 1) {
                                NativeReading reading = batch.allocateReading();
                                batch.getReading(packetItemBuilder.getLastReadingRow(), reading);
                                reading.setValue(2, packetItemBuilder.getValue());
                                batch.updateReading(packetItemBuilder.getLastReadingRow(), reading);
                                double[] values2 = new double[batch.getColumnCount()];
                                for (int valueIndex = 0; valueIndex < batch.getColumnCount(); ++valueIndex)
                                    values2[valueIndex] = Double.NaN;
                                values2[2] = packetItemBuilder.getValue();
                                batch.updateColumnsForReading(values2);
                            }
                            break;
                    }
                }
            }
            // Sent after all items are processed, so the gauge sends the next packet only when
            // this one has been applied.
            mOutStream.write(PacketResponse.ACK);
            return true;
        }
        else
            mOutStream.write(PacketResponse.ACK);
        return false;
    }
}
