package com.raldetia.standin.gauge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a gauge of the slot-protocol families, with the variables of the 500, 510 and MTG
 * models (chosen by the name's prefix, as the SDK does). It links each slot the host asks for and
 * ACKs every frame, serves remote-control variables on the RemoteControl slot and its stored
 * batches on the Batch slot. Readings, the 510's pull test and the batches are computed from the
 * values it is given.
 */
public class SlotGauge extends Gauge {

    private static final int SOH = 1, STX = 2, ACK = 6, NAK = 21, CLOSE = 16, SYN = 26, END = 23;
    private static final int SI_OFF = 14, SI_ON = 15, SLOT_0 = 28;
    private static final int REMOTE = 0x22;
    private static final int INT_1 = 0x0101, INT_4 = 0x0104, TEXT_16 = 0x0310, BYTES = 0x0900, LIST = 0x0800;
    private static final int STOPPED = 0, RUNNING = 1;
    /** Seconds between the 510's pull points, and points per PULL_NEXT answer. */
    private static final float PULL_STEP = 0.1f;
    private static final int PULL_PAIRS = 20;

    /** Variable types by name, in the order the list answer gives them; values of the stored ones. */
    private final LinkedHashMap<String, Integer> mTypes = new LinkedHashMap<>();
    private final HashMap<String, byte[]> mValues = new HashMap<>();

    private int mSlot;
    private final boolean[] mRxSi = new boolean[4], mTxSi = new boolean[4];
    private final int[] mProtocol = new int[4];
    private int mTxSequence;
    /** Opening byte of the frame being received (SYN, SOH or NAK), or -1 between frames. */
    private int mFrame = -1;
    private final ByteArrayOutputStream mFrameBytes = new ByteArrayOutputStream();

    /** What the probe touches: a thickness in mm, or the coating's pull-off strength in MPa (510). */
    private volatile double mSurface = Double.NaN;
    private final ArrayDeque<Float> mTaken = new ArrayDeque<>();
    private float[] mPull = new float[0];
    private int mPullSent;

    /** Per stored batch: its descriptor, then its entries. */
    private final ArrayList<ArrayList<byte[]>> mBatches = new ArrayList<>();
    private ArrayList<byte[]> mOpen;
    /** Position in the batch list or in the open batch's entries. */
    private int mCursor;

    public SlotGauge(String name, String address, String serial, String pcbSerial, int buildCode) {
        super(name, address);
        define("PC_COMMS", INT_1, new byte[]{0});
        define("GAUGE_SERIAL", TEXT_16, text(serial, 16));
        define("PCB_SERIAL", TEXT_16, text(pcbSerial, 16));
        define("C_BUILD_TYPE", INT_4, le(4).putInt(buildCode).array());
        if (name.startsWith("E-510")) {
            define("CURR_STATE", INT_1, new byte[]{STOPPED});
            define("LIVE_SAVE", INT_1, new byte[]{0});
            define("LIVE_PLAY", INT_1, new byte[]{0});
            define("LIVE_READING", BYTES | 8, liveReading(Float.NaN, 0));
            // limit 0, target rate 1 MPa/s, hold 0 ms, 20 mm dolly, pull to maximum, limit off
            define("LIVE_SETTINGS", BYTES | 15, le(15).putInt(0).putInt(1000000).putInt(0).put((byte) 2).put((byte) 1).array());
            define("PULL_NEXT", BYTES | 161, null);
        } else {
            define("LAST_RDG", BYTES | 18, null);
        }
        if (name.startsWith("E-MTG")) {
            define("TAKE_RDG", INT_1, new byte[]{0});
            define("PROBE_SERIAL", TEXT_16, text("", 16));
            define("PROBE_MODEL", TEXT_16, text("", 16));
        }
    }

    /**
     * Puts the probe on a surface: a thickness in mm, or the coating's strength in MPa for the 510.
     */
    public void touch(double value) {
        mSurface = value;
    }

    /**
     * The user takes a reading of the surface touched.
     */
    public synchronized void press() {
        mTaken.add((float) mSurface);
    }

    /**
     * Fits an MTG probe.
     */
    public synchronized void fitProbe(String model, String serial) {
        mValues.put("PROBE_MODEL", text(model, 16));
        mValues.put("PROBE_SERIAL", text(serial, 16));
    }

    /**
     * Stores a batch of thickness readings (mm) taken a second apart from now on, after a zero
     * calibration.
     */
    public synchronized void store(String name, double... readings) {
        int created = (int) (System.currentTimeMillis() / 1000);
        ArrayList<byte[]> batch = new ArrayList<>();
        ByteBuffer descriptor = le(52).putShort((short) 0xBB).putShort((short) (mBatches.size() + 1))
                .putShort((short) 1073).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort((short) (readings.length + 1)).putShort((short) 0);
        for (int i = 0; i < 13; i++) {
            descriptor.putShort((short) (i < name.length() ? name.charAt(i) : 0));
        }
        batch.add(descriptor.putInt(created).putInt(created).array());
        batch.add(le(126).put((byte) 0xA5).put((byte) 2).putShort((short) 0).putInt(created)
                .putFloat(Float.NaN).putFloat(Float.NaN).putFloat(Float.NaN).putInt(0)
                .put(new byte[8]).putInt(created).array());
        for (int i = 0; i < readings.length; i++) {
            batch.add(le(26).put((byte) 0xA5).put((byte) 0).putShort((short) (i + 1)).putInt(created + i + 1)
                    .put(record((float) readings[i], (short) 0)).array());
        }
        mBatches.add(batch);
    }

    private void define(String name, int type, byte[] value) {
        mTypes.put(name, type);
        mValues.put(name, value);
    }

    /**
     * A new connection starts the link afresh, as the gauge does when its link is opened again.
     */
    @Override
    public synchronized void serve(InputStream fromHost, OutputStream toHost) {
        mSlot = 0;
        Arrays.fill(mRxSi, false);
        Arrays.fill(mTxSi, false);
        Arrays.fill(mProtocol, 0);
        mTxSequence = 0;
        mFrame = -1;
        super.serve(fromHost, toHost);
    }

    @Override
    protected synchronized void received(int b) throws IOException {
        if (b >= SLOT_0 && b < SLOT_0 + 4) {
            mSlot = b - SLOT_0;
        } else if (b == SI_ON || b == SI_OFF) {
            mRxSi[mSlot] = b == SI_ON;
        } else if (b == SYN || b == SOH || b == NAK) {
            mFrame = b;
            mFrameBytes.reset();
        } else if (b == CLOSE) {
            mProtocol[mSlot] = 0;
        } else if (b == END && mFrame != -1) {
            frameReceived(mFrame, mFrameBytes.toByteArray());
            mFrame = -1;
        } else if (b >= 32) {
            mFrameBytes.write(mRxSi[mSlot] ? b & 0x7F : b);
        }
    }

    /**
     * A SYN is accepted whatever its protocol; a data frame (its sequence, then its payload) is
     * ACKed, then answered.
     */
    private void frameReceived(int frame, byte[] bytes) throws IOException {
        if (frame == SYN) {
            mProtocol[mSlot] = bytes[0];
            send(mSlot, ACK, -1, null);
        } else if (frame == SOH && bytes.length > 1) {
            send(mSlot, ACK, bytes[0] & 0xFF, null);
            byte[] payload = Arrays.copyOfRange(bytes, 1, bytes.length);
            if (mProtocol[mSlot] == REMOTE) {
                remoteControl(payload);
            } else {
                batch(payload);
            }
        }
    }

    /**
     * Writes a frame: slot, id, the sequence (unless -1), for a data frame STX and the payload, END.
     * Bytes below 32 go out in SI mode, and SI mode is left before a byte with its top bit set.
     */
    private void send(int slot, int id, int sequence, byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SLOT_0 + slot);
        out.write(id);
        if (sequence >= 0) {
            code(out, slot, sequence);
        }
        if (payload != null) {
            out.write(STX);
            for (byte b : payload) {
                code(out, slot, b & 0xFF);
            }
        }
        out.write(END);
        send(out.toByteArray());
    }

    private void code(ByteArrayOutputStream out, int slot, int b) {
        if (b >= 0x80 && mTxSi[slot]) {
            out.write(SI_OFF);
            mTxSi[slot] = false;
        } else if (b < 32 && !mTxSi[slot]) {
            out.write(SI_ON);
            mTxSi[slot] = true;
        }
        out.write(mTxSi[slot] ? b | 0x80 : b);
    }

    private void reply(byte[] payload) throws IOException {
        mTxSequence = (mTxSequence + 1) & 0x7F;
        send(mSlot, SOH, mTxSequence, payload);
    }

    /**
     * Get (35) and set (36) of a variable, or of "*" for the list; both are answered with 37.
     */
    private void remoteControl(byte[] p) throws IOException {
        String name = new String(p, 4, 16, StandardCharsets.US_ASCII).split("\0")[0];
        if (name.equals("*")) {
            ByteBuffer list = le(20 + 18 * mTypes.size()).putShort((short) 37).putShort((short) LIST).put(text(name, 16));
            for (Map.Entry<String, Integer> variable : mTypes.entrySet()) {
                list.putShort(variable.getValue().shortValue()).put(text(variable.getKey(), 16));
            }
            reply(list.array());
            return;
        }
        byte[] value = (p[0] & 0xFF) == 36 ? set(name, Arrays.copyOfRange(p, 20, p.length)) : get(name);
        reply(le(20 + value.length).putShort((short) 37).putShort(mTypes.get(name).shortValue())
                .put(text(name, 16)).put(value).array());
    }

    private byte[] get(String name) {
        if (name.equals("LAST_RDG")) {
            Float reading = mTaken.poll();
            return reading == null ? record(Float.NaN, (short) 0xFF) : record(reading, (short) 0);
        }
        if (name.equals("PULL_NEXT")) {
            ByteBuffer points = le(161);
            for (int i = 0; i < PULL_PAIRS; i++) {
                boolean next = mPullSent < mPull.length;
                points.putFloat(next ? mPull[mPullSent] : Float.NaN).putFloat(next ? ++mPullSent * PULL_STEP : Float.NaN);
            }
            if (mPullSent == mPull.length && mValues.get("CURR_STATE")[0] == RUNNING) {
                mValues.put("CURR_STATE", new byte[]{STOPPED});
                mValues.put("LIVE_READING", liveReading((float) mSurface, (short) (mPull.length * PULL_STEP * 1000)));
            }
            return points.put(mValues.get("CURR_STATE")[0]).array();
        }
        return mValues.get(name);
    }

    /**
     * Stores the value, or acts on it: TAKE_RDG takes a reading, LIVE_PLAY starts or stops the pull;
     * a written LAST_RDG keeps the reading it holds. The answer carries the value written.
     */
    private byte[] set(String name, byte[] value) {
        if (name.equals("TAKE_RDG")) {
            press();
        } else if (name.equals("LIVE_PLAY") && value[0] == 1) {
            startPull();
        } else if (name.equals("LIVE_PLAY")) {
            mPull = Arrays.copyOf(mPull, mPullSent);
        } else if (!name.equals("LAST_RDG")) {
            mValues.put(name, value);
        }
        return value;
    }

    /**
     * The 510 pulls at the target rate of its settings (millionths of MPa/s) until the coating
     * breaks at its strength, recording the pressure every PULL_STEP seconds.
     */
    private void startPull() {
        double rate = le(mValues.get("LIVE_SETTINGS")).getInt(4) / 1e6;
        mPull = new float[(int) Math.ceil(mSurface / (rate * PULL_STEP))];
        for (int i = 0; i < mPull.length; i++) {
            mPull[i] = (float) Math.min(mSurface, rate * PULL_STEP * (i + 1));
        }
        mPullSent = 0;
        mValues.put("CURR_STATE", new byte[]{RUNNING});
        mValues.put("LIVE_READING", liveReading(Float.NaN, 0));
    }

    /**
     * List (16, then 17 for the next portion), open (18), entries (19, then 20; 21 once none are
     * left).
     */
    private void batch(byte[] p) throws IOException {
        int message = p[0] & 0xFF;
        if (message == 16 || message == 17) {
            mCursor = message == 16 ? 0 : mCursor;
            int portion = Math.min(10, mBatches.size() - mCursor);
            ByteBuffer list = le(6 + 52 * portion).putShort((short) message).putShort((short) mBatches.size()).putShort((short) portion);
            for (int i = 0; i < portion; i++) {
                list.put(mBatches.get(mCursor++).get(0));
            }
            reply(list.array());
        } else if (message == 18) {
            mOpen = mBatches.get(le(p).getShort(2) - 1);
            reply(le(2).putShort((short) 18).array());
        } else if (message == 19 || message == 20) {
            mCursor = message == 19 ? 1 : mCursor;
            int count = Math.min(8, mOpen.size() - mCursor);
            if (count == 0) {
                reply(le(2).putShort((short) 21).array());
                return;
            }
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            entries.write(le(4).putShort((short) message).putShort((short) count).array());
            for (int i = 0; i < count; i++) {
                byte[] entry = mOpen.get(mCursor++);
                entries.write(le(2).putShort((short) entry.length).array());
                entries.write(entry);
            }
            reply(entries.toByteArray());
        }
    }

    /**
     * A 500/MTG reading: value, scan maximum and minimum, PE mode, stability, status (0xFF: none),
     * spare.
     */
    private static byte[] record(float reading, short status) {
        return le(18).putFloat(reading).putFloat(Float.NaN).putFloat(Float.NaN).put((byte) 0)
                .putShort((short) 0).putShort(status).array();
    }

    private static byte[] liveReading(float value, int durationMs) {
        return le(8).putFloat(value).putShort((short) 0).putShort((short) durationMs).array();
    }

    private static byte[] text(String text, int size) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), size);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
