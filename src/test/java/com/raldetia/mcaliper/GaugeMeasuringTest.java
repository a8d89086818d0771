/*
 * Runs three measuring sessions on one panel drawing, fed by two simulated Bluetooth gauges
 * installed through GaugeRig, and checks that each reading reaches the step in microns. setUp
 * turns the server's third tool into a coating gauge bound to the slot gauge's address and adds a
 * one-step drawing that needs that tool type. The test reads from the slot gauge first. It then
 * calls pickInSettings to bind the ASCII gauge through the tool's settings and reads again, and
 * finally binds the slot gauge back for a third reading. pickInSettings relies on pickAndTest,
 * which drives the device picker and the connection-test dialog.
 */
package com.raldetia.mcaliper;

import static com.raldetia.mcaliper.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.DimensionsActivity;
import com.raldetia.standin.gauge.AsciiGauge;
import com.raldetia.standin.gauge.Gauge;
import com.raldetia.standin.gauge.GaugeRig;
import com.raldetia.standin.gauge.SlotGauge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Gauges on the measuring screen: live readings of a slot and an ASCII gauge fill a panel's coating step in the tool's microns. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GaugeRig.ShadowGaugeDevice.class)
public class GaugeMeasuringTest {

    /**
     * The server tool stores this gauge's address and name in setUp, so the first session reaches
     * it without a visit to the settings.
     */
    private final SlotGauge dft = new SlotGauge("E-500 0042", "00:11:22:33:44:31", "AB1234", "PCB77", 34405);
    /**
     * Reports in MIL; the sessions read from it only after pickInSettings has bound it to the
     * tool.
     */
    private final AsciiGauge coating = new AsciiGauge("E-456/4 7", "00:11:22:33:44:32", "S456", "T", "MIL");

    @Before
    public void setUp() throws Exception {
        // Measuring.begin starts the server, clears the stored measurements and sets no delay
        // after a reading.
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
        Ui.bluetoothOn();
        // Both gauges are installed before any screen opens, so either one can be found or
        // connected later.
        GaugeRig.install(dft);
        GaugeRig.install(coating);
        // the team's protractor became a coating gauge on the E-500, its device stored on the server
        App.server.getTools().get(2).put("name", "Coating gauge").put("typeId", 4).put("manufacturer", "Lanrelin")
                .put("model", "Coating Thickness Gauge").put("unit", "micron").put("selectedUnit", "micron")
                .put("connectivity", "bluetooth_lanrelin").put("bluetoothDeviceAddress", dft.getAddress())
                .put("bluetoothDeviceName", dft.getName());
        // a panel drawn in mm whose coating the team measures in the gauge's microns
        JSONObject step = new JSONObject().put("id", "104-1").put("stepNum", 1).put("type", "Distance").put("label", "Dry film")
                .put("nominal", 0.1).put("up_tol", 0.04).put("low_tol", -0.04).put("visualControl", false)
                .put("measurementUnitType", "dist").put("measurementUnit", "mm").put("toolTypeId", 4)
                .put("text", new JSONObject().put("angle", 0).put("auxX", 100).put("auxY", 100)).put("drawElements", new JSONArray());
        // The step's tool type 4 matches the edited tool, so each session prompts for the Coating
        // gauge. The nominal 0.1 mm with ±0.04 mm is 100 µm ±40 µm; the test checks only how
        // readings are shown and stored, not whether they fall in that range.
        App.server.putDrawing(1, new JSONObject().put("id", 104).put("name", "Panel CP-400").put("measurementType", "part")
                .put("fileType", "IMAGE_FILE").put("photo", "drawings/104/background.png").put("toolTypeId", 4)
                .put("measurementUnit", new JSONObject().put("list", new JSONArray().put("mm"))).put("partNumberAutoinc", false)
                .put("jsonData", new JSONObject().put("transform", "scale(1,1)").put("measurementUnit", "mm")
                        .put("angleMeasurementUnit", "deg").put("elements", new JSONArray()).put("steps", new JSONArray().put(step))));
    }

    @After
    public void tearDown() {
        App.endDrivers();
        GaugeRig.closeAll();
        App.stopServer();
    }

