/*
 * Decodes packets from a torque device's data characteristic and builds the reply packets to write
 * back. processIndication passes each packet through validatePacket, which checks the header, the
 * length byte and the CRC, then branches on the type byte. A registration packet yields a reply
 * stamped with the current local time. A measurement packet yields a value, its unit and an
 * acknowledgement. Incoming and outgoing packets share one CRC routine, run over every byte but
 * the last two, which hold the CRC low byte first.
 */
package com.raldetia.caliperdriver.ble.eclatorq;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.IndicationInfo;
import com.raldetia.caliperdriver.ble.VendorSpecificHandler;

import java.util.Calendar;

public class EclatorqHandler extends VendorSpecificHandler {

    private static String LOG_TAG = "EclatorqHandler";

    /**
     * These masks spread the time fields over reply bytes 6–9 in registrationResponse. Minute,
     * hour and month each straddle two bytes, which is why they come as HIGH and LOW pairs.
     */
    private static int SEC_MASK = 63;
    private static int HOUR_MASK_HIGH = 16;
    private static int HOUR_MASK_LOW = 15;
    private static int MINUTE_MASK_HIGH = 60;
    private static int MINUTE_MASK_LOW = 3;
    private static int MONTH_MASK_HIGH = 12;
    private static int MONTH_MASK_LOW = 3;
    private static int DAY_MASK = 31;
    private static int YEAR_MASK = 63;

    private BluetoothGattCharacteristic mDataReceivedCharacteristic;

    public EclatorqHandler(BluetoothGattCharacteristic dataCharacteristic) {
        super();
        this.mDataReceivedCharacteristic = dataCharacteristic;
    }

    public BluetoothGattCharacteristic getDataReceivedCharacteristic() {
        return this.mDataReceivedCharacteristic;
    }

    /**
     * The reading is an unsigned 16-bit little-endian value in bytes 8–9. Bytes 0x10 and 0x27 give
     * 10000. It is then divided by 10 to the power of the decimal digits in the low nibble of
     * byte 7 (2 digits give /100).
     */
    protected double readMeasurement(byte[] currentData) {

        byte unitType = currentData[6];
        int digits = (currentData[7] & 0x0f);
        double thickness = (double) ((currentData[9] & 0xff) << 8) + (currentData[8] & 0xff);

        // A zero nibble leaves the raw integer unscaled. The nibble allows up to 15 decimal
        // places.
        if (digits > 0) {
            thickness /= Math.pow(10, digits);
        }

        return thickness;
    }

