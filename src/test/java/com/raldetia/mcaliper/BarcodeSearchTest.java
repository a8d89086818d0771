package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.view.activity.BarcodeScanActivity;
import com.raldetia.mcaliper.view.activity.DrawingInfoActivity;
import com.raldetia.mcaliper.view.activity.DrawingInitialActivity;
import com.raldetia.standin.camera.BarcodeCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Search by barcode; the camera stand-in is held over a barcode and the matching drawing opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeCamera.class)
public class BarcodeSearchTest {

    /**
     * The drawings grid reached by signing in; the helper and the permission test start activities
     * from it and hand results back to it.
     */
    private Activity grid;

    @Before
    public void setUp() throws Exception {
        App.startServer();
        BarcodeCamera.install();
        // the flange is labelled with a Code 128 barcode in capitals
        App.server.getTeams().get(0).getJSONArray("drawings").getJSONObject(0).put("barcode", "FL-100-A");
        grid = App.signIn("operator@example.com", "secret");
        Toolbar toolbar = grid.findViewById(R.id.select_template_toolbar);
        // The search view is expanded first, and then the barcode search item is performed from
        // the same menu.
        toolbar.getMenu().findItem(R.id.select_template_search).expandActionView();
        toolbar.getMenu().performIdentifierAction(R.id.select_template_barcode_search, 0);
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void scannedBarcodeOpensItsDrawing() throws Exception {
        // The number-only barcode leads to the bracket drawing, while the next test's capital
        // barcode is the one set in setUp on the first drawing.
        assertEquals("Measure every bracket of the sample.", instructionsOfScannedDrawing("5901234123457"));
    }

    @Test
    public void barcodeInCapitalsOpensItsDrawing() throws Exception {
        assertEquals("Clamp the flange on the surface plate before measuring.", instructionsOfScannedDrawing("FL-100-A"));
    }

    /** Scans the barcode with the camera allowed, then opens the matching drawing's info screen. */
    private String instructionsOfScannedDrawing(String barcode) throws Exception {
        // With the permission granted up front, the scan goes ahead; the permission test below
        // shows that it asks for the camera otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ui.scan(grid, barcode);

        // Each App.next call idles the main looper for up to about five seconds (200 turns of 25
        // ms) for the activity the previous one started, and fails if none comes.
        Activity preview = App.next(grid);
        preview.findViewById(R.id.drawing_initial_info_button).performClick();
        Activity info = App.next(preview);
        assertEquals(DrawingInfoActivity.class, info.getClass());
        return ((TextView) info.findViewById(R.id.drawing_info_instructions)).getText().toString();
    }

    @Test
    public void withoutCameraPermissionTheScanEndsWithNoResult() throws Exception {
        ShadowActivity.IntentForResult request = Ui.startedForResult(grid, -2);
        // The scan activity is built from the grid's own request intent, so its result can be
        // handed back to the grid below.
        BarcodeScanActivity scan = Robolectric.buildActivity(BarcodeScanActivity.class, request.intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // The answer array holds -1, the value of PackageManager.PERMISSION_DENIED.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        Ui.settle();
        View root = scan.getWindow().getDecorView();
        assertTrue(Ui.showsText(root, scan.getString(R.string.need_camera_permission)));
        // The snackbar's action closes the scan screen, which then finishes with RESULT_CANCELED.
        root.findViewById(R.id.snackbar_action).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        // The scan activity was built apart from the grid, so its result code and intent are
        // passed to the grid by hand through its shadow.
        shadowOf(grid).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Ui.settle();
        assertEquals(3, Ui.cardNames(grid).size());
        assertFalse(Ui.started(grid, DrawingInitialActivity.class));
    }
}
