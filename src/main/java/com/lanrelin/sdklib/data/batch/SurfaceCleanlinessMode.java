/*
 * Two cleanliness modes stored as the integers 0 and 1 in batch headers. fromInteger returns null
 * for any other number, so getSurfaceCleanlinessMode can return null. toInteger returns -1 only
 * for a constant that has no case.
 */
package com.lanrelin.sdklib.data.batch;

public enum  SurfaceCleanlinessMode {
    Normal,
    Bresle;

    public static SurfaceCleanlinessMode fromInteger (int modeNo) {
        switch (modeNo) {
            case 0: return Normal;
            case 1: return Bresle;
        }

        return null;
    }

    public static int toInteger (SurfaceCleanlinessMode mode) {
        switch (mode) {
            case Normal: return 0;
            case Bresle: return 1;
        }

        return -1;
    }
}
