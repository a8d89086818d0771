/*
 * Tests sending one measured part from the review screen. Each test measures a shaft through
 * Measuring, taps Submit and confirms through submit, then checks what App.server stored, which
 * dialog appeared or which screen followed. setUp opens Measuring and sets the business type, and
 * tearDown closes it. The cases cover a first upload with its info screen, a lost connection with
 * retry and discard, and an older server version.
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

import androidx.appcompat.app.AlertDialog;

import com.raldetia.mcaliper.view.activity.InfoOnUpload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Submitting one part. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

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
    public void serverStoresThePartAndTheFirstUploadShowsItsInfoOnce() throws Exception {
        // Set before sign-in, so the first upload is followed by the InfoOnUpload screen checked
        // below.
        Measuring.settings().setShowInfoOnFirstUpload(true);
        Activity grid = App.signIn("operator@example.com", "secret");
        // The two values become the dimensions of the two measurements stored below, 25.01 and
        // 35.5.
        Activity review = Measuring.measureShaft(grid, "25.01", "35.5");
        review.findViewById(R.id.dimensions_edit_comments).performClick();
        AlertDialog comments = (AlertDialog) ShadowDialog.getLatestDialog();
        Measuring.first(comments.getWindow().getDecorView(), EditText.class).setText("Burr on the keyway");
        comments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's positive-button work finish before Submit is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        submit(review);
        Activity info = App.next(review);
        assertEquals(InfoOnUpload.class, info.getClass());

        JSONObject stored = App.server.getMeasurements().get(0);
        // The step ids below, 103-1 and 103-2, carry the same drawing id.
        assertEquals(103, stored.getLong("drawingId"));
        assertEquals("Burr on the keyway", stored.getString("comment"));
        // Compared as JSON text, so key order and number form both matter: the first step is
        // marked manual and the second is not.
        assertEquals("{\"stepId\":\"103-1\",\"dimension\":25.01,\"isManualEntry\":true,\"measurementUnit\":\"mm\","
                + "\"measurementDevice\":{\"id\":1,\"name\":\"Caliper\"},\"toolId\":1}",
                stored.getJSONArray("measurements").getJSONObject(0).toString());
        assertEquals("{\"stepId\":\"103-2\",\"dimension\":35.5,\"isManualEntry\":false,\"measurementUnit\":\"nm\","
                + "\"measurementDevice\":{\"id\":2,\"name\":\"Torque wrench\"},\"toolId\":2}",
                stored.getJSONArray("measurements").getJSONObject(1).toString());
        assertEquals("{\"field\":{\"id\":1},\"value\":\"1\"}", stored.getJSONArray("customValues").getJSONObject(0).toString());
        // A successful upload leaves no part in Measuring's current record.
        assertTrue(Measuring.current().isEmpty());

        info.findViewById(R.id.info_on_upload_ok_button).performClick();
        assertTrue(info.isFinishing());
        // A second part from the same grid; the info screen has already been shown once, so this
        // upload must start no activity.
        review = Measuring.measureShaft(grid, "25", "35");
        submit(review);
        // The lambda needs an effectively final variable, and review is reassigned above.
        Activity second = review;
        Measuring.waitFor("the second upload", () -> App.server.getMeasurements().size() == 2 && second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** Taps Submit and confirms. */
    static void submit(Activity review) throws InterruptedException {
        review.findViewById(R.id.dimensions_submit_button).performClick();
        Measuring.tapDialog(review, R.id.dialog_big_positive_button);
    }

    @Test
    public void noConnectionOffersRetryAndDiscard() throws Exception {
        Activity review = Measuring.measureShaft(App.signIn("operator@example.com", "secret"), "25", "35");
        App.stopServer();
        submit(review);
        // awaitDialog returns the dialog's message text once the dialog appears.
        assertEquals("The measurements could not be sent. Save them offline?", Measuring.awaitDialog(review));
        // The neutral button retries; with the server still stopped, the same dialog must come
        // back.
        Measuring.tapDialog(review, R.id.dialog_big_neutral_button);
        Measuring.waitFor("the dialog again", () -> Measuring.dialogMessage(review) != null);
        // The negative button discards the part: the screen finishes and nothing remains in the
        // current record.
        Measuring.tapDialog(review, R.id.dialog_big_negative_button_layout);
        assertTrue(review.isFinishing());
        assertTrue(Measuring.current().isEmpty());
    }

    @Test
    public void olderServerGetsNoCommentsAndNoManualFlags() throws Exception {
        // Set before sign-in, so the app sees this version from the start.
        App.server.setServerVersion("2.3.0");
        Activity review = Measuring.measureShaft(App.signIn("operator@example.com", "secret"), "25", "35");
        assertFalse(review.findViewById(R.id.dimensions_edit_comments).isShown());
        submit(review);
        Measuring.waitFor("the upload", () -> App.server.getMeasurements().size() == 1);
        JSONObject stored = App.server.getMeasurements().get(0);
        // On this version the key is left out entirely rather than sent as false.
        assertFalse(stored.getJSONArray("measurements").getJSONObject(0).has("isManualEntry"));
    }
}
