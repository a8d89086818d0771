/*
 * Wraps a Drawing with the state of one measuring session: its sorted steps, custom fields, lot
 * and serial numbers, and the parts built from those steps. The constructor copies and sorts the
 * steps. Setting custom fields, a lot number or serial numbers pushes those values into the
 * matching fields. initMeasurementSteps then builds the parts, and the part and step navigation
 * methods read them; before that call they return null, false or -1. A Parcel carries only the
 * drawing id, which is resolved again through MCaliperApplication. measurementParts, measuredParts
 * and tmpSerialNumber are not parceled. Wrappers sort by drawing name, ignoring case.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.util.Converter;
import com.raldetia.mcaliper.util.Is;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DrawingWrapper implements Parcelable, Comparable<DrawingWrapper>{

    private Drawing drawing;
    private RaldeTiaImage previewImage;

    private ToolType templateToolType;
    private ArrayList measurementSteps;
    private ArrayList measurementParts;
    private ArrayList<CustomField> customFields;

    private CustomField partField;
    private int numParts;
    private MeasurementUnits measurementUnits;
    private boolean isPartNumAutoInc;
    private int currentLotNumberId;
    private int sampleSize;
    private int measuredParts;
    private String baseSerialNumber;
    private String tmpSerialNumber;

    public static final Creator<DrawingWrapper> CREATOR = new Creator<DrawingWrapper>() {
        @Override
        public DrawingWrapper createFromParcel(Parcel in) {
            return new DrawingWrapper(in);
        }

        @Override
        public DrawingWrapper[] newArray(int size) {
            return new DrawingWrapper[size];
        }
    };

    public DrawingWrapper(Drawing aDrawing, ToolType aTemplateToolType, RaldeTiaImage previewImage, ArrayList aMeasurementSteps,
                          MeasurementUnits aMeasurementUnits, CustomField aPartField, boolean aIsPartNumAutoInc) {

        drawing = aDrawing;
        templateToolType = aTemplateToolType;
        this.previewImage = previewImage;
        // Copies the list so that sorting does not reorder the caller's list.
        measurementSteps = new ArrayList<>(aMeasurementSteps);
        // The sort key is stepNum, or the id read through Converter.toIntLenient when stepNum is
        // 0. For example, a step with stepNum 0 and id "3" has key 3, so it sorts after a step
        // with stepNum 2.
        Collections.sort((ArrayList<MeasurementStep>) measurementSteps, (step1, step2) -> Integer.compare(step1.getStepNum() == 0? Converter.toIntLenient(step1.getId()) : step1.getStepNum(),
                step2.getStepNum() == 0? Converter.toIntLenient(step2.getId()) : step2.getStepNum()));
        measurementUnits = aMeasurementUnits;
        partField = aPartField;
        isPartNumAutoInc = aIsPartNumAutoInc;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; any change to one method
     * must be mirrored in the other.
     */
    protected DrawingWrapper(Parcel in) {
        // The drawing itself is not parceled. It is looked up by the id written in writeToParcel,
        // which is 0 when the drawing was null.
        drawing = MCaliperApplication.getDrawingById(in.readLong());
        templateToolType = in.readParcelable(ToolType.class.getClassLoader());
        previewImage = in.readParcelable(RaldeTiaImage.class.getClassLoader());
        measurementSteps = in.createTypedArrayList(MeasurementStep.CREATOR);
        measurementUnits = in.readParcelable(MeasurementUnits.class.getClassLoader());
        customFields = in.createTypedArrayList(CustomField.CREATOR);
        partField = in.readParcelable(CustomField.class.getClassLoader());
        isPartNumAutoInc = in.readInt() != 0;
        numParts = in.readInt();
        currentLotNumberId = in.readInt();
        sampleSize = in.readInt();
        baseSerialNumber = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(drawing!=null? drawing.getId() : 0);
        dest.writeParcelable(templateToolType, flags);
        dest.writeParcelable(previewImage, flags);
        dest.writeTypedList(measurementSteps);
        dest.writeParcelable(measurementUnits, flags);
        dest.writeTypedList(customFields);
        dest.writeParcelable(partField, flags);
        dest.writeInt(isPartNumAutoInc? 1 : 0);
        dest.writeInt(numParts);
        dest.writeInt(currentLotNumberId);
        dest.writeInt(sampleSize);
        dest.writeString(baseSerialNumber);
    }

    /**
     * Rebuilds measurementParts from the filtered steps, with one fresh MeasurementStep.clone
     * result per part. When numParts is 0 it makes a single part numbered from
     * getInitialPartNumber and carrying tmpSerialNumber if one is set. Otherwise it makes numParts
     * parts. In bulk mode with auto-increment, they get consecutive part numbers; in every other
     * case each part gets -1.
     */
    public void initMeasurementSteps() {
         ArrayList<MeasurementStep> filteredMeasurementSteps = getFilteredMeasurementSteps();
        measurementParts = new ArrayList<>();
        int partNumberToStart = getInitialPartNumber();
        int firstSerialNumber = -1;
        boolean isBulk = drawing.getMeasurementType() == MeasurementType.bulk;
        boolean autoIncrement = isBulk && isPartNumAutoInc;
        if(numParts==0) {
            if(Is.empty(tmpSerialNumber)) {
                measurementParts.add(new MeasurementPart(partNumberToStart, MeasurementStep.clone(filteredMeasurementSteps)));
            } else {
                measurementParts.add(new MeasurementPart(partNumberToStart, tmpSerialNumber, MeasurementStep.clone(filteredMeasurementSteps)));
            }
        } else {
            if(!Is.empty(tmpSerialNumber)) {
                // The digits after baseSerialNumber are parsed as the starting serial; parseInt
                // throws NumberFormatException if they are not a plain integer. For example, base
                // "LOT" with tmp "LOT7" gives 7.
                String prefix = baseSerialNumber==null ? tmpSerialNumber : tmpSerialNumber.substring(baseSerialNumber.length());
                firstSerialNumber = Integer.parseInt(prefix);
            }
            for (int i = 0; i < numParts; i++) {
                MeasurementPart part;
                if(autoIncrement) {
                    part = new MeasurementPart(partNumberToStart, MeasurementStep.clone(filteredMeasurementSteps));
                    partNumberToStart++;
                } else {
                    part =  new MeasurementPart(-1, MeasurementStep.clone(filteredMeasurementSteps));
                }

                // Serials are assigned only when the parsed start is above 0. Continuing the
                // example, three parts become LOT7, LOT8 and LOT9, while "LOT0" assigns none.
                if(firstSerialNumber>0) {
                    part.setSerialNumber(baseSerialNumber==null ?
                            String.valueOf(firstSerialNumber + i) : baseSerialNumber + String.valueOf(firstSerialNumber + i));
                }
                measurementParts.add(part);
            }
        }
        // Clears the part serial once it is used, so a later rebuild does not reuse it unless
        // setSerialNumber supplies it again.
        tmpSerialNumber = null;
    }

    private int getInitialPartNumber() {
        // The part field's integer value is the first part number; without a part field, numbering
        // starts at 1.
        return partField!=null ? partField.getIntValue() : 1;
    }

    public Drawing getDrawing() {
        return drawing;
    }

    public RaldeTiaImage getPreviewImage() {
        return previewImage;
    }

    public ArrayList getMeasurementSteps() {
        return measurementSteps;
    }

    /**
     * True when at least one custom field is marked as a dimensions filter.
     */
    private boolean hasFilter() {
        if(customFields==null) {
            return false;
        }
        for(CustomField field : (ArrayList<CustomField>)customFields) {
            if(field.isDimensionsFilter()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A step passes if it satisfies any one filter field, not all of them. Fields that are not
     * filters are skipped.
     */
    private boolean satisfiesFilter(MeasurementStep aStep) {
        if(customFields==null) {
            return true;
        }
        for(CustomField field : (ArrayList<CustomField>) customFields) {
            if(field.isDimensionsFilter() && aStep.satisfiesFilter(field.getId(), field.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no filter field, this returns measurementSteps itself rather than a copy. It returns
     * null when there are no steps.
     */
    private ArrayList getFilteredMeasurementSteps() {
        if(measurementSteps == null || !hasFilter()) {
            return measurementSteps;
        } else {
            ArrayList result = new ArrayList();
            for(MeasurementStep step : (ArrayList<MeasurementStep>)measurementSteps) {
                if(satisfiesFilter(step)) {
                    result.add(step);
                }
            }
            return result;
        }
    }

    /**
     * Lot values are applied again at once, so freshly loaded fields pick up the current lot and
     * serial numbers.
     */
    public void setCustomFields(ArrayList fields) {
        customFields = fields;
        initLotNumberCustomFields();
    }

    /**
     * Only runs once a lot id above 0 is set. Field names must match exactly. The SerialNumber
     * field is filled only for part-type drawings, and it may be set to null when no part serial
     * is pending.
     */
    private void initLotNumberCustomFields() {
        if(currentLotNumberId>0 && customFields!=null) {
            for (CustomField field : (ArrayList<CustomField>) customFields) {
                if(field.getName().equals("LotNumber")) {
                    field.setValue(String.valueOf(currentLotNumberId));
                } else if(field.getName().equals("BaseSerialNumber")) {
                    field.setValue(baseSerialNumber==null ? "" : baseSerialNumber);
                } else if(field.getName().equals("SerialNumber") && (drawing.getMeasurementType() == MeasurementType.part)) {
                    field.setValue(tmpSerialNumber);
                }
            }
        }
    }

    public ArrayList<CustomField> getCustomFields() {
        return customFields;
    }

    /**
     * For each new field, an old field that equals it (per indexOf) is merged in. The result
     * follows the order of newFields, and old fields missing from it are dropped. When either list
     * is empty, newFields is returned unchanged. customFields itself is not updated.
     */
    public ArrayList mergeCustomFields(ArrayList newFields) {
        if(Is.empty(newFields) ||  Is.empty(customFields)) {
            return newFields;
        }
        ArrayList result = new ArrayList();
        for(CustomField newField : (ArrayList<CustomField>) newFields) {
            int oldIndex = customFields.indexOf(newField);
            if(oldIndex >= 0) {
                result.add(newField.merge((CustomField)customFields.get(oldIndex)));
            } else {
                result.add(newField);
            }
        }
        return result;
    }

    /**
     * Counts distinct tool ids above 0. Steps with no tool, or a tool id of 0 or less, are
     * ignored. For example, tool ids 4, 4, 7 and 0 give 2.
     */
    public int getNumberOfTools() {
        if(measurementSteps==null) {
            return 0;
        }
        Set<Long> tools = new HashSet<>();
        for(MeasurementStep step : (ArrayList<MeasurementStep>)measurementSteps) {
            if(step.getTool() != null && step.getTool().getId()>0) {
                tools.add(step.getTool().getId());
            }
        }
        return tools.size();
    }

    public MeasurementUnits getMeasurementUnits() {
        return measurementUnits;
    }

    public ToolType getTemplateToolType() {
        return templateToolType;
    }

    /**
     * Dropping the parts makes the navigation methods return null until initMeasurementSteps runs
     * again. The actual measures on the master steps are reset as well.
     */
    public void clearMeasurement() {
        measurementParts = null;
        for(MeasurementStep step : (ArrayList<MeasurementStep>)measurementSteps) {
            step.resetActualMeasure();
        }
    }

    /**
     * Returns the first step whose id equals aStepId exactly, or null for an empty id or no match.
     */
    public MeasurementStep findStep(String aStepId) {
        if(Is.empty(aStepId)) {
            return null;
        }
        for(MeasurementStep step : (ArrayList<MeasurementStep>)measurementSteps) {
            if(step.getId()!=null && step.getId().equals(aStepId)) {
                return step;
            }
        }
        return null;
    }

    public CustomField getPartField() {
        return partField;
    }

    public void setPartField(CustomField aPartField) {
        this.partField = aPartField;
    }

    /**
     * Leaves partField unchanged when no field has that id; customFields must not be null.
     */
    public void setPartFieldById(int aCustomFieldId) {
        for(CustomField field : (ArrayList<CustomField>)customFields) {
            if(field.getId() == aCustomFieldId) {
                partField = field;
                return;
            }
        }
    }

    public int getNumParts() {
        return numParts;
    }

    public void setNumParts(int numParts) {
        this.numParts = numParts;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when both drawings are equal, which means their ids match. Two wrappers with null
        // drawings also count as equal.
        return obj instanceof DrawingWrapper ?
                (drawing != null ? drawing.equals(((DrawingWrapper)obj).getDrawing()) : ((DrawingWrapper)obj).getDrawing()==null) : false;
    }

    @Override
    public int compareTo(DrawingWrapper drawingWrapper) {
        // Both wrappers need a drawing with a non-null name.
        return getDrawing().getName().toLowerCase().compareTo(drawingWrapper.getDrawing().getName().toLowerCase());
    }

    /**
     * Counts the visual-control steps at the start of the first part and stops at the first step
     * that is not one. For example, visual, visual, measure, visual gives 2.
     */
    public int getStartingVisualSteps() {
        if(Is.empty(measurementParts)) {
            return 0;
        }
        ArrayList<MeasurementStep> steps = ((MeasurementPart)measurementParts.get(0)).getSteps();
        int result = 0;
        while (result < steps.size() && steps.get(result).isVisualControl()) {
            result++;
        }
        return result;
    }

    public void resetActualMeasure(int part, int step) {
        if(!Is.empty(measurementParts)) {
            ((MeasurementStep) ((MeasurementPart) measurementParts.get(part)).getSteps().get(step)).resetActualMeasure();
        }
    }

    /**
     * -1 means the parts are not built yet, which is different from a part with 0 steps.
     */
    public int getNumSteps() {
        if(!Is.empty(measurementParts)) {
            return ((MeasurementPart)measurementParts.get(0)).getSteps().size();
        }
        return -1;
    }

    public ArrayList getMeasurementParts() {
        return measurementParts;
    }

    public void resetPrevActualMeasure(int part, int step) {
        MeasurementStep prevStep = getPrevStep(part, step);
        if(prevStep!=null) {
            prevStep.resetActualMeasure();
        }
    }

    public MeasurementPart getPart(int aPart) {
        if(!Is.empty(measurementParts)) {
            return (MeasurementPart)measurementParts.get(aPart);
        }
        return null;
    }

    public ArrayList getPartSteps(int part) {
        if(!Is.empty(measurementParts)) {
            return ((MeasurementPart)measurementParts.get(part)).getSteps();
        }
        return null;
    }

    public MeasurementStep getCurrentStep(int part, int step) {
        if(!Is.empty(measurementParts)) {
            return (MeasurementStep) ((MeasurementPart)measurementParts.get(part)).getSteps().get(step);
        }
        return null;
    }

    /**
     * For part-type drawings, the session moves through the steps inside one part. For any other
     * type, it first moves across all parts for the same step, then to the next step. For example,
     * with 3 parts and 2 steps, (0,0) and (2,0) return true and (2,1) returns false.
     */
    public boolean hasNextStep(int part, int step) {
        if(!Is.empty(measurementParts)) {
            if(drawing.getMeasurementType() == MeasurementType.part) {
                return step + 1 < ((MeasurementPart) measurementParts.get(part)).getSteps().size();
            } else {
                if(part + 1 < measurementParts.size()) {
                    return true;
                } else {
                    return step + 1 < ((MeasurementPart) measurementParts.get(0)).getSteps().size();
                }
            }
        }
        return false;
    }

    /**
     * Mirrors hasNextStep's order. For non-part types, it returns the same step in the previous
     * part; from part 0, it returns the previous step in the last part. For example, (0,1) gives
     * step 0 of the last part.
     */
    public MeasurementStep getPrevStep(int part, int step) {
        if(!Is.empty(measurementParts)) {
            if(drawing.getMeasurementType() == MeasurementType.part) {
                if(step - 1 >= 0) {
                    return (MeasurementStep) ((MeasurementPart) measurementParts.get(part)).getSteps().get(step - 1);
                }
            } else {
                if(part - 1 >= 0) {
                    return (MeasurementStep) ((MeasurementPart) measurementParts.get(part-1)).getSteps().get(step);
                }
                if(step - 1 >= 0) {
                    return (MeasurementStep) ((MeasurementPart) measurementParts.get(measurementParts.size() - 1)).getSteps().get(step - 1);
                }
            }
        }
        return null;
    }

    /**
     * Counts only the steps that pass the current dimension filters.
     */
    public boolean hasNoSteps() {
        return getFilteredMeasurementSteps().isEmpty();
    }

    public boolean isPartNumAutoInc() {
        return isPartNumAutoInc;
    }

    /**
     * Parts given -1 when auto-increment is off count as not initialized.
     */
    public boolean isPartNumberInitialized(int partIndex) {
        MeasurementPart part = getPart(partIndex);
        return part != null && part.getPartNumber() >= 0;
    }

    /**
     * Stores the lot data, then pushes it into the current custom fields.
     */
    public void setCurrentLotNumber(int aLotNumberId, int size, int parts, String baseSerialNumber) {
        currentLotNumberId = aLotNumberId;
        sampleSize = size;
        measuredParts = parts;
        this.baseSerialNumber = baseSerialNumber;
        initLotNumberCustomFields();
    }

    public void setCurrentLotNumber(LotNumber aLotNumber) {
        currentLotNumberId = aLotNumber.getId();
        sampleSize = aLotNumber.getSampleSize();
        measuredParts = aLotNumber.getNumMeasured();
        baseSerialNumber = aLotNumber.getBaseSerialNumber();
        initLotNumberCustomFields();
    }

    public int getMeasuredParts() {
        return measuredParts;
    }

    public void setMeasuredParts(int measuredParts) {
        this.measuredParts = measuredParts;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setLotNumberById(int lotNumberId) {
        this.currentLotNumberId = lotNumberId;
    }

    public int getCurrentLotNumberId() {
        return currentLotNumberId;
    }

    public String getBaseSerialNumber() {
        return baseSerialNumber;
    }

    /**
     * The part serial is held only until initMeasurementSteps consumes it. The lot-related custom
     * fields are refreshed right away.
     */
    public void setSerialNumber(String bulkSerialNumber, String partSerialNumber) {
        baseSerialNumber = bulkSerialNumber;
        tmpSerialNumber = partSerialNumber;
        initLotNumberCustomFields();
    }
}
