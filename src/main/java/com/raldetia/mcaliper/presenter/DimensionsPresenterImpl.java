/*
 * Drives the screen that lists the dimensions measured for one part of a drawing, shown either as
 * a technical drawing or as a table. The constructor first resolves the drawing wrapper, the part
 * index and the measurement units, and it may reload values from a running measurement. It then
 * builds the step list that the view and every later action read. Submitting sends the steps
 * through the API communicator, and the two listeners built at the end of the constructor handle
 * the result. Saving offline, a successful upload and discarding all clear the current measurement
 * through DrawingMeasurementPresenterImpl.clearMeasurement before the screen closes.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.exception.ErrorCode;
import com.raldetia.mcaliper.exception.ParameterError;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementType;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.settings.CurrentMeasurementInfo;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.storage.CurrentMeasurementsSqliteStorage;
import com.raldetia.mcaliper.storage.OfflineMeasurementsStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.DimensionsView;
import com.raldetia.mcaliper.view.activity.BulkMeasurementsActivity;
import com.raldetia.mcaliper.view.activity.DrawingBundleUtil;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimensionsPresenterImpl implements DimensionsPresenter {
    /**
     * Passed to GenericFailListener so its log entries name this presenter.
     */
    private final static String LOG_TAG = DimensionsPresenterImpl.class.getSimpleName();

    private DimensionsView view;
    private RaldeTiaApiCommunicator apiCommunicator;
    private SettingsStorage settingsStorage;
    private OfflineMeasurementsStorage offlineMeasurementsStorage;
    private CurrentMeasurementsSqliteStorage currentMeasurementsStorage = null;

    private DrawingWrapper drawingWrapper;
    /**
     * Raw list of MeasurementStep for the current part, filled by initSteps. It is set to null on
     * discard or preview exit. showLastMeasurement reads its last element, so it must be non-empty
     * by then.
     */
    private ArrayList measurementSteps;

    private MeasurementUnits measurementUnits = null;

    /**
     * Seeded from the part in the constructor, written back to the part on step back, and sent
     * with both online submit and offline save.
     */
    private String comments;
    private int partIdx;

    /**
     * The three range colours are resolved once from resources in the constructor and used only by
     * showLastMeasurement.
     */
    private final int dimensionInRangeColor;
    private final int dimensionOutOfRangeColor;
    private final int dimensionExactToleranceColor;

    /**
     * Set when a submit starts and cleared only by the failure paths. While it is set,
     * measure-again and step-back are refused and back shows a different dialog.
     */
    private boolean isSendingDimensions;
    /**
     * True when the units came from an explicit extra or saved-state key rather than from the
     * drawing. Back then exits without a confirm dialog.
     */
    private boolean isOfflineMeasurementsPreview;

    private HttpAsyncTaskSuccessListener successListener;
    private GenericFailListener submitFailListener;

    /**
     * Which presentation is active. Its int value is what gets stored in Bundles and intent
     * extras.
     */
    private enum State {
        DRAWING(0),
        TABLE(1);

        private int stateInt;

        State(int stateInt) {
            this.stateInt = stateInt;
        }

        public int getStateInt() {
            return stateInt;
        }

        /**
         * Unknown values fall back to DRAWING. For example, the -1 default used by
         * onRestoreInstanceState yields DRAWING.
         */
        public static State fromInt(int state) {
            for (State s : State.values()) {
                if (s.getStateInt() == state) return s;
            }

            return DRAWING;
        }
    }

    private State currentScreenState = State.DRAWING;

    /**
     * The order of steps matters. settingsStorage must be set before onRestoreInstanceState runs,
     * and measurementSteps must be set by either branch before showLastMeasurement reads it.
     */
    public DimensionsPresenterImpl(DimensionsView view, Context context, Bundle intentExtras, Bundle savedInstanceState) {
        this.view = view;

        // The statically held wrapper is reused only if it matches the drawing id in the extras;
        // otherwise it is reloaded by id.
        drawingWrapper = DrawingMeasurementPresenterImpl.getDrawingWrapper();
        boolean restartingMeasurement = intentExtras.containsKey("RESTART_MEASUREMENT");
        // Bundle.getLong returns 0 when the key is absent, so a missing id is compared as 0.
        if (drawingWrapper == null || drawingWrapper.getDrawing().getId() != intentExtras.getLong("EXTRA_TAG_DRAWING_ID")) {
            if (drawingWrapper == null) {
                FirebaseCrashlytics.getInstance().log("DimensionsPresenterImpl created with drawingWrapper=null");
            } else {
                FirebaseCrashlytics.getInstance().log("DimensionsPresenterImpl created with drawingWrapper.id=" + drawingWrapper.getDrawing().getId() + " but there is a different id in EXTRA_TAG_DRAWING_ID: " + intentExtras.getLong("EXTRA_TAG_DRAWING_ID"));
            }
            drawingWrapper = MCaliperApplication.getDrawingWrapperById(new SettingsStorageFactory(context).getSettingsStorage(), intentExtras.getLong("EXTRA_TAG_DRAWING_ID"));
        }

        // Defaults to the first part when no index is given.
        partIdx = intentExtras.getInt("EXTRA_TAG_PART_INDEX", 0);
        MeasurementPart part = drawingWrapper.getPart(partIdx);
        // getPart may return null, in which case comments stay null.
        if (part != null) {
            comments = part.getComments();
        }

        apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(context);
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        offlineMeasurementsStorage = new StorageFactoryImpl().getOfflineMeasurementsStorage(context);
        dimensionInRangeColor = ContextCompat.getColor(context, R.color.paint_dimension_in_range);
        dimensionOutOfRangeColor = ContextCompat.getColor(context, R.color.paint_dimension_out_of_range);
        dimensionExactToleranceColor = ContextCompat.getColor(context, R.color.paint_dimension_exact_tolerance);

        currentMeasurementsStorage = new StorageFactoryImpl().getCurrentMeasurementsStorage(context);
        List<OfflineMeasurements> measurementsInProgress = currentMeasurementsStorage.getAll(settingsStorage.getOwnerId());
        // Values are reloaded from storage only when the restart flag is present and at least one
        // in-progress measurement exists for this owner.
        if (restartingMeasurement && !measurementsInProgress.isEmpty()) {
            initFromRunningMeasurement(measurementsInProgress);
        }

        // Saved state takes priority over intent extras. onRestoreInstanceState also calls
        // initSteps, so both branches end with the step list set.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        } else {
            // The mere presence of the units extra marks this screen as an offline-measurements
            // preview.
            if(intentExtras.containsKey("EXTRA_TAG_MEASUREMENT_UNITS")) {
                isOfflineMeasurementsPreview = true;
                measurementUnits = MeasurementUnits.fromString(intentExtras.getString("EXTRA_TAG_MEASUREMENT_UNITS"));
            } else {
                measurementUnits = drawingWrapper.getMeasurementUnits();
            }

            if(intentExtras.containsKey("EXTRA_TAG_DIMENSIONS_SCREEN_STATE")) {
                int stateInt = intentExtras.getInt("EXTRA_TAG_DIMENSIONS_SCREEN_STATE");
                // Any value other than DRAWING's 0 maps to TABLE here, so 5 gives TABLE, unlike
                // State.fromInt, which would give DRAWING.
                currentScreenState = stateInt == State.DRAWING.getStateInt() ? State.DRAWING : State.TABLE;
            }

            if(currentScreenState == State.TABLE) {
                view.showTable(true, isBulkMeasurement());
            }

            initSteps(measurementUnits);
        }

        showLastMeasurement(context, measurementUnits);

        // On failure this Runnable restores the submit button and hides the loading indicator, but
        // only while a drawing is still loaded. It always clears the sending flag so measure-again
        // works again.
        submitFailListener = new GenericFailListener(LOG_TAG, view, new Runnable() {
            @Override
            public void run() {
                if(drawingWrapper != null) {
                    view.showLoadingIndicator(false);
                    view.enableSubmitDimensionsButton(true);
                }

                isSendingDimensions = false;
            }
        }) {
            @Override
            public void onNoConnection(boolean serverTimeout) {
                if (drawingWrapper != null) {
                    view.showSaveOrDiscardMeasurementsDialog();
                    super.onNoConnection(serverTimeout);
                }

                isSendingDimensions = false;
            }
        };
        // Retrying re-runs the whole submit with the current steps, comments and access token.
        submitFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                onSubmitDimensionsConfirmed();
            }

            @Override
            public Context getContext() {
                return context;
            }
        });

        // Returns true when this listener has shown its own snackbar for the error. It returns
        // false when no drawing is loaded or the error code is not one of those handled here.
        submitFailListener.setParameterErrorListener(new GenericFailListener.ParameterErrorListener() {
            @Override
            public boolean onParameterError(ParameterError parameterError, int statusCode) {
                if (drawingWrapper != null) {
                    if ("drawingId".equals(parameterError.getParameter()) && parameterError.getErrorCode() == ErrorCode.NoResultFound) {
                        view.showMessageSnackbar(R.string.drawing_id_not_found);
                        return true;
                    } else if (parameterError.getErrorCode() == ErrorCode.InvalidMeasurementStep || parameterError.getErrorCode() == ErrorCode.StepIdNotFound) {
                        // For step errors the parameter carries the drawing step id, which is
                        // looked up to build a readable message.
                        String drawingStepId = parameterError.getParameter();
                        MeasurementStep step = drawingWrapper.findStep(drawingStepId);
                        if (step != null) {
                            if (!Is.empty(step.getLabel())) {
                                // The step number and label are passed as MessageFormat arguments;
                                // steps without a label use the shorter message below.
                                view.showMessageSnackbar(MessageFormat.format(context.getString(R.string.measurement_step_not_found), String.valueOf(step.getStepNum()), step.getLabel()));
                                return true;
                            } else {
                                view.showMessageSnackbar(MessageFormat.format(context.getString(R.string.measurement_step_not_found_no_label), String.valueOf(step.getStepNum())));
                                return true;
                            }
                        } else {
                            view.showMessageSnackbar(R.string.measurement_step_not_found_generic);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // On success, the stored measurement is cleared before either the first-upload info is
        // shown or the screen finishes. isSendingDimensions is not reset on this path.
        successListener = new HttpAsyncTaskSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if(drawingWrapper != null) {
                    view.showLoadingIndicator(false);
                    view.showMessage(R.string.info_operation_success);
                    DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
                    if (settingsStorage.showInfoOnFirstUpload()) {
                        view.showFirstUploadInfo();
                    } else {
                        view.finish();
                    }
                }
            }
        };
    }

    /**
     * Loads values saved for a measurement in progress into the drawing wrapper. When more than
     * one entry is stored, it records the exception and returns without touching the wrapper.
     */
    private void initFromRunningMeasurement(List<OfflineMeasurements> measurementsInProgress) {
        if (measurementsInProgress.size() > 1) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("More than one current measurement saved"));
            return;
        }
        // Custom fields are taken from the first stored entry.
        drawingWrapper.setCustomFields(measurementsInProgress.get(0).getCustomFields());

        CurrentMeasurementInfo info = settingsStorage.getCurrentMeasurementInfo();
        if (info != null) {
            // The part count comes from the saved part numbers. initMeasurementSteps runs after
            // setNumParts so that steps exist for each part before values are written.
            int numParts = info.getPartNumbers().size();

            drawingWrapper.setNumParts(numParts);
            drawingWrapper.initMeasurementSteps();
            drawingWrapper.setCurrentLotNumber(info.getCurrentLotNumberId(), info.getSampleSize(), info.getNumMeasured(), info.getBaseSerialNumber());

            List<Integer> currentPartNumbers = info.getPartNumbers();
            // A non-empty part-number list shorter than the stored entries is rejected after parts
            // and steps were reset but before any values are restored. For example, 1 part number
            // against 2 entries returns here.
            if (currentPartNumbers.size() > 0 && currentPartNumbers.size() < measurementsInProgress.size()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("partNumbers.size()!=measurementsInProgress.size()"));
                return;
            }

            // Entry i is restored into part i.
            for (int i = 0; i < measurementsInProgress.size(); i++) {
                OfflineMeasurements measurement = measurementsInProgress.get(i);
                MeasurementPart part = drawingWrapper.getPart(i);

                if (i < currentPartNumbers.size()) {
                    // If available, restore the previously entered part number
                    part.setPartNumber(currentPartNumbers.get(i));
                }

                Set<String> stepIds = measurement.getDimensionIdActualMeasurementPairs().keySet();

                for (String stepId : stepIds) {
                    // The cast is needed because the pair map is accessed untyped.
                    OfflineMeasurements.OfflineMeasurementInfo stepInfo = (OfflineMeasurements.OfflineMeasurementInfo) measurement.getDimensionIdActualMeasurementPairs().get(stepId);
                    MeasurementStep step = part.findStep(stepId);
                    // Stored ids with no matching step in the part are skipped silently.
                    if (step != null) {
                        Tool tool = MCaliperApplication.getSelectedTool(stepInfo.getToolId());
                        step.setActualMeasure(stepInfo.getMeasurement(), tool, stepInfo.isManual());
                    }
                }
            }
        }
    }

    /**
     * Colours the last step's value by its range check: in range, exactly on the tolerance edge,
     * or out of range. Any other result is shown in white.
     */
    private void showLastMeasurement(Context context, MeasurementUnits measurementUnits) {
        int color;
        MeasurementStep lastMeasurementStep = (MeasurementStep) measurementSteps.get(measurementSteps.size() - 1);
        // The unit is resolved from the step's unit type within the active units, which may be the
        // preview units rather than the drawing's.
        MeasurementUnit measurementUnit = measurementUnits.getByMeasurementType(lastMeasurementStep.getMeasurementUnitType(), lastMeasurementStep.getMeasurementUnit());

        switch (lastMeasurementStep.isActualMeasureInRange(measurementUnit)) {
            case IN_RANGE:
                color = dimensionInRangeColor;
                break;
            case ON_TOLERANCE_ZONE_EDGE:
                color = dimensionExactToleranceColor;
                break;
            case OUT_OF_RANGE:
                color = dimensionOutOfRangeColor;
                break;
            default:
                color = Color.WHITE;
                break;
        }

        String lastMeasureText = lastMeasurementStep.getActualMeasureText(context, measurementUnit);

        view.showLastMeasurement(lastMeasureText, color);
    }

    private void initSteps(MeasurementUnits measurementUnits) {
        measurementSteps = drawingWrapper.getPartSteps(partIdx);
        view.setDimensionsAdapter(measurementSteps, measurementUnits);
    }

    @Override
    public void onSaveDimensionsOffline() {
        // Builds one entry per step keyed by step id, so a repeated id keeps only the later step's
        // value.
        HashMap<String, OfflineMeasurements.OfflineMeasurementInfo> stepIdActualMeasurePairs = new HashMap<>();

        for (MeasurementStep measurementStep : (ArrayList<MeasurementStep>) measurementSteps) {
            // A step without a tool is stored with a null tool id.
            Long toolId = measurementStep.getTool() != null ? measurementStep.getTool().getId() : null;
            stepIdActualMeasurePairs.put(measurementStep.getId(), new OfflineMeasurements.OfflineMeasurementInfo(measurementStep.getActualMeasure(), measurementStep.isManualEntry(), measurementStep.getMeasurementUnitType(), toolId));
        }

        // The drawing's own units are stored here, not the measurementUnits field used for
        // display.
        OfflineMeasurements offlineMeasurements = new OfflineMeasurements(settingsStorage.getOwnerId(),
                drawingWrapper.getDrawing().getId(), stepIdActualMeasurePairs,
                drawingWrapper.getMeasurementUnits(), comments,
                settingsStorage.getUserId(), settingsStorage.getName());

        if(drawingWrapper.getCustomFields() != null) {
            for(CustomField customField : (ArrayList<CustomField>) drawingWrapper.getCustomFields()) {
                offlineMeasurements.addCustomField(customField);
            }
        }

        boolean success = offlineMeasurementsStorage.insert(offlineMeasurements, settingsStorage.getOwnerId());
        // Offline mode is switched on whether or not the insert succeeded.
        settingsStorage.setOfflineMode(true);

        if (success) {
            // The in-progress measurement is cleared only on success, so a failed save leaves it
            // for another attempt.
            DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
            view.showMessage(R.string.info_saved_success);
            view.finish();
        } else {
            view.showMessage(R.string.err_saving_offline_failed);
        }
    }

    @Override
    public void onMeasurementsDiscarded() {
        DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
        view.finish();
    }

    @Override
    public void onMeasureAgainButtonClicked(final MeasurementStep measureAgainStepId) {
        // Navigating away while a submit is in flight is refused.
        if (isSendingDimensions) {
            view.showMessage(R.string.info_cannot_measure_again_while_sending);
            return;
        }

        Bundle b = new Bundle();

        b.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
        // indexOf matches by equals; a step not in the list yields -1.
        b.putInt("EXTRA_TAG_STEP_INDEX", measurementSteps.indexOf(measureAgainStepId));
        b.putInt("EXTRA_TAG_PART_INDEX", partIdx);
        // The current screen state is passed along so that returning here shows the same view.
        b.putInt("EXTRA_TAG_DIMENSIONS_SCREEN_STATE", currentScreenState.getStateInt());

        view.navigateTo(DrawingMeasurementActivity.class, b);
    }

    /**
     * Reached through onUndoButtonClicked. Comments are written back to the part first so they
     * survive the trip back to measuring.
     */
    public void onStepBackButtonClicked() {
        if (isSendingDimensions) {
            view.showMessage(R.string.info_cannot_measure_again_while_sending);
            return;
        }

        Bundle b = new Bundle();

        b.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());

        MeasurementPart part = drawingWrapper.getPart(partIdx);
        if (part != null) {
            part.setComments(comments);
        }

        // Non-bulk drawings reopen the drawing measurement at its last step. Bulk drawings go to
        // the bulk screen with only the drawing id.
        if (!isBulkMeasurement()) {
            b.putBoolean("EXTRA_TAG_GO_TO_LAST_STEP", true);
            b.putInt("EXTRA_TAG_DIMENSIONS_SCREEN_STATE", currentScreenState.getStateInt());
            view.navigateTo(DrawingMeasurementActivity.class, b);
        } else {
            view.navigateTo(BulkMeasurementsActivity.class, b);
        }
    }

    @Override
    public boolean isBulkMeasurement() {
        // False when no drawing is loaded, for example after a discard.
        return drawingWrapper != null && drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk;
    }

    @Override
    public boolean isTableView() {
        return currentScreenState == State.TABLE;
    }

    @Override
    public void onUndoButtonClicked() {
        onStepBackButtonClicked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This key differs from the intent extra key, and onRestoreInstanceState reads it back.
        outState.putInt("SAVE_TAG_DIMENSIONS_SCREEN_STATE", currentScreenState.getStateInt());

        DrawingBundleUtil.saveDrawingBundle(outState, drawingWrapper);
        outState.putInt("EXTRA_TAG_PART_INDEX", partIdx);
        // Units are persisted only for a preview; on restore, the presence of this key is what
        // re-derives the preview flag.
        if(isOfflineMeasurementsPreview) {
            outState.putString("EXTRA_TAG_MEASUREMENT_UNITS", measurementUnits.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        currentScreenState = State.fromInt(savedInstanceState.getInt("SAVE_TAG_DIMENSIONS_SCREEN_STATE", -1));

        // Replaces any wrapper chosen in the constructor with the one stored in the Bundle.
        drawingWrapper = DrawingBundleUtil.restoreDrawingBundle(settingsStorage, savedInstanceState);

        if (savedInstanceState.containsKey("EXTRA_TAG_MEASUREMENT_UNITS")) {
            isOfflineMeasurementsPreview = true;
            measurementUnits = MeasurementUnits.fromString(savedInstanceState.getString("EXTRA_TAG_MEASUREMENT_UNITS"));
        } else {
            measurementUnits = drawingWrapper.getMeasurementUnits();
        }

        // A Bundle without a part index yields -1.
        partIdx = savedInstanceState.getInt("EXTRA_TAG_PART_INDEX", -1);

        initSteps(measurementUnits);
    }

    @Override
    public void onSubmitDimensionsButtonClicked() {
        view.showSubmitDimensionsConfirmDialog();
    }

    @Override
    public void onSubmitDimensionsConfirmed() {
        // The flag and disabled button are set before the request, so a second confirm cannot be
        // triggered from the button.
        isSendingDimensions = true;

        view.showLoadingIndicator(true);
        view.enableSubmitDimensionsButton(false);

        // The manual-entry marker is sent only to servers at version 2.8.0 or later.
        boolean includeManual = settingsStorage.serverVersionGreaterThanOrEqual("2.8.0");

        try {
            apiCommunicator.submitDimensions(
                    successListener,
                    submitFailListener,
                    null,
                    drawingWrapper.getDrawing().getId(),
                    measurementSteps,
                    drawingWrapper.getMeasurementUnits(),
                    drawingWrapper.getCustomFields(),
                    comments, includeManual,
                    settingsStorage.getAccessToken());
        } catch (Exception e) {
            // A synchronous exception from submitDimensions is only printed. Neither listener
            // runs, so the loading state stays as set above.
            e.printStackTrace();
        }
    }

    @Override
    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public String getComments() {
        return this.comments;
    }

    @Override
    public void onTechnicalDrawingLayoutChange() {
        // Both fields are null after a discard or preview exit, and layout changes may still
        // arrive then.
        if(drawingWrapper != null && measurementSteps != null) {
            view.setupTechnicalDrawing(drawingWrapper.getDrawing(), settingsStorage.getMaxManualScaleFactor(), settingsStorage.getMaxAutoScaleFactor(), measurementSteps, drawingWrapper.getMeasurementUnits());
        }
    }

    @Override
    public void onBackPressed() {
        // A preview is left without confirmation, clearing its measurement and state first.
        if(isOfflineMeasurementsPreview) {
            measurementSteps = null;
            DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
            drawingWrapper = null;
            view.callSuperOnBackPressed();
        } else if(!isSendingDimensions) {
            view.showConfirmDiscardDialog();
        } else {
            view.showConfirmDiscardWhileSendingDialog();
        }
    }

    @Override
    public void onDiscardConfirmed() {
        // Once the wrapper is nulled, repeated confirmations do nothing.
        if(drawingWrapper != null) {
            measurementSteps = null;
            DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
            drawingWrapper = null;
            view.callSuperOnBackPressed();
        }
    }

    @Override
    public void onTogglePreviewButtonClicked() {
        // Flips between drawing and table and tells the view which one to show.
        currentScreenState = currentScreenState == State.DRAWING ? State.TABLE : State.DRAWING;

        view.showTable(currentScreenState == State.TABLE);
    }

}
