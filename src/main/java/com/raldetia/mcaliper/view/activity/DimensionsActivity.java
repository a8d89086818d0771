/*
 * Shows the measured dimensions of a technical drawing, either drawn on the drawing view or listed
 * in a table, and acts as the passive view of a dimensions presenter. onCreate first makes sure
 * the application's drawing wrappers are loaded, reloading them behind a wait layout if they are
 * empty, and only then runs init, which wires every button to a presenter callback and creates the
 * presenter once. The presenter then calls back into the view methods here to fill the list
 * adapter, set up the drawing, switch modes and show dialogs or messages. All modal dialogs share
 * one inflated dialogView attached to rootView, and back presses either close that dialog or go to
 * the presenter. Saving and restoring state is handed to the drawing view and the presenter.
 */
package com.raldetia.mcaliper.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.presenter.CommentsOwner;
import com.raldetia.mcaliper.presenter.DimensionsPresenter;
import com.raldetia.mcaliper.presenter.DimensionsPresenterImpl;
import com.raldetia.mcaliper.view.DimensionsView;
import com.raldetia.mcaliper.view.custom.TechnicalDrawingView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implements DimensionsView, so every public override below is called by the presenter rather than
 * by the activity's own code.
 */
public class DimensionsActivity extends BaseActivity implements DimensionsView {

    private static final String LOG_TAG = "DimensionsActivity";

    /**
     * Container for the last measurement text; it is hidden in table mode and shown in drawing
     * mode by showTable.
     */
    private View lastMeasurement;
    private TextView lastMeasurementText;
    private View loadingIndicator;

    private DimensionsPresenter presenter;
    private TechnicalDrawingView technicalDrawingView;
    private RecyclerView recyclerView;
    private View undoButton;
    private View submitDimensionsButton;
    private ImageView togglePreviewButton;
    private View editCommentsButton;


    // context dialog items
    private ViewGroup rootView;
    /**
     * One dialog content view reused by every setDialog call; whether it currently has a parent
     * tells onBackPressed whether a modal dialog is on screen.
     */
    private View dialogView;

