package com.raldetia.standin.gauge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for a gauge of the ASCII packet families: the 456/4 (its readings as text lines) and
 * the 319 (climate, read with '?'). '*' puts it in batch mode, where it answers the setting (U),
 * batch list (A), header (B) and readings (C) commands from the 319 batches it stores, until the
 * host sends EOS then EOC. Lines and packets are computed from the values it is given.
 */
public class AsciiGauge extends Gauge {

    private static final int SOH = 0x01, ACK = 0x06, EOT = 0x14, MDLM = 0x1C, EOP = 0x17, EOC = 0x1B;
    /** The 319's clock counts seconds from 2000-01-02 UTC. */
    private static final long EPOCH_319 = 946771200L;

    private final String mSerial;
    private final String mBuild;
    private final String mUnit;
    private boolean mBatchMode;
    /** Bytes of the packet being received, or null outside a packet. */
    private ByteArrayOutputStream mPacket;
    /** Lines of readings taken, the first sent again each second until the host answers 'O'. */
    private final ArrayDeque<String> mLines = new ArrayDeque<>();
    private long mLineSent;
    /** Packets still to send, each after the host's ACK of the one before. */
    private final ArrayDeque<byte[]> mPending = new ArrayDeque<>();
    private double[] mClimate = {Double.NaN, Double.NaN, Double.NaN};
    /** Per stored batch: its name, then its creation time (seconds), then its reading items. */
    private final ArrayList<ArrayList<String>> mBatches = new ArrayList<>();

    /**
     * @param build the software build letter a 456/4 reports (E, B, S, T or I)
     * @param unit the unit a 456/4 shows its readings in: UM, MM, MIL or INCH
     */
    public AsciiGauge(String name, String address, String serial, String build, String unit) {
        super(name, address);
        mSerial = serial;
        mBuild = build;
        mUnit = unit;
    }

    /**
     * The user takes a reading of a coating this many microns thick; the 456/4 shows it in its
     * unit.
     */
    public synchronized void measure(double microns) {
        mLines.add(line(microns, ' '));
    }

    /**
     * The user scans a coating: a live line per point, then the minimum, mean and maximum, each
     * marked at column 19.
     */
    public synchronized void scan(double... microns) {
        for (double point : microns) {
            mLines.add(line(point, (char) 0x87));
        }
        mLines.add(line(Arrays.stream(microns).min().getAsDouble(), (char) 0x84));
        mLines.add(line(Arrays.stream(microns).average().getAsDouble(), (char) 0xA4));
        mLines.add(line(Arrays.stream(microns).max().getAsDouble(), (char) 0x93));
    }

    private String line(double microns, char marker) {
        double perMicron = mUnit.equals("MM") ? 1e-3 : mUnit.equals("MIL") ? 1 / 25.4 : mUnit.equals("INCH") ? 1 / 25400.0 : 1;
        return String.format(Locale.ROOT, "%8.3f %-4s      %c\r\n", microns * perMicron, mUnit, marker);
    }

    /**
     * Sets the conditions a 319 measures: relative humidity (%), surface and air temperature (°C).
     */
    public synchronized void climate(double humidity, double surface, double air) {
        mClimate = new double[]{humidity, surface, air};
    }

    /**
     * Stores a 319 batch of climate readings (humidity, surface, air each) logged a minute apart,
     * from creation on.
     */
    public synchronized void store(String name, long createdSeconds, double[]... readings) {
        ArrayList<String> batch = new ArrayList<>();
        batch.add(name);
        batch.add(Long.toString(createdSeconds));
        for (int i = 0; i < readings.length; i++) {
            batch.add("00" + hex(createdSeconds - EPOCH_319 + 60 * (i + 1), 4) + columns(readings[i]));
        }
        mBatches.add(batch);
    }

    /**
     * Humidity, surface and air temperature, dew point (Magnus), surface minus dew point, dry bulb
     * and wet bulb (Stull) temperature: each in hundredths, as a little-endian short in hex.
     */
    private static String columns(double[] climate) {
        double rh = climate[0], air = climate[2];
        double gamma = Math.log(rh / 100) + 17.62 * air / (243.12 + air);
        double dew = 243.12 * gamma / (17.62 - gamma);
        double wet = air * Math.atan(0.151977 * Math.sqrt(rh + 8.313659)) + Math.atan(air + rh) - Math.atan(rh - 1.676331)
                + 0.00391838 * Math.pow(rh, 1.5) * Math.atan(0.023101 * rh) - 4.686035;
        StringBuilder item = new StringBuilder();
        for (double value : new double[]{rh, climate[1], air, dew, climate[1] - dew, air, wet}) {
            item.append(hex(Math.round(value * 100), 2));
        }
        return item.toString();
    }

    private static String hex(long value, int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02X", (value >> (8 * i)) & 0xFF));
        }
        return hex.toString();
    }

    @Override
    protected synchronized void received(int b) throws IOException {
        if (mPacket != null) {
            if (b == EOP) {
                command(new String(mPacket.toByteArray(), StandardCharsets.US_ASCII).split(String.valueOf((char) MDLM)));
                mPacket = null;
            } else {
                mPacket.write(b);
            }
        } else if (b == SOH) {
            mPacket = new ByteArrayOutputStream();
        } else if (b == '*') {
            mBatchMode = true;
            mPending.clear();
            send(packet(getName(), "", "", "", "", mSerial, "T"));
        } else if (b == EOC) {
            mBatchMode = false;
        } else if (b == ACK && !mPending.isEmpty()) {
            send(mPending.poll());
        } else if (b == 'O') {
            mLines.poll();
        } else if (b == '?') {
            send(packet(columns(mClimate)));
        }
    }

    @Override
    protected synchronized void idle() throws IOException {
        if (!mBatchMode && !mLines.isEmpty() && System.currentTimeMillis() - mLineSent > 1000) {
            mLineSent = System.currentTimeMillis();
            send(mLines.peek().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * A batch mode command: ACKed, then answered; list and readings answers go one packet per host
     * ACK and end with EOT.
     */
    private void command(String[] items) throws IOException {
        send(new byte[]{ACK});
        if (items[0].equals("U")) {
            send(packet(items[1].equals("4") ? hex(mSerial) : mBuild));
        } else if (items[0].equals("A")) {
            for (int slot = 0; slot < mBatches.size(); slot++) {
                mPending.add(packet(mBatches.get(slot).get(0), Integer.toHexString(slot)));
            }
            mPending.add(new byte[]{EOT});
            send(mPending.poll());
        } else if (items[0].equals("B")) {
            ArrayList<String> batch = mBatches.get(Integer.parseInt(items[1]));
            send(packet(batch.get(0), hex(Long.parseLong(batch.get(1)) - EPOCH_319, 4)));
        } else if (items[0].equals("C")) {
            ArrayList<String> batch = mBatches.get(Integer.parseInt(items[1]));
            for (int i = 2; i < batch.size(); i += 4) {
                mPending.add(packet(batch.subList(i, Math.min(i + 4, batch.size())).toArray(new String[0])));
            }
            mPending.add(new byte[]{EOT});
            send(mPending.poll());
        }
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] packet(String... items) {
        return ((char) SOH + String.join(String.valueOf((char) MDLM), items) + (char) EOP).getBytes(StandardCharsets.US_ASCII);
    }
}
