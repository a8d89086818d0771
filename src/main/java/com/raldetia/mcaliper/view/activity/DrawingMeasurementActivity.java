/*
 * Shows a technical drawing and guides the user through its measurement steps, acting as the view
 * for a DrawingMeasurementPresenter: the presenter calls back into methods such as
 * animateMeasurementStep, showActualMeasureInDialog and showBluetoothConnectingIndicator, and user
 * input flows back to it through presenter.onMeasurementTaken and related calls. That input comes
 * from an on-screen keypad, a hidden text field fed by keyboard-type tools, a visual yes/no prompt
 * and a part-number dialog. Setup happens in init, which may wait until the application's drawing
 * wrappers are reloaded, so lifecycle methods check their fields for null. One inflated overlay,
 * dialogView, is handed with rootView to MCaliperApplication.setDialog for prompts and is detached
 * before an undo or restart.
 */
package com.raldetia.mcaliper.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.presenter.DrawingMeasurementPresenter;
import com.raldetia.mcaliper.presenter.DrawingMeasurementPresenterImpl;
import com.raldetia.mcaliper.presenter.NullCurrentStep;
import com.raldetia.mcaliper.presenter.NullDrawingWprapper;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.DrawingMeasurementView;
import com.raldetia.mcaliper.view.custom.TechnicalDrawingView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class DrawingMeasurementActivity extends BaseActivity implements DrawingMeasurementView {
    /**
     * Bundle key under which hasReportedTool is saved in onSaveInstanceState and read back in
     * init.
     */
    private static final String SAVE_TAG_HAS_REPORTED_TOOL = "SAVE_TAG_HAS_REPORTED_TOOL";

    /**
     * Static, so the English-locale context built by getEnglishString is created once and then
     * reused by every instance of this activity in the process.
     */
    private static Context englishLanguageContext;

    private DrawingMeasurementPresenter presenter;
    private TechnicalDrawingView technicalDrawingView;
    private View undoButton;
    private View lastMeasurementView;
    private TextView lastMeasurementText;
    private ViewGroup rootView;
    /**
     * Shared overlay for yes/no and tool prompts. It is inflated once in init and attached or
     * detached repeatedly, so callers check getParent() before removing it.
     */
    private View dialogView;
    private PopupMenu popupMenu;
    private KeyboardView kbdView;
    private Keyboard kbd;
    private TextView kbdLabel;
    private View obscureDrawing;
    private View bluetoothImage;
    private Animation bluetoothImageBlinkingAnimation;
    private Snackbar currentSnackbar;
    private TextView partText;
    /**
     * Non-null only while the part-number dialog is open; readCurrentPartNum uses it to refuse to
     * open a second copy.
     */
    private AlertDialog partNumAlertDlg;
    /**
     * True once the tool prompt or connection for the current step has been handled;
     * stepHasChanged resets it, so each new step can prompt again.
     */
    private boolean hasReportedTool = false;
    /**
     * Mirrors the last value passed to showBluetoothConnectingIndicator. onBackPressed reads it to
     * decide whether Back cancels the connection attempt.
     */
    private boolean isBLEConnecting;
    /**
     * Container of the hidden EditText that receives text from keyboard-type tools; created lazily
     * in setupStep.
     */
    private View fakeEditView;
    private AlertDialog actualMeasureDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_measurement);

        // With no drawing wrappers loaded, the main layout is hidden behind a wait layout until
        // reinitDrawingWrappers finishes. init then runs from the callback with the same saved
        // state, so nothing below may rely on init having run.
        if (MCaliperApplication.getDrawingWrappers().isEmpty()) {
            findViewById(R.id.drawing_measurement_activity_layout_main).setVisibility(View.GONE);
            findViewById(R.id.drawing_measurement_activity_layout_wait).setVisibility(View.VISIBLE);

            MCaliperApplication.reinitDrawingWrappers(DrawingMeasurementActivity.this, new Runnable() {
                @Override
                public void run() {
                    init(savedInstanceState);
                }
            });
        } else {
            init(savedInstanceState);
        }
    }

    private void init(Bundle savedInstanceState) {
        findViewById(R.id.drawing_measurement_activity_layout_main).setVisibility(View.VISIBLE);
        findViewById(R.id.drawing_measurement_activity_layout_wait).setVisibility(View.GONE);

        // perOwnerSettingsStorage is inherited from BaseActivity. When it is null, init stops
        // before any view or the presenter is set up, which is why onPause, onResume,
        // onSaveInstanceState and onBackPressed all null-check.
        if (perOwnerSettingsStorage == null) {
            return;
        }

        technicalDrawingView = (TechnicalDrawingView) findViewById(R.id.drawing_measurement_technical_drawing_view);
        // Software layer for the drawing view. The layout listener lets the presenter react every
        // time the drawing's bounds change.
        technicalDrawingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        technicalDrawingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                presenter.onLayoutChange();
            }
        });
        obscureDrawing = findViewById(R.id.obscure_drawing);
        bluetoothImage = findViewById(R.id.drawing_measurement_bluetooth_image);
        // Fades from opaque to transparent over 1000 ms and reverses forever, giving a 2-second
        // blink cycle; showBluetoothConnectingIndicator restarts or clears it.
        bluetoothImageBlinkingAnimation = new AlphaAnimation(1, 0);
        bluetoothImageBlinkingAnimation.setDuration(1000);
        bluetoothImageBlinkingAnimation.setInterpolator(new LinearInterpolator());
        bluetoothImageBlinkingAnimation.setRepeatCount(Animation.INFINITE);
        bluetoothImageBlinkingAnimation.setRepeatMode(Animation.REVERSE);
        bluetoothImage.startAnimation(bluetoothImageBlinkingAnimation);

        lastMeasurementView = findViewById(R.id.drawing_measurement_last_measurement);
        lastMeasurementText = findViewById(R.id.drawing_measurement_last_measurement_text);

        undoButton = findViewById(R.id.drawing_measurement_undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay may be showing a prompt for the step being undone, so it is detached
                // first and the presenter can post a fresh one.
                if (dialogView.getParent() != null) {
                    rootView.removeView(dialogView);
                }
                presenter.onUndoButtonClicked();
            }
        });
        final View menuButton = findViewById(R.id.drawing_measurement_menu_button);
        popupMenu = new PopupMenu(DrawingMeasurementActivity.this, menuButton);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.drawing_measurement_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.drawing_measurement_menu_instructions:
                        presenter.onInstructionsButtonClicked();
                        break;
                    case R.id.drawing_measurement_menu_restart:
                        if (dialogView.getParent() != null) {
                            rootView.removeView(dialogView);
                        }
                        presenter.onRestartButtonClicked();
                        break;
                }
                // Returns true for every item, unknown ids included, so the click is always
                // reported as handled.
                return true;
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        rootView = findViewById(R.id.drawing_measurement_activity_layout);
        LayoutInflater layoutInflater = LayoutInflater.from(DrawingMeasurementActivity.this);
        // Inflated with rootView as the parent for layout params but not attached (attachToRoot
        // false); it is added only when a prompt is shown.
        dialogView = layoutInflater.inflate(R.layout.dialog_big, rootView, false);

        View bluetoothButton = findViewById(R.id.drawing_measurement_bluetooth_image_button);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.enableBluetoothConnect();
            }
        });

        // Only the first completed init creates the presenter. If presenter.init throws, the error
        // is recorded and the activity finishes before any state is restored.
        if (presenter == null) {
            presenter = new DrawingMeasurementPresenterImpl();
            try {
                presenter.init(DrawingMeasurementActivity.this, getApplicationContext(), getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"), savedInstanceState);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                finish();
                return;
            }
        }

        // State is restored only after the presenter exists, because the presenter's own
        // onRestoreInstanceState needs it. The tool flag comes back too, so a recreated activity
        // does not repeat the tool prompt.
        if (savedInstanceState != null) {
            technicalDrawingView.onRestoreInstanceStateCustom(savedInstanceState);
            presenter.onRestoreInstanceState(savedInstanceState);
            hasReportedTool = savedInstanceState.getBoolean(SAVE_TAG_HAS_REPORTED_TOOL);
        }
    }

    /**
     * Runs on the UI thread for each animated step. It shows or hides the numeric keypad and the
     * hidden tool text field to match the step's tool. Listeners are attached only the first time
     * each widget is created, so repeat calls just toggle visibility.
     */
    private void setupStep() {
        View kbdLayout = findViewById(R.id.drawing_measurement_edit_layout);
        // The keypad area stays hidden unless the presenter wants the software keyboard or the
        // step uses a manual tool.
        if (!presenter.shouldShowSoftwareKeyboard() && !presenter.isManualTool()) {
            kbdLayout.setVisibility(View.GONE);
        } else {
            if (kbd == null) {
                kbd = new Keyboard(this, R.xml.custom_kbd);
                kbdView = (KeyboardView) findViewById(R.id.drawing_measurement_kbd);
                kbdView.setPreviewEnabled(false);
                kbdLabel = (TextView) findViewById(R.id.drawing_measurement_kbd_text);
                kbdView.setKeyboard(kbd);
                // Tapping the keypad area reopens the keypad and its entry label after they were
                // hidden by key 65, key 66 or Back.
                kbdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        kbdView.setVisibility(View.VISIBLE);
                        kbdLabel.setVisibility(View.VISIBLE);
                    }
                });
                kbdView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
                    @Override
                    public void onKey(int i, int[] ints) {
                        // Non-positive key codes are ignored. Digits map from their key code, e.g.
                        // code 10 gives (char)(10 + '0' - 7) = '3', which is appended to the
                        // label.
                        if (i > 0) {
                            if (i - 7 <= 9)   // 0-9 KEYCODE_0 is 7
                            {
                                kbdLabel.setText(
                                        kbdLabel.getText().toString() + String.valueOf((char) (i + '0' - 7))
                                );
                            } else {
                                // 67 deletes the last character, 21 adds the decimal point,
                                // 66 confirms the value, 65 hides the keyboard
                                switch (i) {
                                    case 67:
                                        if (kbdLabel.getText().length() > 0) {
                                            kbdLabel.setText(
                                                    kbdLabel.getText().subSequence(0,
                                                            kbdLabel.getText().length() - 1
                                                    )
                                            );
                                        }
                                        break;
                                    case 21:
                                        if (!kbdLabel.getText().toString().contains(".")) {
                                            kbdLabel.setText(
                                                    kbdLabel.getText().toString() + "."
                                            );
                                        }
                                        break;
                                    case 66:
                                        kbdLabel.setVisibility(View.GONE);
                                        kbdView.setVisibility(View.GONE);

                                        String data = kbdLabel.getText().toString().trim();
                                        // An empty entry or a lone "." is never parsed. Something
                                        // like "12." is accepted and parses to 12.0. The true
                                        // argument matches what the visual yes/no buttons pass,
                                        // while text from the tool field passes false.
                                        if (data.length() > 0 && !data.equals(".")) {
                                            double actualMeasure = Double.parseDouble(data);

                                            kbdLabel.setText("");

                                            //now we have actual measure
                                            presenter.onMeasurementTaken(actualMeasure, true);
                                        }
                                        break;
                                    case 65:
                                        kbdLabel.setVisibility(View.GONE);
                                        kbdView.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        }
                    }

                    // The remaining listener callbacks are required by the interface; only onKey
                    // acts.
                    @Override
                    public void onPress(int i) {

                    }

                    @Override
                    public void onRelease(int i) {

                    }

                    @Override
                    public void onText(CharSequence charSequence) {

                    }

                    @Override
                    public void swipeLeft() {

                    }

                    @Override
                    public void swipeRight() {

                    }

                    @Override
                    public void swipeDown() {

                    }

                    @Override
                    public void swipeUp() {

                    }
                });
            }
            kbdLayout.setVisibility(View.VISIBLE);
        }

        // Keyboard-type tools type their reading into this hidden field. A reading counts as
        // complete only when the text ends in a newline.
        if (presenter.isKeyboardTool()) {
            if (fakeEditView == null) {
                fakeEditView = findViewById(R.id.drawing_measurement_fake_edit_layout);
                final EditText fakeEdit = (EditText) findViewById(R.id.drawing_measurement_fake_edit);
                fakeEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The field is cleared with setText("") below, which fires this callback
                        // again with empty text; the length check makes that second call do
                        // nothing.
                        if (s.length() != 0) {
                            if (s.toString().endsWith("\n")) {
                                //it is the time to record this value
                                try {
                                    double actualMeasure;

                                    String text = s.toString();
                                    // When the text has spaces, the first token is dropped and the
                                    // rest are joined, e.g. "D 12.5\n" gives "12.5". A single
                                    // token is parsed whole; Double.parseDouble ignores the
                                    // trailing newline as surrounding whitespace.
                                    String[] split = text.split(" ");
                                    if (split.length > 1) {
                                        StringBuilder stringBuilder = new StringBuilder();

                                        for (int i = 1; i < split.length; i++) {
                                            stringBuilder.append(split[i].trim());
                                        }

                                        actualMeasure = Double.parseDouble(stringBuilder.toString());
                                    } else {
                                        actualMeasure = Double.parseDouble(text);
                                    }

                                    presenter.onMeasurementTaken(actualMeasure, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                fakeEdit.setText("");
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            fakeEditView.setVisibility(View.VISIBLE);
        } else {
            if (fakeEditView != null) {
                fakeEditView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for a part number before the step animation continues. Confirming stores it with
     * presenter.setCurrentPartNum and then runs doAnimateMeasurementStep with the same arguments.
     * Cancelling asks whether to discard the measurement, and answering no reopens this dialog
     * with the same arguments.
     */
    private void readCurrentPartNum(final MeasurementStep measurementStep, final boolean shouldReportTool, final boolean isFirstStep, final boolean toolHasChanged, final Tool tool) {
        // Only one part-number dialog may be open at a time; a second request while one is showing
        // is dropped.
        if (partNumAlertDlg != null) {
            return;
        }

        final EditText editText = new EditText(DrawingMeasurementActivity.this);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(DrawingMeasurementActivity.this);
        builder.setTitle(R.string.hint_part_number);
        LinearLayout linearLayout = new LinearLayout(DrawingMeasurementActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);
        editText.setLayoutParams(layoutParams);
        // Numeric-only input, with 10 dp of margin on each side converted to pixels for the
        // current display density.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard's done action does the same as the OK button: an empty
                // value gives an error toast and the dialog stays open.
                if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                    String partNum = editText.getText().toString();
                    if (!Is.empty(partNum)) {
                        if (partNumAlertDlg != null) {
                            partNumAlertDlg.dismiss();
                            partNumAlertDlg = null;

                            presenter.setCurrentPartNum(partNum);
                            doAnimateMeasurementStep(measurementStep, shouldReportTool, isFirstStep, toolHasChanged, tool);
                        }
                    } else {
                        showMessage(R.string.err_enter_part_number);
                    }
                    return true;
                }
                return false;
            }
        });
        linearLayout.addView(editText);
        builder.setView(linearLayout);
        // The positive button gets a null listener here and its real listener is set after show().
        // That way the button's click no longer dismisses the dialog by itself, and empty input
        // can keep it open.
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (partNumAlertDlg != null) {
                    partNumAlertDlg.dismiss();
                    partNumAlertDlg = null;

                    // The dialog is already dismissed and partNumAlertDlg cleared at this point,
                    // so the retry Runnable can reopen it without being stopped by the duplicate
                    // guard.
                    askCancelMeasurement(new Runnable() {
                        @Override
                        public void run() {
                            readCurrentPartNum(measurementStep, shouldReportTool, isFirstStep, toolHasChanged, tool);
                        }
                    });
                }
            }
        });

        partNumAlertDlg = builder.show();
        Button buttonOK = partNumAlertDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String partNum = editText.getText().toString();
                if (!Is.empty(partNum)) {
                    if (partNumAlertDlg != null) {
                        partNumAlertDlg.dismiss();
                        partNumAlertDlg = null;

                        presenter.setCurrentPartNum(partNum);
                        doAnimateMeasurementStep(measurementStep, shouldReportTool, isFirstStep, toolHasChanged, tool);
                    }
                } else {
                    showMessage(R.string.err_enter_part_number);
                }
            }
        });

        // Neither Back nor an outside touch can close the dialog; only OK with a value, or Cancel,
        // leaves it.
        partNumAlertDlg.setCanceledOnTouchOutside(false);
        partNumAlertDlg.setCancelable(false);
    }

    @Override
    protected void onPause() {
        // Both fields may still be null if init has not run yet, either while waiting for drawing
        // wrappers or after it returned early.
        if (presenter != null)
            presenter.onPause();

        if (technicalDrawingView != null)
            technicalDrawingView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (presenter != null)
            presenter.onResume();

        if (technicalDrawingView != null)
            technicalDrawingView.onResume();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (technicalDrawingView != null)
            technicalDrawingView.onSaveInstanceStateCustom(outState);
        if (presenter != null)
            presenter.onSaveInstanceState(outState);
        // Always written, even when init never ran, so restore reads a defined value.
        outState.putBoolean(SAVE_TAG_HAS_REPORTED_TOOL, hasReportedTool);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void openDrawing(Drawing drawing, MeasurementUnits measurementUnits, MaxManualScaleFactor maxManualScaleFactor, MaxAutoScaleFactor maxAutoScaleFactor) {
        // The scale limits are passed to the view as percentages taken from the two factor
        // objects.
        technicalDrawingView.setDrawing(drawing, measurementUnits, maxManualScaleFactor.getPercentage(), maxAutoScaleFactor.getPercentage(), false);
    }

    @Override
    public void navigateTo(Class aClass, Bundle bundle, boolean withFinish) {
        // Opens the target with CLEAR_TOP and the given extras; withFinish decides whether this
        // activity also finishes.
        new ActivityNavigator(DrawingMeasurementActivity.this, aClass).putExtras(bundle).setFlag(ActivityNavigator.Flag.CLEAR_TOP).setFinish(withFinish).navigate();
    }

    /**
     * Shows the discard-measurement prompt on the shared overlay. Yes terminates the measurement
     * through the presenter, and No runs noRunnable when it is not null, letting each caller
     * restore what it had open.
     */
    private void askCancelMeasurement(final Runnable noRunnable) {
        MCaliperApplication.setDialog(dialogView, rootView, R.string.button_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onTerminateMeasurement();
            }
        }, R.string.button_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noRunnable != null) {
                    noRunnable.run();
                }
            }
        }, R.string.title_dialog_discard_measured_dimensions, R.string.question_discard_measured_dimensions, false);
    }


    @Override
    public void onBackPressed() {
        // Before the presenter exists, Back behaves as in the base class.
        if (presenter == null) {
            super.onBackPressed();
            return;
        }
        try {
            // Back works through a priority order: first it stops a Bluetooth connection in
            // progress (only when the software keyboard is in use), then it hides an open keypad,
            // then it undoes a visual-control step unless it is remeasuring or on the first step,
            // and otherwise it asks to discard the measurement.
            if (isBLEConnecting && presenter.shouldShowSoftwareKeyboard()) {
                presenter.disableBluetoothConnect();
            } else if (kbdView != null && kbdView.getVisibility() == View.VISIBLE) {
                kbdView.setVisibility(View.GONE);
                kbdLabel.setVisibility(View.GONE);
            } else if (presenter.isVisualControlStep() && !presenter.isRemeasuring() && !presenter.isFirstStep()) {
                if (dialogView.getParent() != null) {
                    rootView.removeView(dialogView);
                }
                presenter.onUndoButtonClicked();
            } else {
                askCancelMeasurement(new Runnable() {
                    @Override
                    public void run() {
                        presenter.restartVisualMeasurement();
                    }
                });
            }
        } catch (NullCurrentStep | NullDrawingWprapper e) {
            //Do nothing
        }

    }

    /**
     * Entry point the presenter calls for each step. When the presenter asks for a part number,
     * the animation is deferred until readCurrentPartNum gets one.
     */
    @Override
    public void animateMeasurementStep(final MeasurementStep measurementStep, final boolean shouldReportTool, final boolean isFirstStep, final boolean toolHasChanged, final Tool tool) {
        if (presenter.shouldAskForPartNum()) {
            readCurrentPartNum(measurementStep, shouldReportTool, isFirstStep, toolHasChanged, tool);
        } else {
            doAnimateMeasurementStep(measurementStep, shouldReportTool, isFirstStep, toolHasChanged, tool);
        }
    }

    /**
     * Starts the drawing animation right away. Step setup is delayed by 200 ms on a background
     * thread and then posted to the UI thread, so the keypad, tool prompts and visual prompt
     * appear after the animation has begun.
     */
    private void doAnimateMeasurementStep(final MeasurementStep measurementStep, final boolean shouldReportTool, final boolean isFirstStep, final boolean toolHasChanged, final Tool tool) {
        technicalDrawingView.animate(measurementStep);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is taken on the anonymous Runnable itself, which wait(200) needs.
                // Nothing calls notify on it, so the wait always runs for its full timeout unless
                // interrupted.
                synchronized (this) {
                    try {
                        wait(200);
                    } catch (InterruptedException e) {
                        //Do nothing
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The presenter may have started terminating during the delay; in that
                            // case no setup or prompt is shown.
                            if (presenter.isTerminating()) {
                                return;
                            }
                            setupStep();

                            // Non-visual tools follow these rules: a changed tool prompts with the
                            // switch message, and a first step prompts with the start message only
                            // when shouldReportTool is set. Once the tool is reported, the caliper
                            // connects directly. For any other step nothing connects here. Each
                            // path marks the tool as reported for this step.
                            if (tool != Tool.VisualControlTool) {
                                if (toolHasChanged) {
                                    if (!hasReportedTool) {
                                        MCaliperApplication.setDialog(dialogView, rootView,
                                                R.string.button_ok,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        presenter.connectCurrentCaliper(tool);
                                                    }
                                                }, 0, null,
                                                R.string.tool_switch_title, R.string.tool_switch_info, false, tool.getName());
                                    } else {
                                        presenter.connectCurrentCaliper(tool);
                                    }
                                } else if (isFirstStep) {
                                    if (shouldReportTool && !hasReportedTool) {
                                        MCaliperApplication.setDialog(dialogView, rootView, R.string.button_ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        presenter.connectCurrentCaliper(tool);
                                                    }
                                                }, 0, null, R.string.tool_start_title, R.string.tool_start_info, false,
                                                tool.getName());
                                    } else {
                                        presenter.connectCurrentCaliper(tool);
                                    }
                                }

                                hasReportedTool = true;
                            }

                            // Visual-control steps show a yes/no prompt titled with the step's
                            // label. The answers become VISUAL_CONTROL_YES or VISUAL_CONTROL_NO
                            // measurements, and the step's custom labels are used when present.
                            if (tool == Tool.VisualControlTool) {
                                String yesButtonLabel = getVisualPromptButton(measurementStep.getVisualButtonSuccessLabel(), R.string.button_yes);
                                String noButtonLabel = getVisualPromptButton(measurementStep.getVisualButtonFailLabel(), R.string.button_no);
                                MCaliperApplication.setDialog(dialogView, rootView, yesButtonLabel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        presenter.onMeasurementTaken(MeasurementStep.VISUAL_CONTROL_YES, true);
                                    }
                                }, noButtonLabel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        presenter.onMeasurementTaken(MeasurementStep.VISUAL_CONTROL_NO, true);
                                    }
                                }, null, null, R.string.title_visual_control, measurementStep.getLabel(), false, tool.getName());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Falls back to the given string resource when the step defines no label of its own.
     */
    private String getVisualPromptButton(String buttonLabel, int defaultLabel) {
        return Is.empty(buttonLabel) ? getString(defaultLabel) : buttonLabel;
    }

    @Override
    public void showMessage(int stringLabel) {
        Toast.makeText(DrawingMeasurementActivity.this, stringLabel, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(String text) {
        Toast.makeText(DrawingMeasurementActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showBluetoothConnectingIndicator(final boolean show) {
        // The flag is set at once, but the overlay and blink change only 200 ms later on the UI
        // thread, using the same wait-then-post pattern as doAnimateMeasurementStep.
        isBLEConnecting = show;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    try {
                        wait(200);
                    } catch (InterruptedException e) {
                        //Do nothing
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (show) {
                                obscureDrawing.setVisibility(View.VISIBLE);
                                bluetoothImage.startAnimation(bluetoothImageBlinkingAnimation);
                            } else {
                                // Hiding the indicator also dismisses any retry snackbar and
                                // clears the reference, so the next showRetryToConnect builds a
                                // new one.
                                if (currentSnackbar != null) {
                                    currentSnackbar.dismiss();
                                    currentSnackbar = null;
                                }

                                bluetoothImage.clearAnimation();
                                obscureDrawing.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void showRetryToConnect(String text, boolean retry) {
        // Only one snackbar exists at a time; while it is showing, later calls keep its original
        // text and only trigger the retry below.
        if (currentSnackbar == null) {
            currentSnackbar = Snackbar.make(getWindow().getDecorView().getRootView(), text, Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the action dismisses the snackbar. If the user then declines to
                    // discard the measurement, the same snackbar is shown again.
                    askCancelMeasurement(new Runnable() {
                        @Override
                        public void run() {
                            if (currentSnackbar != null) {
                                currentSnackbar.show();
                            }
                        }
                    });
                }
            });
            Button btn = (Button) currentSnackbar.getView().findViewById(R.id.snackbar_action);
            btn.setTextColor(getResources().getColor(R.color.primary));
            btn.setBackgroundColor(getResources().getColor(R.color.transparent));
            currentSnackbar.show();
        }

        // The retry runs whether or not a new snackbar was just created.
        if (retry) {
            presenter.retryToConnect(getApplicationContext());
        }
    }

    @Override
    public void showUndoButton(boolean show) {
        undoButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLastMeasurementView(boolean show) {
        lastMeasurementView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPrevMeasurement(String text, int textColor) {
        lastMeasurementText.setText(text);
        lastMeasurementText.setTextColor(textColor);
    }

    @Override
    public void showPartText(String text) {
        // The part-number row starts hidden. The first call reveals it and caches its text view,
        // and later calls just update the text.
        if (partText == null) {
            findViewById(R.id.drawing_measurement_part_number).setVisibility(View.VISIBLE);
            partText = (TextView) findViewById(R.id.drawing_measurement_part_number_text);
        }

        partText.setText(text);
    }

    @Override
    protected void onDestroy() {
        // Any open measurement dialog is closed before the presenter is destroyed.
        hideActualMeasureInDialog();

        if (presenter != null) {
            presenter.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Resolves a string in English whatever the device locale, by building a context from a copy
     * of the current configuration with its locale set to English.
     */
    private synchronized String getEnglishString(int string) {
        if (englishLanguageContext == null) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocale(Locale.ENGLISH);
            englishLanguageContext = createConfigurationContext(configuration);
        }

        return englishLanguageContext.getResources().getString(string);
    }

    @Override
    public void voicePrompt(int string) {
        // Uses the device-language string when the text-to-speech engine supports the locale, and
        // the English one otherwise. QUEUE_FLUSH drops any prompt still being spoken.
        String text = MCaliperApplication.isSupportedTextToSpeechLocale() ? this.getString(string) : getEnglishString(string);
        MCaliperApplication.getTextToSpeechEngine().speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    @Override
    public void showActualMeasureInDialog(String actualMeasure, MeasurementStep.IsInRange isInRange) {
        // Only one measurement dialog is kept: any dialog still showing is dismissed before its
        // reference is replaced.
        if (actualMeasureDialog != null) {
            if (actualMeasureDialog.isShowing()) {
                actualMeasureDialog.dismiss();
            }
        }

        LayoutInflater layoutInflater = LayoutInflater.from(DrawingMeasurementActivity.this);
        // This local TextView hides the overlay field of the same name. It belongs only to this
        // dialog and is inflated without a parent.
        TextView dialogView = (TextView) layoutInflater.inflate(R.layout.dialog_big_measure_taken, null);
        dialogView.setText(actualMeasure);
        int color = -1;
        // Each of the three range states picks its own color resource: in range, out of range, or
        // exactly on the tolerance edge.
        switch (isInRange) {
            case IN_RANGE:
                color = R.color.paint_dimension_in_range;
                break;
            case OUT_OF_RANGE:
                color = R.color.paint_dimension_out_of_range;
                break;
            case ON_TOLERANCE_ZONE_EDGE:
                color = R.color.paint_dimension_exact_tolerance;
                break;
        }
        dialogView.setTextColor(ContextCompat.getColor(this, color));

        // Not cancelable, so it stays until the presenter calls hideActualMeasureInDialog or
        // another reading replaces it.
        actualMeasureDialog = new AlertDialog.Builder(DrawingMeasurementActivity.this).setView(dialogView).setCancelable(false).show();
    }

    @Override
    public void hideActualMeasureInDialog() {
        // The reference is cleared only when the dialog was showing; a dismissed dialog stays
        // referenced until the next show.
        if (actualMeasureDialog != null && actualMeasureDialog.isShowing()) {
            actualMeasureDialog.dismiss();
            actualMeasureDialog = null;
        }
    }

    @Override
    public void stepHasChanged() {
        // Called by the presenter when the step changes, so the next non-visual tool step can show
        // its prompt again.
        hasReportedTool = false;
    }

    @Override
    public void showEnableBluetoothButton(boolean show) {
        // Toggles the whole Bluetooth layout, including the button that calls
        // presenter.enableBluetoothConnect.
        findViewById(R.id.drawing_measurement_layout_bluetooth).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
