/*
 * Lists the owner's offline records and drives their upload and deletion. One list object is
 * shared by the adapter, getChosen, both actions and openPreview, and refresh redraws the screen
 * after every change to it. Each upload is an Upload object that joins the uploads set while its
 * request runs and sets the record's status. On success or failure it leaves the set and calls
 * refresh, which keeps the loading indicator up while the set is not empty. openPreview instead
 * loads one record's readings into a drawing wrapper before it navigates.
 */
package com.raldetia.mcaliper.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.presenter.DrawingMeasurementPresenterImpl;
import com.raldetia.mcaliper.storage.OfflineMeasurementsStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.view.ShowMessageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in owner's measurements saved offline, newest first, with their send status. The
 * checked ones can be uploaded or deleted, and any one can be opened in DimensionsActivity as a
 * preview.
 */
public class OfflineMeasurementsActivity extends BaseActivity implements ShowMessageView {

    /**
     * Tag given to each Upload's fail listener.
     */
    private static final String LOG_TAG = "OfflineMeasurementsActivity";

    private OfflineMeasurementsStorage offlineMeasurementsStorage;
    private RaldeTiaApiCommunicator apiCommunicator;
    /**
     * Loaded once in onCreate and then changed only in place: deletions remove entries, and
     * uploads change their status and checked flag. The adapter reads this same list, so its
     * positions follow these changes once refresh runs.
     */
    private List<OfflineMeasurements> measurements;
    private OfflineMeasurementsAdapter adapter;
    /**
     * Shown only while the list holds no records; refresh sets it.
     */
    private View emptyView;
    /**
     * Visible while at least one upload is in flight; refresh sets it.
     */
    private View loadingIndicator;

    /**
     * Uploads in flight. The communicator holds its listeners only weakly, so they are kept here.
     */
    private final Set<Upload> uploads = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class leaves this null when it sends the user to login instead.
        if (perOwnerSettingsStorage == null) {
            return;
        }

        setContentView(R.layout.activity_offline_measurements);

        Toolbar toolbar = findViewById(R.id.offline_measurements_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.offline_measurements_title);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Storage and communicator are created before the list and the buttons, since refresh,
        // upload and delete all use them.
        offlineMeasurementsStorage = new StorageFactoryImpl().getOfflineMeasurementsStorage(this);
        apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(getApplicationContext());
        // The storage returns the records newest first.
        measurements = offlineMeasurementsStorage.getAll(settingsStorage.getOwnerId());

        RecyclerView recyclerView = findViewById(R.id.offline_measurements_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads measurements directly, so the list has to be loaded above before the
        // first bind.
        adapter = new OfflineMeasurementsAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.offline_measurements_empty);
        loadingIndicator = findViewById(R.id.offline_measurements_loading_indicator);

        findViewById(R.id.offline_measurements_upload_button).setOnClickListener(v -> onUploadClicked());
        findViewById(R.id.offline_measurements_delete_button).setOnClickListener(v -> onDeleteClicked());

        // The first refresh shows the empty view when there are no records and hides the
        // indicator, since no upload has started yet.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checked records that are neither sending nor sent.
     */
    private List<OfflineMeasurements> getChosen() {
        List<OfflineMeasurements> chosen = new ArrayList<>();
        for (OfflineMeasurements measurement : measurements) {
            // Records already SENDING or SENT are skipped. So a second tap while an upload runs
            // does not send the same record twice, and a sent record still on screen is neither
            // uploaded nor deleted again.
            if (measurement.isChecked()
                    && measurement.getSendStatus() != OfflineMeasurements.SendStatus.SENDING
                    && measurement.getSendStatus() != OfflineMeasurements.SendStatus.SENT) {
                chosen.add(measurement);
            }
        }
        return chosen;
    }

