package com.raldetia.mcaliper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.model.DelayAfterMeasurement;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.presenter.DrawingMeasurementPresenterImpl;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.storage.RaldeTiaDbHelper;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support for the measuring screens: from the template grid to a drawing's steps and readings. */
final class Measuring {

    private Measuring() {
    }

    /** The app's own settings (base preferences), as its screens read them. */
    static SettingsStorage settings() {
        return new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
    }

    /**
     * Clears what the sandbox keeps from test to test: the app's database helpers are statics, so
     * their rows (current and offline measurements, all owners) outlive a test, and so does the
     * drawing the measuring presenter holds.
     */
    /** A measuring test's start: the server stand-in running, no measurements left, no delay after a reading. */
    static void begin() throws Exception {
        App.startServer();
        reset();
        settings().setDelayAfterMeasurement(DelayAfterMeasurement.ZERO_SECONDS);
    }

    /** A measuring test's end: the server stopped and its measurements cleared. */
    static void end() throws Exception {
        App.stopServer();
        reset();
    }

    static void reset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new StorageFactoryImpl().getOfflineMeasurementsStorage(app);
        for (String database : new String[]{"mCaliperDb", "mCaliperCurrentMeasurementDb"}) {
            SQLiteDatabase db = RaldeTiaDbHelper.getInstance(app, database, null, null).getWritableDatabase();
            db.delete("OfflineMeasurementEntry", null, null);
            db.delete("OfflineMeasurementBase", null, null);
        }
        dropMemory();
    }

    /**
     * What a killed app loses and the sandbox keeps: the drawing the measuring presenter holds in
     * a static. Its screens are simply left behind by the caller.
     */
    static void dropMemory() throws Exception {
        Field drawing = DrawingMeasurementPresenterImpl.class.getDeclaredField("drawingWrapper");
        drawing.setAccessible(true);
        drawing.set(null, null);
    }

    /** The current-measurement records of the signed-in owner, oldest first. */
    static List<OfflineMeasurements> current() {
        return new StorageFactoryImpl().getCurrentMeasurementsStorage(RuntimeEnvironment.getApplication())
                .getAll(settings().getOwnerId());
    }

    /** The offline records of the signed-in owner, newest first. */
    static List<OfflineMeasurements> offline() {
        return new StorageFactoryImpl().getOfflineMeasurementsStorage(RuntimeEnvironment.getApplication())
                .getAll(settings().getOwnerId());
    }

    /** Idles the main looper until the condition holds; fails after about ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        App.until(what, condition, 10);
    }

    /** Signs in as the operator and starts measuring the named drawing (see {@link #start}). */
    static Activity signInAndStart(String drawingName, int parts) throws Exception {
        return start(App.signIn("operator@example.com", "secret"), drawingName, parts);
    }

    /**
     * Measures the shaft from the template grid: the diameter on the keypad, the torque from the
     * keyboard-wedge torque wrench. Returns the review screen (DimensionsActivity).
     */
    static Activity measureShaft(Activity grid, String diameter, String torque) throws Exception {
        Activity measuring = start(grid, "Shaft SH-300", 0);
        tapDialog(measuring, R.id.dialog_big_positive_button);
        read(measuring, diameter);
        tapDialog(measuring, R.id.dialog_big_positive_button);
        wedge(measuring, torque + "\n");
        return App.next(measuring);
    }

    /**
     * Taps the drawing's card in the template grid, then the start button; on the custom fields
     * form picks the first Shift and, for bulk, enters the number of parts and a first part number
     * of 100, then taps Done. Returns the measuring screen with its first step set up.
     */
    static Activity start(Activity grid, String drawingName, int parts) throws Exception {
        RecyclerView cards = grid.findViewById(R.id.select_template_recycler_view);
        View card = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView name = cards.getChildAt(i).findViewById(R.id.card_drawing_preview_name_text_view);
            if (name.getText().toString().equals(drawingName)) {
                card = cards.getChildAt(i);
            }
        }
        card.performClick();
        Activity initial = App.next(grid);
        initial.findViewById(R.id.drawing_initial_start_button).performClick();
        Activity next = App.next(initial);
        if (next.findViewById(R.id.drawing_custom_fields_done_button) != null) {
            RecyclerView fields = next.findViewById(R.id.drawing_custom_fields_recycler_view);
            for (int i = 0; i < fields.getAdapter().getItemCount(); i++) {
                fields.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                View row = fields.findViewHolderForAdapterPosition(i).itemView;
                String name = ((TextView) row.findViewById(R.id.custom_field_name)).getText().toString();
                if (name.equals("Shift")) {
                    ((Spinner) row.findViewById(R.id.custom_field_single_choice_spinner)).setSelection(1);
                } else if (name.equals("Part number") && parts > 0) {
                    ((EditText) row.findViewById(R.id.custom_field_integer_edit_text)).setText("100");
                }
            }
            if (parts > 0) {
                ((EditText) next.findViewById(R.id.bulk_number_of_parts)).setText(String.valueOf(parts));
            }
            shadowOf(Looper.getMainLooper()).idle();
            next.findViewById(R.id.drawing_custom_fields_done_button).performClick();
            next = App.next(next);
        }
        Activity measuring = next;
        waitFor("the first step", () -> measuring.findViewById(R.id.drawing_measurement_undo_button).isShown());
        return measuring;
    }

    /** Waits for the app's big in-screen dialog (dialog_big) and taps its button with this id. */
    static void tapDialog(Activity activity, int buttonId) throws InterruptedException {
        waitFor("a dialog button", () -> activity.findViewById(buttonId) != null && activity.findViewById(buttonId).isShown());
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown big dialog's message, or null. */
    static String dialogMessage(Activity activity) {
        TextView message = activity.findViewById(R.id.dialog_big_message);
        return message != null && message.isShown() ? message.getText().toString() : null;
    }

    /** Opens the measuring screen's menu and picks the item with this title. */
    static void menu(Activity measuring, String title) {
        measuring.findViewById(R.id.drawing_measurement_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of this type in the tree, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Types the value on the on-screen keypad (custom_kbd) by touching its keys, then OK; opens
     * the keypad first with a tap on its value field when OK has hidden it.
     */
    static void keypad(Activity measuring, String value) throws InterruptedException {
        View field = measuring.findViewById(R.id.drawing_measurement_edit_layout);
        KeyboardView keypad = measuring.findViewById(R.id.drawing_measurement_kbd);
        waitFor("the keypad field", field::isShown);
        if (!keypad.isShown()) {
            field.performClick();
        }
        for (char c : value.toCharArray()) {
            touchKey(keypad, String.valueOf(c));
        }
        touchKey(keypad, "OK");
    }

    private static void touchKey(KeyboardView keypad, String label) {
        for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
            if (label.contentEquals(key.label)) {
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                keypad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                keypad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Sends text as a keyboard-wedge tool does: typed into the hidden field. */
    static void wedge(Activity measuring, String text) throws InterruptedException {
        EditText field = measuring.findViewById(R.id.drawing_measurement_fake_edit);
        waitFor("the keyboard-tool field", field::isShown);
        field.setText(text);
    }

    /** The text of the latest dialog on screen (the reading dialog while a reading is shown), or null. */
    static TextView dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? first(dialog.getWindow().getDecorView(), TextView.class) : null;
    }

    /** Takes one reading: "yes" or "no" answers a visual control, any other value goes on the keypad. */
    static void read(Activity measuring, String value) throws InterruptedException {
        if (value.equals("yes") || value.equals("no")) {
            tapDialog(measuring, value.equals("yes") ? R.id.dialog_big_positive_button : R.id.dialog_big_negative_button_layout);
        } else {
            keypad(measuring, value);
        }
        waitForNextStep();
    }

    /** Waits for the reading dialog on screen to close, that is for the next step (or screen). */
    static void waitForNextStep() throws InterruptedException {
        Dialog reading = ShadowDialog.getLatestDialog();
        waitFor("the next step", () -> !reading.isShowing());
    }

    /** Waits for the app's big in-screen dialog (a tool prompt, a visual control) and returns its message. */
    static String awaitDialog(Activity activity) throws InterruptedException {
        waitFor("a dialog", () -> dialogMessage(activity) != null);
        return dialogMessage(activity);
    }
}
