/*
 * Runs three lot-selection scenarios with ShadowLotApiConfig in place: the operator's own
 * unfinished lot, another operator's lot on a bulk drawing, and a drawing with no lots. lotsOf
 * signs in, opens the drawing's card and start button, and waits until the loading view is gone.
 * lot returns the server's live lot record, so a test can change a seeded lot before the screen
 * loads it.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.raldetia.mcaliper.view.activity.LotSelectionMeasurementActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With the lot API on, a lot and serial number are chosen before measuring. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLotApiConfig.class)
public class LotSelectionTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void usersUnfinishedLotIsChosenWithItsNextSerialNumber() throws Exception {
        // The operator's own lot is preselected with the spinner locked, its next serial number
        // FL-2 is filled in, and no warning shows.
        Activity lots = lotsOf("Flange FL-100");
        Spinner spinner = lots.findViewById(R.id.lot_number_spinner);
        assertEquals("LOT-101-B", spinner.getSelectedItem().toString());
        assertFalse(spinner.isEnabled());
        assertEquals("FL-2", text(lots, R.id.serial_number_edit_text));
        assertEquals(View.GONE, lots.findViewById(R.id.lot_number_warning).getVisibility());

        lots.findViewById(R.id.select_lot_done_button).performClick();
        // Done starts the measuring screen and finishes the lot screen, so going back does not
        // return to it.
        assertTrue(Ui.started(lots, DrawingMeasurementActivity.class));
        assertTrue(lots.isFinishing());
    }

    @Test
    public void anotherOperatorsLotIsWarnedAndABulkDrawingTakesItsSampleSize() throws Exception {
        // The lot is changed before lotsOf because the screen loads lots when it opens. The lot
        // now belongs to another user with last serial 7, so the expected serial is 8 and a
        // warning names that operator.
        lot("LOT-102-A").put("userId", 2).put("operatorName", "Victor Viewer").put("numMeasured", 1).put("lastSerialNumber", "7");
        Activity lots = lotsOf("Bracket BR-200");
        assertEquals("LOT-102-A", ((Spinner) lots.findViewById(R.id.lot_number_spinner)).getSelectedItem().toString());
        assertEquals("This lot is being measured by Victor Viewer.", text(lots, R.id.lot_number_warning));
        assertEquals("8", text(lots, R.id.serial_number_edit_text));

        lots.findViewById(R.id.select_lot_done_button).performClick();
        Activity measuring = App.next(lots);
        assertEquals(DrawingMeasurementActivity.class, measuring.getClass());
        Ui.settle();
        // The measuring screen shows the chosen serial as the part number.
        assertEquals("8", text(measuring, R.id.drawing_measurement_part_number_text));
        // On this bulk drawing, choosing the lot sets the drawing's part count to 4, taken from
        // the lot's sample size.
        assertEquals(4, MCaliperApplication.getDrawingWrapperById(null, 102).getNumParts());
    }

    @Test
    public void drawingWithoutLotsSaysSoAndDoneCloses() throws Exception {
        Activity lots = lotsOf("Shaft SH-300");
        // With no lots, the error layout shows and Done only closes the screen, starting no
        // measuring screen.
        assertEquals(View.VISIBLE, lots.findViewById(R.id.select_lot_error_layout).getVisibility());
        assertEquals(lots.getString(R.string.no_lot_numbers), text(lots, R.id.select_lot_error));
        lots.findViewById(R.id.select_lot_done_button).performClick();
        assertTrue(lots.isFinishing());
        assertFalse(Ui.started(lots, DrawingMeasurementActivity.class));
    }

    /** Signs in, starts measuring the drawing and returns the lot screen once it has loaded. */
    private static Activity lotsOf(String drawing) throws Exception {
        Activity preview = Ui.openCard(App.signIn("operator@example.com", "secret"), drawing);
        preview.findViewById(R.id.drawing_initial_start_button).performClick();
        Activity lots = App.next(preview);
        assertEquals(LotSelectionMeasurementActivity.class, lots.getClass());
        // Waits until the loading view is gone, so the spinner and fields hold the loaded values.
        Ui.waitUntil("lots", () -> lots.findViewById(R.id.select_lot_layout_wait).getVisibility() == View.GONE);
        return lots;
    }

    /** The server's live record of a seeded lot. */
    private static JSONObject lot(String lotNumber) throws Exception {
        for (JSONObject lot : App.server.getLots()) {
            if (lot.getString("lotNumber").equals(lotNumber)) {
                return lot;
            }
        }
        // Fails the test when the seed lacks the lot, instead of returning null.
        throw new AssertionError("no lot " + lotNumber);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
