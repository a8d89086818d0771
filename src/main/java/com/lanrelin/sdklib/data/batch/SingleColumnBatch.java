/*
 * Batch that keeps per-side settings as string header items: a type string for sides 0 and 1, a
 * calibration method, a rule check and serialized calibration info for each side. Each accessor
 * maps its side index or enum to a header key and converts to or from the stored text. Any side
 * other than 0 or 1 throws RuntimeException. Enums are stored as their integer codes through their
 * own toInteger and fromInteger helpers.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.Serialize;

public class SingleColumnBatch extends Batch {

    public static String HEADER_SIDE_0_TYPE = "SIDE_0_TYPE";
    public static String HEADER_SIDE_1_TYPE = "SIDE_1_TYPE";
    public static String HEADER_CALIBRATION_METHOD = "CALIBRATION_METHOD";
    public static String HEADER_RULE_CHECK = "RULE_CHECK";
    public static String HEADER_CALIBRATION_INFO_0 = "CALIBRATION_INFO_0";
    public static String HEADER_CALIBRATION_INFO_1 = "CALIBRATION_INFO_1";
    private CalibrationInfo [] mCalibrationInfo = new CalibrationInfo [2];

    /**
     * Passes the subclass's column count on with the BLOB_NONE blob type.
     */
    public SingleColumnBatch(int columnCount) {
        super(columnCount, NativeReadings.BLOB_NONE);
    }

    /**
     * Only sides 0 and 1 exist; any other value throws instead of being ignored.
     */
    public void setSideType (int side, String type) {
        switch (side) {
            case 0:
                setHeaderItem(HEADER_SIDE_0_TYPE, type);
                break;

            case 1:
                setHeaderItem(HEADER_SIDE_1_TYPE, type);
                break;

            default:
                throw new RuntimeException("setSideType Unexpected side");
        }
    }

    public String getSideType (int side) {
        String type = null;

        switch (side) {
            case 0:
                type = getHeaderItem(HEADER_SIDE_0_TYPE);
                break;

            case 1:
                type = getHeaderItem(HEADER_SIDE_1_TYPE);
                break;

            default:
                throw new RuntimeException("getSideType Unexpected side");
        }

        return  type;
    }

    public CalibrationMethods getCalibrationMethod () {
        // Integer.parseInt throws NumberFormatException if the item is null or not numeric, so the
        // method must be set before it is read.
        return CalibrationMethods.fromInteger(Integer.parseInt(getHeaderItem(HEADER_CALIBRATION_METHOD)));
    }

    public void setCalibrationMethod (CalibrationMethods method) {
        // The enum is stored as its integer code as text; for example, a method whose code is 2 is
        // stored as "2".
        setHeaderItem(HEADER_CALIBRATION_METHOD, Integer.toString(CalibrationMethods.toInteger(method)));
    }

    public SingleColumnBatchRuleChecks getRuleCheck () {
        return SingleColumnBatchRuleChecks.fromInteger(Integer.parseInt(getHeaderItem(HEADER_RULE_CHECK)));
    }

    public void setRuleCheck (SingleColumnBatchRuleChecks rule) {
        setHeaderItem(HEADER_RULE_CHECK, Integer.toString(SingleColumnBatchRuleChecks.toInteger(rule)));
    }

    public CalibrationInfo getCalibrationInfo (int side) {
        switch (side) {
            case 0:
                // The fallback argument is a serialized new CalibrationInfo, so a side that was
                // never set comes back as a default object. Each call deserializes a new object,
                // so changes to it are kept only when passed back through setCalibrationInfo.
                return Serialize.deserialize(getHeaderItem(HEADER_CALIBRATION_INFO_0,
                        Serialize.serialize(new CalibrationInfo())), CalibrationInfo.class);

            case 1:
                return Serialize.deserialize(getHeaderItem(HEADER_CALIBRATION_INFO_1,
                        Serialize.serialize(new CalibrationInfo())), CalibrationInfo.class);

            default:
                throw new RuntimeException("Invalid calibration side");
        }
    }

    public void setCalibrationInfo (int side, CalibrationInfo calibrationInfo) {
        switch (side) {
            case 0:
                setHeaderItem(HEADER_CALIBRATION_INFO_0, Serialize.serialize(calibrationInfo));
                break;

            case 1:
                setHeaderItem(HEADER_CALIBRATION_INFO_1, Serialize.serialize(calibrationInfo));
                break;

            default:
                throw new RuntimeException("Invalid calibration side");
        }
    }
}
