/*
 * Single-column batch that also keeps one ultrasonic calibration record as a serialized header
 * item under CALIBRATION_INFO, separate from the per-side items of SingleColumnBatch. The getter
 * supplies a serialized default record as its fallback and returns a new object on each call.
 * Edits are therefore kept only when passed to setUltrasonicCalibrationInfo.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.Serialize;

public class UltrasonicBatch extends SingleColumnBatch {

    public static String HEADER_CALIBRATION_INFO = "CALIBRATION_INFO";

    public UltrasonicBatch(int columnCount) {
        super(columnCount);
    }

    public UltrasonicCalibrationInfo getUltrasonicCalibrationInfo () {
        return Serialize.deserialize(getHeaderItem(HEADER_CALIBRATION_INFO,
                Serialize.serialize(new UltrasonicCalibrationInfo())), UltrasonicCalibrationInfo.class);
    }

    public void setUltrasonicCalibrationInfo (UltrasonicCalibrationInfo calibrationInfo) {
        setHeaderItem(HEADER_CALIBRATION_INFO, Serialize.serialize(calibrationInfo));
    }
}
