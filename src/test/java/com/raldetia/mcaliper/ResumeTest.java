/*
 * Tests that an unfinished measurement survives the app being killed. The restart helper drops
 * what the app held in memory, launches it again and answers the in-progress question on the grid.
 * The tests check three cases: a part resumes at its next step with its Bluetooth tools, a bulk
 * run resumes on its second part, and a measured but unsubmitted part reopens its review or is
 * discarded on no. Drivers are ended before Measuring.end in tearDown.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.DimensionsActivity;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.raldetia.standin.ble.BleCaliper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An unfinished measurement is offered on the next start and continues where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

    @Before
    public void setUp() throws Exception {
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() throws Exception {
        App.endDrivers();
        Measuring.end();
    }

    /**
     * Kills the app (its screens are dropped with what it held in memory), starts it again (it
     * signs in by itself) and answers the resume question on the template grid.
     */
    static Activity restart(int answer) throws Exception {
        // Memory is dropped before launch, so the app can find the measurement only where it
        // stored it, not in live objects.
        Measuring.dropMemory();
        Activity grid = App.next(App.launch());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A measurement is in progress. Restart it?", Measuring.dialogText().getText().toString());
        question.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only a positive answer opens another screen; after a negative answer the grid is
        // returned.
        return answer == DialogInterface.BUTTON_POSITIVE ? App.next(grid) : grid;
    }

    @Test
    public void partContinuesAtTheNextStepWithItsBluetoothTool() throws Exception {
        Ui.bluetoothOn();
        // These two simulated Bluetooth devices stand for the caliper and the torque wrench; their
        // addresses must match the tool records set below.
        BleCaliper caliper = new BleCaliper(BleCaliper.Vendor.SYLVAC, "SY289", "00:11:22:33:44:02");
        BleCaliper wrench = new BleCaliper(BleCaliper.Vendor.ECLATORQ, "ECLATORQ", "00:11:22:33:44:03");
        // Server tools 0 and 1 are bound by address and name to the simulated devices, so the app
        // connects to them.
        App.server.getTools().get(0).put("connectivity", "bluetooth").put("bluetoothDeviceAddress", "00:11:22:33:44:02")
                .put("bluetoothDeviceName", "SY289");
        App.server.getTools().get(1).put("connectivity", "bluetooth").put("bluetoothDeviceAddress", "00:11:22:33:44:03")
                .put("bluetoothDeviceName", "ECLATORQ");
        // the shaft's chamfer angle, taken with the keypad protractor, comes before its two Bluetooth steps
        JSONObject shaft = new JSONObject(App.server.getTeams().get(0).getJSONArray("drawings").getJSONObject(2).toString());
        JSONArray steps = shaft.getJSONObject("jsonData").getJSONArray("steps");
        shaft.put("measurementUnit", new JSONObject().put("list", new JSONArray().put("mm").put("nm").put("deg")));
        // The new first step is a copy of the old first step, changed into an angle step 103-0:
        // nominal 45 degrees, tolerance ±0.5, keypad tool type 3. The two original steps follow,
        // renumbered 2 and 3.
        shaft.getJSONObject("jsonData").put("steps", new JSONArray().put(new JSONObject(steps.getJSONObject(0).toString())
                .put("id", "103-0").put("type", "Angle").put("label", "Chamfer angle").put("nominal", 45).put("up_tol", 0.5)
                .put("low_tol", -0.5).put("measurementUnitType", "angle").put("measurementUnit", "deg").put("toolTypeId", 3))
                .put(steps.getJSONObject(0).put("stepNum", 2)).put(steps.getJSONObject(1).put("stepNum", 3)));
        App.server.putDrawing(1, shaft);
        Activity measuring = Measuring.signInAndStart("Shaft SH-300", 0);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // 45.2 lies within 44.5..45.5; the restart comes right after this step and before either
        // Bluetooth step.
        Measuring.read(measuring, "45.2");

        Activity resumed = restart(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DrawingMeasurementActivity.class, resumed.getClass());
        // After the restart the tool must be taken again before the caliper's 25.01 arrives.
        BleCaliperSetupTest.takeTool(resumed);
        caliper.measure(25.01);
        // The Bluetooth reading arrives asynchronously, so the test waits for its dialog and then
        // for the next step.
        Measuring.waitFor("the reading", () -> Measuring.dialogText() != null);
        Measuring.waitForNextStep();
        assertEquals("Please switch to the tool Torque wrench 200 Nm.", Measuring.awaitDialog(resumed));
        BleCaliperSetupTest.takeTool(resumed);
        wrench.measure(35.5);
        // After the wrench's last reading the review opens directly.
        Activity review = App.next(resumed);
        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView table = review.findViewById(R.id.dimensions_recycler_view);
        // The angle read before the restart is still there next to the two Bluetooth readings.
        assertEquals("45.2", MeasuringTest.actual(table, 1));
        assertEquals("25.01", MeasuringTest.actual(table, 2));
        assertEquals("35.5", MeasuringTest.actual(table, 3));
    }

    @Test
    public void bulkContinuesWithEachReadingOnItsOwnPart() throws Exception {
        Activity measuring = Measuring.signInAndStart("Bracket BR-200", 2);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // The assertions below put 160.2 on the second part's step 102-1 and resume on part 101 (2
        // / 2), so readings go part by part within each step.
        for (String value : new String[]{"160", "160.2", "70"}) {
            Measuring.read(measuring, value);
        }

        Activity resumed = restart(DialogInterface.BUTTON_POSITIVE);
        Measuring.waitFor("the part", () -> resumed.findViewById(R.id.drawing_measurement_part_number).isShown());
        assertEquals("Part 101 (2 / 2)", ((TextView) resumed.findViewById(R.id.drawing_measurement_part_number_text)).getText().toString());
        Measuring.tapDialog(resumed, R.id.dialog_big_positive_button);
        for (String value : new String[]{"70.01", "yes", "no"}) {
            Measuring.read(resumed, value);
        }
        RecyclerView list = App.next(resumed).findViewById(R.id.bulk_measurements_recycler_view);
        assertEquals("100", BulkTest.cell(list, 1, R.id.list_item_bulk_measurement_partnum));
        // Part 100 is OK; the second row is NG because its last check was answered no.
        assertEquals("OK", BulkTest.cell(list, 1, R.id.list_item_bulk_measurement_satus));
        assertEquals("NG", BulkTest.cell(list, 2, R.id.list_item_bulk_measurement_satus));
        // The first part holds all three readings, so no reading was lost or doubled by the
        // restart.
        assertEquals(3, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().size());
        assertEquals(160.2, Measuring.current().get(1).getDimensionIdActualMeasurementPairs().get("102-1").getMeasurement(), 1e-9);
    }

    @Test
    public void measuredPartReopensItsReviewAndNoDiscardsIt() throws Exception {
        // The shaft is measured to its review but never submitted, so it counts as in progress.
        Measuring.measureShaft(App.signIn("operator@example.com", "secret"), "25", "35");

        Activity review = restart(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DimensionsActivity.class, review.getClass());
        // The value typed as 35 reappears as 35.0 on the reopened review.
        assertEquals("35.0", ((TextView) review.findViewById(R.id.drawing_measurement_last_measurement_text)).getText().toString());

        // Answering no discards the measurement, so nothing is left in progress.
        restart(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Measuring.current().isEmpty());
    }
}
