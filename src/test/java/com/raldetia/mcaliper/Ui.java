package com.raldetia.mcaliper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.raldetia.mcaliper.view.activity.BarcodeScanActivity;
import com.raldetia.standin.camera.BarcodeCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support: what a user does on a screen (pick, type, pick a date, open a card, drag, pinch, scan), and bounded waits. */
public final class Ui {

    private Ui() {
    }

    /** The phone's Bluetooth is on, location is on, and the app holds the Bluetooth and location permissions. */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Polls with the main looper running (its clock moves 50 ms a turn) until the condition holds, at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the dropdown entry shown as the label, as in the dropdown's popup. */
    public static void pick(Activity activity, int id, String label) {
        AutoCompleteTextView view = activity.findViewById(id);
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(label)) {
                view.setText(label, false);
                view.getOnItemClickListener().onItemClick(null, view, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " is not offered");
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the date field and confirms the picker's preset date (today). */
    public static void pickDate(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDatePicker<?> picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialDatePicker) {
                picker = (MaterialDatePicker<?>) fragment;
            }
        }
        assertNotNull(picker);
        picker.getView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the class in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper (its clock too) until the condition holds; fails after about five seconds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper run pending work and animations for a while. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The names shown on the template grid's cards, in order. */
    static List<String> cardNames(Activity grid) {
        RecyclerView list = grid.findViewById(R.id.select_template_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.card_drawing_preview_name_text_view)).getText().toString());
        }
        return names;
    }

    /** Taps the grid card with this name and launches the screen it opens. */
    static Activity openCard(Activity grid, String name) throws Exception {
        settle();
        RecyclerView list = grid.findViewById(R.id.select_template_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.card_drawing_preview_name_text_view)).getText().toString().equals(name)) {
                card.performClick();
                return App.next(grid);
            }
        }
        throw new AssertionError("no card " + name + " in " + cardNames(grid));
    }

    /** A one-finger drag from (x, y) by (dx, dy), as a user's finger sends it. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** A two-finger pinch about (x, y), the fingers' distance going from one span to another. */
    static void pinch(View view, float x, float y, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan));
        view.dispatchTouchEvent(fingers(down, 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromSpan));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(down, 5 + i * 10, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        view.dispatchTouchEvent(fingers(down, 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toSpan));
        view.dispatchTouchEvent(fingers(down, 125, MotionEvent.ACTION_UP, 1, x, y, toSpan));
    }

    /** An event of count fingers placed side by side about (x, y), span apart. */
    private static MotionEvent fingers(long down, long after, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Takes the barcode scan that `from` started for a result, lets its preview surface appear,
     * holds the camera stand-in over a barcode of this value and hands the scan's result to `from`.
     */
    static void scan(Activity from, String value) throws Exception {
        ShadowActivity.IntentForResult request = startedForResult(from, -2);
        Activity scan = Robolectric.buildActivity(BarcodeScanActivity.class, request.intent).setup().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.preview_view)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        BarcodeCamera.show(value);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(from).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity started for a result with this request code (any code with -2), skipping
     * plain starts; null if there is none.
     */
    static ShadowActivity.IntentForResult startedForResult(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        while (started != null && (started.requestCode == -1 || requestCode != -2 && started.requestCode != requestCode)) {
            started = shadowOf(from).getNextStartedActivityForResult();
        }
        return started;
    }

    /** Whether one of the activities started since the last look is this screen; looks at them all. */
    static boolean started(Activity from, Class<? extends Activity> screen) {
        boolean found = false;
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            found |= new ComponentName(from, screen).equals(next.getComponent());
        }
        return found;
    }

    /** What the view shows, drawn into a bitmap of its size. */
    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The text of the last toast shown, or null. */
    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether some shown TextView under root has exactly this text. */
    static boolean showsText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