    /**
     * In offline mode the user is first asked to switch it off; Yes does so and uploads.
     */
    private void onUploadClicked() {
        final List<OfflineMeasurements> chosen = getChosen();
        // A choice made only of sending or sent records counts as empty too and just shows a
        // toast.
        if (chosen.isEmpty()) {
            showMessage(R.string.offline_measurements_none_selected);
            return;
        }

        // The chosen list is fixed before the dialog, so boxes checked or unchecked while it is
        // open do not change what is uploaded.
        if (settingsStorage.isOfflineMode()) {
            new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.upload_offline_measurements_in_offline_mode)
                    .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                        // Offline mode is switched off before the uploads start; No leaves both
                        // the mode and the records as they were.
                        settingsStorage.setOfflineMode(false);
                        upload(chosen);
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .show();
        } else {
            upload(chosen);
        }
    }

    private void upload(List<OfflineMeasurements> chosen) {
        for (OfflineMeasurements measurement : chosen) {
            // Each record gets its own Upload and status. start catches errors from the submit
            // call, so one record's failure does not stop the loop for the others.
            new Upload(measurement).start();
        }
    }

    private void onDeleteClicked() {
        final List<OfflineMeasurements> chosen = getChosen();
        if (chosen.isEmpty()) {
            showMessage(R.string.offline_measurements_none_selected);
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.question_delete_offline_measurements)
                .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                    for (OfflineMeasurements measurement : chosen) {
                        // Only records whose storage delete succeeds leave the list; a record
                        // whose delete fails stays visible and checked.
                        if (offlineMeasurementsStorage.delete(measurement.getLocallySavedId())) {
                            measurements.remove(measurement);
                        }
                    }
                    // A single refresh after the loop redraws all rows once and shows the empty
                    // view if every record was removed.
                    refresh();
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    /**
     * Fills part 0 of the drawing's wrapper with the record's readings and opens it in
     * DimensionsActivity; the units extra makes that screen a preview.
     */
    private void openPreview(OfflineMeasurements measurement) {
        // The same wrapper DimensionsPresenterImpl will pick: the measurement presenter's one when
        // it is for this drawing, otherwise the application's.
        DrawingWrapper drawingWrapper = DrawingMeasurementPresenterImpl.getDrawingWrapper();
        // The presenter's wrapper is used only when it belongs to this record's drawing. For
        // example, a wrapper for drawing 7 and a record for drawing 9 fall back to the
        // application's lookup, as does a null wrapper.
        if (drawingWrapper == null || drawingWrapper.getDrawing().getId() != measurement.getDrawingId()) {
            drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, measurement.getDrawingId());
        }
        // When neither source knows the drawing, the preview ends with a message.
        if (drawingWrapper == null) {
            showMessage(R.string.offline_measurements_drawing_not_found);
            return;
        }

        // Both calls run before getPart(0), so the readings go into the part that exists after the
        // reset.
        drawingWrapper.setNumParts(0);
        drawingWrapper.initMeasurementSteps();
        MeasurementPart part = drawingWrapper.getPart(0);
        part.setComments(measurement.getComments());

        Map<String, OfflineMeasurements.OfflineMeasurementInfo> readings = measurement.getDimensionIdActualMeasurementPairs();
        for (Map.Entry<String, OfflineMeasurements.OfflineMeasurementInfo> reading : readings.entrySet()) {
            // Readings whose dimension id has no step in this part are skipped, so such a record
            // still opens, just with fewer readings filled.
            MeasurementStep step = part.findStep(reading.getKey());
            if (step != null) {
                OfflineMeasurements.OfflineMeasurementInfo info = reading.getValue();
                // A reading without a tool id is set with a null tool.
                Tool tool = info.getToolId() != null ? MCaliperApplication.getSelectedTool(info.getToolId()) : null;
                step.setActualMeasure(info.getMeasurement(), tool, info.isManual());
            }
        }

        Bundle extras = new Bundle();
        extras.putLong("EXTRA_TAG_DRAWING_ID", measurement.getDrawingId());
        // The units travel as the text of their toString.
        extras.putString("EXTRA_TAG_MEASUREMENT_UNITS", measurement.getMeasurementUnits().toString());
        new ActivityNavigator(this, DimensionsActivity.class)
                .putExtras(extras)
                .setFinish(false)
                .navigate();
    }

    private void refresh() {
        // notifyDataSetChanged rebinds every row, which covers removals and status changes with
        // one call.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(measurements.isEmpty() ? View.VISIBLE : View.GONE);
        // For example, two uploads in flight keep the indicator up until both have succeeded or
        // failed.
        loadingIndicator.setVisibility(uploads.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String getDrawingName(OfflineMeasurements measurement) {
        // The name is looked up anew on each bind.
        DrawingWrapper drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, measurement.getDrawingId());
        if (drawingWrapper != null) {
            return drawingWrapper.getDrawing().getName();
        }
        // A drawing the application cannot find is shown by its id through a format string.
        return getString(R.string.offline_measurements_drawing_id, measurement.getDrawingId());
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(int resourceId) {
        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }

    /**
     * One record's upload through the offline form of submitDimensions. Success deletes the
     * record from the storage and marks it SENT; failure marks it FAILED and keeps it.
     */
    private class Upload implements HttpAsyncTaskSuccessListener<Void>, RetryOperation {
        private final OfflineMeasurements measurement;
        private final GenericFailListener failListener;

        Upload(OfflineMeasurements measurement) {
            this.measurement = measurement;
            // onFailed is bound to this Upload, so a failure marks this record and no other.
            failListener = new GenericFailListener(LOG_TAG, OfflineMeasurementsActivity.this, this::onFailed);
            // After a 401 the user is signed in again and the upload is retried.
            failListener.setRetryOperation(this);
        }

        void start() {
            // Joined before the request so refresh shows the indicator. A retry adds the same
            // object again, which the set ignores.
            uploads.add(this);
            // SENDING also keeps getChosen from picking this record while its request runs.
            measurement.changeSendStatus(OfflineMeasurements.SendStatus.SENDING);
            refresh();
            try {
                // Manual-entry flags are only sent to servers at version 2.8.0 or newer.
                apiCommunicator.submitDimensions(this, failListener, null, measurement,
                        settingsStorage.serverVersionGreaterThanOrEqual("2.8.0"), settingsStorage.getAccessToken());
            } catch (Exception e) {
                // An exception thrown while sending goes to the same fail listener that handles
                // request failures.
                failListener.onUnknownException(e);
            }
        }

        @Override
        public void onSuccess(Void result) {
            // Leaving the set before refresh lets the indicator hide once the last upload ends.
            uploads.remove(this);
            // The record leaves the storage but stays in the list, shown as SENT and unchecked, so
            // getChosen skips it from now on.
            offlineMeasurementsStorage.delete(measurement.getLocallySavedId());
            measurement.changeSendStatus(OfflineMeasurements.SendStatus.SENT);
            measurement.setChecked(false);
            refresh();
        }

        private void onFailed() {
            uploads.remove(this);
            // A FAILED record stays in storage and in the list, and getChosen accepts it again for
            // a new upload or a delete.
            measurement.changeSendStatus(OfflineMeasurements.SendStatus.FAILED);
            refresh();
        }

        @Override
        public void retry() {
            // start runs again with the same record and listeners and reads the access token anew,
            // so the token from signing in again is sent.
            start();
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    }

    private class OfflineMeasurementsAdapter extends RecyclerView.Adapter<OfflineMeasurementsAdapter.RowHolder> {

        class RowHolder extends RecyclerView.ViewHolder {
            final CheckBox checkBox;
            final TextView drawingName;
            final TextView savedOn;
            final TextView status;
            final View previewButton;

            RowHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.offline_measurement_checkbox);
                drawingName = itemView.findViewById(R.id.offline_measurement_drawing_name);
                savedOn = itemView.findViewById(R.id.offline_measurement_saved_on);
                status = itemView.findViewById(R.id.offline_measurement_status);
                previewButton = itemView.findViewById(R.id.offline_measurement_preview_button);
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_offline_measurement, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Rows index straight into measurements, so each row shows whatever record holds that
            // position after the last refresh.
            final OfflineMeasurements measurement = measurements.get(position);

            holder.drawingName.setText(getDrawingName(measurement));
            // The save time is formatted for the device locale, with a medium date and a short
            // time, followed by the saving user's name.
            holder.savedOn.setText(getString(R.string.offline_measurement_saved_on,
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(measurement.getLocallySavedOn()),
                    measurement.getUserName()));
            holder.status.setText(measurement.getSendStatus().getStringResId());

            // The old listener is removed first, so setting the recycled row's state does not
            // change another record.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(measurement.isChecked());
            // The new listener writes into this row's record, so ticking a box changes what
            // getChosen returns.
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> measurement.setChecked(isChecked));
            // Tapping anywhere on the row toggles the box, which fires the listener set above.
            holder.itemView.setOnClickListener(v -> holder.checkBox.toggle());
            // The preview opens for this row's record, whatever its send status.
            holder.previewButton.setOnClickListener(v -> openPreview(measurement));
        }

        @Override
        public int getItemCount() {
            return measurements.size();
        }
    }
}
