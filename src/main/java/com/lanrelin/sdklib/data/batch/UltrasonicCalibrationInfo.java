/*
 * Holds one ultrasonic calibration record as a Serializable value object and computes nothing from
 * the values it stores. Each enumerated setting is kept in an int field and converted at the
 * accessor boundary: setters pass the enum through its nested type's toInteger, and getters pass
 * the stored int through fromInteger. Transducer text fields, two time and thickness point pairs
 * and a velocity are stored exactly as given. The calibration timestamp is held as text written by
 * one per-instance SimpleDateFormat, which the constructor pins to UTC, so setDate and getDate
 * depend on sharing that pattern and zone.
 */
package com.lanrelin.sdklib.data.batch;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Because every enumerated setting lives in an int, a fresh instance reports the code-0 constant
 * of each type (ZeroSet, IronSoft, Nothing, Single and Standard for the last three) rather than
 * null. The string fields and the date start as null, and the doubles and velocity start at zero.
 */
public class UltrasonicCalibrationInfo implements Serializable {
    /**
     * Stored calibration method code; only 0 to 7 maps to a constant, and any other value makes
     * the getter return null.
     */
    private int mUltrasonicCalibrationMethodInt;
    /**
     * Stored material code; the valid range is 0 to 38, and outside it getUltrasonicMaterial
     * yields null.
     */
    private int mUltrasonicMaterialInt;
    private int mTransducerTypeAccessoryInt;
    private int mTransducerTypeElementInt;
    private int mTransducerTypeDampingInt;
    private int mTransducerTypeResolutionInt;
    private int mTransducerTypeTemperatureInt;
    /**
     * Transducer descriptors are kept as plain strings with no parsing or validation, and null is
     * accepted.
     */
    private String mTransducerDelayLineCode;
    private String mTransducerSize;
    private String mTransducerFrequency;
    private String mTransducerSerial;
    /**
     * Two calibration points, each a time and a thickness; the class only stores them, so any rule
     * relating the two points has to be enforced by the caller.
     */
    private double mPoint2Time;
    private double mPoint1Time;
    private double mPoint2Thickness;
    private double mPoint1Thickness;

    /**
     * Whole-number velocity, so unlike the point fields it cannot hold a fractional value.
     */
    private int mVelocity;
    /**
     * Timestamp kept as formatted text rather than as a Date; null means it was never set.
     */
    private String mDate;

    /**
     * The pattern has seconds precision and no zone designator, so the text alone does not
     * identify an instant. Formatting and parsing must use the same zone, which the constructor
     * sets, for a round trip to return the same moment.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The codes are written out explicitly in both switches. They match declaration order today
     * but would not shift if the constants were reordered, and any new constant needs a case in
     * both methods.
     */
    public enum UltrasonicCalibrationMethods {
        ZeroSet,
        ZeroSetRemote,
        Velocity,
        Material,
        SinglePoint,
        TwoPoint,
        RefThk,
        Factory;

        /**
         * Maps a stored code back to a constant; values outside 0 to 7, such as -1 or 8, fall
         * through and return null instead of throwing.
         */
        public static UltrasonicCalibrationMethods fromInteger(int x) {
            switch (x) {
                case 0:
                    return ZeroSet;
                case 1:
                    return ZeroSetRemote;
                case 2:
                    return Velocity;
                case 3:
                    return Material;
                case 4:
                    return SinglePoint;
                case 5:
                    return TwoPoint;
                case 6:
                    return RefThk;
                case 7:
                    return Factory;
            }
            return null;
        }

        /**
         * Inverse of fromInteger: TwoPoint gives 5, and fromInteger(5) gives TwoPoint back. A null
         * argument makes the enum switch throw NullPointerException.
         */
        public static int toInteger(UltrasonicCalibrationMethods method) {
            switch (method) {
                case ZeroSet:
                    return 0;
                case ZeroSetRemote:
                    return 1;
                case Velocity:
                    return 2;
                case Material:
                    return 3;
                case SinglePoint:
                    return 4;
                case TwoPoint:
                    return 5;
                case RefThk:
                    return 6;
                case Factory:
                    return 7;
            }
            // No current constant reaches this line, but the compiler requires a return after a
            // switch statement. If -1 were ever stored, the getter would decode it to null.
            return -1;
        }
    }

