/*
 * Holds one measured part's steps, part and serial numbers, send results, measurement date and
 * comments. measurementStatus folds the per-step range checks into one verdict, and findStep looks
 * up a step by id. The send-result fields (no-connection flag, parameter error and message
 * resource id) are set after a send attempt and reset together by clearSendingResult.
 */
package com.raldetia.mcaliper.model;

import com.raldetia.mcaliper.exception.ParameterError;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;

import java.util.ArrayList;
import java.util.Date;

/**
 * One measured part. The constructors take raw lists, which must hold only MeasurementStep, or the casts throw
 * ClassCastException.
 */
public class  MeasurementPart {
    private ArrayList<MeasurementStep> steps;
    private int partNumber;
    private String serialNumber;

    private boolean errNoConnection;
    private ParameterError parameterError;
    private int errorMessageResId;

    private Date measurementDate;
    private String comments;
    private boolean wasSent;


    /**
     * Keeps the caller's list itself, so any later change to that list shows in this part.
     */
    public MeasurementPart(int partNumber, ArrayList steps) {
        this.steps = steps;
        this.partNumber = partNumber;
    }

    public MeasurementPart(int partNumber, String serialNumber, ArrayList steps) {
        this.steps = steps;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    public ArrayList<MeasurementStep> getSteps() {
        return steps;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns OUT_OF_RANGE as soon as a step gives it. Otherwise any edge result gives
     * ON_TOLERANCE_ZONE_EDGE, and if there is none the result is IN_RANGE. Steps [IN_RANGE,
     * ON_TOLERANCE_ZONE_EDGE] give the edge result, and an empty list gives IN_RANGE. Each step's
     * units are looked up in measurementUnits by the step's unit type and unit.
     */
    public MeasurementStep.IsInRange measurementStatus(MeasurementUnits measurementUnits) {
        MeasurementStep.IsInRange result = MeasurementStep.IsInRange.IN_RANGE;
        for (Object stepO : steps) {
            final MeasurementStep step = (MeasurementStep) stepO;
            MeasurementStep.IsInRange stepResult = step.isActualMeasureInRange(
                    measurementUnits.getByMeasurementType(step.getMeasurementUnitType(), step.getMeasurementUnit()));
            // any step out of range makes the whole part out of range
            if (stepResult == MeasurementStep.IsInRange.OUT_OF_RANGE) {
                return stepResult;
            }
            if (stepResult == MeasurementStep.IsInRange.ON_TOLERANCE_ZONE_EDGE) {
                result = stepResult;
            }
        }
        return result;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean getWasSent() {
        return wasSent;
    }

    public void setWasSent(boolean wasSent) {
        this.wasSent = wasSent;
    }

    public boolean isErrNoConnection() {
        return errNoConnection;
    }

    public void setErrNoConnection(boolean errNoConnection) {
        this.errNoConnection = errNoConnection;
    }

    public void setErrorMsgId(int id) {
        this.errorMessageResId = id;
    }

    public void setParameterError(ParameterError parameterError) {
        this.parameterError = parameterError;
    }

    public ParameterError getParameterError() {
        return parameterError;
    }

    /**
     * Resets the three send-error fields; wasSent, comments and the date are left as they are.
     */
    public void clearSendingResult () {
        this.parameterError = null;
        this.errorMessageResId = 0;
        errNoConnection = false;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Date getMeasurementDate() {
        return measurementDate;
    }

    public void setMeasurementDate(Date measurementDate) {
        this.measurementDate = measurementDate;
    }

    /**
     * Returns the first step whose id equals stepId, or null when none does.
     */
    public MeasurementStep findStep(String stepId) {
        for (Object stepO : steps) {
            final MeasurementStep step = (MeasurementStep) stepO;
            if (step.getId().equals(stepId)) {
                return step;
            }
        }
        return null;
    }

}
