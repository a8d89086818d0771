package com.raldetia.mcaliper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.BarcodeScanActivity;
import com.raldetia.standin.camera.BarcodeCamera;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support for the template and drawing screens: bounded waits, gestures, what a screen shows. */
final class Ui {

    private Ui() {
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
