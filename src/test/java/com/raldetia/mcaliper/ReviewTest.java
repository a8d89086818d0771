/*
 * Tests the single-part review screen after a shaft is measured: switching between drawing and
 * table, measuring one row again, editing comments, re-measuring with a long press, and undoing
 * back to the last step. Each re-measure goes through the measuring screen and comes back to a new
 * review activity, so views are looked up again on the new screen.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.DimensionsActivity;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reviewing one part on DimensionsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    @Before
    public void setUp() throws Exception {
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() throws Exception {
        Measuring.end();
    }

    @Test
    public void tableDrawingMeasureAgainAndComments() throws Exception {
        Activity review = Measuring.measureShaft(App.signIn("operator@example.com", "secret"), "25.01", "35.5");
        // The drawing shows first; the toggle swaps it for the table, and idling lets that change
        // take effect.
        assertTrue(review.findViewById(R.id.dimensions_technical_drawing_view).isShown());
        assertEquals("35.5", ((TextView) review.findViewById(R.id.drawing_measurement_last_measurement_text)).getText().toString());
        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(review.findViewById(R.id.dimensions_technical_drawing_view).isShown());
        RecyclerView table = review.findViewById(R.id.dimensions_recycler_view);
        assertEquals("25.01", MeasuringTest.actual(table, 1));
        assertEquals("35.5", MeasuringTest.actual(table, 2));

        // Measure again on row 1 reopens measuring for that dimension only: 24.99 replaces 25.01,
        // and row 2 keeps 35.5.
        table.getChildAt(1).findViewById(R.id.list_item_dimension_measure_again_button).performClick();
        Activity measuring = App.next(review);
        assertEquals(DrawingMeasurementActivity.class, measuring.getClass());
        Measuring.keypad(measuring, "24.99");
        review = App.next(measuring);
        table = review.findViewById(R.id.dimensions_recycler_view);
        // On return the table is already showing, without toggling.
        assertTrue(table.isShown());
        assertEquals("24.99", MeasuringTest.actual(table, 1));
        assertEquals("35.5", MeasuringTest.actual(table, 2));

        review.findViewById(R.id.dimensions_edit_comments).performClick();
        AlertDialog comments = (AlertDialog) ShadowDialog.getLatestDialog();
        // The comment field is found by searching the dialog's view tree; reopening the dialog
        // shows the saved text, which shows that the positive button stored it.
        Measuring.first(comments.getWindow().getDecorView(), EditText.class).setText("Burr on the keyway");
        comments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        review.findViewById(R.id.dimensions_edit_comments).performClick();
        assertEquals("Burr on the keyway", Measuring.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void longPressMeasuresAgainAndUndoReturnsToTheLastStep() throws Exception {
        Activity review = Measuring.measureShaft(App.signIn("operator@example.com", "secret"), "25", "35.5");
        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) review.findViewById(R.id.dimensions_recycler_view)).getChildAt(2).performLongClick();
        // A long press on child 2 re-measures table row 2; the trailing newline submits 37.5.
        Activity measuring = App.next(review);
        Measuring.wedge(measuring, "37.5\n");
        review = App.next(measuring);
        RecyclerView table = review.findViewById(R.id.dimensions_recycler_view);
        assertEquals("37.5", MeasuringTest.actual(table, 2));
        // Undo is not visible here; it is tapped only after the toggle below.
        assertFalse(review.findViewById(R.id.dimensions_undo_button).isShown());

        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        // Undo goes back to the last step, so 36 replaces 37.5 on row 2.
        review.findViewById(R.id.dimensions_undo_button).performClick();
        measuring = App.next(review);
        Measuring.wedge(measuring, "36\n");
        review = App.next(measuring);
        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        table = review.findViewById(R.id.dimensions_recycler_view);
        // The value typed as 25 now reads 25.00 while 36 reads 36.0; the expected strings match
        // the table's formatting exactly.
        assertEquals("25.00", MeasuringTest.actual(table, 1));
        assertEquals("36.0", MeasuringTest.actual(table, 2));
    }
}