    /**
     * Material codes run from 0 to 38, one per constant, and each constant also has a
     * human-readable label from the static toString below.
     */
    public enum UltrasonicMaterials {
        IronSoft,
        IronCast,
        Aluminium7075,
        Titanium,
        Magnesium,
        Nickel,
        Tungsten,
        Copper,
        Zinc,
        Silver,
        Tin,
        Platinum,
        Gold,
        Cadmium,
        Bismuth,
        Lead,
        Stellite,
        Steel1018,
        Steel4340,
        Inconel,
        StainlessSteel,
        Constantan,
        GermanSilver,
        BrassNaval,
        GlassQuartz,
        GlassCrown,
        GlassFlint,
        Porcelain,
        Plexiglas,
        GlassFibre,
        Nylon,
        EpoxyResin,
        Polystyrene,
        PVC,
        RubberButyl,
        RubberNatural,
        Polyurethane,
        Teflon,
        Water;

        /**
         * Code-to-material lookup: 20 gives StainlessSteel, while 39 or any negative value gives
         * null.
         */
        public static UltrasonicMaterials fromInteger(int x) {
            switch (x) {
                case 0:
                    return IronSoft;
                case 1:
                    return IronCast;
                case 2:
                    return Aluminium7075;
                case 3:
                    return Titanium;
                case 4:
                    return Magnesium;
                case 5:
                    return Nickel;
                case 6:
                    return Tungsten;
                case 7:
                    return Copper;
                case 8:
                    return Zinc;
                case 9:
                    return Silver;
                case 10:
                    return Tin;
                case 11:
                    return Platinum;
                case 12:
                    return Gold;
                case 13:
                    return Cadmium;
                case 14:
                    return Bismuth;
                case 15:
                    return Lead;
                case 16:
                    return Stellite;
                case 17:
                    return Steel1018;
                case 18:
                    return Steel4340;
                case 19:
                    return Inconel;
                case 20:
                    return StainlessSteel;
                case 21:
                    return Constantan;
                case 22:
                    return GermanSilver;
                case 23:
                    return BrassNaval;
                case 24:
                    return GlassQuartz;
                case 25:
                    return GlassCrown;
                case 26:
                    return GlassFlint;
                case 27:
                    return Porcelain;
                case 28:
                    return Plexiglas;
                case 29:
                    return GlassFibre;
                case 30:
                    return Nylon;
                case 31:
                    return EpoxyResin;
                case 32:
                    return Polystyrene;
                case 33:
                    return PVC;
                case 34:
                    return RubberButyl;
                case 35:
                    return RubberNatural;
                case 36:
                    return Polyurethane;
                case 37:
                    return Teflon;
                case 38:
                    return Water;
            }
            return null;
        }

        /**
         * Material-to-code lookup: Water maps to 38, the highest code. A null argument throws
         * NullPointerException from the switch.
         */
        public static int toInteger(UltrasonicMaterials material) {
            switch (material) {
                case IronSoft:
                    return 0;
                case IronCast:
                    return 1;
                case Aluminium7075:
                    return 2;
                case Titanium:
                    return 3;
                case Magnesium:
                    return 4;
                case Nickel:
                    return 5;
                case Tungsten:
                    return 6;
                case Copper:
                    return 7;
                case Zinc:
                    return 8;
                case Silver:
                    return 9;
                case Tin:
                    return 10;
                case Platinum:
                    return 11;
                case Gold:
                    return 12;
                case Cadmium:
                    return 13;
                case Bismuth:
                    return 14;
                case Lead:
                    return 15;
                case Stellite:
                    return 16;
                case Steel1018:
                    return 17;
                case Steel4340:
                    return 18;
                case Inconel:
                    return 19;
                case StainlessSteel:
                    return 20;
                case Constantan:
                    return 21;
                case GermanSilver:
                    return 22;
                case BrassNaval:
                    return 23;
                case GlassQuartz:
                    return 24;
                case GlassCrown:
                    return 25;
                case GlassFlint:
                    return 26;
                case Porcelain:
                    return 27;
                case Plexiglas:
                    return 28;
                case GlassFibre:
                    return 29;
                case Nylon:
                    return 30;
                case EpoxyResin:
                    return 31;
                case Polystyrene:
                    return 32;
                case PVC:
                    return 33;
                case RubberButyl:
                    return 34;
                case RubberNatural:
                    return 35;
                case Polyurethane:
                    return 36;
                case Teflon:
                    return 37;
                case Water:
                    return 38;
            }
            return -1;
        }

