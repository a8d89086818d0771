/*
 * Runs a step-by-step measurement session over one drawing, moving a (part, step) cursor through
 * the steps of a drawing wrapper and showing each step in the view. A reading from the current
 * tool's caliper driver arrives in onMeasurementTaken. It is written to the step and saved to
 * storage, and then a timer calls checkNextStep, which either runs the next position through
 * runNext and runCurrent or hands off to a results screen. The wrapper, the in-progress storage
 * and the last-clear stack are static, so they are shared across presenter instances and survive
 * screen recreation. init must run first, because it sets the view, context and settings that
 * almost every other method reads. Part drawings advance the step index; other measurement types,
 * such as bulk, advance the part index first and wrap to the next step.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.BLECaliperDriver;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.Conversion;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.Connectivity;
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
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.DrawingMeasurementView;
import com.raldetia.mcaliper.view.activity.BulkMeasurementsActivity;
import com.raldetia.mcaliper.view.activity.DimensionsActivity;
import com.raldetia.mcaliper.view.activity.DrawingBundleUtil;
import com.raldetia.mcaliper.view.activity.DrawingInfoActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Receives connection and reading callbacks from the caliper driver, and registers itself with it
 * in connectCurrentCaliper.
 */
public class DrawingMeasurementPresenterImpl extends CaliperConnectionListener implements DrawingMeasurementPresenter {

    private static final String LOG_TAG = DrawingMeasurementPresenterImpl.class.getSimpleName();
    private DrawingMeasurementView view;
    private Context context;
    /**
     * Shared by all instances. init reuses it only when its drawing id matches the requested one.
     * clearMeasurement and onTerminateMeasurement set it to null, and onRestoreInstanceState
     * replaces it.
     */
    private static DrawingWrapper drawingWrapper;
    /**
     * Holds an exception created where the wrapper was last cleared. It is attached as the cause
     * of crash reports when the wrapper is later found null, and a successful init resets it to
     * null.
     */
    private static Exception clearDrawingWrapperStack;
    // current tools
    private Tool tool;
    /**
     * The driver this presenter currently listens to. runCurrent replaces it when a step needs a
     * different driver, and detaches the old one first.
     */
    private ICaliperDriver caliperDriver;
    private MeasurementUnits measurementUnits;
    // true if the user has only one tool
    private boolean isSingleTool;
    /**
     * All three use -1 for unset: the cursor before any step has run, and, for
     * measuringAgainStepIndex, the state of not remeasuring a single step.
     */
    private int currentStepIndex = -1, currentPartIdx = -1, measuringAgainStepIndex = -1;
    /**
     * Resolved once in init and used to colour the previous reading by its range result.
     */
    private int dimensionInRangeColor, dimensionOutOfRangeColor, dimensionExactToleranceColor;
    /**
     * Holds at most one pending task, because scheduleTask cancels the earlier timer before it
     * schedules a new one.
     */
    private Timer timer;
    /**
     * Only carried through: taken from the extras or from saved state, and passed on to the
     * dimensions screen on completion.
     */
    private int dimensionsScreenState = -1;
    private SettingsStorage settingsStorage;

    /**
     * Created lazily by the first init and then kept for the life of the process.
     */
    private static CurrentMeasurementsSqliteStorage currentMeasurementsStorage;
    // indicates if the measurement was started from the last step
    private boolean startingFromLastStep;
    private String bluetoothConnectionFailedMessage;
    private String usbConnectionFailedMessage;
    // ignores new measurements while one is being processed
    private boolean isProcessingMeasurement;
    // indicates which is the first visual control step
    private int startingVisualSteps = 0;
    /**
     * Set when init restores progress from storage, so that runCurrent sets up the Bluetooth
     * devices the skipped start screen would have set up.
     */
    private boolean resumed;
    /**
     * Once set, the keyboard and manual-tool queries return false and no longer touch the wrapper.
     */
    private boolean isTerminating = false;

    @Override
    public void init(DrawingMeasurementView view, Context context, Bundle extras, Bundle savedInstanceState) throws Exception {
        this.view = view;
        this.context = context;

        // The Bluetooth text is a MessageFormat pattern; onConnectionClosed fills it with the
        // device name, or with an empty string.
        bluetoothConnectionFailedMessage = context.getString(R.string.info_connection_to_bluetooth_device_failed_reconnecting);
        usbConnectionFailedMessage = context.getString(R.string.info_connection_to_usb_device_failed);

        // Created only once per process, however many presenters are built.
        if (currentMeasurementsStorage == null) {
            currentMeasurementsStorage = new StorageFactoryImpl().getCurrentMeasurementsStorage(context);
        }

        // A drawing id is required. Without it, init throws before any state is touched.
        if (extras == null || !extras.containsKey("EXTRA_TAG_DRAWING_ID")) {
            throw new Exception("No drawing passed.");
        }

        // Only the presence of the key counts. When it is set, a fresh start clears the wrapper
        // but keeps the stored progress.
        boolean restartMeasurement = extras.containsKey("RESTART_MEASUREMENT");

        // Must be set before the wrapper lookup below and before any storage call, since the owner
        // id scopes both.
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        // check if the drawing wrapper was already loaded
        if (drawingWrapper == null || drawingWrapper.getDrawing().getId() != extras.getLong("EXTRA_TAG_DRAWING_ID")) {
            // load the drawing wrapper
            drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, extras.getLong("EXTRA_TAG_DRAWING_ID"));
            // Only context keys are set here; the exception itself is recorded in the else branch
            // at the end of init.
            if (drawingWrapper == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("SETTING_OWNER_ID", settingsStorage.getOwnerId());
                FirebaseCrashlytics.getInstance().setCustomKey("DRAWING_WRAPPERS", MCaliperApplication.getDrawingWrappersAsString());
            }
        }

