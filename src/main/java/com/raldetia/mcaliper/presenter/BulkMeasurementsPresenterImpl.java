/*
 * Drives a screen that lists the parts measured against one drawing and submits them to the
 * server, saves them offline, or discards them. The constructor resolves the drawing wrapper,
 * optionally restores an in-progress measurement from local storage, and builds the success and
 * fail listeners for submission. Submission runs on a background thread that sends one part at a
 * time and blocks on submitObj until a listener records that part's result on currentPartSending
 * and sets partResultReceived. Parts that were sent are removed from the list, and once it is
 * empty the measurement is cleared and the screen finishes. A discard sets drawingWrapper and
 * measurementParts to null, and the background thread checks for this before touching the view.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.os.Bundle;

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
import com.raldetia.mcaliper.view.BulkMeasurementsView;
import com.raldetia.mcaliper.view.activity.DimensionsActivity;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BulkMeasurementsPresenterImpl implements BulkMeasurementsPresenter {
    private static final String LOG_TAG = BulkMeasurementsPresenterImpl.class.getSimpleName();

    private BulkMeasurementsView view;
    private RaldeTiaApiCommunicator apiCommunicator;
    private CurrentMeasurementsSqliteStorage currentMeasurementsStorage;
    private SettingsStorage settingsStorage;
    private OfflineMeasurementsStorage offlineMeasurementsStorage;
    private DrawingWrapper drawingWrapper;
    /**
     * True only while the submit thread runs; it blocks navigation to re-measure and decides which
     * dialog the back button shows.
     */
    private boolean isSendingDimensions;
    private ArrayList<MeasurementPart> measurementParts;
    /**
     * Monitor shared by the submit thread and the listener callbacks; together with
     * partResultReceived it forms a one-request-at-a-time handshake.
     */
    private Object submitObj = new Object();
    /**
     * Set under submitObj by the callbacks once the result of the current part is known.
     */
    private boolean partResultReceived;
    private HttpAsyncTaskSuccessListener successListener;
    private GenericFailListener submitFailListener;
    /**
     * Part whose request is in flight; the listeners write their result onto it, so only one part
     * may be outstanding at once.
     */
    private MeasurementPart currentPartSending;

    public BulkMeasurementsPresenterImpl(BulkMeasurementsView view, final Context context, Bundle intentBundle, Bundle savedInstanceState) {
        this.view = view;
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();

        drawingWrapper = DrawingMeasurementPresenterImpl.getDrawingWrapper();

        // Only the presence of the key matters, not its value.
        boolean restartMeasurement = intentBundle.containsKey("RESTART_MEASUREMENT");

        // The static wrapper is reused only if it belongs to the drawing id in the intent;
        // otherwise the mismatch is logged and the wrapper is reloaded by id. For example, a
        // static wrapper with id 5 and an extra of 7 logs both ids and loads drawing 7. A missing
        // extra reads as 0.
        if (drawingWrapper == null || drawingWrapper.getDrawing().getId() != intentBundle.getLong("EXTRA_TAG_DRAWING_ID")) {
            if (drawingWrapper == null) {
                FirebaseCrashlytics.getInstance().log("BulkMeasurementsPresenterImpl created with drawingWrapper=null");
            } else {
                FirebaseCrashlytics.getInstance().log("BulkMeasurementsPresenterImpl created with drawingWrapper.id=" + drawingWrapper.getDrawing().getId()
                    + " but there is a different id in EXTRA_TAG_DRAWING_ID: " + intentBundle.getLong("EXTRA_TAG_DRAWING_ID"));
            }
            drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, intentBundle.getLong("EXTRA_TAG_DRAWING_ID"));
        }

        apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(context);

        offlineMeasurementsStorage = new StorageFactoryImpl().getOfflineMeasurementsStorage(context);
        currentMeasurementsStorage = new StorageFactoryImpl().getCurrentMeasurementsStorage(context);

        // Stored measurements are restored only when a restart was requested and the owner has at
        // least one stored entry.
        List<OfflineMeasurements> measurementsInProgress = currentMeasurementsStorage.getAll(settingsStorage.getOwnerId());
        if (restartMeasurement && !measurementsInProgress.isEmpty()) {
            initFromRunningMeasurement(measurementsInProgress);
        }

        MeasurementUnits measurementUnits = drawingWrapper.getMeasurementUnits();
        // The submit thread later removes sent parts from this same list.
        measurementParts = drawingWrapper.getMeasurementParts();
        view.setMeasurementsAdapter(measurementParts, measurementUnits);

        // On a generic failure the runnable marks the part unsent, then sets the flag and wakes
        // the waiting submit thread.
        submitFailListener = new GenericFailListener(LOG_TAG, view, new Runnable() {
            @Override
            public void run() {
                currentPartSending.setWasSent(false);
                synchronized (submitObj) {
                    partResultReceived = true;
                    submitObj.notify();
                }
            }
        }) {
            @Override
            public void onNoConnection(boolean checkForInternet) {
                // Marks the part unsent and flags the missing connection, which makes the submit
                // loop stop; the base handling runs only while the measurement has not been
                // discarded.
                currentPartSending.setWasSent(false);
                currentPartSending.setErrNoConnection(true);
                if (drawingWrapper != null) {
                    super.onNoConnection(checkForInternet);
                }
            }
        };
        submitFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                // A retry reruns the whole submission, starting a new thread over whatever parts
                // are still in measurementParts.
                onSubmitDimensionsConfirmed();
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        submitFailListener.setParameterErrorListener(new GenericFailListener.ParameterErrorListener() {
            @Override
            public boolean onParameterError(ParameterError parameterError, int errorMsgId) {
                // The error is stored on the part so that showErrors can report it later; true is
                // returned even after a discard.
                if (drawingWrapper != null) {
                    currentPartSending.setParameterError(parameterError);
                    currentPartSending.setErrorMsgId(errorMsgId);
                }
                return true;
            }
        });

        successListener = new HttpAsyncTaskSuccessListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                // The part is marked before the flag is set, so the woken thread always reads the
                // final wasSent value.
                currentPartSending.setWasSent(true);
                synchronized (submitObj) {
                    partResultReceived = true;
                    submitObj.notify();
                }
            }
        };
    }

    /**
     * Restores custom fields, lot data, part and serial numbers, and recorded step values from
     * stored measurements. More than one stored entry for a non-bulk drawing is only reported, and
     * nothing is restored. Without saved CurrentMeasurementInfo, only the custom fields are
     * restored.
     */
    private void initFromRunningMeasurement(List<OfflineMeasurements> measurementsInProgress) {
        // custom fields are taken from the first stored measurement
        if (measurementsInProgress.size() > 1 && drawingWrapper.getDrawing().getMeasurementType() != MeasurementType.bulk) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("More than one current measurement saved"));
        } else {
            // Custom fields come from the first stored entry, with their names refreshed from the
            // application's current fields.
            drawingWrapper.setCustomFields(updateSavedCustomFieldsNames(measurementsInProgress.get(0).getCustomFields(), MCaliperApplication.getCustomFields()));
            CurrentMeasurementInfo currentMeasurementInfo = settingsStorage.getCurrentMeasurementInfo();
            if(currentMeasurementInfo != null) {
                // The part count equals the number of saved part numbers, and the steps are
                // rebuilt for that count.
                drawingWrapper.setNumParts(currentMeasurementInfo.getPartNumbers().size());
                drawingWrapper.initMeasurementSteps();

                // load in part numbers first
                drawingWrapper.setCurrentLotNumber(currentMeasurementInfo.getCurrentLotNumberId(), currentMeasurementInfo.getSampleSize(),
                        currentMeasurementInfo.getNumMeasured(), currentMeasurementInfo.getBaseSerialNumber());
                List<Integer> partNumbers = currentMeasurementInfo.getPartNumbers();
                // A non-empty part number list shorter than the stored entries aborts after the
                // lot number is set; for example, 2 part numbers with 3 stored entries are
                // reported and no step values are loaded.
                if (partNumbers.size() > 0 && partNumbers.size() < measurementsInProgress.size()) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("partNumbers.size()!=measurementsInProgress.size()"));
                    return;
                }
                List<String> serialNumbers = currentMeasurementInfo.getSerialNumbers();
                for (int i = 0; i < drawingWrapper.getNumParts(); ++i) {
                    MeasurementPart part = drawingWrapper.getPart(i);
                    if (i < partNumbers.size()) {
                        part.setPartNumber(partNumbers.get(i));
                    }
                    // Serial numbers may be absent or shorter than the part list; the missing ones
                    // are simply not set.
                    if (serialNumbers != null && i < serialNumbers.size()) {
                        part.setSerialNumber(serialNumbers.get(i));
                    }
                }

                // process measurements for each part
                for (int i = 0; i < measurementsInProgress.size(); ++i) {
                    OfflineMeasurements offlineMeasurements = measurementsInProgress.get(i);
                    MeasurementPart part = drawingWrapper.getPart(i);
                    if (i < partNumbers.size()) {
                        part.setPartNumber(partNumbers.get(i));
                    }
                    Iterator<String> iter = offlineMeasurements.getDimensionIdActualMeasurementPairs().keySet().iterator();
                    while (iter.hasNext()) {
                        String stepId = iter.next();
                        OfflineMeasurements.OfflineMeasurementInfo offlineMeasurementInfo = offlineMeasurements.getDimensionIdActualMeasurementPairs().get(stepId);
                        MeasurementStep step = part.findStep(stepId);
                        if (step != null) {
                            Tool foundTool = MCaliperApplication.getSelectedTool(offlineMeasurementInfo.getToolId());
                            step.setActualMeasure(offlineMeasurementInfo.getMeasurement(), foundTool, offlineMeasurementInfo.isManual());
                        }
                    }
                }
            }
        }
    }

    /**
     * For each saved field, copies the name of the first current field with the same id; saved
     * fields with no match keep their old name. The list is changed in place and returned.
     */
    private ArrayList<CustomField> updateSavedCustomFieldsNames(ArrayList<CustomField> fieldsToUpdate, ArrayList<CustomField> fieldsWithCurrentNames) {
        for(CustomField oldVersion:fieldsToUpdate){
            for(CustomField newVersion:fieldsWithCurrentNames){
                if(oldVersion.getId() == newVersion.getId()){
                    oldVersion.setName(newVersion.getName());
                    break;
                }
            }
        }
        return fieldsToUpdate;
    }

    @Override
    public void showErrors() {
        // Builds one message with a line per part that has a parameter error, each prefixed with
        // its part number. Error codes other than the ones handled below leave only that prefix.
        // Nothing is shown when no part has an error.
        StringBuffer error = new StringBuffer();

        for (MeasurementPart part : measurementParts) {
            ParameterError parameterError = part.getParameterError();
            if (parameterError != null) {
                if (error.length() > 0) {
                    error.append("\n");
                }
                error.append("Part " + part.getPartNumber() + " error: ");
                // The constant comes first, so a null parameter simply fails the test.
                if ("drawingId".equals(parameterError.getParameter())
                        && parameterError.getErrorCode() == ErrorCode.NoResultFound) {
                    error.append(view.getString(R.string.drawing_id_not_found));
                } else if (parameterError.getErrorCode() == ErrorCode.InvalidMeasurementStep
                        || parameterError.getErrorCode() == ErrorCode.StepIdNotFound) {
                    // For step errors the parameter holds the step id; the label decides the
                    // format, so step 3 labelled A formats with "3" and "A", and an unlabelled
                    // step 3 uses the no-label text.
                    String actualDimensionId = parameterError.getParameter();
                    MeasurementStep step = drawingWrapper.findStep(actualDimensionId);
                    if (step != null) {
                        if (!Is.empty(step.getLabel())) {
                            error.append(MessageFormat.format(view.getString(R.string.measurement_step_not_found),
                                    String.valueOf(step.getStepNum()), step.getLabel()));
                        } else {
                            error.append(MessageFormat.format(view.getString(R.string.measurement_step_not_found_no_label),
                                    String.valueOf(step.getStepNum())));
                        }
                    } else {
                        error.append(view.getString(R.string.measurement_step_not_found_generic));
                    }
                }
            }
        }
        if (error.length() > 0) {
            // The second argument, 10, is passed to the view as the snackbar duration.
            view.showMessageSnackbar(error.toString(), 10);
        }
    }


    @Override
    public void onSaveDimensionsOffline() {
        // Stores each part as one OfflineMeasurements keyed by step id and stops at the first
        // failed insert. An empty part list leaves result false, so the failure message is shown.
        boolean result = false;
        for (MeasurementPart part : measurementParts) {
            HashMap<String, OfflineMeasurements.OfflineMeasurementInfo> dimensionIdActualMeasurementPairs = new HashMap<>();
            for (MeasurementStep step : part.getSteps()) {
                // Stays null when the step has no tool.
                Long toolId = null;
                if (step.getTool() != null) {
                    toolId = step.getTool().getId();
                }
                OfflineMeasurements.OfflineMeasurementInfo offlineMeasurementInfo =
                        new OfflineMeasurements.OfflineMeasurementInfo(step.getActualMeasure(),
                                step.isManualEntry(), step.getMeasurementUnitType(), toolId);
                dimensionIdActualMeasurementPairs.put(step.getId(), offlineMeasurementInfo);
            }
            OfflineMeasurements offlineMeasurements = new OfflineMeasurements(settingsStorage.getOwnerId(),
                    drawingWrapper.getDrawing().getId(),
                    dimensionIdActualMeasurementPairs, drawingWrapper.getMeasurementUnits(), part.getComments(),
                    settingsStorage.getUserId(), settingsStorage.getName()
            );

            if (drawingWrapper.getCustomFields() != null) {
                for (CustomField customField : drawingWrapper.getCustomFields()) {
                    // The part-number field gets a copy holding this part's number, and a field
                    // named SerialNumber gets a copy holding its serial number. All other fields
                    // are added as the shared instance.
                    if (customField.equals(drawingWrapper.getPartField())) {
                        CustomField partNumberCustomField = new CustomField(customField);
                        partNumberCustomField.setValue(String.valueOf(part.getPartNumber()));
                        offlineMeasurements.addCustomField(partNumberCustomField);
                    } else if (customField.getName().equals("SerialNumber")) {
                        CustomField serialNumberCustomField = new CustomField(customField);
                        serialNumberCustomField.setValue(part.getSerialNumber());
                        offlineMeasurements.addCustomField(serialNumberCustomField);
                    } else {
                        offlineMeasurements.addCustomField(customField);
                    }
                }
            }
            result = offlineMeasurementsStorage.insert(offlineMeasurements, settingsStorage.getOwnerId());
            if (!result) {
                break;
            }
        }

        // Offline mode is turned on whether or not the inserts succeeded.
        settingsStorage.setOfflineMode(true);

        if (result) {
            // The in-progress measurement is cleared and the screen closed only when every insert
            // succeeded.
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
    public void onViewMeasurementButtonClicked(MeasurementPart part) {
        if (isSendingDimensions) {
            view.showMessage(R.string.info_cannot_measure_again_while_sending);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
        // Passes the part's position in the current list, which shrinks as parts are sent.
        bundle.putInt("EXTRA_TAG_PART_INDEX", measurementParts.indexOf(part));
        view.navigateTo(DimensionsActivity.class, bundle);
    }

    /**
     * Returns to the drawing measurement at its last step; this is refused while parts are being
     * sent.
     */
    public void onStepBackButtonClicked() {
        if (isSendingDimensions) {
            view.showMessage(R.string.info_cannot_measure_again_while_sending);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
        bundle.putBoolean("EXTRA_TAG_GO_TO_LAST_STEP", true);
        view.navigateTo(DrawingMeasurementActivity.class, bundle);
    }

    @Override
    public void onUndoButtonClicked() {
        onStepBackButtonClicked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onSubmitDimensionsButtonClicked() {
        view.showSubmitDimensionsConfirmDialog();
    }

    @Override
    public void onSubmitDimensionsConfirmed() {
        // Each call starts a new thread, and the view methods in it are called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                isSendingDimensions = true;
                view.showErrorsButton(false);
                view.showLoadingIndicator(true);
                view.enableSubmitDimensionsButton(false);

                ArrayList<MeasurementPart> partsNotSent = new ArrayList<MeasurementPart>();
                ArrayList<MeasurementPart> partsSuccessfullySent = new ArrayList<MeasurementPart>();
                boolean messageShown = false;
                // Truncates to whole seconds; for example, 1234567 ms becomes 1234000 ms.
                Date measurementDate = new Date(new Date().getTime() / 1000 * 1000); // round to whole second
                for (MeasurementPart part : measurementParts) {
                    try {
                        currentPartSending = part;
                        part.clearSendingResult();

                        ArrayList<CustomField> customFieldsList = new ArrayList<>();
                        if (drawingWrapper.getCustomFields() != null) {
                            for (CustomField customField : drawingWrapper.getCustomFields()) {
                                if (drawingWrapper.getPartField() != null && customField.getId() == drawingWrapper.getPartField().getId()) {
                                    CustomField partNumberCustomField = new CustomField(customField);
                                    partNumberCustomField.setValue(String.valueOf(part.getPartNumber()));
                                    customFieldsList.add(partNumberCustomField);
                                } else if (customField.getName().equals("SerialNumber")) {
                                    CustomField serialNumberCustomField = new CustomField(customField);
                                    serialNumberCustomField.setValue(part.getSerialNumber());
                                    customFieldsList.add(serialNumberCustomField);
                                } else {
                                    customFieldsList.add(customField);
                                }
                            }
                        }
                        part.setMeasurementDate(measurementDate);
                        // Each part is dated 2 seconds after the previous one, so three parts get
                        // t, t+2s and t+4s.
                        measurementDate = new Date(measurementDate.getTime() + 2000); // the next part gets a later date
                        // Custom field support is decided from the stored server version.
                        boolean isCustomFieldsSupported = settingsStorage.serverVersionGreaterThanOrEqual("2.8.0");
                        // The flag is reset before the request is issued, so a result for this
                        // part cannot be lost.
                        synchronized (submitObj) {
                            partResultReceived = false;
                        }
                        apiCommunicator.submitDimensions(successListener, submitFailListener, null, drawingWrapper.getDrawing().getId(),
                                part, drawingWrapper.getMeasurementUnits(), customFieldsList, isCustomFieldsSupported, settingsStorage.getAccessToken());
                        synchronized (submitObj) {
                            try {
                                // The loop re-checks the flag, so a result that arrived before
                                // this point skips the wait, and a spurious wakeup waits again. An
                                // exception ends the wait early, and the part is then judged by
                                // its current wasSent value.
                                while (!partResultReceived) {
                                    submitObj.wait();
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        // A sent part is kept for removal and any other failure leaves the part in
                        // the list. A missing connection shows the save-or-discard dialog and
                        // stops the loop, leaving later parts untried.
                        if (part.getWasSent()) {
                            partsSuccessfullySent.add(part);
                        } else if (!part.isErrNoConnection()) {
                            partsNotSent.add(part);
                        } else {
                            // without a connection the remaining parts are not sent
                            messageShown = true;
                            view.showSaveOrDiscardMeasurementsDialog();
                            break;
                        }
                    } catch (Exception e) {
                        // An exception for one part is printed and the loop moves on to the next
                        // part.
                        e.printStackTrace();
                    }
                }

                // remove from the list the parts that were successfully sent
                ArrayList<MeasurementPart> remainingParts = measurementParts;
                // The list is null when a discard ran during sending.
                if (remainingParts != null) {
                    remainingParts.removeAll(partsSuccessfullySent);
                }
                isSendingDimensions = false;

                // A null wrapper means onDiscardConfirmed ran, so the view is not touched.
                if (drawingWrapper == null) {
                    // the measurement was discarded while sending
                    return;
                }

                // no dialog was shown while sending
                if (!messageShown) {
                    view.showLoadingIndicator(false);
                    // With 3 parts all sent, the list is empty and the measurement is cleared;
                    // with 1 of 3 failing, that part remains and the submit and errors buttons are
                    // enabled again.
                    if (measurementParts.isEmpty()) {
                        //sent all parts successfully
                        view.showMessage(R.string.info_operation_success);
                        DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
                        view.finish();
                    } else {
                        view.enableSubmitDimensionsButton(true);
                        view.showErrorsButton(true);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // The dialog chosen depends on whether the submit thread is running.
        if (!isSendingDimensions) {
            view.showConfirmDiscardDialog();
        } else {
            view.showConfirmDiscardWhileSendingDialog();
        }
    }

    @Override
    public void onDiscardConfirmed() {
        // Only the first confirmation acts. Nulling the list and the wrapper tells a running
        // submit thread to skip its result handling.
        if (drawingWrapper != null) {
            measurementParts = null;
            DrawingMeasurementPresenterImpl.clearMeasurement(currentMeasurementsStorage, drawingWrapper, settingsStorage);
            drawingWrapper = null;
            view.callSuperOnBackPressed();
        }
    }
}
