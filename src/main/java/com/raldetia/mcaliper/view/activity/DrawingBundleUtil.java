/*
 * Saves and restores a drawing's in-progress measurement session in an Android Bundle.
 * saveDrawingBundle writes the drawing id, lot, sample and measured-part counts, the part count,
 * the part field id, each part's number and each measured step's value, manual flag and tool id.
 * restoreDrawingBundle reads the id back and looks the wrapper up in the application-level
 * registry. It then reapplies the counts, rebuilds the steps and copies the saved values onto the
 * new parts. Keys are literal strings that must match exactly between the save and restore paths.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;
import android.util.Log;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Holds only static helpers, so it is never instantiated.
 */
public abstract class DrawingBundleUtil
{
    private static final String LOG_TAG;

    static {
        LOG_TAG = DrawingBundleUtil.class.getSimpleName();
    }

    /**
     * A null wrapper or drawing stores id 0, which restoreDrawingBundle reads as no drawing and
     * answers with null.
     */
    public static void saveDrawingBundle(final Bundle savedInstanceState, final DrawingWrapper drawingWrapper) {
        long drawingId = 0L;
        if (drawingWrapper != null && drawingWrapper.getDrawing() != null) {
            drawingId = drawingWrapper.getDrawing().getId();
        }
        savedInstanceState.putLong("SAVE_TAG_DRAWING_ID", drawingId);
        if (drawingWrapper != null) {
            // Lot, sample size and measured parts are written only when a lot is selected.
            // Otherwise restore falls back to lot -1 and counts of 0.
            if (drawingWrapper.getCurrentLotNumberId() > 0) {
                savedInstanceState.putInt("SAVE_TAG_CURRENT_LOT_NUMBER", drawingWrapper.getCurrentLotNumberId());
                savedInstanceState.putInt("SAVE_TAG_CURRENT_SAMPLE_SIZE", drawingWrapper.getSampleSize());
                savedInstanceState.putInt("SAVE_TAG_CURRENT_MEASURED_PARTS", drawingWrapper.getMeasuredParts());
            }
            savedInstanceState.putInt("SAVE_TAG_CURRENT_NUM_PARTS", drawingWrapper.getNumParts());
            if (drawingWrapper.getPartField() != null) {
                savedInstanceState.putInt("SAVE_TAG_CURRENT_PART_FIELD_ID", drawingWrapper.getPartField().getId());
            }
            // A part count of 0 means a single unnumbered part: only part 0's steps are saved.
            // This matches the else branch in restoreDrawingBundle.
            if (drawingWrapper.getNumParts() == 0) {
                saveSteps(savedInstanceState, drawingWrapper.getPart(0));
            }
            for (int i = 0; i < drawingWrapper.getNumParts(); ++i) {
                MeasurementPart part = drawingWrapper.getPart(i);
                if (part != null) {
                    final int partNumber = part.getPartNumber();
                    // The key is suffixed with the part index, so part index 2 is stored under
                    // "SAVE_TAG_CURRENT_PART_NUMBER2".
                    savedInstanceState.putInt("SAVE_TAG_CURRENT_PART_NUMBER" + i, partNumber);
                    saveSteps(savedInstanceState, part);
                }
            }
        }
    }