        /**
         * Static overload that takes the material as an argument, so it does not replace the
         * instance toString. Calling material.toString() still gives the constant name, such as
         * Aluminium7075, while toString(material) gives the label Aluminium (7075).
         */
        public static String toString(UltrasonicMaterials material) {
            switch (material) {
                case IronSoft:
                    return "Iron (Soft)";
                case IronCast:
                    return "Iron (Cast)";
                case Aluminium7075:
                    return "Aluminium (7075)";
                case Titanium:
                    return "Titanium";
                case Magnesium:
                    return "Magnesium";
                case Nickel:
                    return "Nickel";
                case Tungsten:
                    return "Tungsten";
                case Copper:
                    return "Copper";
                case Zinc:
                    return "Zinc";
                case Silver:
                    return "Silver";
                case Tin:
                    return "Tin";
                case Platinum:
                    return "Platinum";
                case Gold:
                    return "Gold";
                case Cadmium:
                    return "Cadmium";
                case Bismuth:
                    return "Bismuth";
                case Lead:
                    return "Lead";
                case Stellite:
                    return "Stellite";
                case Steel1018:
                    return "Steel (1018)";
                case Steel4340:
                    return "Steel (4340)";
                case Inconel:
                    return "Inconel";
                case StainlessSteel:
                    return "Stainless Steel";
                case Constantan:
                    return "Constantan";
                case GermanSilver:
                    return "German Silver";
                case BrassNaval:
                    return "Brass Naval";
                case GlassQuartz:
                    return "Glass Quartz";
                case GlassCrown:
                    return "Glass Crown";
                case GlassFlint:
                    return "Glass Flint";
                case Porcelain:
                    return "Porcelain";
                case Plexiglas:
                    return "Plexiglas";
                case GlassFibre:
                    return "Glass Fibre";
                case Nylon:
                    return "Nylon";
                case EpoxyResin:
                    return "Epoxy Resin";
                case Polystyrene:
                    return "Polystyrene";
                case PVC:
                    return "PVC";
                case RubberButyl:
                    return "Rubber (Butyl)";
                case RubberNatural:
                    return "Rubber (Natural)";
                case Polyurethane:
                    return "Polyurethane";
                case Teflon:
                    return "Teflon";
                case Water:
                    return "Water";
            }

            // No current constant reaches this line; returning an empty label rather than null
            // means callers never need a null check on the result.
            return "";
        }
    }

    /**
     * Uses the same explicit two-way mapping as the other nested enums, with codes 0 to 3. Nothing
     * is code 0, which is also what an untouched field decodes to.
     */
    public enum TransducerTypeAccessory {
        Nothing,
        Xdcr,
        Adapter,
        Microdot;

        public static TransducerTypeAccessory fromInteger(int x) {
            switch (x) {
                case 0:
                    return Nothing;
                case 1:
                    return Xdcr;
                case 2:
                    return Adapter;
                case 3:
                    return Microdot;
            }
            return null;
        }

        public static int toInteger(TransducerTypeAccessory accessory) {
            switch (accessory) {
                case Nothing:
                    return 0;
                case Xdcr:
                    return 1;
                case Adapter:
                    return 2;
                case Microdot:
                    return 3;
            }
            return -1;
        }
    }

    /**
     * Element codes 0 and 1; any other stored code decodes to null.
     */
    public enum TransducerTypeElement {
        Single,
        Dual;

