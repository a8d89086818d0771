/*
 * Shows measured parts in a scrolling list under a header row and passes every user action to a
 * presenter. The presenter calls the view methods back to show dialogs, toasts, a snackbar, the
 * loading indicator and button states. Methods that post their work with runOnUiThread can be
 * called from any thread. Every dialog reuses one inflated dialogView, which is attached to
 * rootView through MCaliperApplication.setDialog. A back press first closes that dialog, and only
 * reaches the presenter when no dialog is attached. The presenter is built last in onCreate, and
 * the click listeners read the field only when a click happens.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.presenter.BulkMeasurementsPresenter;
import com.raldetia.mcaliper.presenter.BulkMeasurementsPresenterImpl;
import com.raldetia.mcaliper.presenter.CommentsOwner;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.BulkMeasurementsView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BulkMeasurementsActivity extends BaseActivity implements BulkMeasurementsView {

    /**
     * Assigned at the end of onCreate; if the presenter constructor throws, it stays null and the
     * activity finishes.
     */
    private BulkMeasurementsPresenter presenter;

    private RecyclerView recyclerView;
    private View loadingIndicator;
    private View submitDimensionsButton;
    private View undoButton;
    private View errorsButton;
    /**
     * The snackbar now on screen, kept so that a new message can dismiss the old one; it is reset
     * to null when its OK action is pressed.
     */
    private Snackbar currentSnackbar;
    private ViewGroup rootView;
    /**
     * One dialog layout shared by all dialogs; while it has a parent, a dialog is on screen (see
     * onBackPressed).
     */
    private View dialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // perOwnerSettingsStorage comes from BaseActivity; when it is null, onCreate stops here,
        // so no layout is set, no view fields are filled and no presenter is created.
        if (perOwnerSettingsStorage == null) {

            return;

        }

        setContentView(R.layout.activity_bulk_measurements);

        recyclerView = findViewById(R.id.bulk_measurements_recycler_view);
        // A plain vertical, non-reversed list.
        recyclerView.setLayoutManager(
                new LinearLayoutManager(
                        getApplicationContext(),
                        LinearLayoutManager.VERTICAL,
                        false
                )
        );
        recyclerView.setFocusable(false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                DividerItemDecoration.VERTICAL
        );

        // Replaces the default divider drawable with the app's own list divider.
        dividerItemDecoration.setDrawable(
                ContextCompat.getDrawable(
                        getBaseContext(),
                        R.drawable.list_item_divider
                )
        );

        recyclerView.addItemDecoration(dividerItemDecoration);

        loadingIndicator = findViewById(R.id.bulk_measurements_loading_indicator);

        submitDimensionsButton = findViewById(R.id.bulk_measurements_submit_button);
        // This listener reads the presenter field at click time, so it can be registered before
        // the presenter is assigned in the try block below.
        submitDimensionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSubmitDimensionsButtonClicked();
            }
        });

        rootView = findViewById(R.id.bulk_measurements_activity_layout);
        // The rootView is passed only to get layout params (attachToRoot false); the dialog is
        // attached later by setDialog.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_big, rootView, false);

        undoButton = findViewById(R.id.bulk_measurements_undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onUndoButtonClicked();
            }
        });

        errorsButton = findViewById(R.id.bulk_measurements_errors_button);
        errorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showErrors();
            }
        });

        // The presenter receives the launching intent's "EXTRA_TAG_BUNDLE" extras and any saved
        // state; if its construction throws anything, the trace is printed and the activity
        // closes.
        try {

            presenter = new BulkMeasurementsPresenterImpl(
                    this,
                    getApplicationContext(),
                    getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"),
                    savedInstanceState
            );

        } catch (Exception exception) {

            exception.printStackTrace();
            finish();

        }

    }

    @Override
    public void navigateTo(Class activityClass, Bundle extras) {

        // Passes the extras on and finishes this activity, so the user does not come back to this
        // screen on back.
        new ActivityNavigator(this, activityClass)
                .putExtras(extras)
                .setFinish(true)
                .navigate();

    }

    @Override
    public void setMeasurementsAdapter(ArrayList<MeasurementPart> parts, MeasurementUnits measurementsUnits) {

        // A new adapter is set on each call, replacing the previous list; item clicks are
        // forwarded to the presenter.
        recyclerView.setAdapter(new MeasurementAdapter(parts, measurementsUnits, new ViewPartListener() {
            @Override
            public void onViewMeasurementButtonClicked(MeasurementPart part) {
                presenter.onViewMeasurementButtonClicked(part);
            }
        }));

    }

    @Override
    public void showSubmitDimensionsConfirmDialog() {

        // In offline mode there is no confirmation: the measurements are saved locally at once. A
        // failed local save is reported with a toast.
        if (settingsStorage.isOfflineMode()) {

            try {

                presenter.onSaveDimensionsOffline();

            } catch (Exception exception) {

                exception.printStackTrace();
                showMessage(R.string.err_saving_offline_failed);

            }

            return;

        }

        // Online path: Submit leads to onSubmitDimensionsConfirmed, and Cancel has no listener of
        // its own.
        MCaliperApplication.setDialog(
                dialogView,
                rootView,
                R.string.button_submit,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onSubmitDimensionsConfirmed();
                    }
                },
                R.string.button_cancel,
                null,
                R.string.title_dialog_submit_measured_dimensions_bulk,
                R.string.question_submit_measured_dimensions_bulk,
                false
        );

    }

    @Override
    public void showLoadingIndicator(final boolean show) {

        // Posted to the UI thread so the presenter can toggle loading from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

    }

    @Override
    public void enableSubmitDimensionsButton(final boolean enable) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitDimensionsButton.setEnabled(enable);
            }
        });

    }

    /**
     * Offers three ways forward: save locally, discard, or retry the submit. A failed local save
     * shows a toast and does not rethrow.
     */
    private void doShowSaveOrDiscardMeasurementsDialog() {

        MCaliperApplication.setDialog(
                dialogView,
                rootView,
                R.string.button_save,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            presenter.onSaveDimensionsOffline();

                        } catch (Exception exception) {

                            exception.printStackTrace();
                            showMessage(R.string.err_saving_offline_failed);

                        }

                    }
                },
                R.string.button_discard_measurements,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onMeasurementsDiscarded();
                    }
                },
                R.string.button_retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onSubmitDimensionsConfirmed();
                    }
                },
                R.string.title_dialog_offline_mode,
                R.string.question_save_measured_dimensions_offline,
                false
        );

    }

    @Override
    public void showSaveOrDiscardMeasurementsDialog() {

        // The dialog is built on the UI thread because this method can be called off it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doShowSaveOrDiscardMeasurementsDialog();
            }
        });

    }

    @Override
    public void callSuperOnBackPressed() {

        // Lets the presenter fall back to the platform's default back behaviour, skipping this
        // class's onBackPressed override.
        super.onBackPressed();

    }

    @Override
    public void showConfirmDiscardDialog() {

        // Only Yes confirms a discard through the presenter; No has no listener of its own.
        MCaliperApplication.setDialog(
                dialogView,
                rootView,
                R.string.button_yes,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onDiscardConfirmed();
                    }
                },
                R.string.button_no,
                null,
                R.string.title_dialog_discard_measured_dimensions,
                R.string.question_discard_measured_dimensions,
                false
        );

    }

    @Override
    public void showConfirmDiscardWhileSendingDialog() {

        // Same Yes action as showConfirmDiscardDialog; only the title and question text differ.
        MCaliperApplication.setDialog(
                dialogView,
                rootView,
                R.string.button_yes,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onDiscardConfirmed();
                    }
                },
                R.string.button_no,
                null,
                R.string.title_dialog_discard_measured_dimensions_while_sending_in_progress,
                R.string.question_discard_measured_dimensions_while_sending_in_progress,
                false
        );

    }

    @Override
    public void showErrorsButton(final boolean show) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE removes the button from the layout, unlike the loading indicator, which
                // only turns INVISIBLE.
                errorsButton.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The framework state is written first, then the presenter adds its own entries to the
        // same bundle.
        presenter.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The presenter restores its state before the framework restores the views.
        presenter.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onBackPressed() {

        // A dialog is on screen. Back removes it only when its tag marks it cancelable; otherwise
        // the press is swallowed, and in both cases the presenter is not told.
        if (dialogView.getParent() != null) {

            if ((Boolean) dialogView.getTag(R.id.tag_is_custom_dialog_cancelable)) {
                rootView.removeView(dialogView);
            }

            return;

        }

        presenter.onBackPressed();

    }

    @Override
    public void finish() {

        // finish is overridden to post to the UI thread so the presenter can call it from any
        // thread; the qualified super call avoids recursing into this override.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BulkMeasurementsActivity.super.finish();
            }
        });

    }

    @Override
    public void showMessage(final int messageResourceId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BulkMeasurementsActivity.this, messageResourceId, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void showMessage(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BulkMeasurementsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void showMessageSnackbar(final String message, final int maxLines) {

        // At most one snackbar is shown at a time; a new message dismisses the old one.
        if (currentSnackbar != null) {
            currentSnackbar.dismiss();
        }

        // LENGTH_INDEFINITE keeps the message up until OK is pressed or another message replaces
        // it.
        currentSnackbar = Snackbar.make(
                        getWindow().getDecorView().getRootView(),
                        message,
                        Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentSnackbar.dismiss();
                        currentSnackbar = null;
                    }
                });

        // Anchored to the submit button so the snackbar sits above it; the max line count comes
        // from the caller so that longer messages can be shown in full.
        currentSnackbar.setAnchorView(R.id.bulk_measurements_submit_button);
        ((TextView) currentSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(maxLines);
        currentSnackbar.show();

    }

    /**
     * Position 0 is a header row, and positions 1..n map to measurementParts index position-1.
     * With 3 parts, getItemCount is 4, and position 2 shows parts.get(1).
     */
    private class MeasurementAdapter extends RecyclerView.Adapter<MeasurementAdapter.CustomViewHolder> {

        public abstract class CustomViewHolder extends RecyclerView.ViewHolder {
            public CustomViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class MeasurementViewHolder extends CustomViewHolder {
            TextView measurementPartNumber;
            TextView comment;
            TextView status;

            public MeasurementViewHolder(View itemView) {
                super(itemView);
                measurementPartNumber = itemView.findViewById(R.id.list_item_bulk_measurement_partnum);
                comment = itemView.findViewById(R.id.list_item_bulk_measurement_comment);
                status = itemView.findViewById(R.id.list_item_bulk_measurement_satus);
            }
        }

        private class HeaderViewHolder extends CustomViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        private List<MeasurementPart> measurementParts;
        /**
         * Status colours are resolved once in the constructor rather than on each bind.
         */
        private final int dimensionInRangeColor;
        private final int dimensionOutOfRangeColor;
        private final int dimensionExactToleranceColor;

        private ViewPartListener listener;
        private MeasurementUnits measurementUnits;

        public MeasurementAdapter(ArrayList<MeasurementPart> measurementParts, MeasurementUnits measurementsUnits, ViewPartListener listener) {
            this.measurementParts = measurementParts;
            this.listener = listener;

            dimensionInRangeColor = ContextCompat.getColor(
                    getApplicationContext(),
                    R.color.paint_dimension_in_range
            );

            dimensionOutOfRangeColor = ContextCompat.getColor(
                    getApplicationContext(),
                    R.color.paint_dimension_out_of_range
            );

            dimensionExactToleranceColor = ContextCompat.getColor(
                    getApplicationContext(),
                    R.color.paint_dimension_exact_tolerance
            );

            this.measurementUnits = measurementsUnits;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            CustomViewHolder viewHolder;

            // View type 0 is the header; with the lot API its first column is relabelled to serial
            // number, which matches what onBindViewHolder shows.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_header_measurement, parent, false);
                if (settingsStorage.useLotAPI()) {
                    TextView mTVPartIdText = ((TextView) view.findViewById(R.id.list_header_measurement_part_num));
                    mTVPartIdText.setText(R.string.serial_number);
                }
                viewHolder = new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_measurement, parent, false);
                final MeasurementViewHolder measurementViewHolder = new MeasurementViewHolder(view);
                viewHolder = measurementViewHolder;
                // The listener is attached once per holder, so the position is read at click time.
                // NO_POSITION means the item is no longer laid out, and the click is ignored.
                if (listener != null) {
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int adapterPosition = measurementViewHolder.getAdapterPosition();
                            if (adapterPosition == RecyclerView.NO_POSITION) {
                                return;
                            }
                            MeasurementPart part = getItem(adapterPosition);
                            listener.onViewMeasurementButtonClicked(part);
                        }
                    });
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder holder, final int position) {
            // The header has no data to bind.
            if (getItemViewType(position) == 0) {
                return;
            }
            final MeasurementPart part = getItem(position);
            final MeasurementViewHolder viewHolder = (MeasurementViewHolder) holder;

            // With the lot API, the first column shows the serial number; otherwise it shows the
            // numeric part number as text.
            if (settingsStorage.useLotAPI()) {
                viewHolder.measurementPartNumber.setText(part.getSerialNumber());
            } else {
                viewHolder.measurementPartNumber.setText(String.valueOf(part.getPartNumber()));
            }


            int measurementStatusColor;
            String measurementStatus;

            // IN_RANGE and ON_TOLERANCE_ZONE_EDGE both read "OK" but use different colours;
            // OUT_OF_RANGE reads "NG"; any other status shows blank text in the in-range colour.
            switch (part.measurementStatus(measurementUnits)) {
                case IN_RANGE:
                    measurementStatus = "OK";
                    measurementStatusColor = dimensionInRangeColor;
                    break;

                case OUT_OF_RANGE:
                    measurementStatus = "NG";
                    measurementStatusColor = dimensionOutOfRangeColor;
                    break;

                case ON_TOLERANCE_ZONE_EDGE:
                    measurementStatus = "OK";
                    measurementStatusColor = dimensionExactToleranceColor;
                    break;

                default:
                    measurementStatus = "";
                    measurementStatusColor = dimensionInRangeColor;
                    break;
            }

            viewHolder.status.setText(measurementStatus);
            viewHolder.status.setTextColor(measurementStatusColor);

            // Tapping the comment opens the shared edit dialog. The CommentsOwner writes the
            // edited text straight into this part and redraws the whole list.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    DimensionsActivity.showEditDimensionsDialog(
                            BulkMeasurementsActivity.this,
                            new CommentsOwner() {
                                @Override
                                public void setComments(String comments) {
                                    part.setComments(comments);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public String getComments() {
                                    return part.getComments();
                                }
                            }
                    );
                }
            };
            // An empty comment is replaced with a placeholder string, so the row always has text
            // to tap to add a comment.
            String comments = !Is.empty(part.getComments())?
                    part.getComments()
                    : getString(R.string.empty_value);

            // The span covers only the comment text, not the added trailing space. For "abc", the
            // text is "abc " and the link spans 0..3, so the end of the line is not part of the
            // link.
            Spannable spannable = SpannableStringBuilder.valueOf(comments + " ");
            spannable.setSpan(clickableSpan, 0, comments.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.comment.setText(spannable);
            // ClickableSpan only gets clicks when LinkMovementMethod handles the TextView's
            // touches.
            viewHolder.comment.setMovementMethod(LinkMovementMethod.getInstance());

            // A click outside the comment link opens the measurement
            viewHolder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView view = (TextView) v;
                    // A TextView with no selection (start and end both -1) is treated as a click
                    // that missed the link; only then is the measurement opened, using the
                    // position read at click time.
                    if (view.getSelectionStart() == -1 &&
                            view.getSelectionEnd() == -1) {
                        int adapterPosition = holder.getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        MeasurementPart clickedPart = getItem(adapterPosition);
                        listener.onViewMeasurementButtonClicked(clickedPart);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra row for the header.
            return measurementParts.size() + 1;
        }

        private MeasurementPart getItem(int position) {
            // Shifts past the header, so position 1 maps to index 0. Positions beyond the list
            // give null; the shown callers never pass position 0.
            int realPosition = position - 1;
            return (realPosition < measurementParts.size()) ? measurementParts.get(realPosition) : null;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first row is the header type; every other row uses the item type 1.
            return position == 0 ? 0 : 1;
        }
    }
}