    /**
     * Returns null when no positive drawing id was saved or the registry has no wrapper for it.
     * Otherwise it returns the registry's wrapper, updated in place.
     */
    public static DrawingWrapper restoreDrawingBundle(SettingsStorage storage, final Bundle savedInstanceState) {
        final long drawingId = savedInstanceState.getLong("SAVE_TAG_DRAWING_ID");
        DrawingWrapper drawingWrapper = null;
        if (drawingId > 0L) {
            drawingWrapper = MCaliperApplication.getDrawingWrapperById(storage, drawingId);
            if (drawingWrapper == null) {
                // The missing id and the registry size are reported to Crashlytics as a non-fatal
                // exception, and null is returned.
                FirebaseCrashlytics.getInstance().setCustomKey("EXTRA_TAG_DRAWING_ID", drawingId);
                FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper not found in MCaliperApplication.drawingWrappers, drawingWrappers size: " + MCaliperApplication.getDrawingWrappers().size()));
            }
            else {
                final int lotId = savedInstanceState.getInt("SAVE_TAG_CURRENT_LOT_NUMBER", -1);
                drawingWrapper.setLotNumberById(lotId);
                final int sampleSize = savedInstanceState.getInt("SAVE_TAG_CURRENT_SAMPLE_SIZE", 0);
                drawingWrapper.setSampleSize(sampleSize);
                final int measuredParts = savedInstanceState.getInt("SAVE_TAG_CURRENT_MEASURED_PARTS", 0);
                drawingWrapper.setMeasuredParts(measuredParts);
                drawingWrapper.setCustomFields(MCaliperApplication.getCustomFields());
                final int numParts = savedInstanceState.getInt("SAVE_TAG_CURRENT_NUM_PARTS", 0);
                drawingWrapper.setNumParts(numParts);
                Log.d(DrawingBundleUtil.LOG_TAG, "onRestoreInstanceState, numParts: " + numParts);
                // The steps are rebuilt after setNumParts, so getPart below sees parts sized to
                // the restored count. Saved values are then laid over these fresh steps.
                drawingWrapper.initMeasurementSteps();
                if (numParts > 0) {
                    final int partFieldId = savedInstanceState.getInt("SAVE_TAG_CURRENT_PART_FIELD_ID", -1);
                    // Only a positive saved id is applied; the -1 default leaves the wrapper's
                    // part field unchanged.
                    if (partFieldId > 0) {
                        drawingWrapper.setPartFieldById(partFieldId);
                    }
                    for (int i = 0; i < numParts; ++i) {
                        MeasurementPart part = drawingWrapper.getPart(i);
                        if (part != null) {
                            final int partNumber = savedInstanceState.getInt("SAVE_TAG_CURRENT_PART_NUMBER" + i, -1);
                            // A missing part number reads as -1 and is skipped, keeping whatever
                            // number initMeasurementSteps assigned.
                            if (partNumber > 0) {
                                part.setPartNumber(partNumber);
                            }
                            restoreSteps(savedInstanceState, part);
                        }
                    }
                }
                else {
                    MeasurementPart part = drawingWrapper.getPart(0);
                    if (part != null) {
                        restoreSteps(savedInstanceState, part);
                    }
                }
            }
        }
        return drawingWrapper;
    }

    /**
     * Only steps with an actual value are written. Keys carry just the step id, not the part
     * index, so steps in different parts that share an id share keys. The tool id is written only
     * when a tool is set.
     */
    private static void saveSteps(final Bundle savedInstanceState, MeasurementPart part) {
        for (final MeasurementStep step : (ArrayList<MeasurementStep>) part.getSteps()) {
            if (step.hasActual()) {
                final Tool tool = step.getTool();
                savedInstanceState.putDouble("SAVE_TAG_CURRENT_STEP_ACTUAL_" + step.getId(), step.getActualMeasure());
                savedInstanceState.putBoolean("SAVE_TAG_CURENT_STEP_IS_MANUAL_" + step.getId(), step.isManualEntry());
                if (tool != null) {
                    savedInstanceState.putLong("SAVE_TAG_CURENT_STEP_TOOL_ID_" + step.getId(), step.getTool().getId());
                }
            }
        }
    }

    /**
     * The defaults mark absent data: a step with no saved value reads -1.0 and is left untouched.
     * For example, step 7 saved as 12.5 with tool 3 becomes setActualMeasure(12.5,
     * getSelectedTool(3), isManual). Without a saved tool, -1 is passed to getSelectedTool.
     */
    private static void restoreSteps(final Bundle savedInstanceState, MeasurementPart part) {
        for (final MeasurementStep step : (ArrayList<MeasurementStep>) part.getSteps()) {
            final double actual = savedInstanceState.getDouble("SAVE_TAG_CURRENT_STEP_ACTUAL_" + step.getId(), -1.0);
            final long toolId = savedInstanceState.getLong("SAVE_TAG_CURENT_STEP_TOOL_ID_" + step.getId(), -1L);
            final boolean isManual = savedInstanceState.getBoolean("SAVE_TAG_CURENT_STEP_IS_MANUAL_" + step.getId(), false);
            Log.d(DrawingBundleUtil.LOG_TAG, "onRestoreInstanceState, stepId: " + step.getId() + ", (" + actual + " " + toolId + " " + isManual + ")");
            // Any negative value is treated like the -1.0 default, so a saved negative measure is
            // not restored.
            if (actual >= 0.0) {
                step.setActualMeasure(actual, MCaliperApplication.getSelectedTool(toolId), isManual);
            }
        }
    }
}