        public static TransducerTypeElement fromInteger(int x) {
            switch (x) {
                case 0:
                    return Single;
                case 1:
                    return Dual;
            }
            return null;
        }

        public static int toInteger(TransducerTypeElement element) {
            switch (element) {
                case Single:
                    return 0;
                case Dual:
                    return 1;
            }
            return -1;
        }
    }

    /**
     * Damping codes 0 to 2, where Standard is code 0.
     */
    public enum TransducerTypeDamping {
        Standard,
        HighlyDamped,
        CoatingThickness;

        public static TransducerTypeDamping fromInteger(int x) {
            switch (x) {
                case 0:
                    return Standard;
                case 1:
                    return HighlyDamped;
                case 2:
                    return CoatingThickness;
            }
            return null;
        }

        public static int toInteger(TransducerTypeDamping damping) {
            switch (damping) {
                case Standard:
                    return 0;
                case HighlyDamped:
                    return 1;
                case CoatingThickness:
                    return 2;
            }
            return -1;
        }
    }

    /**
     * This Standard is a different type from the Standard constants in the damping and temperature
     * enums, even though all of them use code 0.
     */
    public enum TransducerTypeResolution {
        Standard,
        ExtraResolution;

        public static TransducerTypeResolution fromInteger(int x) {
            switch (x) {
                case 0:
                    return Standard;
                case 1:
                    return ExtraResolution;
            }
            return null;
        }

        public static int toInteger(TransducerTypeResolution resolution) {
            switch (resolution) {
                case Standard:
                    return 0;
                case ExtraResolution:
                    return 1;
            }
            return -1;
        }
    }

    /**
     * Temperature codes 0 and 1, following the same null-on-unknown rule in fromInteger.
     */
    public enum TransducerTypeTemperature {
        Standard,
        HighTemperature;

        public static TransducerTypeTemperature fromInteger(int x) {
            switch (x) {
                case 0:
                    return Standard;
                case 1:
                    return HighTemperature;
            }
            return null;
        }

        public static int toInteger(TransducerTypeTemperature temperature) {
            switch (temperature) {
                case Standard:
                    return 0;
                case HighTemperature:
                    return 1;
            }
            return -1;
        }
    }

