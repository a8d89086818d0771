/*
 * Tests bulk measuring of the bracket drawing. setUp prepares measuring and sets business type 1
 * to COMMERCIAL; tearDown calls Measuring.end. measureTwoBrackets enters six readings for parts
 * 100 and 101 and returns the parts list. The first test reviews, comments and submits that list,
 * expecting one request per part. The second submits against a deleted drawing, then again with
 * the server stopped.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.BulkMeasurementsActivity;
import com.raldetia.mcaliper.view.activity.DimensionsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.OffsetDateTime;

/** Bulk measuring, the parts list and bulk submit. */
@RunWith(RobolectricTestRunner.class)
public class BulkTest {

    @Before
    public void setUp() throws Exception {
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() throws Exception {
        Measuring.end();
    }

    /** Measures two brackets (parts 100 and 101), step after step, and returns the parts list. */
    static Activity measureTwoBrackets() throws Exception {
        Activity measuring = Measuring.signInAndStart("Bracket BR-200", 2);
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // Readings go step by step, alternating parts: 160 for part 100 and 160.2 for part 101,
        // then 70 and 70.01, then the yes/no check, yes for 100 and no for 101; so the review of
        // part 101 shows 160.20 and "Burrs found".
        for (String value : new String[]{"160", "160.2", "70", "70.01", "yes", "no"}) {
            Measuring.read(measuring, value);
        }
        return App.next(measuring);
    }

    /**
     * Rows are read by child index, so they must be laid out; parts start at row 1, and the
     * adapter holds one item more than there are parts.
     */
    static String cell(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void partsListReviewCommentAndSubmitOneRequestPerPart() throws Exception {
        Activity parts = measureTwoBrackets();
        RecyclerView list = parts.findViewById(R.id.bulk_measurements_recycler_view);
        assertEquals("100", cell(list, 1, R.id.list_item_bulk_measurement_partnum));
        assertEquals("OK", cell(list, 1, R.id.list_item_bulk_measurement_satus));
        assertEquals("101", cell(list, 2, R.id.list_item_bulk_measurement_partnum));
        assertEquals("NG", cell(list, 2, R.id.list_item_bulk_measurement_satus));

        TextView comment = list.getChildAt(2).findViewById(R.id.list_item_bulk_measurement_comment);
        ((Spanned) comment.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(comment);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Measuring.first(dialog.getWindow().getDecorView(), EditText.class).setText("Scratch");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list shows the comment with a trailing space, while the server receives "Scratch"
        // without it (checked below).
        assertEquals("Scratch ", cell(list, 2, R.id.list_item_bulk_measurement_comment));

        list.getChildAt(2).performClick();
        Activity review = App.next(parts);
        assertEquals(DimensionsActivity.class, review.getClass());
        review.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView table = review.findViewById(R.id.dimensions_recycler_view);
        // Row 1 of the review table shows part 101's 160.2 written with two decimals.
        assertEquals("160.20", MeasuringTest.actual(table, 1));
        assertEquals("Burrs found", MeasuringTest.actual(table, 3));
        // Undo on the review starts the parts list again, which App.next then picks up.
        review.findViewById(R.id.dimensions_undo_button).performClick();
        parts = App.next(review);
        assertEquals(BulkMeasurementsActivity.class, parts.getClass());

        parts.findViewById(R.id.bulk_measurements_submit_button).performClick();
        Measuring.tapDialog(parts, R.id.dialog_big_positive_button);
        // parts is reassigned above, so it is copied into an effectively final local for the
        // lambda.
        Activity sent = parts;
        Measuring.waitFor("both parts sent", () -> sent.isFinishing());
        // Two separate measurement records reach the server, one per part, in part order.
        assertEquals(2, App.server.getMeasurements().size());
        JSONObject first = App.server.getMeasurements().get(0);
        JSONObject second = App.server.getMeasurements().get(1);
        assertEquals("100", value(first, 4));
        assertEquals("101", value(second, 4));
        // The second part's created time is exactly 2000 ms after the first's.
        assertEquals(2000, OffsetDateTime.parse(second.getString("created")).toInstant().toEpochMilli()
                - OffsetDateTime.parse(first.getString("created")).toInstant().toEpochMilli());
        assertEquals("Scratch", second.getString("comment"));
        assertTrue(Measuring.current().isEmpty());
    }

    /** The value sent for the custom field with this id. */
    static String value(JSONObject measurement, int fieldId) throws Exception {
        for (int i = 0; i < measurement.getJSONArray("customValues").length(); i++) {
            JSONObject custom = measurement.getJSONArray("customValues").getJSONObject(i);
            if (custom.getJSONObject("field").getInt("id") == fieldId) {
                // optString with a null fallback returns null when the entry has no value key.
                return custom.optString("value", null);
            }
        }
        // null when no custom value carries this field id.
        return null;
    }

    @Test
    public void failedPartsStayWithTheirErrorsAndNoConnectionSavesOneRecordPerPart() throws Exception {
        Activity parts = measureTwoBrackets();
        // With drawing 102 gone from the server, both parts fail; they stay in the list (3 items)
        // and the errors button shows.
        App.server.deleteDrawing(102);
        parts.findViewById(R.id.bulk_measurements_submit_button).performClick();
        Measuring.tapDialog(parts, R.id.dialog_big_positive_button);
        View errors = parts.findViewById(R.id.bulk_measurements_errors_button);
        Measuring.waitFor("the errors button", errors::isShown);
        RecyclerView list = parts.findViewById(R.id.bulk_measurements_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        errors.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = parts.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("Part 100 error: The drawing was not found on the server.\n"
                + "Part 101 error: The drawing was not found on the server.", snackbar.getText().toString());

        // With the server stopped, the submit cannot connect; confirming the dialog stores one
        // offline record per part and empties the current measurements.
        App.stopServer();
        parts.findViewById(R.id.bulk_measurements_submit_button).performClick();
        Measuring.tapDialog(parts, R.id.dialog_big_positive_button);
        // The message is checked for null first, as it stays null until the dialog shows.
        Measuring.waitFor("the no-connection dialog", () -> Measuring.dialogMessage(parts) != null
                && Measuring.dialogMessage(parts).startsWith("The measurements could not be sent"));
        Measuring.tapDialog(parts, R.id.dialog_big_positive_button);
        assertEquals(2, Measuring.offline().size());
        assertTrue(Measuring.current().isEmpty());
    }
}
