/*
 * Two profile corrections stored as 0 for None and 1 for Rough. fromInteger maps any other number
 * to None, so reads never yield null. toInteger returns -1 only for a constant that has no case.
 */
package com.lanrelin.sdklib.data.batch;

public enum SurfaceCleanlinessProfileCorrection {
    None,
    Rough;

    public static SurfaceCleanlinessProfileCorrection fromInteger (int correctionNo) {
        switch (correctionNo) {
            case 0: return None;
            case 1: return Rough;
        }

        return None;
    }

    public static int toInteger (SurfaceCleanlinessProfileCorrection correction) {
        switch (correction) {
            case None: return 0;
            case Rough: return 1;
        }

        return -1;
    }
}