    /**
     * Holds the single indefinite snackbar so that a new message can dismiss the previous one
     * before showing itself.
     */
    private Snackbar currentSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dimensions);
        // The drawing wrappers live in the application object; if they are empty here, the main
        // layout is swapped for the wait layout, and init runs from the callback once
        // reinitDrawingWrappers has refilled them.
        if (! MCaliperApplication.getDrawingWrappers().isEmpty()) {
            init(savedInstanceState);
        } else {
            findViewById(R.id.dimensions_activity_layout_main).setVisibility(View.GONE);
            findViewById(R.id.dimensions_activity_layout_wait).setVisibility(View.VISIBLE);

            MCaliperApplication.reinitDrawingWrappers(this, new Runnable() {
                @Override
                public void run() {
                    init(savedInstanceState);
                }
            });
        }
    }

    /**
     * Builds the whole screen; every view field and the presenter are set here, so the lifecycle
     * methods below check them for null in case init has not run or returned early.
     */
    private void init(final Bundle savedInstanceState) {
        // Without the per-owner settings storage from BaseActivity nothing is built, the wait
        // layout stays visible and presenter stays null.
        if (perOwnerSettingsStorage == null) {
            return;
        }

        findViewById(R.id.dimensions_activity_layout_wait).setVisibility(View.GONE);
        findViewById(R.id.dimensions_activity_layout_main).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.dimensions_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));

        // The list itself does not take focus; rows and their buttons still receive clicks.
        recyclerView.setFocusable(false);
        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.list_item_divider));
        recyclerView.addItemDecoration(itemDecor);

        lastMeasurement = findViewById(R.id.drawing_measurement_last_measurement);
        lastMeasurementText = (TextView) findViewById(R.id.drawing_measurement_last_measurement_text);

        loadingIndicator = findViewById(R.id.dimensions_loading_indicator);

        togglePreviewButton = (ImageView) findViewById(R.id.dimensions_toggle_preview_button);
        togglePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onTogglePreviewButtonClicked();
            }
        });

        submitDimensionsButton = findViewById(R.id.dimensions_submit_button);
        submitDimensionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSubmitDimensionsButtonClicked();
            }
        });

        editCommentsButton = findViewById(R.id.dimensions_edit_comments);

        // The edit-comments button works only when the server version is at least the one given;
        // on older servers it is removed from the layout.
        if (settingsStorage.serverVersionGreaterThanOrEqual("2.3.20")) {
            editCommentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDimensionsDialog(DimensionsActivity.this, presenter);
                }
            });
        } else {
            // do not show the button if version is too old
            editCommentsButton.setVisibility(View.GONE);
        }

        // for displaying a dialog modal
        // dialog's parent
        rootView = (ViewGroup) findViewById(R.id.dimensions_activity_layout);
        // dialog content
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_big, rootView, false);

        undoButton = findViewById(R.id.dimensions_undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onUndoButtonClicked();
            }
        });

        technicalDrawingView = (TechnicalDrawingView) findViewById(R.id.dimensions_technical_drawing_view);
        technicalDrawingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The presenter is created only once per activity instance; it receives the intent's
        // bundle under EXTRA_TAG_BUNDLE and the saved state in its constructor.
        if (presenter == null) {
            try {
                presenter = new DimensionsPresenterImpl(this, getApplicationContext(),
                                                        getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"),
                                                        savedInstanceState);

                // Each layout change of the drawing view (first layout, resize, rotation) is
                // reported to the presenter so it can refit the drawing.
                technicalDrawingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                               int oldTop, int oldRight, int oldBottom) {
                        presenter.onTechnicalDrawingLayoutChange();
                    }
                });

                // On recreation the table mode is restored first, then the drawing view's own
                // state; the presenter already read its state from the constructor argument.
                if (savedInstanceState != null) {
                    // Activity is being recreated
                    // restore state
                    if (presenter.isTableView()) {
                        showTable(true);
                    }
                    technicalDrawingView.onRestoreInstanceStateCustom(savedInstanceState);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot create DimensionsPresenterImpl", e);
                finish();
                return;
            }
        } else if (savedInstanceState != null) {
            technicalDrawingView.onRestoreInstanceStateCustom(savedInstanceState);
            technicalDrawingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    presenter.onTechnicalDrawingLayoutChange();
                }
            });
            presenter.onRestoreInstanceState(savedInstanceState);
        }

        // INVISIBLE rather than GONE hides the submit button in bulk measurement while keeping its
        // space in the layout.
        if (presenter.isBulkMeasurement()) {
            submitDimensionsButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void navigateTo(Class activityClass, Bundle extras) {
        // Opens the requested screen with the given extras and finishes this one, so back does not
        // return here.
        new ActivityNavigator(this, activityClass)
                .putExtras(extras)
                .setFinish(true)
                .navigate();
    }

    @Override
    public void setDimensionsAdapter(ArrayList<MeasurementStep> measurementSteps, MeasurementUnits units) {
        // A new adapter is built on every call; the measure-again callback of each row is
        // forwarded to the presenter with that row's step.
        recyclerView.setAdapter(new DimensionsAdapter(measurementSteps, units, new MeasureAgainListener() {
            @Override
            public void onMeasureAgainButtonClicked(MeasurementStep measurementStep) {
                presenter.onMeasureAgainButtonClicked(measurementStep);
            }
        }));
    }

    @Override
    public void setupTechnicalDrawing(Drawing drawing, MaxManualScaleFactor maxManualScaleFactor, MaxAutoScaleFactor maxAutoScaleFactor,
                                      ArrayList<MeasurementStep> measurementSteps, MeasurementUnits measurementUnits) {
        // The scale limits are passed as percentages taken from the two scale factor objects; the
        // steps are then set and shown on the drawing.
        technicalDrawingView.setDrawing(drawing, measurementUnits, maxManualScaleFactor.getPercentage(), maxAutoScaleFactor.getPercentage(), true);
        technicalDrawingView.setMeasurementSteps(measurementSteps);
        technicalDrawingView.showSteps(true);
    }

    @Override
    public void showSubmitDimensionsConfirmDialog() {
        // In offline mode the dimensions are saved at once, with no confirmation dialog. A
        // failure is printed and shown to the user.
        if (settingsStorage.isOfflineMode()) {
            try {
                presenter.onSaveDimensionsOffline();
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(R.string.err_saving_offline_failed);
            }
        } else {
            // Online, submission waits for confirmation in the shared modal dialog; Cancel has no
            // listener, and only Submit calls the presenter.
            MCaliperApplication.setDialog(dialogView, rootView,
                    R.string.button_submit,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.onSubmitDimensionsConfirmed();
                        }
                    },
                    R.string.button_cancel, null,
                    R.string.title_dialog_submit_measured_dimensions,
                    R.string.question_submit_measured_dimensions, false);
        }
    }

    /**
     * Static, so any Activity can show it for any CommentsOwner. The field is pre-filled with the
     * current comments; OK writes the edited text back through setComments, Cancel drops the edit,
     * and setCancelable(false) stops back or a touch outside from closing it.
     */
    public static void showEditDimensionsDialog(Activity context, final CommentsOwner presenter) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.edit_comments_title);

        final EditText input = new EditText(context);
        input.setText(presenter.getComments());
        // Text input that accepts several lines.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        builder.setView(input);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.setComments(input.getText().toString());
            }
        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void showLoadingIndicator(boolean show) {
        // INVISIBLE keeps the indicator's space, so hiding it does not shift the surrounding
        // layout.
        loadingIndicator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void enableSubmitDimensionsButton(boolean enabled) {
        submitDimensionsButton.setEnabled(enabled);
    }

    @Override
    public void showSaveOrDiscardMeasurementsDialog() {
        // Three-way dialog after a failed submission: Save stores the dimensions offline, Discard
        // drops them, and Retry sends the submission again through onSubmitDimensionsConfirmed.
        MCaliperApplication.setDialog(dialogView, rootView,
                R.string.button_save,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            presenter.onSaveDimensionsOffline();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Like the direct offline save, this path tells the user when saving
                            // fails.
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
                R.string.question_save_measured_dimensions_offline, false);
    }

    @Override
    public void callSuperOnBackPressed() {
        // Lets the presenter fall back to the default back behaviour; calling onBackPressed of
        // this class instead would route back to presenter.onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void showConfirmDiscardDialog() {
        MCaliperApplication.setDialog(dialogView, rootView,
                R.string.button_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onDiscardConfirmed();
                    }
                }, R.string.button_no, null,
                R.string.title_dialog_discard_measured_dimensions,
                R.string.question_discard_measured_dimensions, false);
    }


    @Override
    public void showConfirmDiscardWhileSendingDialog() {
        // Same confirmation as showConfirmDiscardDialog, with a title and question for a
        // submission that is still in progress; Yes leads to the same onDiscardConfirmed.
        MCaliperApplication.setDialog(dialogView, rootView,
                R.string.button_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onDiscardConfirmed();
                    }
                }, R.string.button_no, null,
                R.string.title_dialog_discard_measured_dimensions_while_sending_in_progress,
                R.string.question_discard_measured_dimensions_while_sending_in_progress, false);
    }

    @Override
    public void showTable(boolean show) {
        // Uses the presenter's bulk flag, so callers that know only the mode need not pass it.
        showTable(show, presenter.isBulkMeasurement());
    }

    @Override
    public void showTable(boolean show, boolean isBulk) {
        int vectorDrawableId;

        // The toggle icon names the mode a click switches to: while the table shows, it shows the
        // drawing icon, and the other way round.
        if (show) {
            vectorDrawableId = R.drawable.icon_show_drawing;
        } else {
            vectorDrawableId = R.drawable.icon_show_list;
        }

        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), vectorDrawableId, null);
        togglePreviewButton.setImageDrawable(drawable);

        technicalDrawingView.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
        // In table mode the undo button stays only for bulk measurement, and the last measurement
        // is hidden; drawing mode shows both.
        if (show) {
            if (!isBulk) {
                undoButton.setVisibility(View.GONE);
            } else {
                undoButton.setVisibility(View.VISIBLE);
            }
            lastMeasurement.setVisibility(View.GONE);
        } else {
            undoButton.setVisibility(View.VISIBLE);
            lastMeasurement.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // The drawing view is null until init has run, for example while the wrappers are still
        // reloading.
        if (technicalDrawingView != null) {
            technicalDrawingView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (technicalDrawingView != null) {
            technicalDrawingView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // technicalDrawingView and presenter are saved only once init has created them.
        super.onSaveInstanceState(outState);
        // Each part saves its state only once init has created it; a presenter that failed to
        // build saves nothing.
        if (technicalDrawingView != null) {
            technicalDrawingView.onSaveInstanceStateCustom(outState);
        }
        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The presenter gets its saved state in its constructor or in init, so nothing else is
        // restored here.
        super.onRestoreInstanceState(savedInstanceState);
        // presenter handles this on init
    }

    @Override
    public void onBackPressed() {
        // Before init has built the dialog view and the presenter, back behaves as usual.
        if (dialogView == null || presenter == null) {
            super.onBackPressed();
            return;
        }
        // An attached dialogView means a modal dialog is showing; its tag decides whether back
        // removes it, and a dialog that is not cancelable stays and swallows the back press.
        if (dialogView.getParent() != null) {
            // a dialog is shown
            if ((Boolean) dialogView.getTag(R.id.tag_is_custom_dialog_cancelable)) {
                // cancel shown modal dialog
                rootView.removeView(dialogView);
            } else {
                // dialog is force active modal, do nothing
            }
        } else {
            // With no dialog showing, the presenter decides, for example by asking whether to
            // discard the measurements.
            presenter.onBackPressed();
        }
    }

    @Override
    public void showMessage(final int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessageSnackbar(final int message) {
        // Only one snackbar is kept at a time; an older one is dismissed before the new one
        // replaces it.
        if(currentSnackbar != null){
            currentSnackbar.dismiss();
        }

        // LENGTH_INDEFINITE keeps the message until OK is pressed or a newer snackbar replaces it;
        // it is anchored to the window's root view.
        currentSnackbar = Snackbar.make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentSnackbar.dismiss();
                        currentSnackbar = null;
                    }
                });
        // The OK action clears currentSnackbar, so the next message finds null and has nothing to
        // dismiss.
        currentSnackbar.show();
    }

    @Override
    public void showMessageSnackbar(final String message) {
        if(currentSnackbar != null){
            currentSnackbar.dismiss();
        }

        // Same as the resource variant, but takes text built at run time.
        currentSnackbar = Snackbar.make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentSnackbar.dismiss();
                        currentSnackbar = null;
                    }
                });
        currentSnackbar.show();
    }

    @Override
    public void showLastMeasurement(String text, int color) {
        // color is an already resolved ARGB value, not a resource id.
        lastMeasurementText.setText(text);
        lastMeasurementText.setTextColor(color);
    }

    @Override
    public void showFirstUploadInfo() {
        // Opens the upload info screen with clear-top and finishes this screen.
        new ActivityNavigator(this, InfoOnUpload.class)
                .setFinish(true)
                .setFlag(ActivityNavigator.Flag.CLEAR_TOP)
                .navigate();
    }

    /**
     * Row 0 is a static header and rows 1 to n show the steps, each at list index position - 1;
     * with 3 steps getItemCount is 4 and row 2 shows measurementSteps.get(1).
     */
    private class DimensionsAdapter extends RecyclerView.Adapter<DimensionsAdapter.CustomViewHolder> {
        /**
         * The three range colors are resolved once in the constructor instead of on every bind.
         */
        private final int dimensionInRangeColor;
        private final int dimensionOutOfRangeColor;
        private final int dimensionExactToleranceColor;
        private List<MeasurementStep> measurementSteps;

        private MeasureAgainListener listener;
        private MeasurementUnits measurementUnits;

        private class DimensionsViewHolder extends CustomViewHolder {
            ImageView dimensionTypeImage;
            TextView measurementName;
            TextView nominal;
            TextView toleranceHigh;
            TextView toleranceLow;
            TextView actualDimension;
            View measureAgainButton;

            public DimensionsViewHolder(View itemView) {
                super(itemView);
                dimensionTypeImage = (ImageView) itemView.findViewById(R.id.list_item_dimension_type_image);
                measurementName = (TextView) itemView.findViewById(R.id.list_item_dimension_name);
                nominal = (TextView) itemView.findViewById(R.id.list_item_dimension_nominal);
                toleranceHigh = (TextView) itemView.findViewById(R.id.list_item_dimension_tolerance_high);
                toleranceLow = (TextView) itemView.findViewById(R.id.list_item_dimension_tolerance_low);
                actualDimension = (TextView) itemView.findViewById(R.id.list_item_dimension_actual);
                measureAgainButton = itemView.findViewById(R.id.list_item_dimension_measure_again_button);
            }
        }

        private class HeaderViewHolder extends CustomViewHolder {
            public HeaderViewHolder(View v) {
                super(v);
            }
        }

        /**
         * Shared base type, so that the adapter's type parameter covers both the header and the
         * dimension holders.
         */
        public abstract class CustomViewHolder extends RecyclerView.ViewHolder {

            public CustomViewHolder(View v) {
                super(v);
            }
        }

        public DimensionsAdapter(ArrayList<MeasurementStep> measurementSteps, MeasurementUnits measurementUnits, MeasureAgainListener listener) {
            this.measurementSteps = measurementSteps;
            this.listener = listener;
            dimensionInRangeColor = ContextCompat.getColor(getApplicationContext(), R.color.paint_dimension_in_range);
            dimensionOutOfRangeColor = ContextCompat.getColor(getApplicationContext(), R.color.paint_dimension_out_of_range);
            dimensionExactToleranceColor = ContextCompat.getColor(getApplicationContext(), R.color.paint_dimension_exact_tolerance);
            this.measurementUnits = measurementUnits;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            final CustomViewHolder vh;

            // viewType 0 comes only from getItemViewType for position 0, the header.
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_header_dimension, parent, false);
                vh = new HeaderViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_dimension, parent, false);
                final DimensionsViewHolder dimensionsViewHolder = new DimensionsViewHolder(v);

                // Without a listener the measure-again button is disabled and no long-click is
                // set.
                if (listener != null) {
                    dimensionsViewHolder.measureAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read when the click happens, so it still matches the
                            // right step after rows are rebound; getItem removes the header
                            // offset.
                            MeasurementStep item = getItem(dimensionsViewHolder.getAdapterPosition());
                            listener.onMeasureAgainButtonClicked(item);
                        }
                    });

                    // A long press on the row does the same as the measure-again button and
                    // returns true to consume the event.
                    dimensionsViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            MeasurementStep item = getItem(dimensionsViewHolder.getAdapterPosition());
                            listener.onMeasureAgainButtonClicked(item);
                            return true;
                        }
                    });
                } else {
                    dimensionsViewHolder.measureAgainButton.setEnabled(false);
                }

                vh = dimensionsViewHolder;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(CustomViewHolder holder, int position) {
            // Header rows are returned unchanged, so getItem below only sees positions of 1 and
            // higher.
            if (getItemViewType(position) == 0) {
                // Header doesn't need to be populated, its data are static.
                return;
            }

            MeasurementStep measurementStep = getItem(position);

            DimensionsViewHolder dimensionsHolder = (DimensionsViewHolder) holder;

            VectorDrawableCompat dimensionTypeDrawable = null;
            // -1 marks a type with no icon; the image is then set to null, which also clears an
            // icon left on a recycled row.
            int dimensionTypeDrawableId = -1;

            switch (measurementStep.getType()) {
                case DIAMETER:
                    dimensionTypeDrawableId = R.drawable.icon_dimension_type_diameter;
                    break;
                case DISTANCE:
                    dimensionTypeDrawableId = R.drawable.icon_dimension_type_distance;
                    break;
                case ANGLE:
                    dimensionTypeDrawableId = R.drawable.icon_dimension_type_angle;
                    break;
            }

            if (dimensionTypeDrawableId != -1) {
                dimensionTypeDrawable = VectorDrawableCompat.create(getResources(),
                        dimensionTypeDrawableId, null);
            }

            dimensionsHolder.dimensionTypeImage.setImageDrawable(dimensionTypeDrawable);
            dimensionsHolder.measurementName.setText(measurementStep.getLabel());

            // The display unit is resolved for each step from its unit type and unit, and it
            // drives all texts and the range check below.
            MeasurementUnit measurementUnit = measurementUnits.getByMeasurementType(measurementStep.getMeasurementUnitType(), measurementStep.getMeasurementUnit());

            dimensionsHolder.nominal.setText(measurementStep.getNominalMeasureText(measurementUnit));
            dimensionsHolder.toleranceHigh.setText(measurementStep.getUpToleranceText(measurementUnit));
            dimensionsHolder.toleranceLow.setText(measurementStep.getLowToleranceText(measurementUnit));

            dimensionsHolder.actualDimension.setText(measurementStep.getActualMeasureText(getApplicationContext(), measurementUnit));

            // If the range result matches none of the three cases, the color stays -1, which as an
            // ARGB int is opaque white.
            int textColor = -1;
            switch (measurementStep.isActualMeasureInRange(measurementUnit)) {
                case IN_RANGE:
                    textColor = dimensionInRangeColor;
                    break;
                case OUT_OF_RANGE:
                    textColor = dimensionOutOfRangeColor;
                    break;
                case ON_TOLERANCE_ZONE_EDGE:
                    textColor = dimensionExactToleranceColor;
                    break;
            }

            dimensionsHolder.actualDimension.setTextColor(textColor);
        }

        @Override
        public int getItemCount() {
            // Starts at 1 for the header, so a null step list still shows the header row.
            int itemCount = 1;
            if (measurementSteps != null) {
                itemCount += measurementSteps.size();
            }

            return itemCount;
        }

        private MeasurementStep getItem(int position) {
            // Removes the header offset: position 1 reads index 0; an index past the end of the
            // list gives null.
            position--;

            if (measurementSteps != null && position < measurementSteps.size()) {
                return measurementSteps.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // 0 marks the header type and 1 a dimension row; onCreateViewHolder and
            // onBindViewHolder both check for 0.
            return position == 0 ? 0 : 1;
        }
    }
}
