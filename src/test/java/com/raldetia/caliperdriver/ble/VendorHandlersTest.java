/*
 * Feeds hand-built payloads straight to each vendor handler's processIndication and checks the
 * IndicationInfo it returns: the measurement, unit and reply, or null for a payload it rejects.
 * Handlers are constructed with null arguments. The Eclatorq case builds its frame with
 * eclatorqFrame, which appends a CRC, and then flips a CRC bit to show that a bad frame is
 * refused.
 */
package com.raldetia.caliperdriver.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.raldetia.caliperdriver.ble.eclatorq.EclatorqHandler;
import com.raldetia.caliperdriver.ble.microtech.MicrotechHandler;
import com.raldetia.caliperdriver.ble.mitutoyo.MitutoyoHandler;
import com.raldetia.caliperdriver.ble.sylvac.SylvacHandler;
import com.raldetia.caliperdriver.ble.tesa.TesaHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The rules the BLE readings rest on: each vendor handler turns its device's payload into the value. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VendorHandlersTest {

    /**
     * Returns null when the handler produced no IndicationInfo, so rejected payloads can be
     * checked with assertNull.
     */
    private static Double value(VendorSpecificHandler handler, byte[] payload) {
        IndicationInfo info = handler.processIndication(payload);
        return info == null ? null : info.getMeasurement();
    }

    @Test
    public void sylvacAndTesaText() {
        // The Sylvac text carries a sign, leading zeros and a trailing carriage return. Tesa reads
        // "-0.500" as -0.5 and returns nothing for the non-numeric "ERR".
        assertEquals(12.34, value(new SylvacHandler(null, null, null), "+012.34\r".getBytes(StandardCharsets.US_ASCII)), 1e-9);
        assertEquals(-0.5, value(new TesaHandler(null, null), "-0.500".getBytes(StandardCharsets.US_ASCII)), 1e-9);
        assertNull(value(new TesaHandler(null, null), "ERR".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void microtechFlagsAndSign() {
        byte[] text = "12.50".getBytes(StandardCharsets.US_ASCII);
        // Frame layout used here: flags in byte 2, text length in byte 7 and the ASCII text from
        // byte 8.
        byte[] frame = new byte[8 + text.length];
        frame[2] = 0x06;
        frame[7] = (byte) text.length;
        System.arraycopy(text, 0, frame, 8, text.length);
        MicrotechHandler handler = new MicrotechHandler(null);
        // Flags 0x06 give -12.5 and 0x02 gives 12.5, so the 0x04 bit carries the sign; with flags
        // 0x00 there is no value.
        assertEquals(-12.5, value(handler, frame), 1e-9);

        frame[2] = 0x02;
        assertEquals(12.5, value(handler, frame), 1e-9);
        frame[2] = 0x00;
        assertNull(value(handler, frame));
    }

    @Test
    public void mitutoyoDigitsAndMantissa() {
        MitutoyoHandler handler = new MitutoyoHandler(null, null);
        // Traced: bytes 3 and 4 read little-endian as 0x3039 = 12345, and two decimal places,
        // matching the 2 in byte 2, make 123.45. 0xffff read as signed is -1, giving -0.01.
        assertEquals(123.45, value(handler, new byte[] {0, 0, 2, 0x39, 0x30}), 1e-9);
        assertEquals(-0.01, value(handler, new byte[] {0, 0, 2, (byte) 0xff, (byte) 0xff}), 1e-9);
    }

    @Test
    public void eclatorqFrameCrcAndDigits() {
        EclatorqHandler handler = new EclatorqHandler(null);
        // 0x3039 = 12345 raw, 2 decimal digits, unit code 1 (lbf.in)
        byte[] frame = eclatorqFrame(new byte[] {(byte) 0xa7, 12, 0x04, 0, 7, 0, 0x01, 0x02, 0x39, 0x30});
        IndicationInfo info = handler.processIndication(frame);
        assertEquals(123.45, info.getMeasurement(), 1e-9);
        assertEquals(com.raldetia.caliperdriver.MeasurementUnit.LBIN, info.getMeasurementUnit());
        // the acknowledgement echoes the measurement number and the frame's CRC
        byte[] ack = info.getResponse();
        // The reply starts with 0xa8 where the frame started with 0xa7, and its byte 6 echoes the
        // 7 from frame byte 4.
        assertEquals((byte) 0xa8, ack[0]);
        assertEquals(7, ack[6]);
        assertArrayEquals(new byte[] {frame[10], frame[11]}, new byte[] {ack[8], ack[9]});

        // Flipping one bit of the CRC's high byte makes the frame fail its check, so no info is
        // returned.
        frame[11] ^= 1;
        assertNull(handler.processIndication(frame));
    }

    /** Appends the frame's CRC (CCITT, reflected, seed 0x8821) little-endian. */
    private static byte[] eclatorqFrame(byte[] body) {
        // The 16-bit CRC is updated byte by byte. Each byte is xored with the running value's low
        // byte, that result is shifted and xored back in, and the old high byte moves down.
        int crc = 0x8821;
        for (byte b : body) {
            int data = (b & 0xff) ^ (crc & 0xff);
            data ^= (data << 4) & 0xff;
            crc = ((((data << 8) & 0xffff) | (crc >> 8)) ^ (data >> 4) ^ ((data << 3) & 0xffff));
        }
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 0, body.length);
        // The CRC is appended low byte first, then high byte.
        frame[body.length] = (byte) (crc & 0xff);
        frame[body.length + 1] = (byte) (crc >> 8);
        return frame;
    }
}
