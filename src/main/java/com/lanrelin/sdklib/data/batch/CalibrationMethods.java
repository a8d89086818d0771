/*
 * Lists the calibration methods and converts each one to and from a fixed integer code, for
 * example a stored value. Codes 0 to 17 follow the declaration order. Because both switches are
 * explicit, reordering constants doesn't change any code unless the switches are edited to match.
 */
package com.lanrelin.sdklib.data.batch;

public enum CalibrationMethods {
  None,
  Zero,
  Smooth,
  TwoPoint,
  SSPC,
  ASTM,
  ISO,
  ZeroOffset,
  Swedish,
  SmoothAutoCalibration,
  TwoPointAutoCalibration,
  Australian,
  SS,
  Rough,
  OnePoint,
  CoatingMaterial,
  Velocity,
  Factory;

  /**
   * Maps codes 0 to 17 to constants; for example, 3 gives TwoPoint and 17 gives Factory. Any other
   * value, negative or above 17, falls out of the switch and returns null, so callers must check
   * the result.
   */
  public static CalibrationMethods fromInteger(int x) {
    switch (x) {
      case 0:
        return None;
      case 1:
        return Zero;
      case 2:
        return Smooth;
      case 3:
        return TwoPoint;
      case 4:
        return SSPC;
      case 5:
        return ASTM;
      case 6:
        return ISO;
      case 7:
        return ZeroOffset;
      case 8:
        return Swedish;
      case 9:
        return SmoothAutoCalibration;
      case 10:
        return TwoPointAutoCalibration;
      case 11:
        return Australian;
      case 12:
        return SS;
      case 13:
        return Rough;
      case 14:
        return OnePoint;
      case 15:
        return CoatingMaterial;
      case 16:
        return Velocity;
      case 17:
        return Factory;
    }
    return null;
  }

  /**
   * Inverse of fromInteger for all 18 constants. A null argument makes the enum switch throw
   * NullPointerException. A constant added later without its own case would return -1.
   */
  public static int toInteger(CalibrationMethods type) {
    switch (type) {
      case None:
        return 0;
      case Zero:
        return 1;
      case Smooth:
        return 2;
      case TwoPoint:
        return 3;
      case SSPC:
        return 4;
      case ASTM:
        return 5;
      case ISO:
        return 6;
      case ZeroOffset:
        return 7;
      case Swedish:
        return 8;
      case SmoothAutoCalibration:
        return 9;
      case TwoPointAutoCalibration:
        return 10;
      case Australian:
        return 11;
      case SS:
        return 12;
      case Rough:
        return 13;
      case OnePoint:
        return 14;
      case CoatingMaterial:
        return 15;
      case Velocity:
        return 16;
      case Factory:
        return 17;
    }

    return -1;
  }
}
