/*
 * Drives whole measuring sessions through the Measuring helpers and checks the screen, the
 * text-to-speech output, the stored current measurements and the review table. setUp starts a
 * clean session with Measuring.begin and tearDown clears it with Measuring.end, so rows stored by
 * one test do not reach the next. The tests cover keypad and keyboard-wedge readings, undo and
 * visual control, restart from the menu, the delay and voice settings, and bulk part numbers.
 * actual reads the review table and partNumber answers the part-number prompt.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.model.DelayAfterMeasurement;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.view.activity.DimensionsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Step-by-step measuring on DrawingMeasurementActivity. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {

    @Before
    public void setUp() throws Exception {
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() throws Exception {
        Measuring.end();
    }

    /**
     * The last text given to the app's text-to-speech engine, or null when nothing was spoken, as
     * in the voice-off test.
     */
    private static String spoken() {
        return shadowOf(MCaliperApplication.getTextToSpeechEngine()).getLastSpokenText();
    }

    @Test
    public void keypadAndKeyboardToolReadingsAreShownSpokenAndStored() throws Exception {
        Measuring.settings().setVoiceOn(true);
        // The shaft has two steps: a diameter with the caliper, then a torque with the wrench.
        Activity measuring = Measuring.signInAndStart("Shaft SH-300", 0);
        assertEquals("Please take the tool Caliper 150 mm.", Measuring.awaitDialog(measuring));
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);

        Measuring.keypad(measuring, "25.01");
        TextView reading = Measuring.dialogText();
        assertEquals("25.01", reading.getText().toString());
        // 25.01 is out of the diameter's tolerance, so it shows in the out-of-range colour and is
        // announced that way, yet it is still stored for step 103-1.
        assertEquals(ContextCompat.getColor(measuring, R.color.paint_dimension_out_of_range), reading.getCurrentTextColor());
        assertEquals("Out of tolerance", spoken());
        OfflineMeasurements stored = Measuring.current().get(0);
        assertEquals(25.01, stored.getDimensionIdActualMeasurementPairs().get("103-1").getMeasurement(), 1e-9);

        // The reading dialog must close before the next tool prompt can appear.
        Measuring.waitForNextStep();
        assertEquals("Please switch to the tool Torque wrench 200 Nm.", Measuring.awaitDialog(measuring));
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // The trailing newline ends the input, as a keyboard tool's Enter key would.
        Measuring.wedge(measuring, "35.5\n");
        assertEquals("Valid", spoken());
        assertEquals(35.5, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().get("103-2").getMeasurement(), 1e-9);
        assertEquals(DimensionsActivity.class, App.next(measuring).getClass());
    }

    @Test
    public void undoStepsBackAndVisualControlIsAnsweredYesOrNo() throws Exception {
        Activity measuring = Measuring.signInAndStart("Flange FL-100", 0);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // 121 is taken and the session moves on to the protractor; undo then returns to the
        // caliper step, and the table later shows the replacement 120.
        Measuring.read(measuring, "121");
        assertEquals("Please switch to the tool Bevel protractor.", Measuring.awaitDialog(measuring));
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        measuring.findViewById(R.id.drawing_measurement_undo_button).performClick();
        assertEquals("Please switch to the tool Caliper 150 mm.", Measuring.awaitDialog(measuring));
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        Measuring.read(measuring, "120");
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        Measuring.read(measuring, "45");
        // The third step is a visual control whose positive answer is labelled Smooth.
        assertEquals("Surface finish", Measuring.awaitDialog(measuring));
        assertEquals("Smooth", ((TextView) measuring.findViewById(R.id.dialog_big_positive_button_text)).getText().toString());
        // Undo on the visual control removes its dialog and returns to the previous keypad step,
        // which is answered again with 45.5.
        measuring.findViewById(R.id.drawing_measurement_undo_button).performClick();
        assertNull(Measuring.dialogMessage(measuring));
        Measuring.read(measuring, "45.5");
        assertEquals("Surface finish", Measuring.awaitDialog(measuring));
        // Back also leaves the visual control for the previous step, re-read here as 45.8; the
        // table keeps that value, not 45 or 45.5.
        measuring.onBackPressed();
        Measuring.read(measuring, "45.8");
        // The negative answer records Scratched, which shows in the reading dialog and in the
        // third table row.
        Measuring.tapDialog(measuring, R.id.dialog_big_negative_button_layout);
        assertEquals("Scratched", Measuring.dialogText().getText().toString());

        Activity review = App.next(measuring);
        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView table = review.findViewById(R.id.dimensions_recycler_view);
        // Rows 1 to 3 must hold the final answers given after undo and back, not the readings they
        // replaced.
        assertEquals("120.00", actual(table, 1));
        assertEquals("45.8", actual(table, 2));
        assertEquals("Scratched", actual(table, 3));
    }

    /**
     * Reads from the children currently laid out, so the row must be on screen.
     */
    static String actual(RecyclerView table, int row) {
        return ((TextView) table.getChildAt(row).findViewById(R.id.list_item_dimension_actual)).getText().toString();
    }

    @Test
    public void restartFromTheMenuAndUndoOnTheFirstStepEnds() throws Exception {
        Activity measuring = Measuring.signInAndStart("Shaft SH-300", 0);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        Measuring.read(measuring, "25");
        assertTrue(measuring.findViewById(R.id.drawing_measurement_last_measurement).isShown());
        assertEquals("Please switch to the tool Torque wrench 200 Nm.", Measuring.awaitDialog(measuring));

        // Restart empties the stored current measurements, hides the last reading and returns to
        // the first step without a tool prompt.
        Measuring.menu(measuring, "Restart");
        assertNull(Measuring.dialogMessage(measuring));
        assertTrue(Measuring.current().isEmpty());
        assertFalse(measuring.findViewById(R.id.drawing_measurement_last_measurement).isShown());
        Measuring.read(measuring, "24.99");
        assertEquals(24.99, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().get("103-1").getMeasurement(), 1e-9);

        // The first undo removes the 24.99 reading; the second, on the first step, ends the
        // session with nothing stored.
        measuring.findViewById(R.id.drawing_measurement_undo_button).performClick();
        measuring.findViewById(R.id.drawing_measurement_undo_button).performClick();
        assertTrue(measuring.isFinishing());
        assertTrue(Measuring.current().isEmpty());
    }

    @Test
    public void delaySettingHoldsTheReadingAndVoiceOffStaysSilent() throws Exception {
        // THREE_SECONDS holds the reading dialog open; the check accepts 2500 ms or more, measured
        // from the keypad's OK.
        Measuring.settings().setDelayAfterMeasurement(DelayAfterMeasurement.THREE_SECONDS);
        Measuring.settings().setVoiceOn(false);
        Activity measuring = Measuring.signInAndStart("Shaft SH-300", 0);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        Measuring.keypad(measuring, "24.99");
        long taken = System.currentTimeMillis();
        Measuring.waitForNextStep();
        assertTrue(System.currentTimeMillis() - taken >= 2500);
        // With voice off nothing is spoken, so the last spoken text stays null.
        assertNull(spoken());
    }

    @Test
    public void bulkWithoutAutoIncrementAsksEachPartNumber() throws Exception {
        JSONObject bracket = null;
        // Copies drawing 102 from the first team's seed through its JSON text, so the seed object
        // stays unchanged, then turns auto-increment off and puts the copy back on the server.
        // Each part number must then be typed.
        for (int i = 0; i < App.server.getTeams().get(0).getJSONArray("drawings").length(); i++) {
            JSONObject drawing = App.server.getTeams().get(0).getJSONArray("drawings").getJSONObject(i);
            if (drawing.getLong("id") == 102) {
                bracket = new JSONObject(drawing.toString()).put("partNumberAutoinc", false);
            }
        }
        App.server.putDrawing(1, bracket);
        // Two parts, so the custom fields form gets 2 parts and a first part number of 100.
        Activity measuring = Measuring.signInAndStart("Bracket BR-200", 2);

        // An empty entry is refused with a toast, and the prompt stays available for the next
        // attempt.
        partNumber("");
        assertEquals("Please enter a part number.", ShadowToast.getTextOfLatestToast());
        partNumber("17");
        Measuring.waitFor("the part", () -> measuring.findViewById(R.id.drawing_measurement_part_number).isShown());
        TextView part = measuring.findViewById(R.id.drawing_measurement_part_number_text);
        // Shows the typed part number and the part's position, 1 of 2.
        assertEquals("Part 17 (1 / 2)", part.getText().toString());
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        Measuring.keypad(measuring, "160");
        // After the reading 160, the prompt is expected again for the second part.
        partNumber("18");
        Measuring.waitFor("the second part", () -> part.getText().toString().equals("Part 18 (2 / 2)"));
    }

    /** Types into the part-number prompt and taps OK. */
    private static void partNumber(String number) throws InterruptedException {
        // Waits for a showing dialog that contains an EditText, which tells the prompt apart from
        // the reading and tool dialogs.
        Measuring.waitFor("the part-number prompt", () -> ShadowDialog.getLatestDialog().isShowing()
                && Measuring.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        Measuring.first(prompt.getWindow().getDecorView(), EditText.class).setText(number);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the click's effects, such as a toast or the next part, are applied before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
