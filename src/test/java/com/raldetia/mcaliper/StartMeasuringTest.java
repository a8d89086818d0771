/*
 * Presses start on a drawing's preview and checks which screen or prompt follows, depending on the
 * tools that the drawing's steps need. Each test changes the server's seeded tool records through
 * tool before start signs in, so it sets up one condition: no connectivity, an undecided unit, or
 * a Bluetooth tool. The Bluetooth path is walked in its order. First the runtime permissions are
 * answered through onRequestPermissionsResult, then the enable request through receiveResult under
 * code 235, then the location result under 237, and only then does DrawingCustomFieldsActivity
 * start. A refused permission or a cancelled enable request ends the start with a toast.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.raldetia.mcaliper.view.activity.DrawingCustomFieldsActivity;
import com.raldetia.mcaliper.view.activity.DrawingInitialActivity;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.raldetia.mcaliper.view.activity.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Starting to measure checks each step's tool, asks a missing unit and walks the Bluetooth steps. */
@RunWith(RobolectricTestRunner.class)
public class StartMeasuringTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
        // Every test runs for a commercial team, so all the seeded tools reach the app at sign-in.
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void startWithConfiguredToolsOpensTheCustomFields() throws Exception {
        Activity preview = start("Flange FL-100");
        // With every tool configured and the team having custom fields, start leads to the custom
        // fields screen.
        assertTrue(Ui.started(preview, DrawingCustomFieldsActivity.class));
    }

    @Test
    public void partDrawingWithoutCustomFieldsGoesStraightToMeasuring() throws Exception {
        // Emptying the first team's custom fields skips that screen; start signs in after the
        // change, so the app sees it.
        App.server.getTeams().get(0).put("customFields", new JSONArray());
        Activity preview = start("Shaft SH-300");
        assertTrue(Ui.started(preview, DrawingMeasurementActivity.class));
    }

    @Test
    public void unconfiguredToolSendsToSettings() throws Exception {
        // Tool 3 loses its connectivity, so its type, Protractor, is named in the toast and the
        // user is sent to the settings.
        tool(3).put("connectivity", "");
        Activity preview = start("Flange FL-100");
        assertEquals("No tool of type Protractor is configured.", Ui.lastToast());
        assertTrue(Ui.started(preview, SettingsActivity.class));
    }

    @Test
    public void toolWithoutUnitAsksForItOnce() throws Exception {
        // Setting mm_inch in both unit fields leaves tool 1's unit undecided, so start has to ask
        // which one to use.
        tool(1).put("unit", "mm_inch").put("selectedUnit", "mm_inch");
        Activity preview = start("Flange FL-100");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Ui.showsText(question.getWindow().getDecorView(), "Caliper 150 mm"));
        // Confirming without a choice is refused with a toast, and the dialog stays open.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(preview.getString(R.string.please_select_measurement_unit), Ui.lastToast());
        assertTrue(question.isShowing());

        question.findViewById(R.id.settings_measurement_unit_inch).performClick();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();
        assertFalse(question.isShowing());
        assertTrue(Ui.started(preview, DrawingCustomFieldsActivity.class));

        // A second press must not ask again, because the chosen unit was kept, so the custom
        // fields open directly.
        preview.findViewById(R.id.drawing_initial_start_button).performClick();
        Ui.settle();
        assertTrue(Ui.started(preview, DrawingCustomFieldsActivity.class));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bluetoothToolAsksPermissionThenBluetoothThenLocation() throws Exception {
        // Tool 1 becomes a Bluetooth tool with a device address, which makes start request
        // permissions, then Bluetooth, then location.
        tool(1).put("connectivity", "bluetooth").put("bluetoothDeviceAddress", "00:11:22:33:44:55");
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location starts switched off, so the last step still has something to ask.
        shadowOf(location).setLocationEnabled(false);
        Activity preview = start("Flange FL-100");

        ShadowActivity.PermissionsRequest asked = shadowOf(preview).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, that is PERMISSION_GRANTED for every entry, matching the
        // grants made on the shadow application just before.
        preview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Ui.settle();

        // Code 235 carries the Bluetooth enable request; the adapter is switched on before the
        // result arrives, so the app finds it enabled.
        ShadowActivity.IntentForResult enable = Ui.startedForResult(preview, 235);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(preview).receiveResult(enable.intent, Activity.RESULT_OK, null);
        Ui.settle();
        // Bluetooth alone is not enough: with location still off, the custom fields must not open
        // yet.
        assertFalse(Ui.started(preview, DrawingCustomFieldsActivity.class));

        // Play services' location dialog (not on this host) answers under 237 once location is on
        shadowOf(location).setLocationEnabled(true);
        ((DrawingInitialActivity) preview).onActivityResult(237, Activity.RESULT_OK, null);
        Ui.settle();
        assertTrue(Ui.started(preview, DrawingCustomFieldsActivity.class));
    }

    @Test
    public void refusedPermissionOrBluetoothStopsTheStart() throws Exception {
        tool(1).put("connectivity", "bluetooth").put("bluetoothDeviceAddress", "00:11:22:33:44:55");
        Activity preview = start("Flange FL-100");
        ShadowActivity.PermissionsRequest asked = shadowOf(preview).getLastRequestedPermission();
        // location and connect allowed, the scan refused (answered in the order asked)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions[0], asked.requestedPermissions[1], asked.requestedPermissions[3]);
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, so only the third entry is refused,
        // matching the three grants on the line above.
        preview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, -1, 0});
        Ui.settle();
        assertEquals(preview.getString(R.string.err_location_not_granted), Ui.lastToast());

        // Once every permission is granted, the second press gets past the permission step to the
        // enable request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        preview.findViewById(R.id.drawing_initial_start_button).performClick();
        Ui.settle();
        Intent enable = Ui.startedForResult(preview, 235).intent;
        // Cancelling the enable request stops the start with the Bluetooth message and no custom
        // fields screen.
        shadowOf(preview).receiveResult(enable, Activity.RESULT_CANCELED, null);
        Ui.settle();
        assertEquals(preview.getString(R.string.err_bluetooth_not_enabled), Ui.lastToast());
        assertFalse(Ui.started(preview, DrawingCustomFieldsActivity.class));
    }

    /** The server's live record of a seeded tool; changes count from the next sign-in. */
    private static JSONObject tool(long id) throws Exception {
        // A linear search by id; an unknown id fails the test with an AssertionError instead of
        // returning null.
        for (JSONObject tool : App.server.getTools()) {
            if (tool.getLong("id") == id) {
                return tool;
            }
        }
        throw new AssertionError("no tool " + id);
    }

    /** Signs in, opens the drawing and presses start. */
    private static Activity start(String drawing) throws Exception {
        // Signing in here loads any tool changes made before start was called.
        Activity preview = Ui.openCard(App.signIn("operator@example.com", "secret"), drawing);
        preview.findViewById(R.id.drawing_initial_start_button).performClick();
        Ui.settle();
        return preview;
    }
}
