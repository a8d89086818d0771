package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.view.activity.OfflineMeasurementsActivity;
import com.raldetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.OffsetDateTime;
import java.util.HashMap;

/** Saving offline and the offline list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMeasurementsTest {

    @Before
    public void setUp() throws Exception {
        // Measuring.begin runs before App.server is touched, and Measuring.end runs after each
        // test, so every test starts from the same setup with business type COMMERCIAL.
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() throws Exception {
        Measuring.end();
    }

    @Test
    public void savedWhileTheServerIsDownThenUploadedFromTheList() throws Exception {
        Activity grid = App.signIn("operator@example.com", "secret");
        Activity review = Measuring.measureShaft(grid, "25", "35");
        // The port is kept so the restarted server listens at the same address the app used before
        // it went down.
        int port = App.server.getPort();
        App.stopServer();
        SubmitTest.submit(review);
        // The before and after times bracket the tap that confirms the save; the uploaded creation
        // time must fall inside this window.
        long before = System.currentTimeMillis();
        Measuring.tapDialog(review, R.id.dialog_big_positive_button);
        long after = System.currentTimeMillis();
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        // Failing to reach the server switches offline mode on; the last assertion checks that a
        // successful upload switches it off again.
        assertTrue(Measuring.settings().isOfflineMode());

        App.server = StandInServer.start("127.0.0.1", port);
        // The grid is resumed by hand and the main looper idled so the offline-list menu item is
        // visible before it is used.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(grid);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) grid.findViewById(R.id.select_template_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.select_template_offline_measurements).isVisible());
        menu.performIdentifierAction(R.id.select_template_offline_measurements, 0);
        Activity list = App.next(grid);
        View row = ((RecyclerView) list.findViewById(R.id.offline_measurements_recycler_view)).getChildAt(0);
        assertEquals("Shaft SH-300", ((TextView) row.findViewById(R.id.offline_measurement_drawing_name)).getText().toString());
        // Only the operator name after the comma is checked; the date text before it changes with
        // each run.
        assertTrue(((TextView) row.findViewById(R.id.offline_measurement_saved_on)).getText().toString().endsWith(", Olivia Operator"));
        // Sleeping for over a second makes the upload time at least 1000 ms later than the save
        // time, which the timestamp check below needs.
        Thread.sleep(1100);
        // The row is selected first so the upload button and its confirmation apply to this
        // record.
        row.performClick();
        list.findViewById(R.id.offline_measurements_upload_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload finishes asynchronously, so the test polls the server until it holds exactly
        // one measurement.
        Measuring.waitFor("the upload", () -> App.server.getMeasurements().size() == 1);
        long uploaded = System.currentTimeMillis();
        JSONObject stored = App.server.getMeasurements().get(0);
        // The offset timestamp is converted to epoch milliseconds to compare it with
        // System.currentTimeMillis. For example, with before 10000 and after 10020, created must
        // lie in 9001..10020 and the upload must land after created + 1000.
        long created = OffsetDateTime.parse(stored.getString("created")).toInstant().toEpochMilli();
        assertTrue(created > before - 1000 && created <= after && uploaded - created > 1000);
        // The two entries are the two values typed for the shaft, 25 and 35.
        assertEquals(2, stored.getJSONArray("measurements").length());
        // Local removal is also asynchronous, so the test waits for it before reading the row's
        // status text.
        Measuring.waitFor("the record's removal", () -> Measuring.offline().isEmpty());
        assertEquals("Sent", ((TextView) row.findViewById(R.id.offline_measurement_status)).getText().toString());
        assertFalse(Measuring.settings().isOfflineMode());
    }

    @Test
    public void offlineModeSavesAtOnceAndTheListPreviewsAndDeletesTheOwnersRecords() throws Exception {
        // A record for "Other team" goes straight into offline storage before sign-in; the list
        // below must still show a single row.
        HashMap<String, OfflineMeasurements.OfflineMeasurementInfo> other = new HashMap<>();
        other.put("103-1", new OfflineMeasurements.OfflineMeasurementInfo(25.0, true, MeasurementStep.MeasurementUnitType.DISTANCE, 1L));
        new StorageFactoryImpl().getOfflineMeasurementsStorage(RuntimeEnvironment.getApplication())
                .insert(new OfflineMeasurements(2L, 103, other, MeasurementUnits.fromString("mm,nm"), null, 9, "Other team"), 2);
        Activity grid = App.signIn("operator@example.com", "secret");
        // With offline mode already on, the submit button saves at once, with no server attempt
        // and no dialog to confirm.
        Measuring.settings().setOfflineMode(true);
        Activity review = Measuring.measureShaft(grid, "24.99", "36");
        review.findViewById(R.id.dimensions_submit_button).performClick();
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());

        // The list is opened directly by intent, not through the toolbar menu the first test uses.
        grid.startActivity(new Intent(grid, OfflineMeasurementsActivity.class));
        Activity list = App.next(grid);
        RecyclerView rows = list.findViewById(R.id.offline_measurements_recycler_view);
        // One row out of two stored records shows that the seeded record is not listed.
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).findViewById(R.id.offline_measurement_preview_button).performClick();
        Activity preview = App.next(list);
        preview.findViewById(R.id.dimensions_toggle_preview_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView table = preview.findViewById(R.id.dimensions_recycler_view);
        // The preview shows the stored values: 24.99 stays as typed, and 36 appears as 36.0.
        assertEquals("24.99", MeasuringTest.actual(table, 1));
        assertEquals("36.0", MeasuringTest.actual(table, 2));
        // Going back finishes the preview; the list and its row views are still used afterwards.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());

        // The row must be selected before deleting, and the deletion needs its confirmation
        // dialog.
        rows.getChildAt(0).performClick();
        list.findViewById(R.id.offline_measurements_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewById(R.id.offline_measurements_empty).isShown());
        assertTrue(Measuring.offline().isEmpty());
        // Deleting only drops the local record; nothing reaches the server.
        assertTrue(App.server.getMeasurements().isEmpty());
    }
}
