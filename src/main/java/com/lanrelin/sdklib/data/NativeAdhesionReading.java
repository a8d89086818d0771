/*
 * Represents one adhesion test reading on top of the generic row reading, and keeps two forms of
 * its adhesion data in step: typed fields and the little-endian byte block held in the inherited
 * mData. initialise parses that block after the base class has stored it, while initialiseAdhesion
 * and most setters write the fields and then call rebuildData to serialise them back in the same
 * order. Three nested enums map one-byte codes for the failing layers and the sampling rate to
 * display text from the SDK's resources, and they fall back to a default constant when a code is
 * unknown. Display helpers use the dolly-pop bit of the reading result and the packed failure
 * percentages to build the text shown for a reading.
 */
package com.lanrelin.sdklib.data;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry510;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NativeAdhesionReading extends NativeReading {

    private short mDuration;
    private short mPlotCount;
    private int mImageSize;
    private float mPressure;
    /**
     * This is a bit field; isPopped tests READING_STATUS_DOLLY_POP_FLAG in it.
     */
    private short mReadingResult;
    private float[] mPlotData;
    private byte[] mImageData;
    private AdhesiveLayer mAdhesiveLayer;
    private CohesiveLayer mCohesiveLayer;
    /**
     * Packs two values into one byte: an adhesive tens digit under LAYER_ATTRIBUTES_ADHESIVE_MASK,
     * and a cohesive tens digit shifted by LAYER_ATTRIBUTE_COHESIVE_SHIFT under
     * LAYER_ATTRIBUTES_COHESIVE_MASK.
     */
    private byte mFailurePercent;
    private ReadingRate mReadingRate;

    /**
     * Bit value 2 within mReadingResult: a result of 3 has it set, and a result of 1 does not.
     */
    private final int READING_STATUS_DOLLY_POP_FLAG = 2;

    /**
     * Adhesive failure between two layers, stored as a one-byte code; the code and name of Y
     * depend on how many layers the batch has, so those methods take the batch's Layers.
     */
    public enum AdhesiveLayer {
        None        (0x00, "", R.string.none),
        AB          (0x01, "A/B", R.string.substrate_layer_1),
        BC          (0x02, "B/C", R.string.layer_1_layer_2),
        CD          (0x03, "C/D", R.string.layer_2_layer_3),
        DE          (0x04, "D/E", R.string.layer_3_layer_4),
        EF          (0x05, "E/F", R.string.layer_4_layer_5),
        /**
         * Y has name id 0, which is never passed to getString, because getName handles Y on its
         * own branch before the resource lookup.
         */
        Y           (0x06, "", 0),
        YZ          (0x07, "Y/Z", R.string.glue_dolly);

        private final int mValue;
        private final int mNameId;
        private final String mCode;
        private AdhesiveLayer(int value, String code, int nameId) {
            this.mValue = value;
            this.mCode = code;
            this.mNameId = nameId;
        }

        public byte getValue() {
            return (byte)this.mValue;
        }
        /**
         * Y resolves its code through the batch layer count, and any Layers value outside Zero to
         * Five yields an empty string; every other constant returns its fixed code.
         */
        public String getCode(AdhesionBatch.Layers layers) {
            Resources resources = ElcoMasterSDK.getContext().getResources();
            if (this == Y) {
                switch (layers) {
                    case Zero:
                        return resources.getString(R.string.a_y);
                    case One:
                        return resources.getString(R.string.b_y);
                    case Two:
                        return resources.getString(R.string.c_y);
                    case Three:
                        return resources.getString(R.string.d_y);
                    case Four:
                        return resources.getString(R.string.e_y);
                    case Five:
                        return resources.getString(R.string.f_y);
                    default:
                        return "";
                }
            } else {
                return this.mCode;
            }
        }
        public String getName(AdhesionBatch.Layers layers) {
            Resources resources = ElcoMasterSDK.getContext().getResources();
            if (this == Y) {
                switch (layers) {
                    case Zero:
                        return resources.getString(R.string.substrate_glue);
                    case One:
                        return resources.getString(R.string.layer_1_glue);
                    case Two:
                        return resources.getString(R.string.layer_2_glue);
                    case Three:
                        return resources.getString(R.string.layer_3_glue);
                    case Four:
                        return resources.getString(R.string.layer_4_glue);
                    case Five:
                        return resources.getString(R.string.layer_5_glue);
                    default:
                        return "";
                }
            } else {
                return resources.getString(this.mNameId);
            }
        }
        /**
         * Formats as code followed by name in brackets, for example "A/B (name)"; None has an
         * empty code, so it returns "" with no brackets.
         */
        public String getCodeAndName(AdhesionBatch.Layers layers) {
            if (this != None) {
                return String.format("%s (%s)", getCode(layers), getName(layers));
            } else {
                return getCode(layers);
            }
        }
        /**
         * Looks the code up by wire value, so any byte not listed, negative values included, maps
         * to None instead of failing.
         */
        public static AdhesiveLayer fromInt(byte value) {
            AdhesiveLayer type = intToTypeMap.get((int)value);
            if (type == null) {
                type = AdhesiveLayer.None;
            }
            return type;
        }

        /**
         * Filled once in the static block from values(), keyed by the wire value; this lets
         * fromInt do a direct lookup.
         */
        private static final Map<Integer, AdhesiveLayer> intToTypeMap = new HashMap<Integer, AdhesiveLayer>();
        static {
            for (AdhesiveLayer type : AdhesiveLayer.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }
    }
    /**
     * Cohesive failure within a single layer; unlike AdhesiveLayer, its code and name do not
     * depend on the batch's layer count.
     */
    public enum CohesiveLayer {
        None        (0x00, "", R.string.none),
        A           (0x01, "A", R.string.substrate),
        B           (0x02, "B", R.string.layer_1),
        C           (0x03, "C", R.string.layer_2),
        D           (0x04, "D", R.string.layer_3),
        E           (0x05, "E", R.string.layer_4),
        F           (0x06, "F", R.string.layer_5),
        Y           (0x07, "Y", R.string.glue);

        private final int mValue;
        private final int mNameId;
        private final String mCode;
        private CohesiveLayer(int value, String code, int nameId) {
            this.mValue = value;
            this.mCode = code;
            this.mNameId = nameId;
        }

        public byte getValue() {
            return (byte)this.mValue;
        }
        public String getCode() {
            return this.mCode;
        }
        public String getName() {
            return ElcoMasterSDK.getContext().getResources().getString(this.mNameId);
        }
        public String getCodeAndName() {
            if (this != CohesiveLayer.None) {
                return String.format("%s (%s)", getCode(), getName());
            } else {
                return getCode();
            }
        }

        /**
         * Unknown codes fall back to None, as in AdhesiveLayer.fromInt.
         */
        public static CohesiveLayer fromInt(byte value) {
            CohesiveLayer type = intToTypeMap.get((int)value);
            if (type == null) {
                type = CohesiveLayer.None;
            }
            return type;
        }

        private static final Map<Integer, CohesiveLayer> intToTypeMap = new HashMap<Integer, CohesiveLayer>();
        static {
            for (CohesiveLayer type : CohesiveLayer.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }
    }
    /**
     * Sampling rate as a one-byte code; the codes run 0 to 5, while the constant names give the
     * rate, so Five is stored as 3.
     */
    public enum ReadingRate {
        Off         (0x00),
        One         (0x01),
        Two         (0x02),
        Five        (0x03),
        Ten         (0x04),
        Twenty      (0x05);

        private final int mValue;
        private ReadingRate(int value) {
            this.mValue = value;
        }

        public byte getValue() {
            return (byte)this.mValue;
        }

        /**
         * Returns the reciprocal of the rate in the constant's name, for example Five gives 0.2
         * and Twenty gives 0.05; Off returns 0, so a caller dividing by this value must handle Off
         * first.
         */
        public double getTimeIncrement() {
            switch (this) {
                case One:
                    return 1.0;
                case Two:
                    return 0.5;
                case Five:
                    return 0.2;
                case Ten:
                    return 0.1;
                case Twenty:
                    return 0.05;
                default:
                    return 0;
            }
        }

        /**
         * Unknown codes map to Off, which has a time increment of 0.
         */
        public static ReadingRate fromInt(byte value) {
            ReadingRate type = intToTypeMap.get((int)value);
            if (type == null) {
                type = ReadingRate.Off;
            }
            return type;
        }

        private static final Map<Integer, ReadingRate> intToTypeMap = new HashMap<Integer, ReadingRate>();
        static {
            for (ReadingRate type : ReadingRate.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }
    }

    /**
     * Sets the enums to their default constants so their getters return non-null values before
     * initialise or initialiseAdhesion runs.
     */
    public NativeAdhesionReading(int numValues, Batch batch) {
        super(numValues, batch);
        mReadingRate = ReadingRate.Off;
        mAdhesiveLayer = AdhesiveLayer.None;
        mCohesiveLayer = CohesiveLayer.None;
    }

    /**
     * Builds the cohesive part first, then the adhesive part, with a space between them; for
     * example, cohesive B at 30 and adhesive BC at 70 give "30% B 70% B/C". When both layers are
     * None, the result is the none_set resource string.
     */
    public static String makeAttributeString(AdhesiveLayer adhesiveLayer, CohesiveLayer cohesiveLayer, AdhesionBatch.Layers layers, int cohesiveFailurePercent, int adhesiveFailurePercent) {
        String attributes = "";
        if (adhesiveLayer != AdhesiveLayer.None || cohesiveLayer != CohesiveLayer.None) {
            if (cohesiveLayer != CohesiveLayer.None) {
                attributes += String.format("%d%% ", cohesiveFailurePercent);
                attributes += cohesiveLayer.getCode();
            }
            if (adhesiveLayer != AdhesiveLayer.None) {
                if (attributes.length() > 0) {
                    attributes += (" ");
                }
                attributes += String.format("%d%% ", adhesiveFailurePercent);
                attributes += adhesiveLayer.getCode(layers);
            }
        } else {
            attributes = ElcoMasterSDK.getContext().getResources().getString(R.string.none_set);
        }
        return attributes;
    }

    /**
     * The base class stores logBuffer as mData first, so the parsed fields start out matching
     * mData.
     */
    @Override
    public void initialise(int row, int id, int year, int month, int day, int hour, int minute, int second,
                           int flags, boolean hasTime, int modified, String type, double longitude, double latitude, byte[] logBuffer) {
        super.initialise(row, id, year, month, day, hour, minute, second, flags, hasTime, modified, type, longitude, latitude, logBuffer);

        //Initialise the adhesion data

        //Unpack the log buffer

        ByteBuffer buffer = ByteBuffer.wrap(logBuffer);
        // The layout must stay byte-for-byte the same as in rebuildData: four single bytes, a
        // short, a float, two shorts and an int make an 18-byte header, followed by mPlotCount
        // floats and mImageSize bytes. A buffer shorter than this makes ByteBuffer throw
        // BufferUnderflowException.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        mReadingRate = ReadingRate.fromInt(buffer.get());
        mAdhesiveLayer = AdhesiveLayer.fromInt(buffer.get());
        mCohesiveLayer = CohesiveLayer.fromInt(buffer.get());
        mFailurePercent = buffer.get();
        mReadingResult = buffer.getShort();
        mPressure = buffer.getFloat();
        mDuration = buffer.getShort();
        mPlotCount = buffer.getShort();
        mImageSize = buffer.getInt();
        // Counts of zero or less leave the array untouched, because the sign of the short and int
        // counts is checked before anything is allocated.
        if (mPlotCount > 0) {
            mPlotData = new float[mPlotCount];
            for (int i = 0; i < mPlotCount; ++i) {
                mPlotData[i] = buffer.getFloat();
            }
        }
        if (mImageSize > 0) {
            mImageData = new byte[mImageSize];
            for (int i = 0; i < mImageSize; ++i) {
                mImageData[i] = buffer.get();
            }
        }
    }

    @Override
    public String toDisplayString(int column) {
        String reading = super.toDisplayString(column);
        // A reading whose dolly did not pop is shown with a "> " prefix, so a value formatted as
        // "12.3" becomes "> 12.3".
        if (this.isPopped()) {
            return reading;
        } else {
            return "> " + reading;
        }
    }

    /**
     * Adds type 2, the layer attribute text, to the types 0 and 1 that the base class handles.
     */
    @Override
    public String getReadingInfo(int type) {
        switch (type) {
            case 2:
                return getAttributeString();
            default:
                return super.getReadingInfo(type);
        }
    }

    /**
     * The plot and image counts are taken from the array lengths instead of being passed in. A
     * plot array longer than 32767 does not fit the short count.
     */
    public void initialiseAdhesion(NativeAdhesionReading.ReadingRate readingRate,
                                   NativeAdhesionReading.AdhesiveLayer adhesiveLayer,
                                   NativeAdhesionReading.CohesiveLayer cohesiveLayer,
                                   byte failurePercent, short readingResult,
                                   float pressurePSI, short duration,
                                   float[] plotData, byte[] imageData) {

        this.mAdhesiveLayer = adhesiveLayer;
        this.mCohesiveLayer = cohesiveLayer;
        this.mFailurePercent = failurePercent;
        this.mReadingResult = readingResult;
        this.mPressure = pressurePSI;
        this.mDuration = duration;
        this.mReadingRate = readingRate;
        if (plotData != null) {
            this.mPlotCount = (short)plotData.length;
        } else {
            this.mPlotCount = 0;
        }
        this.mPlotData = plotData;
        if (imageData != null) {
            this.mImageSize = imageData.length;
        } else {
            this.mImageSize = 0;
        }
        this.mImageData = imageData;

        // This must run last so that mData is serialised from the values assigned above.
        rebuildData();
    }

    /**
     * Writes fields in the order initialise reads them, and replaces mData with a new array. For
     * example, 3 plot points and no image give 18 + 4 * 3 + 0 = 30 bytes.
     */
    private void rebuildData() {
        ByteBuffer buffer = ByteBuffer.allocate(18 + (4 * mPlotCount) + mImageSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(mReadingRate.getValue());
        buffer.put(mAdhesiveLayer.getValue());
        buffer.put(mCohesiveLayer.getValue());
        buffer.put(mFailurePercent);
        buffer.putShort(mReadingResult);
        buffer.putFloat(mPressure);
        buffer.putShort(mDuration);
        buffer.putShort(mPlotCount);
        buffer.putInt(mImageSize);
        if (mPlotCount > 0) {
            for (int i = 0; i < mPlotCount; ++i) {
                buffer.putFloat(mPlotData[i]);
            }
        }
        if (mImageSize > 0) {
            for (int i = 0; i < mImageSize; ++i) {
                buffer.put(mImageData[i]);
            }
        }

        // Because buffer was created with allocate, array() returns its whole backing array, which
        // is exactly as long as the bytes written.
        mData = buffer.array();
    }

    /**
     * Tests the dolly-pop bit of the reading result; other bits do not affect it.
     */
    public boolean isPopped() {
        return ((getReadingResult() & READING_STATUS_DOLLY_POP_FLAG) == READING_STATUS_DOLLY_POP_FLAG);
    }

    public short getDuration() {
        return mDuration;
    }
    public short getPlotCount() {
        return mPlotCount;
    }
    public int getImageSize() {
        return mImageSize;
    }
    public float getPressure() {
        return mPressure;
    }
    public short getReadingResult() {
        return mReadingResult;
    }
    public float[] getPlotData() {
        return mPlotData;
    }
    public byte[] getImageData() { return mImageData; }
    public AdhesiveLayer getAdhesiveLayer() { return mAdhesiveLayer; }
    public CohesiveLayer getCohesiveLayer() { return mCohesiveLayer; }
    public byte getFailurePercent() { return mFailurePercent; }
    public ReadingRate getReadingRate() { return mReadingRate; }

    public void setDuration(short value){
        this.mDuration = value;
        rebuildData();
    }
    public void setPressure(float value) {
        this.mPressure = value;
        rebuildData();
    }
    public void setReadingResult(short readingResult) {
        this.mReadingResult = readingResult;
        rebuildData();
    }
    /**
     * Copies the list into a new array, so later changes to the list do not reach this reading.
     */
    public void setPlotData(ArrayList<Float> array) {
        if (array != null) {
            this.mPlotData = new float[array.size()];
            for (int i = 0; i < this.mPlotData.length; ++i) {
                this.mPlotData[i] = array.get(i);
            }
            this.mPlotCount = (short) array.size();
        } else {
            this.mPlotData = null;
            this.mPlotCount = 0;
        }
        rebuildData();
    }
    /**
     * Keeps the caller's array itself, unlike the list overload, so later writes to that array
     * change mPlotData without updating mData.
     */
    public void setPlotData(float[] array) {
        if (array != null) {
            this.mPlotData = array;
            this.mPlotCount = (short) this.mPlotData.length;
        } else {
            this.mPlotData = null;
            this.mPlotCount = 0;
        }
        rebuildData();
    }
    public void setImageData(byte[] imageData) {
        this.mImageData = imageData;
        if (imageData != null) {
            this.mImageSize = imageData.length;
        } else {
            this.mImageSize = 0;
        }
        rebuildData();
    }
    /**
     * This setter and the next three do not call rebuildData, so mData keeps its previous value
     * for these fields until a rebuilding method runs.
     */
    public void setAdhesiveLayer(AdhesiveLayer adhesiveLayer) {
        this.mAdhesiveLayer = adhesiveLayer;
    }
    public void setCohesiveLayer(CohesiveLayer cohesiveLayer) {
        this.mCohesiveLayer = cohesiveLayer;
    }
    public void setFailurePercent(byte failurePercent) {
        this.mFailurePercent = failurePercent;
    }
    public void setReadingRate(ReadingRate readingRate) {
        this.mReadingRate = readingRate;
    }

    /**
     * The stored value is a tens digit, so the result is always a multiple of 10; for example,
     * stored bits of 4 give 40.
     */
    public int getAdhesiveFailurePercent() {
        return 10 * (mFailurePercent & BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK);
    }
    /**
     * Truncates to the tens digit before packing, so 47 is stored as 4 and read back as 40, as
     * long as 4 fits within the mask. The cohesive bits in the same byte are kept.
     */
    public void setAdhesiveFailurePercent(int failurePercent) {
        int newFailurePercent = failurePercent;

        // Widening the byte to int sign-extends it, but the cast on the combined value keeps only
        // the low 8 bits, so the sign bits do not matter.
        int originalFailurePercent = mFailurePercent;
        originalFailurePercent &= (~BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK);    // Clear the bits
        newFailurePercent /= 10;    // Get the 10's place digit
        newFailurePercent &= BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK;            // And it with the adhesive mask
        byte setValue = (byte) (originalFailurePercent | newFailurePercent); // or the result into the original value
        mFailurePercent = setValue;
        rebuildData();
    }

    /**
     * Moves the cohesive bits down to the low end before scaling by 10.
     */
    public int getCohesiveFailurePercent() {
        return 10 * ((mFailurePercent & BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK) >> BatchReadingEntry510.LAYER_ATTRIBUTE_COHESIVE_SHIFT);
    }
    /**
     * Works like setAdhesiveFailurePercent, except that the digit is shifted into the cohesive
     * position before masking, so the adhesive bits are kept.
     */
    public void setCohesiveFailurePercent(int failurePercent) {
        int newFailurePercent = failurePercent;

        int originalFailurePercent = mFailurePercent;
        originalFailurePercent &= (~BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK);    // Clear the bits
        newFailurePercent /= 10;    // Get the 10's place digit
        newFailurePercent <<= BatchReadingEntry510.LAYER_ATTRIBUTE_COHESIVE_SHIFT;           // Shift to correct place
        newFailurePercent &= BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK;            // And it with the cohesive mask
        byte setValue = (byte) (originalFailurePercent | newFailurePercent); // or the result into the original value
        mFailurePercent = setValue;
        rebuildData();
    }

    /**
     * A reading whose dolly did not pop has no failure layers to report, so it returns the
     * did_not_fail string. Otherwise, mBatch must be an AdhesionBatch, or the cast throws
     * ClassCastException.
     */
    public String getAttributeString() {
        if (!isPopped()) {
            return ElcoMasterSDK.getContext().getResources().getString(R.string.did_not_fail);
        } else {
            return makeAttributeString(this.getAdhesiveLayer(), this.getCohesiveLayer(), ((AdhesionBatch)mBatch).getLayers(), getCohesiveFailurePercent(), getAdhesiveFailurePercent());
        }
    }
}