    @Test
    public void readingsOfBothGaugeFamiliesFillTheStepInTheToolsMicrons() throws Exception {
        Activity grid = App.signIn("operator@example.com", "secret");
        Activity measuring = Measuring.start(grid, "Panel CP-400", 0);
        assertEquals("Please take the tool Coating gauge.", Measuring.awaitDialog(measuring));
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // touch sets the value the slot gauge holds and press sends it. 0.118 comes out as 118, so
        // the value is scaled by 1000 into the tool's microns.
        dft.touch(0.118);
        dft.press();
        await(() -> Measuring.dialogText() != null);
        assertEquals("118", Measuring.dialogText().getText().toString());
        // The stored value equals the displayed 118 microns; it is not converted back to the
        // drawing's mm.
        assertEquals(118, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().get("104-1").getMeasurement(), 0.01);
        // The drawing has a single step, so this reading ends the session and the review screen
        // opens.
        assertEquals(DimensionsActivity.class, App.next(measuring).getClass());

        // the gauge is swapped for a 456/4 showing mils: picked in the tool's settings
        pickInSettings(grid, coating);
        // A fresh session is needed so the screen picks up the device newly bound in the settings.
        measuring = Measuring.start(grid, "Panel CP-400", 0);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // 3 MIL is 3 x 25.4 = 76.2 µm; the dialog rounds this to 76 while the store keeps 76.2.
        coating.measure(76.2); // 3.000 MIL on the gauge
        await(() -> Measuring.dialogText() != null);
        assertEquals("76", Measuring.dialogText().getText().toString());
        assertEquals(76.2, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().get("104-1").getMeasurement(), 0.01);

        // the E-500, picked and tested in the tool's settings again, reads over the measuring screen's new link
        pickInSettings(grid, dft);
        // The third session reads over the link set up again in the settings; 0.092 shows as 92.
        measuring = Measuring.start(grid, "Panel CP-400", 0);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        dft.touch(0.092);
        dft.press();
        await(() -> Measuring.dialogText() != null);
        assertEquals("92", Measuring.dialogText().getText().toString());
    }

    /** Opens the coating gauge's settings from the grid, finds and tests the gauge there, and goes back. */
    private static void pickInSettings(Activity grid, Gauge gauge) throws Exception {
        // The grid's menu item opens the tools list, and App.next returns the activity it started.
        shadowOf(grid).clickMenuItem(R.id.select_template_settings);
        Activity list = App.next(grid);
        RecyclerView tools = list.findViewById(R.id.tools_list_fragment);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so every
        // tool row must be on screen for this loop.
        for (int i = 0; i < tools.getAdapter().getItemCount(); i++) {
            if (Ui.showsText(tools.findViewHolderForAdapterPosition(i).itemView, "Coating gauge")) {
                tools.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        Activity settings = App.next(list);
        settings.findViewById(R.id.settings_device_bluetooth_find_device_button).performClick();
        pickAndTest(settings, gauge);
        // Idles the main looper around the back press so that the queued work from the test dialog
        // and from leaving the settings runs before the next session starts.
        shadowOf(Looper.getMainLooper()).idle();
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Announces the gauge to the device search the activity opened, picks it and closes its connection test once ready. */
    static void pickAndTest(Activity activity, Gauge gauge) throws Exception {
        // announce makes the gauge visible to the search the activity started; idling then lets
        // the picker dialog appear.
        gauge.announce(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's list is the first child of the LinearLayout that serves as the latest
        // AlertDialog's custom view.
        ListView picker = (ListView) ((LinearLayout) shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        // Only the first entry is checked and clicked, so the announced gauge must be the first
        // device listed.
        assertEquals(gauge.getName(), ((BluetoothDevice) picker.getAdapter().getItem(0)).getName());
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        AlertDialog test = (AlertDialog) Ui.dialog();
        TextView status = test.findViewById(R.id.dialog_ble_connection_check_status);
        // Waits for the connection test to report the device ready, so the positive button closes
        // a test that has passed.
        await(() -> status.getText().toString().equals("Lanrelin is ready. Take a measurement."));
        test.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