    /**
     * Sets UTC before any date is stored. Without it, both directions would use the JVM default
     * zone, and text written under one default zone would be read back as a different instant
     * under another.
     */
    public UltrasonicCalibrationInfo() {
        mSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Decodes the stored int on every call, so an out-of-range code shows up as null here rather
     * than being rejected when it is set.
     */
    public UltrasonicCalibrationMethods getUltrasonicCalibrationMethod() {
        return UltrasonicCalibrationMethods.fromInteger(mUltrasonicCalibrationMethodInt);
    }

    /**
     * Encodes the enum and overwrites the code; passing null throws NullPointerException and
     * leaves the field unchanged.
     */
    public void setUltrasonicCalibrationMethod(UltrasonicCalibrationMethods method) {
        mUltrasonicCalibrationMethodInt = UltrasonicCalibrationMethods.toInteger(method);
    }

    public UltrasonicMaterials getUltrasonicMaterial() {
        return UltrasonicMaterials.fromInteger(mUltrasonicMaterialInt);
    }

    public void setUltrasonicMaterial(UltrasonicMaterials material) {
        mUltrasonicMaterialInt = UltrasonicMaterials.toInteger(material);
    }

    /**
     * The remaining enum accessors follow the same encode-on-set and decode-on-get pattern, each
     * limited to its own code range.
     */
    public TransducerTypeAccessory getTransducerTypeAccessory() {
        return TransducerTypeAccessory.fromInteger(mTransducerTypeAccessoryInt);
    }

    public void setTransducerTypeAccessory(TransducerTypeAccessory accessory) {
        mTransducerTypeAccessoryInt = TransducerTypeAccessory.toInteger(accessory);
    }

    public TransducerTypeElement getTransducerTypeElement() {
        return TransducerTypeElement.fromInteger(mTransducerTypeElementInt);
    }

    public void setTransducerTypeElement(TransducerTypeElement element) {
        mTransducerTypeElementInt = TransducerTypeElement.toInteger(element);
    }

    public TransducerTypeDamping getTransducerTypeDamping() {
        return TransducerTypeDamping.fromInteger(mTransducerTypeDampingInt);
    }

    public void setTransducerTypeDamping(TransducerTypeDamping damping) {
        mTransducerTypeDampingInt = TransducerTypeDamping.toInteger(damping);
    }

    public TransducerTypeResolution getTransducerTypeResolution() {
        return TransducerTypeResolution.fromInteger(mTransducerTypeResolutionInt);
    }

    public void setTransducerTypeResolution(TransducerTypeResolution resolution) {
        mTransducerTypeResolutionInt = TransducerTypeResolution.toInteger(resolution);
    }

    public TransducerTypeTemperature getTransducerTypeTemperature() {
        return TransducerTypeTemperature.fromInteger(mTransducerTypeTemperatureInt);
    }

    public void setTransducerTypeTemperature(TransducerTypeTemperature temperature) {
        mTransducerTypeTemperatureInt = TransducerTypeTemperature.toInteger(temperature);
    }

    public String getTransducerDelayLineCode() {
        return mTransducerDelayLineCode;
    }

    /**
     * Stores the reference as given, with no trimming, length check or format check.
     */
    public void setTransducerDelayLineCode(String mTransducerDelayLineCode) {
        this.mTransducerDelayLineCode = mTransducerDelayLineCode;
    }

    public String getTransducerSize() {
        return mTransducerSize;
    }

    public void setTransducerSize(String mTransducerSize) {
        this.mTransducerSize = mTransducerSize;
    }

    public String getTransducerFrequency() {
        return mTransducerFrequency;
    }

    public void setTransducerFrequency(String mTransducerFrequency) {
        this.mTransducerFrequency = mTransducerFrequency;
    }

    public String getTransducerSerial() {
        return mTransducerSerial;
    }

    public void setTransducerSerial(String mTransducerSerial) {
        this.mTransducerSerial = mTransducerSerial;
    }

    /**
     * The point accessors store and return raw doubles with no range check, so negative values and
     * NaN pass through unchanged.
     */
    public double getPoint2Time() {
        return mPoint2Time;
    }

    public void setPoint2Time(double mPoint2Time) {
        this.mPoint2Time = mPoint2Time;
    }

    public double getPoint1Time() {
        return mPoint1Time;
    }

    public void setPoint1Time(double mPoint1Time) {
        this.mPoint1Time = mPoint1Time;
    }

    public double getPoint2Thickness() {
        return mPoint2Thickness;
    }

    public void setPoint2Thickness(double mPoint2Thickness) {
        this.mPoint2Thickness = mPoint2Thickness;
    }

    public double getPoint1Thickness() {
        return mPoint1Thickness;
    }

    public void setPoint1Thickness(double mPoint1Thickness) {
        this.mPoint1Thickness = mPoint1Thickness;
    }

    public int getVelocity() {
        return mVelocity;
    }

    /**
     * Accepts any int, including zero or negative values, without validation.
     */
    public void setVelocity(int mVelocity) {
        this.mVelocity = mVelocity;
    }

    /**
     * Parses the stored text back into a Date on every call. Because the pattern stops at whole
     * seconds, a Date that was set with a millisecond part of 750 comes back 750 ms earlier.
     */
    public Date getDate() {
        if (mDate == null) {
            // No date has been set yet.
            return null;
        }
        try {
            // Parsing uses the same UTC formatter that produced the text, so the returned instant
            // matches the one that was formatted, apart from the dropped milliseconds.
            return mSdf.parse(mDate);
        } catch (ParseException x) {
            // Unparseable text becomes the epoch instant, Date(0), instead of null, so null stays
            // reserved for a date that was never set.
            return new Date(0);
        }
    }

    /**
     * Formats the Date to whole seconds in UTC and replaces any earlier value. The Date object
     * itself is not kept, so later changes to it do not affect this record.
     */
    public void setDate(Date mDate) {
        this.mDate = mSdf.format(mDate);
    }
}
