/*
 * Lists two calibration kinds, Electromagnetic and Ultrasonic.
 */
package com.lanrelin.sdklib.data.batch;

public enum SingleColumnCalibrationTypes {
    Electromagnetic,
    Ultrasonic,
}
