/*
 * Models one measuring step of a drawing: its nominal value and signed tolerances, unit and unit
 * type, drawing elements, text placement, and the reading taken for it with the tool that took it.
 * After a step is built or unparceled, initToolTypeAndUnits settles the unit type, tool type and
 * unit, and converts the nominal and tolerances into that unit. A reading is stored with
 * setActualMeasure and graded against the tolerance zone by isActualMeasureInRange. drawText
 * paints the label row, and getTextBounds computes the area that row covers using the same layout.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.raldetia.mcaliper.model.dto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.Conversion;
import com.raldetia.mcaliper.model.Rounding;
import com.raldetia.mcaliper.util.Is;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Instances are mutable. The copy constructor used by clone shares the nested list, bounds, tool
 * and filter objects with the source step.
 */
public class MeasurementStep implements Parcelable {
    private static final String LOG_TAG = MeasurementStep.class.getSimpleName();

    private String id;
    private int stepNum;
    private String label;
    private Type type;
    private MeasurementUnitType measurementUnitType;
    /**
     * Starts as an empty list so the Parcel constructor can read into it. The public constructor
     * replaces it with the caller's list.
     */
    private List<DrawingElement> elements = new ArrayList<DrawingElement>();
    private ToolType toolType;
    private TextPosition textPosition;

    private MeasurementUnit measurementUnit;
    /**
     * A value of -1 means no reading yet. hasActual, resetActualMeasure, getActualMeasure(unit)
     * and the text builders all test against this value.
     */
    private double actualMeasure = -1;
    private double nominalValue;
    private double upTolerance;
    /**
     * Added to the nominal value, not subtracted, so a limit below nominal is stored negative. For
     * example, nominal 10 with lowTolerance -0.2 gives a lower limit of 9.8.
     */
    private double lowTolerance;
    private boolean isVisualControl;

    /**
     * Union of every element's bounds. It is computed once in the public constructor and is not
     * recomputed if the elements change.
     */
    private RectF linesBounds;

    private Tool tool;
    /**
     * A null filter means no filtering: satisfiesFilter then accepts every value.
     */
    private Set dimensionsFilter;
    private boolean isManualEntry;

    private String visualButtonSuccessLabel;
    private String visualButtonFailLabel;

    /**
     * Only YES is tested anywhere in this class, so any other stored reading, including NO's
     * default of 0.0, counts as a failed visual check.
     */
    public static double VISUAL_CONTROL_YES = 1.0;
    public static double VISUAL_CONTROL_NO;

    /**
     * Returns a new list of per-step copies. The list itself is new, but each copy shares the
     * elements, bounds, tool and filter objects of its source step.
     */
    public static ArrayList clone(ArrayList<MeasurementStep> measurementPages) {
        ArrayList<MeasurementStep> result = new ArrayList<>();
        for (MeasurementStep step : measurementPages) {
            result.add(new MeasurementStep(step));
        }
        return result;
    }

    /**
     * Must run before values are shown or compared. It picks the unit type, then the unit from
     * measurementUnits, then rescales nominal and tolerances from the type's default unit into
     * that unit.
     */
    public void initToolTypeAndUnits(ToolType selectedToolType, MeasurementUnits measurementUnits, MeasurementUnit defaultUnit, MeasurementUnit defaultUnitWhenTypeIsNotRecognized) {
        // When a unit is already set, the method stops here. toolType is not filled in and no
        // conversion happens on this path.
        if (measurementUnit != null) { // units already known - only the unit type is derived from them
            measurementUnitType = MeasurementUnitType.fromMeasurementUnit(measurementUnit);
            return;
        } else {
            // if we do not have measurement units in the step, but we have measurement type, let's provide units from the tool to avoid defaults
            if (measurementUnitType == null ||
                    measurementUnitType == MeasurementUnitType.DISTANCE ||
                    measurementUnitType == MeasurementUnitType.ANGLE) {

                // let's try to recognize measurement unit from tool
                if (selectedToolType.getPrecisionFtlb() != null || selectedToolType.getPrecisionNm() != null) {
                    measurementUnitType = MeasurementUnitType.TORQUE;
                }

                if (selectedToolType.getPrecisionFtlb() != null || selectedToolType.getPrecisionNm() != null) {
                    measurementUnitType = MeasurementUnitType.TORQUE;
                }
                if (selectedToolType.getPrecisionKg() != null || selectedToolType.getPrecisionG() != null ||
                        selectedToolType.getPrecisionLb() != null || selectedToolType.getPrecisionOz() != null) {
                    measurementUnitType = MeasurementUnitType.WEIGHT;
                }
            }
        }

        // An existing tool type is kept; the selected one only fills a gap.
        if (this.toolType == null) {
            this.toolType = selectedToolType;
        }

        // The default unit is the unit the stored nominal and tolerances are assumed to be in.
        // TORQUE assumes NM, WEIGHT assumes KG, DISTANCE keeps the caller's default, and angle or
        // null use the fallback unit.
        if (measurementUnitType == MeasurementUnitType.TORQUE) {
            defaultUnit = MeasurementUnit.NM;
        } else if (measurementUnitType == MeasurementUnitType.DISTANCE) {
            // distance keeps the given default unit
        } else if (measurementUnitType == MeasurementUnitType.WEIGHT) {
            defaultUnit = MeasurementUnit.KG;
        } else {
            defaultUnit = defaultUnitWhenTypeIsNotRecognized; // here we use custom unit when there is some new unrecognized unit type
        }

        // Execution reaches this line only when measurementUnit was null, so null is always what
        // is passed as the current unit here.
        this.measurementUnit = measurementUnits.getByMeasurementType(measurementUnitType, this.measurementUnit);

        // For example, with a torque step resolved to FTLB, all three values are converted from NM
        // to FTLB. If either unit is null, or both are the same, the values stay as they are.
        if (defaultUnit != null && this.measurementUnit != null && defaultUnit != this.measurementUnit) { // if from or measurementUnit (to) is null, we do not convert
            nominalValue = Conversion.convert(nominalValue, defaultUnit, measurementUnit);
            upTolerance = Conversion.convert(upTolerance, defaultUnit, measurementUnit);
            lowTolerance = Conversion.convert(lowTolerance, defaultUnit, measurementUnit);
        }
    }