        // When the wrapper could not be loaded, none of the cursor setup below runs and the
        // indices stay at -1.
        if (drawingWrapper != null) {

            // The part index becomes 0 only when the drawing has parts; otherwise it stays -1.
            if (drawingWrapper.getNumParts() > 0) {
                currentPartIdx = 0;
            }
            // A successful load means any earlier clear no longer explains a null wrapper, so the
            // stored stack is dropped.
            clearDrawingWrapperStack = null;
            // A fresh start means no saved instance state and neither a step-index nor a
            // go-to-last-step request.
            boolean isInitializingFromExtras = savedInstanceState == null
                    && !extras.containsKey("EXTRA_TAG_STEP_INDEX")
                    && !extras.containsKey("EXTRA_TAG_GO_TO_LAST_STEP");

            if (isInitializingFromExtras) {
                // The wrapper's readings are always cleared on a fresh start. Stored progress is
                // deleted too, unless a restart was requested.
                drawingWrapper.clearMeasurement();
                if (!restartMeasurement) {
                    clearCurrentMeasurement(settingsStorage);
                }
            }

            // set the custom fields from the settings if missing
            if (Is.empty(drawingWrapper.getCustomFields())) {
                drawingWrapper.setCustomFields(MCaliperApplication.getCustomFields());
            }

            // Carried through unchanged so that onMeasurementsCompleted can pass it on to the
            // dimensions screen.
            if (extras.containsKey("EXTRA_TAG_DIMENSIONS_SCREEN_STATE")) {
                dimensionsScreenState = extras.getInt("EXTRA_TAG_DIMENSIONS_SCREEN_STATE");
            }

            SettingsStorage settings = MCaliperApplication.getSettingsStorage(context, settingsStorage.getOwnerId());
            // When the owner's settings cannot be found, the user is treated as having several
            // tools.
            isSingleTool = settings != null && !settings.hasMultipleTools();
            measurementUnits = drawingWrapper.getMeasurementUnits();

            dimensionInRangeColor = ContextCompat.getColor(context, R.color.paint_dimension_in_range);
            dimensionOutOfRangeColor = ContextCompat.getColor(context, R.color.paint_dimension_out_of_range);
            dimensionExactToleranceColor = ContextCompat.getColor(context, R.color.paint_dimension_exact_tolerance);

            // Re-entry to a chosen step: remeasuring one step, or returning to the last step from
            // a results screen.
            if (extras.containsKey("EXTRA_TAG_STEP_INDEX") || extras.containsKey("EXTRA_TAG_GO_TO_LAST_STEP")) {
                if (extras.containsKey("EXTRA_TAG_STEP_INDEX")) {
                    measuringAgainStepIndex = extras.getInt("EXTRA_TAG_STEP_INDEX");
                }
                if (extras.containsKey("EXTRA_TAG_PART_INDEX")) {
                    currentPartIdx = extras.getInt("EXTRA_TAG_PART_INDEX");
                } else {
                    if (extras.containsKey("EXTRA_TAG_GO_TO_LAST_STEP")) {
                        // Without an explicit part, going to the last step on a bulk drawing picks
                        // the last part, and any other type picks part 0.
                        currentPartIdx = drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk ? drawingWrapper.getNumParts() - 1 : 0;
                    } else {
                        currentPartIdx = 0;
                    }
                }
                startingFromLastStep = extras.containsKey("EXTRA_TAG_GO_TO_LAST_STEP");
                // A remeasure targets its own step; otherwise the last step is targeted. For
                // example, with 5 steps and no step index, the cursor lands on step 4.
                currentStepIndex = measuringAgainStepIndex != -1 ? measuringAgainStepIndex : drawingWrapper.getNumSteps() - 1;
                // Clears the reading of the target position so that it is measured again.
                drawingWrapper.resetActualMeasure(currentPartIdx, currentStepIndex);
                startingVisualSteps = drawingWrapper.getStartingVisualSteps();
                // step back so that runNext() lands on the selected step
                if (currentStepIndex == 0 && currentPartIdx == 0) {
                    // Part 0 step 0 is run directly, because goToPrev cannot move before it and
                    // runNext would then skip past it.
                    runFirstStep();
                } else {
                    // Steps back one position so that runNext lands on the target. For example, on
                    // a bulk drawing with 3 parts at part 0 step 2, goToPrev moves to part 2 step
                    // 1, and runNext wraps back to part 0 step 2.
                    goToPrev();
                    runNext();
                }
            } else {
                // Every saved record for the owner; for bulk drawings these are one per part, in
                // part order.
                List<OfflineMeasurements> measurementsInProgress = currentMeasurementsStorage.getAll(settingsStorage.getOwnerId());
                // start the first step or continue from current measurement
                if (savedInstanceState == null && !measurementsInProgress.isEmpty()) {
                    // Only a fresh creation with stored records resumes. The stored cursor is the
                    // position last measured, so runNext continues from the position after it.
                    resumed = true;
                    initFromRunningMeasurement(measurementsInProgress);
                    startingVisualSteps = drawingWrapper.getStartingVisualSteps();
                    runNext();
                } else {
                    // No stored progress and no target: the steps are only set up here, and the
                    // first step runs later through onLayoutChange.
                    drawingWrapper.initMeasurementSteps();
                }
            }

            // Read after the steps are set up, since later runs compare step indices against
            // it.
            startingVisualSteps = drawingWrapper.getStartingVisualSteps();
        } else {
            // The cause is the stack of whatever last cleared the wrapper, if anything did.
            FirebaseCrashlytics.getInstance().setCustomKey("EXTRA_TAG_DRAWING_ID", extras.getLong("EXTRA_TAG_DRAWING_ID"));
            FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null", clearDrawingWrapperStack));
        }
    }

    /**
     * @param measurementsInProgress {@link OfflineMeasurements} list
     */
    private void initFromRunningMeasurement(List<OfflineMeasurements> measurementsInProgress) {
        // Several saved records are accepted only for bulk drawings; any other type reports them
        // and restores nothing.
        if (measurementsInProgress.size() > 1
                && drawingWrapper.getDrawing().getMeasurementType() != MeasurementType.bulk) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("More than one current measurement saved"));
            return;
        }

        // The first record supplies the custom fields, including the part field used for
        // numbering.
        OfflineMeasurements measurement = measurementsInProgress.get(0);
        drawingWrapper.setCustomFields(measurement.getCustomFields());
        // The part field is the restored one, holding the first part number auto-increment counts from.
        if (drawingWrapper.getPartField() != null) {
            drawingWrapper.setPartFieldById(drawingWrapper.getPartField().getId());
        }
        // Without saved cursor info, only the custom fields are restored, and the cursor keeps the
        // values init gave it.
        CurrentMeasurementInfo info = settingsStorage.getCurrentMeasurementInfo();
        if (info != null) {
            // The number of parts is the count of saved part numbers, and it is set before the
            // steps are set up.
            drawingWrapper.setNumParts(info.getPartNumbers().size());
            drawingWrapper.initMeasurementSteps();
            currentPartIdx = info.getPartIdx();
            currentStepIndex = info.getStepIdx();
            drawingWrapper.setCurrentLotNumber(info.getCurrentLotNumberId(), info.getSampleSize(), info.getNumMeasured(),
                    info.getBaseSerialNumber());

            List<Integer> partNumbers = info.getPartNumbers();

            // More records than saved part numbers is reported. Restoring then stops after the
            // cursor and lot data are set, and no readings are applied.
            if (partNumbers.size() > 0 && partNumbers.size() < measurementsInProgress.size()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("partNumbers.size()!=measurementsInProgress.size()"));
                return;
            }

            // set previous part and serial numbers
            if (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk) {
                String baseSerialNumber = info.getBaseSerialNumber();
                for (int i = 0; i < partNumbers.size(); i++) {
                    MeasurementPart part = drawingWrapper.getPart(i);
                    if (i < partNumbers.size()) {
                        part.setPartNumber(partNumbers.get(i));
                    }
                    if (settingsStorage.useLotAPI()) {
                        if (baseSerialNumber == null) {
                            baseSerialNumber = "";
                        }
                        part.setSerialNumber(baseSerialNumber + (i + 1));
                    }
                }
            }

            // apply previous measurements
            for (int i = 0; i < measurementsInProgress.size(); i++) {
                measurement = measurementsInProgress.get(i);
                MeasurementPart part = drawingWrapper.getPart(i);
                for (String stepId : measurement.getDimensionIdActualMeasurementPairs().keySet()) {
                    OfflineMeasurements.OfflineMeasurementInfo measurementInfo = measurement.getDimensionIdActualMeasurementPairs().get(stepId);
                    MeasurementStep step = part.findStep(stepId);
                    if (step != null) {
                        Tool tool = MCaliperApplication.getSelectedTool(measurementInfo.getToolId().longValue());
                        step.setActualMeasure(measurementInfo.getMeasurement(), tool, measurementInfo.isManual());
                    }
                }
            }
        }
    }

    /**
     * Lets other screens clear the session without a presenter. It does nothing when the wrapper
     * is null; otherwise it records where the clear happened, wipes readings and stored progress,
     * and drops the shared wrapper.
     */
    public static void clearMeasurement(CurrentMeasurementsSqliteStorage currentMeasurementsStorage, DrawingWrapper drawingWrapper, SettingsStorage settingsStorage) {
        if (drawingWrapper != null) {
            clearDrawingWrapperStack = new Exception("clearMeasurement");
            drawingWrapper.clearMeasurement();
            clearCurrentMeasurement(currentMeasurementsStorage, settingsStorage);
            DrawingMeasurementPresenterImpl.drawingWrapper = null;
        }
    }

    @Override
    public void onLayoutChange() {
        // The view, the wrapper with its drawing, and the settings must all be present. The
        // drawing is opened with the scale limits from settings, and then the current step is
        // shown again.
        if (view != null && drawingWrapper != null && drawingWrapper.getDrawing() != null && settingsStorage != null) {
            view.openDrawing(drawingWrapper.getDrawing(), measurementUnits, settingsStorage.getMaxManualScaleFactor(), settingsStorage.getMaxAutoScaleFactor());
            run();
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value is written under the key onRestoreInstanceState reads back, and the same -1
        // defaults apply there.
        outState.putInt("SAVE_TAG_CURRENT_STEP_INDEX", currentStepIndex);
        outState.putInt("SAVE_TAG_CURRENT_PART_INDEX", currentPartIdx);
        outState.putInt("SAVE_TAG_MEASURING_AGAIN_STEP_INDEX", measuringAgainStepIndex);
        outState.putInt("SAVE_TAG_DIMENSIONS_SCREEN_STATE", dimensionsScreenState);
        outState.putBoolean("SAVE_TAG_FROM_LAST_STEP", startingFromLastStep);
        DrawingBundleUtil.saveDrawingBundle(outState, drawingWrapper);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        currentStepIndex = savedInstanceState.getInt("SAVE_TAG_CURRENT_STEP_INDEX", -1);
        currentPartIdx = savedInstanceState.getInt("SAVE_TAG_CURRENT_PART_INDEX", -1);
        measuringAgainStepIndex = savedInstanceState.getInt("SAVE_TAG_MEASURING_AGAIN_STEP_INDEX", -1);
        dimensionsScreenState = savedInstanceState.getInt("SAVE_TAG_DIMENSIONS_SCREEN_STATE", -1);
        startingFromLastStep = savedInstanceState.getBoolean("SAVE_TAG_FROM_LAST_STEP");
        // Replaces the shared wrapper with the saved copy. run then shows the saved position, or
        // the first step when the step index is -1.
        drawingWrapper = DrawingBundleUtil.restoreDrawingBundle(settingsStorage, savedInstanceState);
        run();
    }

    @Override
    public void retryToConnect(Context context) {
        // Uses the driver set by runCurrent, so it relies on a non-visual step having run first.
        caliperDriver.retryToConnect(context);
    }

    @Override
    public void onUndoButtonClicked() {
        // undoing the very first step terminates the measurement
        if (currentPartIdx == 0 && currentStepIndex == 0) {
            onTerminateMeasurement();
        } else {
            if (drawingWrapper == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null on onUndoButtonClicked", clearDrawingWrapperStack));
                return;
            }
            // Clears the readings of both the current and the previous position, so that
            // runPrevious reopens the earlier step empty.
            drawingWrapper.resetActualMeasure(currentPartIdx, currentStepIndex);
            drawingWrapper.resetPrevActualMeasure(currentPartIdx, currentStepIndex);

            runPrevious();
        }
    }

    @Override
    public void onTerminateMeasurement() {
        // The flag is set first, so that view queries made during teardown return false instead of
        // reading the cleared wrapper.
        isTerminating = true;
        if (drawingWrapper != null) {
            drawingWrapper.clearMeasurement();
            clearCurrentMeasurement(settingsStorage);
            drawingWrapper = null;
            // The stack is recorded after the clear, so that later null-wrapper reports point
            // here.
            clearDrawingWrapperStack = new Exception("onTerminateMeasurement");
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null on onTerminateMeasurement", clearDrawingWrapperStack));
        }
        // The screen closes whether or not a wrapper was present.
        view.finish();
    }

    @Override
    public void onInstructionsButtonClicked() {
        Bundle bundle = new Bundle();
        // Reads the wrapper without a null check, so it relies on a loaded drawing.
        bundle.putString("EXTRA_TAG_INSTRUCTIONS", drawingWrapper.getDrawing().getInstructions());
        view.navigateTo(DrawingInfoActivity.class, bundle, false);
    }

    @Override
    public void onRestartButtonClicked() {
        if (drawingWrapper != null) {
            // Wipes the readings and stored progress, sets the steps up again, leaves remeasure
            // mode and runs from part 0 step 0.
            drawingWrapper.clearMeasurement();
            clearCurrentMeasurement(settingsStorage);
            drawingWrapper.initMeasurementSteps();
            measuringAgainStepIndex = -1;
            runFirstStep();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null on onRestartButtonClicked", clearDrawingWrapperStack));
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer keeps a pending checkNextStep from running after the screen is
        // gone. The driver is also detached so that no further readings reach this presenter.
        if (timer != null) {
            timer.cancel();
        }
        if (caliperDriver != null) {
            caliperDriver.removeMeasurementTakenListener();
            caliperDriver.removeConnectionListener(this);
        }

    }

    @Override
    public boolean shouldShowSoftwareKeyboard() {
        // Returns false while terminating or before any step has run. Otherwise it follows the
        // selected tool for the current step's tool type.
        if (!isTerminating && currentStepIndex != -1) {
            if (drawingWrapper == null) {
                return logAndReturnFalse();
            }
            MeasurementStep currentStep = drawingWrapper.getCurrentStep(currentPartIdx, currentStepIndex);
            if (currentStep == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
                FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
                FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper.getCurrentStep returned null", clearDrawingWrapperStack));
                return false;
            }
            // The tool is looked up by tool type, not taken from this.tool, so it answers for the
            // step even before runCurrent has set the tool.
            return MCaliperApplication.getSelectedTool(currentStep.getToolType()).isShowSoftwareKeyboard();
        }
        return false;
    }

    @Override
    public boolean isManualTool() {
        boolean isManual = false;
        if (!isTerminating && currentStepIndex != -1) {
            if (drawingWrapper == null) {
                return logAndReturnFalse();
            }
            MeasurementStep currentStep = drawingWrapper.getCurrentStep(currentPartIdx, currentStepIndex);
            if (currentStep == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
                FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
                FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper.getCurrentStep returned null", clearDrawingWrapperStack));
                return false;
            }
            // A step counts as manual when the selected tool for its type has manual connectivity.
            isManual = MCaliperApplication.getSelectedTool(currentStep.getToolType()).getConnectivity() == Connectivity.manual;
        }

        return isManual;
    }

    private boolean logAndReturnFalse() {
        // reports a missing drawing wrapper
        FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
        FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
        FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null", clearDrawingWrapperStack));
        return false;
    }

    /**
     * Unlike the two queries above, a missing wrapper or step is thrown rather than answered with
     * false, and the terminating flag is not checked.
     */
    @Override
    public boolean isVisualControlStep() throws NullCurrentStep, NullDrawingWprapper {
        boolean isVisualControl = false;
        if (currentStepIndex != -1) {
            if (drawingWrapper == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null", clearDrawingWrapperStack));
                throw new NullDrawingWprapper();
            }
            MeasurementStep currentStep = drawingWrapper.getCurrentStep(currentPartIdx, currentStepIndex);
            if (currentStep == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
                FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
                FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper.getCurrentStep returned null", clearDrawingWrapperStack));
                throw new NullCurrentStep();
            }
            isVisualControl = currentStep.isVisualControl();
        }

        return isVisualControl;
    }

    @Override
    public boolean isRemeasuring() {
        return measuringAgainStepIndex != -1;
    }

    @Override
    public boolean isFirstStep() {
        // Compares only the step index, so it is true on step 0 of every part of a bulk drawing.
        return currentStepIndex == 0;
    }

    @Override
    public boolean shouldAskForPartNum() {
        // True only for a bulk drawing that has a part field without auto-increment, and whose
        // current part has no number yet.
        return drawingWrapper != null && drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk &&
                drawingWrapper.getPartField() != null && !drawingWrapper.isPartNumAutoInc() && !drawingWrapper.isPartNumberInitialized(currentPartIdx);
    }

    @Override
    public void disableBluetoothConnect() {
        // Detaches from the driver, marks the current tool's Bluetooth as disabled, and swaps the
        // connecting indicator for the enable button.
        if (caliperDriver != null) {
            caliperDriver.removeConnectionListener(this);
            caliperDriver.removeMeasurementTakenListener();
            tool.disableBluetooth();
            view.showBluetoothConnectingIndicator(false);
            view.showEnableBluetoothButton(true);
        }
    }

    @Override
    public void enableBluetoothConnect() {
        if (caliperDriver != null) {
            // Bluetooth must be re-enabled on the tool first, because connectCurrentCaliper skips
            // Bluetooth tools that are marked disabled.
            tool.enableBluetooth();
            view.showBluetoothConnectingIndicator(true);
            view.showEnableBluetoothButton(false);
            connectCurrentCaliper(tool);
        }
    }

    @Override
    public void setCurrentPartNum(String partNum) {
        try {
            // Parsing comes first, so input that is not a whole number, such as "12a", changes
            // neither the field nor the part. Any exception is swallowed.
            int intPartNum = Integer.parseInt(partNum);

            if (drawingWrapper != null && drawingWrapper.getPartField() != null) {
                drawingWrapper.getPartField().setValue(partNum);
                MeasurementPart part = drawingWrapper.getPart(currentPartIdx);
                if (part != null) {
                    part.setPartNumber(intPartNum);
                }
                // Refreshes the part label so that the view shows the number just entered.
                showPartText();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public boolean isTerminating() {
        return isTerminating;
    }

    @Override
    public void restartVisualMeasurement() {
        // Shows the current visual control step again without reconnecting. Non-visual steps are
        // ignored, and a missing step is only reported.
        MeasurementStep currentStep = drawingWrapper.getCurrentStep(currentPartIdx, currentStepIndex);
        if (currentStep != null && currentStep.isVisualControl()) {
            view.animateMeasurementStep(currentStep, !isSingleTool && MCaliperApplication.shouldReportFirstTool(), currentStepIndex == startingVisualSteps, false, tool);
        } else if (currentStep == null) {
            FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
            FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
            FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper.getCurrentStep returned null", clearDrawingWrapperStack));
        }
    }

    @Override
    public void onConnectionEstablished() {
        view.showMessage(R.string.info_successful_connection);
    }

    @Override
    public void onCaliperReady() {
        // The parent handler runs first, and then the connecting indicator is hidden.
        super.onCaliperReady();
        view.showBluetoothConnectingIndicator(false);
        view.showMessage(R.string.info_caliper_ready);
    }

    @Override
    public void onConnectionClosed(boolean canRetry) {
        if (view != null && caliperDriver != null) {
            Log.d(LOG_TAG, "onConnectionClosed");
            String text;
            // For BLE drivers, the connecting device's name goes into the message. If the name
            // lookup throws, the error is logged and reported, and an empty name is used.
            if (caliperDriver instanceof BLECaliperDriver) {
                String toolName = null;
                if (caliperDriver.getConnectingBluetoothDevice() != null) {
                    try {
                        toolName = caliperDriver.getConnectingBluetoothDevice().getName();
                    } catch (SecurityException e) {
                        Log.e(LOG_TAG, "Error getting the device name.", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(LOG_TAG, "Error getting the device name.", e);
                    }
                }

                if (toolName != null) {
                    text = MessageFormat.format(bluetoothConnectionFailedMessage, toolName);
                } else {
                    text = MessageFormat.format(bluetoothConnectionFailedMessage, "");
                }
            } else {
                // Any driver other than BLE gets the fixed USB message.
                text = usbConnectionFailedMessage;
            }
            view.showRetryToConnect(text, canRetry);
            // The connecting indicator is shown again next to the retry prompt.
            view.showBluetoothConnectingIndicator(true);
        }
    }

    @Override
    public synchronized void onMeasurementTaken(double measurement, boolean isManualMeasurement) {
        // Passing no unit skips the unit conversion below.
        onMeasurementTaken(measurement, null, isManualMeasurement);
    }

    @Override
    public synchronized void onMeasurementTaken(double measurement, MeasurementUnit measUnit, boolean isManualMeasurement) {
        // Readings that arrive while one is being processed are dropped. checkNextStep clears the
        // flag after runNext; on completion it stays set, so later readings are ignored.
        if (isProcessingMeasurement) {
            return;
        }

        // A missing wrapper is reported with its context keys, and the reading is dropped before
        // the processing flag is set, so later readings are still accepted.
        if (drawingWrapper == null) {
            FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
            FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
            FirebaseCrashlytics.getInstance().setCustomKey("SETTING_OWNER_ID", settingsStorage.getOwnerId());
            FirebaseCrashlytics.getInstance().setCustomKey("DRAWING_WRAPPERS", MCaliperApplication.getDrawingWrappersAsString());
            FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null", clearDrawingWrapperStack));
            return;
        }

        // A reading is converted only when the driver names a unit that differs from the tool's
        // selected unit.
        if (measUnit != null && tool.getSelectedUnit() != null && measUnit != tool.getSelectedUnit()) {
            measurement = Conversion.convert(measurement, measUnit, tool.getSelectedUnit());
        }

        isProcessingMeasurement = true;

        MeasurementStep measurementStep = drawingWrapper.getCurrentStep(currentPartIdx, currentStepIndex);
        MeasurementUnit measurementUnit;
        // Visual control steps are checked against the visual control unit; other steps use the
        // drawing's unit for the step's type and unit.
        if (!measurementStep.isVisualControl()) {
            measurementUnit = measurementUnits.getByMeasurementType(measurementStep.getMeasurementUnitType(), measurementStep.getMeasurementUnit());
        } else {
            measurementUnit = MeasurementUnit.VISUAL_CONTROL;
        }

        Log.d(LOG_TAG, "onMeasurementTaken: " + measurement + " " + measurementUnit.getValue());
        // The reading is set on the step in memory first, and then persisted so that it survives a
        // restart.
        measurementStep.setActualMeasure(measurement, tool, isManualMeasurement);
        storeStep(measurement, measurementStep, isManualMeasurement);

        // Undo and the last-reading view are hidden while the result dialog is shown, and
        // runCurrent shows them again on the next step.
        view.showUndoButton(false);
        view.showLastMeasurementView(false);

        view.showActualMeasureInDialog(measurementStep.getActualMeasureText(context, tool.getSelectedUnit(measurementStep.getMeasurementUnitType())),
                measurementStep.isActualMeasureInRange(measurementUnit));

        checkVoicePrompt(measurementStep);

        // Waits the configured delay minus one second, floored at zero, and then a nested
        // one-second task runs checkNextStep. A setting of 3 gives 2000 ms plus 1000 ms; a setting
        // of 0 still waits 1000 ms.
        int delay = settingsStorage.getDelayAfterMeasurement().getSeconds() - 1;
        if (delay < 0) {
            delay = 0;
        }
        scheduleTask(() -> scheduleTask(this::checkNextStep, 1000), delay * 1000);
    }

    /**
     * Uses the shared storage; the overload below takes it as a parameter for the static
     * clearMeasurement.
     */
    private static void clearCurrentMeasurement(SettingsStorage settingsStorage) {
        clearCurrentMeasurement(currentMeasurementsStorage, settingsStorage);
    }

    private static void clearCurrentMeasurement(CurrentMeasurementsSqliteStorage currentMeasurementsStorage, SettingsStorage settingsStorage) {
        // Removes every stored record for the owner and the saved cursor info together, so that
        // init finds nothing to resume.
        currentMeasurementsStorage.deleteAll(settingsStorage.getOwnerId());
        settingsStorage.setCurrentMeasurementInfo(null);
    }

    private void storeStep(double measurement, MeasurementStep measurementStep, boolean isManualMeasurement) {
        // Bulk drawings keep one record per part, matched by its position in this list. A part
        // index beyond the list creates a new record, and any other index adds the reading to the
        // existing record.
        List<OfflineMeasurements> measurements = currentMeasurementsStorage.getAll(settingsStorage.getOwnerId());

        if (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk) {
            if (currentPartIdx >= measurements.size()) {
                addSavedMeasurement(measurementStep, measurement, isManualMeasurement);
            } else {
                OfflineMeasurements currentMeasurements = measurements.get(currentPartIdx);
                try {
                    currentMeasurementsStorage.add(currentMeasurements, measurementStep.getId(), measurement, measurementStep.getMeasurementUnitType(), tool.getId(), isManualMeasurement);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(LOG_TAG, "Error saving current measurements", e);
                }
            }
        } else {
            // Any other measurement type keeps a single record. Finding more than one is reported
            // and the reading is not persisted, but the cursor info below is still saved.
            if (measurements.size() > 1) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("More than one current measurement saved"));
            } else if (measurements.isEmpty()) {
                addSavedMeasurement(measurementStep, measurement, isManualMeasurement);
            } else {
                OfflineMeasurements currentMeasurements = measurements.get(0);
                try {
                    currentMeasurementsStorage.add(currentMeasurements, measurementStep.getId(), measurement, measurementStep.getMeasurementUnitType(), tool.getId(), isManualMeasurement);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(LOG_TAG, "Error saving current measurements", e);
                }
            }
        }

        // Saves the cursor of the position just measured, together with the lot data. On resume,
        // init restores it and runNext moves past it.
        CurrentMeasurementInfo currentMeasurement = new CurrentMeasurementInfo(currentPartIdx, currentStepIndex, drawingWrapper.getCurrentLotNumberId(),
                drawingWrapper.getSampleSize(), drawingWrapper.getMeasuredParts(), drawingWrapper.getBaseSerialNumber());
        for (int i = 0; i < drawingWrapper.getNumParts(); i++) {
            MeasurementPart part = drawingWrapper.getPart(i);
            // Null parts are skipped, so the saved number lists can be shorter than the part
            // count.
            if (part != null) {
                currentMeasurement.addPartNumber(part.getPartNumber());
                currentMeasurement.addSerialNumber(part.getSerialNumber());
            }
        }
        settingsStorage.setCurrentMeasurementInfo(currentMeasurement);
    }

    private void addSavedMeasurement(MeasurementStep measurementStep, double measurement, boolean isManualMeasurement) {
        HashMap<String, OfflineMeasurements.OfflineMeasurementInfo> dimensionIdActualMeasurementPairs = new HashMap<>();
        // Keyed by the step id as a string, which is the key initFromRunningMeasurement uses to
        // find the step again.
        dimensionIdActualMeasurementPairs.put(String.valueOf(measurementStep.getId()),
                new OfflineMeasurements.OfflineMeasurementInfo(measurement,
                        isManualMeasurement,
                        measurementStep.getMeasurementUnitType(),
                        tool.getId()));
        OfflineMeasurements offlineMeasurements = new OfflineMeasurements(Long.valueOf(settingsStorage.getOwnerId()), drawingWrapper.getDrawing().getId(), dimensionIdActualMeasurementPairs, measurementUnits, null, settingsStorage.getOwnerId(), settingsStorage.getUsername());
        // The custom fields are copied into the record, so that a resume can restore them from the
        // first record.
        if (drawingWrapper.getCustomFields() != null) {
            for (CustomField field : drawingWrapper.getCustomFields()) {
                offlineMeasurements.addCustomField(field);
            }
        }
        try {
            currentMeasurementsStorage.insert(offlineMeasurements, settingsStorage.getOwnerId());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, "Error saving current measurements", e);
        }
    }

    private void checkVoicePrompt(MeasurementStep storedStep) {
        if (settingsStorage.isVoiceOn()) {
            MeasurementUnit measurementUnit = measurementUnits.getByMeasurementType(storedStep.getMeasurementUnitType(), storedStep.getMeasurementUnit());
            int valid;
            // Readings in range or on the tolerance edge count as valid; any other result passes
            // -1 to the view.
            switch (storedStep.isActualMeasureInRange(measurementUnit)) {
                case IN_RANGE:
                case ON_TOLERANCE_ZONE_EDGE:
                    valid = R.string.voice_prompting_measurements_valid;
                    break;
                case OUT_OF_RANGE:
                    valid = R.string.voice_prompting_measurements_invalid;
                    break;
                default:
                    valid = -1;
            }
            view.voicePrompt(valid);
        }
    }

    /**
     * Cancelling first leaves only the newest task pending. The task runs on the UI thread through
     * the view.
     */
    private void scheduleTask(Runnable task, int delay) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                view.runOnUiThread(task);
            }
        }, delay);
    }

    private synchronized void checkNextStep() {
        view.hideActualMeasureInDialog();
        // if not remeasuring
        if (drawingWrapper.hasNextStep(currentPartIdx, currentStepIndex) && measuringAgainStepIndex == -1) {
            runNext();
            isProcessingMeasurement = false;
        } else {
            onMeasurementsCompleted();
        }
    }

    private void onMeasurementsCompleted() {
        // Detaches from the driver so that no more readings arrive while the next screen opens.
        if (caliperDriver != null) {
            caliperDriver.removeConnectionListener(this);
            caliperDriver.removeMeasurementTakenListener();
        }
        Bundle dimensionsBundle = new Bundle();
        dimensionsBundle.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
        if (dimensionsScreenState != -1) {
            dimensionsBundle.putInt("EXTRA_TAG_DIMENSIONS_SCREEN_STATE", dimensionsScreenState);
        }
        // Part drawings and single-step remeasures go to the dimensions screen for the current
        // part; other sessions go to the bulk measurements screen.
        if (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.part || measuringAgainStepIndex != -1) {
            dimensionsBundle.putInt("EXTRA_TAG_PART_INDEX", currentPartIdx);
            view.navigateTo(DimensionsActivity.class, dimensionsBundle, true);
        } else {
            view.navigateTo(BulkMeasurementsActivity.class, dimensionsBundle, true);
        }
    }

    private void run() {
        // A step index of -1 means nothing has run yet, so the session starts at part 0 step 0.
        if (currentStepIndex != -1) {
            runCurrent(currentPartIdx, currentStepIndex);
        } else {
            runFirstStep();
        }
    }

    private void runFirstStep() {
        runCurrent(0, 0);
    }

    private void runPrevious() {
        if (drawingWrapper != null) {
            int stepIndex = currentStepIndex, partIdx = currentPartIdx;
            // The reverse of runNext. On a bulk drawing with 3 parts, part 0 step 2 moves to part
            // 2 step 1, and part 1 step 2 moves to part 0 step 2. onUndoButtonClicked never calls
            // this at part 0 step 0.
            if (drawingWrapper.getDrawing().getMeasurementType() != MeasurementType.part) {
                partIdx--;
                if (partIdx < 0) {
                    partIdx = drawingWrapper.getNumParts() - 1;
                    stepIndex--;
                }
            } else {
                stepIndex--;
            }

            // stepHasChanged fires only when the step index changes, not when only the part moves.
            if (stepIndex != currentStepIndex) {
                view.stepHasChanged();
            }
            runCurrent(partIdx, stepIndex);
        }
    }

    private void goToPrev() {
        if (drawingWrapper != null) {
            // Moves the cursor fields without running anything, and never moves before part 0 step
            // 0. Part drawings change only the step index.
            if (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.part) {
                if (currentStepIndex > 0) {
                    currentStepIndex--;
                }
            } else {
                if (currentStepIndex > 0 || currentPartIdx > 0) {
                    currentPartIdx--;
                    if (currentPartIdx < 0) {
                        currentPartIdx = drawingWrapper.getNumParts() - 1;
                        currentStepIndex--;
                    }
                }
            }
        }
    }

    private void runNext() {
        if (drawingWrapper != null) {
            // Does not check bounds; checkNextStep consults hasNextStep before calling it. On a
            // bulk drawing with 3 parts, part 2 step 1 wraps to part 0 step 2.
            int stepIndex = currentStepIndex, partIdx = currentPartIdx;
            if (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.part) {
                stepIndex++;
            } else {
                partIdx++;
                if (partIdx >= drawingWrapper.getNumParts()) {
                    partIdx = 0;
                    stepIndex++;
                }
            }
            if (stepIndex != currentStepIndex) {
                view.stepHasChanged();
            }
            runCurrent(partIdx, stepIndex);
        }
    }


    private void runCurrent(int partIdx, int stepIndex) {
        // The cursor is updated even when the wrapper is null, so saved state still holds the
        // requested position.
        this.currentPartIdx = partIdx;
        this.currentStepIndex = stepIndex;

        if (drawingWrapper != null) {
            Log.d(LOG_TAG, "runStep: " + stepIndex + ", partIdx " + partIdx);

            if (measuringAgainStepIndex == -1) {
                // Only outside a remeasure: the last-reading view appears after the first
                // position, and undo is always offered.
                view.showLastMeasurementView(currentPartIdx > 0 || currentStepIndex > 0);
                view.showUndoButton(true);
            }

            showPartText();

            MeasurementStep currentStep = drawingWrapper.getCurrentStep(currentPartIdx, currentStepIndex);
            // A missing step is only given context keys here; nothing is shown and the driver is
            // left as it was.
            if (currentStep == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("currentStepIndex", currentStepIndex);
                FirebaseCrashlytics.getInstance().setCustomKey("currentPartIndex", currentPartIdx);
            }
            if (currentStep != null) {
                ICaliperDriver caliperDriver;
                Tool tool;
                boolean shouldReconnect = false;
                // For example, with visual control steps at indices 0 and 1, the starting visual
                // steps value is 2, so step 2 is flagged.
                boolean isFirstStep = currentStepIndex == startingVisualSteps;

                if (!currentStep.isVisualControl()) {
                    tool = MCaliperApplication.getSelectedTool(currentStep.getToolType());
                    caliperDriver = tool.getCaliperDriver(view.getActivity());
                    this.tool = tool;

                    // A Bluetooth tool that is not connected shows the connecting indicator, or
                    // the enable button when its Bluetooth is disabled.
                    if ((tool.getConnectivity() == Connectivity.bluetooth || tool.getConnectivity() == Connectivity.bluetooth_lanrelin) && !caliperDriver.isConnected()) {
                        if (!tool.isBluetoothDisabled()) {
                            view.showBluetoothConnectingIndicator(true);
                        } else {
                            view.showEnableBluetoothButton(true);
                        }
                    }
                    // A different driver means the tool changed, so the old driver is detached.
                    // Otherwise a reconnect is flagged only when remeasuring on a drawing with
                    // more than one tool.
                    shouldReconnect = this.caliperDriver != null && this.caliperDriver != caliperDriver;

                    if (shouldReconnect) {
                        this.caliperDriver.removeMeasurementTakenListener();
                        this.caliperDriver.removeConnectionListener(this);
                    } else {
                        shouldReconnect = measuringAgainStepIndex != -1 && drawingWrapper.getNumberOfTools() > 1;
                    }
                    // A resumed measurement skips the start screen, which sets up the devices, so the
                    // chosen device of each Bluetooth tool of the drawing is set up here, and the step
                    // it opens on is connected as on a first step.
                    if (resumed && this.caliperDriver == null && caliperDriver != null) {
                        for (MeasurementStep step : (ArrayList<MeasurementStep>) drawingWrapper.getMeasurementSteps()) {
                            Tool stepTool = step.isVisualControl() ? null : MCaliperApplication.getSelectedTool(step.getToolType());
                            if (stepTool != null && (stepTool.getConnectivity() == Connectivity.bluetooth || stepTool.getConnectivity() == Connectivity.bluetooth_lanrelin)) {
                                stepTool.getCaliperDriver(view.getActivity()).setupChosenBluetoothDevice(context, stepTool.getBluetoothDeviceAddress(), stepTool.getBluetoothDeviceName());
                            }
                        }
                        isFirstStep = true;
                    }

                    // The new driver is adopted after the old one is detached, and
                    // connectCurrentCaliper then uses it.
                    this.caliperDriver = caliperDriver;

                    // Connects when starting from the last step, or for a single tool at the first
                    // step after the visual control steps. Otherwise it connects only for a
                    // remeasure of a step other than that one, and no connection is made here in
                    // the remaining cases.
                    if ((!isSingleTool || currentStepIndex != startingVisualSteps) && !startingFromLastStep) {
                        // here connect only when remeasuring a step other than the first visual control step
                        if (measuringAgainStepIndex != -1 && measuringAgainStepIndex != startingVisualSteps) {
                            connectCurrentCaliper(tool);
                        }
                    } else {
                        connectCurrentCaliper(tool);
                    }
                } else {
                    // Visual steps use the visual control tool and leave the current driver and
                    // its listeners in place.
                    tool = Tool.VisualControlTool;
                    this.tool = tool;
                }

                // Shows the step and the tool. The first step after the starting visual control
                // steps is flagged, and so is the step a resumed measurement opens on.
                view.animateMeasurementStep(currentStep, !isSingleTool && MCaliperApplication.shouldReportFirstTool(), isFirstStep, shouldReconnect, tool);

                // do not reset the last measurement if doing a remeasure step
                if (measuringAgainStepIndex == -1) {
                    // The previous position's reading is shown, coloured by its range result and
                    // formatted in the unit the previous tool selects.
                    MeasurementStep prevStep = drawingWrapper.getPrevStep(currentPartIdx, currentStepIndex);
                    if (prevStep != null) {
                        Tool prevTool;
                        if (!prevStep.isVisualControl()) {
                            prevTool = MCaliperApplication.getSelectedTool(prevStep.getToolType());
                        } else {
                            prevTool = Tool.VisualControlTool;
                        }
                        int color;
                        // every time we run a new step, update the prev measurement if in range or out of range (visual control)
                        switch (prevStep.isActualMeasureInRange(prevTool.getSelectedUnit(prevStep.getMeasurementUnitType()))) {
                            case IN_RANGE:
                                color = dimensionInRangeColor;
                                break;
                            case OUT_OF_RANGE:
                                color = dimensionOutOfRangeColor;
                                break;
                            case ON_TOLERANCE_ZONE_EDGE:
                                color = dimensionExactToleranceColor;
                                break;
                            default:
                                // Any other range result passes -1 as the colour.
                                color = -1;
                        }
                        String prevMeasurement;
                        prevMeasurement = prevStep.getActualMeasureText(context, prevTool.getSelectedUnit(prevStep.getMeasurementUnitType()));
                        view.showPrevMeasurement(prevMeasurement, color);
                    }
                }
            }
        }
    }

    private void showPartText() {
        // With the lot API, the label is the current part's serial number. Otherwise a label is
        // shown only when there is more than one part.
        if (settingsStorage.useLotAPI()) {
            // for API lot numbers
            view.showPartText(drawingWrapper.getPart(currentPartIdx).getSerialNumber());
        } else if (drawingWrapper.getNumParts() > 1) {
            // for manually entered or auto incremented part numbers
            String partText = null;
            CustomField partField = drawingWrapper.getPartField();
            // Numbers count from the part field's value, or from 1 without a field. With
            // auto-increment from 100 at part index 2 of 5, the label gets 102, 3 and 5; without a
            // field it gets 3 and 5.
            int startingPartNum = partField != null ? partField.getIntValue() : 1;
            if (partField == null) {
                partText = MessageFormat.format(view.getActivity().getString(R.string.part_number), String.valueOf(startingPartNum + currentPartIdx), String.valueOf(drawingWrapper.getNumParts()));
            } else if (drawingWrapper != null && drawingWrapper.isPartNumAutoInc()) {
                partText = MessageFormat.format(view.getActivity().getString(R.string.part_number_long), String.valueOf(startingPartNum + currentPartIdx), String.valueOf(currentPartIdx + 1), String.valueOf(drawingWrapper.getNumParts()));
            } else if (drawingWrapper != null) {
                MeasurementPart part = drawingWrapper.getPart(currentPartIdx);
                int partNumber = part.getPartNumber();
                // A manual part number below 1 is treated as unset, and the field's starting
                // number is shown instead.
                partText = MessageFormat.format(view.getActivity().getString(R.string.part_number_long), String.valueOf(partNumber >= 1 ? partNumber : startingPartNum), String.valueOf(currentPartIdx + 1), String.valueOf(drawingWrapper.getNumParts()));
            }
            if (partText != null) {
                view.showPartText(partText);
            }
        }
    }

    @Override
    public boolean isKeyboardTool() {
        // Throws until runCurrent has run a step, since only runCurrent sets the tool.
        if (tool == null) {
            throw new IllegalStateException("The tool has not been set.");
        }

        return tool.getConnectivity() == Connectivity.keyboard;
    }

    public static DrawingWrapper getDrawingWrapper() {
        // Static access to the shared wrapper; it is null after the session has been terminated or
        // cleared.
        return drawingWrapper;
    }

    @Override
    public void connectCurrentCaliper(Tool tool) {
        // Needs a driver from runCurrent. Non-Bluetooth tools always register; Bluetooth tools
        // register only while their Bluetooth is enabled. Readings are requested in the tool's
        // selected unit.
        if (caliperDriver != null && (!tool.isBluetoothDisabled() ||
                (tool.getConnectivity() != Connectivity.bluetooth && tool.getConnectivity() != Connectivity.bluetooth_lanrelin))) {
            caliperDriver.addConnectionListener(this);
            caliperDriver.registerMeasurementTakenListener(context, tool.getSelectedUnit(), this);
        }
    }
}