    @Override
    public IndicationInfo processIndication(byte[] currentData) {

        // Null, short, wrongly framed and CRC-failed packets stop here.
        if (!validatePacket(currentData)) {
            return null;
        }

        int header = (currentData[0] & 0xff);

        // Only 0xa7 packets are decoded. A packet with header 0xa8 passes validation but falls
        // through to null.
        if (header == 0xa7) {

            int type = currentData[2];

            if (type == 0x01) {
                // A registration packet has no reading, only the reply to send.
                return new IndicationInfo(null, registrationResponse(currentData));
            } else if (type == 0x04) {
                Log.d(LOG_TAG, "Measurement received, mode: " + (currentData[5] & 0xff));

                // Bit 7 of the mode byte clear means a reading is present. When it is set, only
                // the acknowledgement is returned.
                if ((currentData[5] & 0x80) == 0) {
                    try {
                        double thickness = readMeasurement(currentData);

                        // The low nibble of byte 6 picks the unit, and codes above 3 keep the NM
                        // default.
                        int unitType = (currentData[6] & 0x0f);
                        MeasurementUnit unit = MeasurementUnit.NM;

                        if (unitType == 0x00) {
                            unit = MeasurementUnit.NM;
                        } else if (unitType == 0x01) {
                            unit = MeasurementUnit.LBIN;
                        } else if (unitType == 0x02) {
                            unit = MeasurementUnit.FTLB;
                        } else if (unitType == 0x03) {
                            unit = MeasurementUnit.KGCM;
                        }

                        Log.d(LOG_TAG, "Read measurement #" + (currentData[4] & 0xff)
                                + ", value: " + thickness + " " + unit.getValue());

                        // The value and the reply travel together, so the caller can report the
                        // reading and acknowledge it.
                        return new IndicationInfo(thickness, unit, measurementResponse(currentData));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return new IndicationInfo(null, measurementResponse(currentData));
                }
            }
        }
        return null;
    }

    /**
     * Builds the 12-byte acknowledgement. Byte 6 echoes the measurement number from byte 4, and
     * bytes 8–9 echo the incoming packet's own CRC. Bytes 10–11 carry this reply's CRC, low byte
     * first.
     */
    private byte[] measurementResponse(byte[] data) {

        byte[] answer = new byte[12];

        answer[0] = (byte) 0xa8;
        answer[1] = (byte) 12;
        answer[2] = (byte) 0x04;

        answer[3] = (byte) 0x01;

        answer[4] = 0x00;
        answer[5] = 0x00;
        answer[6] = data[4];

        answer[7] = 0x00;
        answer[8] = data[data.length - 2];
        answer[9] = data[data.length - 1];

        int crc = calcCRC(answer, 10);

        answer[10] = (byte) (crc & 0xff);
        answer[11] = (byte) (crc >> 8);

        return answer;
    }

    /**
     * Builds the 13-byte registration reply. Bytes 3–4 echo the request, and bytes 6–9 pack the
     * current local time with the year counted from 2000 and Calendar's zero-based month.
     */
    private byte[] registrationResponse(byte[] data) {

        byte[] answer = new byte[13];

        answer[0] = (byte) 0xa8;
        answer[1] = (byte) 13;
        answer[2] = (byte) 0x01;

        answer[3] = data[3];
        answer[4] = data[4];

        answer[5] = 0x00;

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // For example, at 17:45:30 the minute's low bits are 45&3=1, so byte 6 is 1<<6|30=94. Byte
        // 7 is (17&15)<<4 | (45&60)>>2, which is 16|11=27.
        answer[6] = (byte) (((minute & MINUTE_MASK_LOW) << 6) | (second & SEC_MASK));

        answer[7] = (byte) (((hour & HOUR_MASK_LOW) << 4) | ((minute & MINUTE_MASK_HIGH) >> 2));

        // Hour bit 4 lands in bit 0 here; for hour 17 it is 1.
        answer[8] = (byte) (((month & MONTH_MASK_LOW) << 6) | ((day & DAY_MASK) << 1) | ((hour & HOUR_MASK_HIGH) >> 4));

        // Six bits give year offsets 0–63, and the month's upper two bits fill bits 0–1.
        answer[9] = (byte) (((year & YEAR_MASK) << 2) | ((month & MONTH_MASK_HIGH) >> 2));

        answer[10] = (byte) 0;

        // The CRC covers bytes 0–10 and is stored low byte first, the order validatePacket reads.
        int crc = calcCRC(answer, 11);

        answer[11] = (byte) (crc & 0xff);
        answer[12] = (byte) (crc >> 8);

        return answer;
    }

    private boolean validatePacket(byte[] currentData) {
        if (currentData == null) {
            return false;
        }

        if (currentData.length < 4) {
            return false;
        }

        int header = (currentData[0] & 0xff);

        if (header != 0xa7 && header != 0xa8) {
            return false;
        }

        // Byte 1 must equal the whole packet length, CRC included. The byte is compared signed, so
        // lengths of 128 or more never match.
        if (currentData[1] != currentData.length) {
            return false;
        }

        int receivedCRC = ((currentData[currentData.length - 1] & 0xff) << 8) +
                (currentData[currentData.length - 2] & 0xff);

        int crc = calcCRC(currentData, currentData.length - 2);

        Log.d(LOG_TAG, "validatePacket, receivedCRC: " + receivedCRC + ", crc: " + crc);

        return (crc == receivedCRC);
    }

    /**
     * Byte-wise update of the reflected CRC-CCITT without a lookup table. The result stays within
     * 16 bits because every term is masked or shifted down.
     */
    private static int crc_ccitt_update(int crc, int data) {

        data ^= (crc & 0xff);
        data ^= (data << 4) & 0xff;

        return ((((data << 8) & 0xffff) | (crc >> 8)) ^
                (data >> 4) ^
                ((data << 3) & 0xffff));
    }

    private static int calcCRC(byte[] data, int length) {

        // Both sides must start from the same seed, or every packet fails validation.
        int crc = 0x8821;

        for (int i = 0; i < length; i++)
            crc = crc_ccitt_update(crc, data[i] & 0xff);

        return crc;
    }

    public boolean needsConnectionCloseTimer() {
        return false;
    }

    public boolean isIndication() {
        return false;
    }

    /**
     * This handler offers no command characteristic and no unit-change command.
     */
    public BluetoothGattCharacteristic getDataRequestOrCommandCharacteristic() {
        return null;
    }

    public String getChangeMeasurementUnitCommand(MeasurementUnit newUnit) {
        return null;
    }
}
