/*
 * Edits a tool's settings through SettingsToolActivity and checks what the server ends up storing.
 * setUp makes team 1 commercial, turns the third seeded tool into a second caliper with no
 * connectivity and switches Bluetooth on. The test then picks that caliper in the tool spinner,
 * chooses Bluetooth, the inch unit and the on-screen keyboard, and pairs an advertising BleCaliper
 * through the device dialog and the connection check. After the test leaves with back, both the
 * server's record and the app's selected tool must carry these choices. secondCaliper is the
 * server's own JSON object, so whatever the app saves shows up in it.
 */
package com.raldetia.mcaliper;

import static com.raldetia.mcaliper.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.model.MeasuringDeviceType;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.activity.SettingsToolActivity;
import com.raldetia.standin.ble.BleCaliper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tool settings, opened from the settings' tool list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolTest {

    /**
     * The server's live record of the edited tool; the app's save is detected by polling its
     * connectivity field.
     */
    private JSONObject secondCaliper;

    @Before
    public void setUp() throws Exception {
        App.startServer();
        App.server.setBusinessType(1, "COMMERCIAL");
        // the team's admin turned its protractor into a second caliper, with no connectivity set yet
        secondCaliper = App.server.getTools().get(2).put("name", "Caliper 300 mm").put("typeId", 1).put("manufacturer", "Sylvac")
                .put("unit", "mm").put("selectedUnit", "").put("connectivity", "");
        Ui.bluetoothOn();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void anotherCaliperIsSetUpAsBluetoothAndItsConnectivitySaved() throws Exception {
        // The caliper advertises with model SY289 and the address that must later be saved with
        // the tool.
        BleCaliper caliper = new BleCaliper(BleCaliper.Vendor.SYLVAC, "SY289", "00:11:22:33:44:55");
        SettingsToolActivity settings = openCaliperSettings();
        Spinner tools = settings.findViewById(R.id.all_tools_list);
        // The screen opens on the tool tapped in the list, which is the first one.
        assertEquals("Caliper 150 mm", ((Tool) tools.getSelectedItem()).getName());
        // a manual tool offers one device type; the caliper with none set offers them all
        View bluetooth = settings.findViewById(MeasuringDeviceType.BLUETOOTH.getId());
        assertEquals(View.GONE, bluetooth.getVisibility());
        // Selecting position 1 switches to a tool whose device types include Bluetooth; the option
        // becomes visible only after the selection's listener runs, so the test waits.
        tools.setSelection(1);
        await(() -> bluetooth.getVisibility() == View.VISIBLE);

        bluetooth.performClick();
        ((CheckBox) settings.findViewById(R.id.settings_show_software_keyboard)).performClick();
        settings.findViewById(R.id.settings_measurement_unit_inch).performClick();
        settings.findViewById(R.id.settings_device_bluetooth_find_device_button).performClick();
        RecyclerView devices = Ui.dialog().findViewById(R.id.dialog_bluetooth_devices);
        // advertise is repeated on each poll so that a scan running at any moment sees the device;
        // the wait ends once the first row exists and has a view holder to click.
        await(() -> {
            caliper.advertise();
            return devices.getAdapter().getItemCount() > 0 && devices.findViewHolderForAdapterPosition(0) != null;
        });
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog test = (AlertDialog) Ui.dialog();
        TextView status = test.findViewById(R.id.dialog_ble_connection_check_status);
        // The connection check must report the caliper ready before its positive button confirms
        // the device.
        await(() -> status.getText().toString().equals("Sylvac is ready. Take a measurement."));
        test.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen device is shown as its model and address joined by " / ".
        assertEquals("SY289 / 00:11:22:33:44:55", ((TextView) settings.findViewById(R.id.settings_device_bluetooth_chosen_device)).getText().toString());

        // Going back saves the settings, and the save reaches the server asynchronously, so
        // connectivity is polled rather than read at once.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        await(() -> secondCaliper.optString("connectivity").equals("bluetooth"));
        // The app's cached copy of the tool, looked up by the record's id, must also hold the
        // address, the keyboard flag and the inch unit.
        Tool selected = MCaliperApplication.getSelectedTool(secondCaliper.getLong("id"));
        assertEquals("00:11:22:33:44:55", selected.getBluetoothDeviceAddress());
        assertTrue(selected.isShowSoftwareKeyboard());
        assertEquals(MeasurementUnit.INCH, selected.getSelectedUnit());
    }

    /** Signs in, opens the settings from the template grid's menu and taps the caliper in the tool list. */
    private static SettingsToolActivity openCaliperSettings() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        shadowOf(templates).clickMenuItem(R.id.select_template_settings);
        Activity settings = App.next(templates);
        RecyclerView list = settings.findViewById(R.id.tools_list_fragment);
        // Row 0 is the first tool, and tapping it opens the tool settings screen that App.next
        // returns.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (SettingsToolActivity) App.next(settings);
    }
}