    public Set getDimensionsFilter() {
        return dimensionsFilter;
    }

    public boolean isManualEntry() {
        return isManualEntry;
    }

    public String getVisualButtonSuccessLabel() {
        return visualButtonSuccessLabel;
    }

    public String getVisualButtonFailLabel() {
        return visualButtonFailLabel;
    }

    public enum Type {
        DISTANCE("Distance"),
        DIAMETER("Diameter"),
        ANGLE("Angle"),
        TORQUE("Torque"),
        WEIGHT("Weight"),
        VISUAL_CONTROL("VisualControl"),
        NONE("None");

        private String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * An unknown or null value falls back to NONE instead of failing.
         */
        public static Type getByValue(String value) {
            Type result = NONE;
            for (Type t : Type.values()) {
                if (t.getValue().equals(value)) {
                    result = t;
                    break;
                }
            }

            return result;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MeasurementUnitType {
        DISTANCE("dist"),
        ANGLE("angle"),
        TORQUE("torque"),
        WEIGHT("weight");

        private String value;

        /**
         * An empty value maps to DISTANCE and an unknown value maps to null, so callers must
         * handle a null result.
         */
        public static MeasurementUnitType getByValue(String value) {
            if (Is.empty(value)) {
                return DISTANCE;
            }
            for (MeasurementUnitType t : MeasurementUnitType.values()) {
                if (t.getValue().equals(value)) {
                    return t;
                }
            }

            return null;
        }

        MeasurementUnitType(String value) {
            this.value = value;
        }

        /**
         * Units outside the listed cases, such as VISUAL_CONTROL, give null. A null argument
         * throws, because Java cannot switch on a null enum.
         */
        public static MeasurementUnitType fromMeasurementUnit(MeasurementUnit measurementUnit) {
            switch (measurementUnit) {
                case MM:
                case INCH: {
                    return DISTANCE;
                }
                case DEG: {
                    return ANGLE;
                }
                case NM:
                case FTLB: {
                    return TORQUE;
                }
                case KG:
                case G:
                case LB:
                case OZ: {
                    return WEIGHT;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The elements list is stored as given, not copied. Every element must return non-null bounds,
     * because they are read while building linesBounds.
     */
    public MeasurementStep(Type type, MeasurementUnit measurementUnit, MeasurementUnitType measurementUnitType,
                           String id, int stepNum, ToolType toolType, String label,
                           double nominalValue, double upTolerance, double lowTolerance,
                           List elements, TextPosition textPosition, String visualButtonSuccessLabel, String visualButtonFailLabel,
                           boolean isVisualControl) {

        this.type = type;
        this.measurementUnit = measurementUnit;
        this.measurementUnitType = measurementUnitType;
        this.id = id;
        this.stepNum = stepNum;
        this.toolType = toolType;
        this.label = label;
        this.visualButtonSuccessLabel = visualButtonSuccessLabel;
        this.visualButtonFailLabel = visualButtonFailLabel;
        this.nominalValue = nominalValue;
        this.upTolerance = upTolerance;
        this.lowTolerance = lowTolerance;
        this.elements = elements;
        this.textPosition = textPosition;

        // Starts inverted, with huge left and top and huge negative right and bottom, so the first
        // element's bounds replace every side. With no elements, the rectangle stays inverted.
        linesBounds = new RectF(2.1474836E09F, 2.1474836E09F, -2.1474836E09F, -2.1474836E09F);
        RectF bounds;
        // Widens each side independently. For example, boxes (0,0,5,5) and (3,-2,8,4) give
        // (0,-2,8,5).
        for (DrawingElement element : (List<DrawingElement>)elements) {
            bounds = element.getBounds();
            if (linesBounds.left > bounds.left) {
                linesBounds.left = bounds.left;
            }
            if (linesBounds.right < bounds.right) {
                linesBounds.right = bounds.right;
            }
            if (linesBounds.top > bounds.top) {
                linesBounds.top = bounds.top;
            }
            if (linesBounds.bottom < bounds.bottom) {
                linesBounds.bottom = bounds.bottom;
            }
        }

        this.isVisualControl = isVisualControl;
    }

    /**
     * Copies every field, including the reading, tool and filter. Reference fields point to the
     * same objects as in the source step.
     */
    private MeasurementStep(MeasurementStep step) {
        type = step.getType();
        measurementUnitType = step.getMeasurementUnitType();
        id = step.getId();
        stepNum = step.getStepNum();
        toolType = step.getToolType();
        label = step.getLabel();
        nominalValue = step.getNominal();
        upTolerance = step.getUpTolerance();
        lowTolerance = step.getLowTolerance();
        elements = step.getElements();
        textPosition = step.getTextPosition();
        isVisualControl = step.isVisualControl();
        measurementUnit = step.getMeasurementUnit();

        linesBounds = step.getLinesBounds();
        tool = step.getTool();
        actualMeasure = step.actualMeasure;
        dimensionsFilter = step.getDimensionsFilter();
        isManualEntry = step.isManualEntry();
        visualButtonSuccessLabel = step.getVisualButtonSuccessLabel();
        visualButtonFailLabel = step.getVisualButtonFailLabel();
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field in one method
     * without the other corrupts every later value.
     */
    protected MeasurementStep(Parcel in) {
        id = in.readString();
        stepNum = in.readInt();
        type = Type.getByValue(in.readString());
        measurementUnitType = MeasurementUnitType.getByValue(in.readString());
        measurementUnit = MeasurementUnit.getByValue(in.readString());
        label = in.readString();
        nominalValue = in.readDouble();
        upTolerance = in.readDouble();
        lowTolerance = in.readDouble();
        // Reads into the list created by the field initializer, which runs before this constructor
        // body.
        in.readList(elements, DrawingElement.class.getClassLoader());
        textPosition = in.readParcelable(TextPosition.class.getClassLoader());
        actualMeasure = in.readDouble();
        linesBounds = in.readParcelable(RectF.class.getClassLoader());
        // The tool type travels as an id and is looked up again in the application. If it is not
        // found, the exception is only recorded and toolType stays null.
        long toolTypeId = in.readLong();
        toolType = MCaliperApplication.getToolTypeById(toolTypeId);
        if (toolType == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Could not find the tool type with id: " + toolTypeId + " for step: " + id));
        }
        tool = in.readParcelable(Tool.class.getClassLoader());
        isVisualControl = in.readInt() == 1;
        // A size of zero leaves dimensionsFilter null. A non-null empty set is therefore read back
        // as null, which satisfiesFilter treats as matching everything.
        int dimensionsSize = in.readInt();
        if(dimensionsSize > 0) {
            FilterValue[] dimensionValues = new FilterValue[dimensionsSize];
            in.readTypedArray(dimensionValues, FilterValue.CREATOR);
            dimensionsFilter = new HashSet<FilterValue>(Arrays.asList(dimensionValues));
        }
        isManualEntry = in.readInt() == 1;
        visualButtonSuccessLabel = in.readString();
        visualButtonFailLabel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(stepNum);
        // type must not be null here, because getValue is called on it directly.
        dest.writeString(type.getValue());
        dest.writeString(measurementUnitType == null ? null : measurementUnitType.getValue());
        dest.writeString(measurementUnit == null ? null : measurementUnit.getValue());
        dest.writeString(label);
        dest.writeDouble(nominalValue);
        dest.writeDouble(upTolerance);
        dest.writeDouble(lowTolerance);
        dest.writeList(elements);
        dest.writeParcelable(textPosition, flags);
        dest.writeDouble(actualMeasure);
        dest.writeParcelable(linesBounds, flags);
        // -1 marks a missing tool type. Reading it back resolves through getToolTypeById like any
        // other id.
        dest.writeLong(toolType == null ? -1 : toolType.getId());
        dest.writeParcelable(tool, flags);
        dest.writeInt(isVisualControl ? 1 : 0);
        // The size is written before the typed array so the reader can size its array first. It
        // writes 0 for both null and empty sets.
        if(dimensionsFilter != null && dimensionsFilter.size() > 0) {
            dest.writeInt(dimensionsFilter.size());
            FilterValue[] dimensionValues = new FilterValue[dimensionsFilter.size()];
            dest.writeTypedArray((FilterValue[])dimensionsFilter.toArray(dimensionValues), flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(isManualEntry ? 1 : 0);
        dest.writeString(visualButtonSuccessLabel);
        dest.writeString(visualButtonFailLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasurementStep> CREATOR = new Creator<MeasurementStep>() {
        @Override
        public MeasurementStep createFromParcel(Parcel in) {
            return new MeasurementStep(in);
        }

        @Override
        public MeasurementStep[] newArray(int size) {
            return new MeasurementStep[size];
        }
    };

    public Type getType() {
        return type;
    }

    public MeasurementUnitType getMeasurementUnitType() {
        return measurementUnitType;
    }

    public String getId() {
        return id;
    }

    public int getStepNum() {
        return stepNum;
    }

    public String getLabel() {
        return label;
    }

    public List<DrawingElement> getElements() {
        return elements;
    }

    public Tool getTool() {
        return tool;
    }

    /**
     * Returns the reading in the step's own unit. The reading is stored in whatever unit the tool
     * had selected for this unit type, so it is converted when that unit differs. Visual-control
     * readings are returned unchanged.
     */
    public double getActualMeasure() {
        if (!isVisualControl && tool != null && tool.getSelectedUnit() != MeasurementUnit.VISUAL_CONTROL) { // visual control actual measure (TRUE or FALSE) has no units
            MeasurementUnit actualUnit = tool.getSelectedUnit(measurementUnitType);
            if (actualUnit != measurementUnit) {
                return Conversion.convert(actualMeasure, toolType, tool.getSelectedUnit(measurementUnitType), measurementUnit);
            }
        }
        return actualMeasure;
    }

    public boolean hasActual() {
        return actualMeasure != -1;
    }

    /**
     * Converts the raw reading to the given unit. It assumes the reading is in the tool's selected
     * unit when a tool is set, and in the step's unit otherwise.
     */
    private double getActualMeasureInternal(MeasurementUnit unit) {
        if (tool != null) {
            if (tool.getSelectedUnit(measurementUnitType) != unit) {
                return Conversion.convert(actualMeasure, toolType, tool.getSelectedUnit(measurementUnitType), unit);
            } else {
                return actualMeasure;
            }
        } else {
            if (measurementUnit != unit) {
                return Conversion.convert(actualMeasure, toolType, measurementUnit, unit);
            } else {
                return actualMeasure;
            }
        }
    }

    /**
     * Stores the reading with the tool and entry mode together, because later conversions depend
     * on the tool's selected unit.
     */
    public void setActualMeasure(double actualMeasure, Tool tool, boolean isManualEntry) {
        this.actualMeasure = actualMeasure;
        this.tool = tool;
        this.isManualEntry = isManualEntry;
    }

    /**
     * Clears only the reading; the tool and manual-entry flag are kept.
     */
    public void resetActualMeasure() {
        this.actualMeasure = -1;
    }

    /**
     * Converts when the units differ, and only rounds to the tool's precision when they match.
     */
    private double getNominalMeasure(MeasurementUnit unit) {
        if (measurementUnit != unit) {
            return Conversion.convert(nominalValue, toolType, measurementUnit, unit);
        } else {
            return Rounding.round(nominalValue, toolType, measurementUnit);
        }
    }

    /**
     * The no-reading value -1 and visual-control readings are returned without conversion or
     * rounding.
     */
    private double getActualMeasure(MeasurementUnit unit) {
        if (unit == MeasurementUnit.VISUAL_CONTROL || actualMeasure == -1) { // visual control step - no rounding
            return actualMeasure;
        }

        return Rounding.round(getActualMeasureInternal(unit), toolType, unit);
    }

    /**
     * Visual-control steps report zero tolerance, which makes isActualMeasureInRange skip limit
     * checks for them.
     */
    private double getUpTolerance(MeasurementUnit unit) {
        if (isVisualControl) {
            return 0; // visual control has no units, so no tolerances either
        }
        if (measurementUnit != unit) {
            return Conversion.convert(upTolerance, toolType, measurementUnit, unit);
        } else {
            return Rounding.round(upTolerance, toolType, measurementUnit);
        }
    }

    private double getLowTolerance(MeasurementUnit unit) {
        if (isVisualControl) {
            return 0; // visual control has no units, so no tolerances either
        }
        if (measurementUnit != unit) {
            return Conversion.convert(lowTolerance, toolType, measurementUnit, unit);
        } else {
            return Rounding.round(lowTolerance, toolType, measurementUnit);
        }
    }

    /**
     * Asks each element in turn and stops at the first hit. An empty element list gives false.
     */
    public boolean checkMeasurementLineCollision(float l1X1, float l1Y1, float l1X2, float l1Y2, float l2X1, float l2Y1) {
        for (DrawingElement element : (List<DrawingElement>) elements) {
            if (element.checkMeasurementLineCollision(l1X1, l1Y1, l1X2, l1Y2, l2X1, l2Y1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints the nominal label, the bracketed reading and the tolerances around the text anchor,
     * scaled and rotated about that anchor. Nothing is drawn when the step has no text position.
     */
    public void drawText(Context ctx,
                         Canvas canvas,
                         float scaleX,
                         float scaleY,
                         float scale,
                         float hOffsetPx,
                         float vOffsetPx,
                         float lineSpacing,
                         Paint nominalMeasurePaint,
                         Paint tolerancePaint,
                         Paint sameTolerancesPaint,
                         Paint actualMeasurePaintInRange,
                         Paint actualMeasurePaintOutOfRange,
                         Paint actualMeasurePaintOnEdge,
                         MeasurementUnit unit,
                         boolean isCaliperMeasure) {

        if (!hasText()) {
            return;
        }

        // The saved count is restored at the end so the scale and rotation do not leak into later
        // drawing on the canvas.
        int count = canvas.save();
        canvas.scale(scaleX, scaleY, getNominalTextPivotPointX(scale, hOffsetPx), getNominalTextPivotPointY(scale, vOffsetPx));
        canvas.rotate(getTextRotationDegree(), getNominalTextPivotPointX(scale, hOffsetPx), getNominalTextPivotPointY(scale, vOffsetPx));

        // If different up and low tolerances, shift the whole row of texts
        float realLineSpacing = areDifferentTolerancesVisible() ? lineSpacing * 2 : lineSpacing;

        float x = getNominalTextCenterPointX(scale, hOffsetPx);
        float y;

        // The baseline is the anchor's Y minus the spacing. For example, anchor Y 100 with spacing
        // 10 gives 80 when tolerances differ, and 90 otherwise.
        y = getNominalTextBaselineY(scale, vOffsetPx, realLineSpacing);

        if (isCaliperMeasure) {
            canvas.drawText(getStepNumText() + " " + getNominalText(unit), x, y, nominalMeasurePaint);
        } else {
            canvas.drawText(getNominalText(unit), x, y, nominalMeasurePaint);
        }

        // The reading starts at the right edge of the nominal label. This relies on the nominal
        // paint drawing its text centred on x, which matches how measureText places nominal text.
        float measurePaintInitialOffsetX = isCaliperMeasure ?
                x + nominalMeasurePaint.measureText(getStepNumText() + " " + getNominalText(unit)) / 2  :
                x + nominalMeasurePaint.measureText(getNominalText(unit)) / 2;

        // Without a reading, a single space is drawn, so the tolerance column still starts
        // slightly to the right.
        String actual = actualMeasure != -1 ? " [" + getActualMeasureText(ctx, unit) + "]" : " ";
        Paint actualMeasurePaint = null;
        // isActualMeasureInRange always returns one of these three values, so the paint is never
        // null after the switch.
        switch (isActualMeasureInRange(unit)) {
            case ON_TOLERANCE_ZONE_EDGE:
                actualMeasurePaint = actualMeasurePaintOnEdge;
                break;

            case IN_RANGE:
                actualMeasurePaint = actualMeasurePaintInRange;
                break;

            case OUT_OF_RANGE:
                actualMeasurePaint = actualMeasurePaintOutOfRange;
                break;
        }
        canvas.drawText(actual, measurePaintInitialOffsetX, y, actualMeasurePaint);
        float tolerancePaintInitialOffsetX = measurePaintInitialOffsetX + actualMeasurePaint.measureText(actual);

        if (areDifferentTolerancesVisible()) {
            String lowText = getLowToleranceTextWithSpaces(unit);
            canvas.drawText(lowText, tolerancePaintInitialOffsetX, y + lineSpacing, tolerancePaint);

            Rect lowBounds = new Rect();
            tolerancePaint.getTextBounds(lowText, 0, lowText.length(), lowBounds);

            String upText = getUpToleranceTextWithSpaces(unit);
            // Low tolerance sits one spacing below the baseline, and up tolerance sits above it by
            // the low text's height. For example, baseline 80, spacing 10 and text height 12 give
            // the low text at 90 and the up text at 78.
            canvas.drawText(upText, tolerancePaintInitialOffsetX, y + lineSpacing - lowBounds.height() - lineSpacing, tolerancePaint);
        } else {
            if (areSameTolerancesVisible()) {
                String sameText = getSameTolerancesTextWithSpaces(unit);
                canvas.drawText(sameText, tolerancePaintInitialOffsetX, y, sameTolerancesPaint);
            }
        }

        canvas.restoreToCount(count);

        Log.w(LOG_TAG, "DRAWING step: " + getLabel() + " nominalTextCenterPointX: " + x + ", nominalTextBaselineY: " + y);
    }

    /**
     * Visual steps pass only on YES. A step with both tolerances zero always counts as in range.
     * Otherwise the reading is graded against rounded limits, and readings in the outer quarter of
     * either half of the zone count as on the edge.
     */
    public IsInRange isActualMeasureInRange(MeasurementUnit unit) {
        if (isVisualControl) {
            return actualMeasure == VISUAL_CONTROL_YES ? IsInRange.IN_RANGE : IsInRange.OUT_OF_RANGE;
        }
        
        double upTolerance = getUpTolerance(unit);
        double lowTolerance = getLowTolerance(unit);

        // This check runs before the reading is examined, so a zero-tolerance step is in range
        // even with no reading.
        if ((upTolerance == 0) && (lowTolerance == 0)) {
            return IsInRange.IN_RANGE;
        }

        // With no reading, -1 is compared against the limits as it is.
        double actualMeasure = getActualMeasure(unit);

        // Both limits come from the nominal plus a signed tolerance and are rounded to the tool's
        // precision in the target unit before any comparison.
        double upLimit = getNominalMeasure(unit) + upTolerance;
        upLimit = Rounding.round(upLimit, toolType, unit);

        double lowLimit = getNominalMeasure(unit) + lowTolerance;
        lowLimit = Rounding.round(lowLimit, toolType, unit);

        if (actualMeasure < lowLimit || actualMeasure > upLimit) {
            return IsInRange.OUT_OF_RANGE;
        }

        double range = upLimit - lowLimit;
        double center = lowLimit + range/2;

        // Worked example, ignoring rounding: nominal 10, up 0.2, low -0.2 give limits 9.8 and
        // 10.2, centre 10.0, and edge thresholds 9.85 and 10.15. So 10.1 is in range, 10.16 is on
        // the edge, and 10.3 is out of range.
        double upHalfOnEdgeValue = center + (upLimit - center) * 0.75;
        double lowHalfOnEdgeValue = center - (center - lowLimit) * 0.75;

        return ((actualMeasure >= upHalfOnEdgeValue) || (actualMeasure <= lowHalfOnEdgeValue)) ?
                IsInRange.ON_TOLERANCE_ZONE_EDGE : IsInRange.IN_RANGE;
    }

    /**
     * Repeats drawText's layout without drawing and returns the union of the text boxes. The Y
     * value can be mirrored against the display height. Scale factors are not applied here.
     */
    public RectF getTextBounds(Context ctx,
                               boolean isMirrorY,
                               int displayHeightPx,
                               float scale,
                               float hOffsetPx,
                               float vOffsetPx,
                               float lineSpacing,
                               Paint nominalMeasurePaint,
                               Paint tolerancePaint,
                               Paint sameTolerancesPaint,
                               Paint actualMeasurePaintInRange,
                               Paint actualMeasurePaintOutOfRange,
                               Paint actualMeasurePaintOnEdge,
                               MeasurementUnit unit,
                               boolean isCaliperMeasure) {

        RectF result = new RectF(2.1474836E09F, 2.1474836E09F, -2.1474836E09F, -2.1474836E09F);
        Rect textBounds = new Rect();

        // If different up and low tolerances, shift the whole row of texts
        float realLineSpacing = areDifferentTolerancesVisible() ? lineSpacing * 2 : lineSpacing;

        float x;
        float y;

        x = getNominalTextCenterPointX(scale, hOffsetPx);
        y = getNominalTextBaselineY(scale, vOffsetPx, realLineSpacing);
        // Only the baseline is mirrored; the offsets to the tolerance lines keep their direction.
        if (isMirrorY) {
            y = displayHeightPx - y;
        }

        measureText(nominalMeasurePaint, isCaliperMeasure ? getStepNumText() + " " + getNominalText(unit) : getNominalText(unit), x, y, true, textBounds, result);

        float measurePaintInitialOffsetX = isCaliperMeasure ?
                x + nominalMeasurePaint.measureText(getStepNumText() + " " + getNominalText(unit)) / 2 :
                x + nominalMeasurePaint.measureText(getNominalText(unit)) / 2;

        String actual = actualMeasure != -1 ? " [" + getActualMeasureText(ctx, unit) + "]" : " ";
        Paint actualMeasurePaint = null;
        switch (isActualMeasureInRange(unit)) {
            case ON_TOLERANCE_ZONE_EDGE:
                actualMeasurePaint = actualMeasurePaintOnEdge;
                break;

            case IN_RANGE:
                actualMeasurePaint = actualMeasurePaintInRange;
                break;

            case OUT_OF_RANGE:
                actualMeasurePaint = actualMeasurePaintOutOfRange;
                break;
        }
        // This uses the same paint choice as drawText, so the tolerance column lines up with what
        // is painted.
        float tolerancePaintInitialOffsetX = measurePaintInitialOffsetX + actualMeasurePaint.measureText(actual);

        if (areDifferentTolerancesVisible()) {
            float lowY = y + lineSpacing;
            measureText(tolerancePaint, getLowToleranceTextWithSpaces(unit), tolerancePaintInitialOffsetX, lowY, false, textBounds, result);

            // textBounds still holds the low text's box from the previous call, which gives the
            // same up-line position as drawText.
            float upY = lowY - textBounds.height() - lineSpacing;
            measureText(tolerancePaint, getUpToleranceTextWithSpaces(unit), tolerancePaintInitialOffsetX, upY, false, textBounds, result);
        } else {
                if (areSameTolerancesVisible()) {
                    measureText(sameTolerancesPaint, getSameTolerancesTextWithSpaces(unit), tolerancePaintInitialOffsetX, y, false, textBounds, result);
                }
            }

        Log.w(LOG_TAG, "TESTING " + getLabel() + " nominalTextCenterPointX: " + x + ", nominalTextBaselineY: " + y + ", resultBounds: " + result);
        return result;
    }

    /**
     * Rotates the text's own box about the origin and keeps only its width and height. The box is
     * placed with its bottom at y, centred on x for the nominal label and starting at x otherwise.
     * The result is then merged into superSetResult.
     */
    private void measureText(Paint paint, String text, float x, float y, boolean isNominal, Rect textBounds, RectF superSetResult) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        RectF resultTextBounds = new RectF(textBounds);

        Matrix matrix = new Matrix();
        // Uses the same angle as the canvas rotation in drawText, so rotated labels report their
        // rotated extent.
        matrix.setRotate(getTextRotationDegree());
        matrix.mapRect(resultTextBounds);

        RectF toAdd = new RectF();

        toAdd.left = isNominal ? x - (resultTextBounds.width() / 2) : x;
        toAdd.right = isNominal ? x + (resultTextBounds.width() / 2) : x + resultTextBounds.width();
        toAdd.top = y - resultTextBounds.height();
        toAdd.bottom = y;
        // An inverted starting rectangle counts as empty for RectF.union, so the first union takes
        // the added box as it is.
        superSetResult.union(toAdd);
    }


    public RectF getLinesBounds() { return linesBounds; }

    /**
     * Midpoint of the element bounds. It is only meaningful when the step has at least one
     * element.
     */
    public float getCenterX() {
        return linesBounds.left + linesBounds.width()/2;
    }

    public float getCenterY(boolean isMirrorY) {
        return isMirrorY ? linesBounds.bottom - linesBounds.height()/2 : linesBounds.top + linesBounds.height()/2;
    }

    /**
     * Visual steps show the custom button label, or the yes or no string when that label is empty.
     * Other steps format the rounded reading with the tool's precision.
     */
    public String getActualMeasureText(Context ctx, MeasurementUnit unit) {
        if (isVisualControl) { // visual control - no units, no rounding, only yes or no
            if (actualMeasure == VISUAL_CONTROL_YES) {
                return Is.empty(getVisualButtonSuccessLabel()) ? ctx.getString(R.string.yes) : getVisualButtonSuccessLabel();
            } else {
                return Is.empty(getVisualButtonFailLabel()) ? ctx.getString(R.string.no) : getVisualButtonFailLabel();
            }
        }

        // The English locale keeps the decimal point as '.', whatever the device locale. For
        // example, 3 digits turns 12.3456 into "12.346".
        int digitsAfterDecimalPoint = Rounding.getDigitsAfterDecimalPoint(toolType, unit);
        String formatFlag = "%." + digitsAfterDecimalPoint + "f";
        return String.format(Locale.ENGLISH, formatFlag, getActualMeasure(unit));
    }

    public String getNominalMeasureText(MeasurementUnit unit) {
        if (isVisualControl) {
            return ""; // visual control - no nominal measure, no tolerance
        }
        int digitsAfterDecimalPoint = Rounding.getDigitsAfterDecimalPoint(toolType, unit);
        String formatFlag = "%." + digitsAfterDecimalPoint + "f";
        return String.format(Locale.ENGLISH, formatFlag, getNominalMeasure(unit));
    }

    /**
     * The plus sign is added by the format, so 0.1 with 2 digits gives "+0.10". The low tolerance
     * carries its own minus sign, so -0.1 gives "-0.10".
     */
    public String getUpToleranceText(MeasurementUnit unit) {
        if (isVisualControl) {
            return "";
        }
        int digitsAfterDecimalPoint = Rounding.getDigitsAfterDecimalPoint(toolType, unit);
        String formatFlag = "+%." + digitsAfterDecimalPoint + "f";
        return String.format(Locale.ENGLISH, formatFlag, getUpTolerance(unit));
    }

    public String getLowToleranceText(MeasurementUnit unit) {
        if (isVisualControl) {
            return "";
        }
        int digitsAfterDecimalPoint = Rounding.getDigitsAfterDecimalPoint(toolType, unit);
        String formatFlag = "%." + digitsAfterDecimalPoint + "f";
        return String.format(Locale.ENGLISH, formatFlag, getLowTolerance(unit));
    }

    public String getUpToleranceTextWithSpaces(MeasurementUnit unit) {
        return " " + getUpToleranceText(unit);
    }

    public String getLowToleranceTextWithSpaces(MeasurementUnit unit) {
        return " " + getLowToleranceText(unit);
    }

    /**
     * Built from the up tolerance only, which this method's callers use when both tolerances have
     * the same magnitude. For example, 0.1 with 2 digits gives " ± 0.10".
     */
    public String getSameTolerancesTextWithSpaces(MeasurementUnit unit) {
        int digitsAfterDecimalPoint = Rounding.getDigitsAfterDecimalPoint(toolType, unit);
        String formatFlag = " %." + digitsAfterDecimalPoint + "f";
        String resultFlag = "±" + formatFlag;
        return " " + String.format(Locale.ENGLISH, resultFlag, getUpTolerance(unit));
    }

    /**
     * Only diameter steps get the ∅ prefix. All other types show the plain nominal text. A null
     * type throws in the switch.
     */
    public String getNominalText(MeasurementUnit unit) {
        String diamPrefix = "";
        switch (type) {
            case DIAMETER:
                diamPrefix = "\u2205 ";
                break;
            case DISTANCE:
            case ANGLE:
                break;
        }

        return diamPrefix + getNominalMeasureText(unit);
    }

    /**
     * Shows the step number when it is positive, and the id otherwise, for example "(3)".
     */
    public String getStepNumText() {
        return "(" + (stepNum > 0 ? stepNum : id) + ")";
    }

    /**
     * Both checks use the raw stored values. Only a positive up tolerance shows anything: up 0.2
     * with low -0.1 gives two lines, while up 0.1 with low -0.1 gives one ± line.
     */
    public boolean areDifferentTolerancesVisible() {
        return (upTolerance > 0) && (Math.abs(upTolerance) != Math.abs(lowTolerance));
    }

    public boolean areSameTolerancesVisible() {
        return (upTolerance > 0) && (Math.abs(upTolerance) == Math.abs(lowTolerance));
    }
    /**
     * Canvas rotation is clockwise, so subtracting the angle from 360 turns the stored angle the
     * opposite way.
     */
    private float getTextRotationDegree() { return 360 - textPosition.getAngle(); }

    private float getNominalTextPivotPointX(float scale, float originPx) {
        return textPosition.getAuxX() * scale + originPx;
    }

    public float getNominalTextPivotPointY(float scale, float originPx) {
        return textPosition.getAuxY() * scale + originPx;
    }

    public float getNominalTextCenterPointX(float scale, float originPx) {
        return textPosition.getAuxX() * scale + originPx;
    }

    /**
     * The anchor is scaled and offset, then moved up by the spacing, so the label row sits above
     * the anchor point.
     */
    public float getNominalTextBaselineY(float scale, float originPx, float lineSpacing) {
        return textPosition.getAuxY() * scale + originPx - lineSpacing;
    }

    public ToolType getToolType() { return toolType; }
    public MeasurementUnit getMeasurementUnit() { return measurementUnit; }

    public boolean isVisualControl() {
        return isVisualControl;
    }

    public boolean hasText() {
        return textPosition != null;
    }

    public double getNominal() {
        return nominalValue;
    }

    public double getLowTolerance() {
        return lowTolerance;
    }

    public double getUpTolerance() {
        return upTolerance;
    }

    public TextPosition getTextPosition() {
        return textPosition;
    }

    public void setDimensionsFilter(Set dimensionsFilter) {
        this.dimensionsFilter = dimensionsFilter;
    }

    /**
     * Membership depends on FilterValue's equals and hashCode. Only a null filter accepts every
     * value.
     */
    public boolean satisfiesFilter(int uom, String value) {
        if(dimensionsFilter == null) {
            return true;
        }
        return dimensionsFilter.contains(new FilterValue(uom, value));
    }

    /**
     * Result of grading a reading: inside the zone, outside it, or inside but in the outer quarter
     * of either half.
     */
    public enum IsInRange {
        IN_RANGE,
        OUT_OF_RANGE,
        ON_TOLERANCE_ZONE_EDGE
    }

    @Override
    public String toString() {
        return "MeasurementStep{" +
                "label=" + label +
                ", type=" + type +
                ", id=" + id +
                ", actualMeasure=" + actualMeasure +
                ", measurementUnit=" + (measurementUnit == null ? null : measurementUnit.getValue()) +
                ", nominalValue=" + nominalValue +
                ", upTolerance=" + upTolerance +
                ", lowTolerance=" + lowTolerance +
                ", elements=" + elements +
                ", textPosition=" + textPosition +
                "}";
    }
}
