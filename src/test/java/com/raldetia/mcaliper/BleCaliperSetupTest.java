/*
 * Tests the tool wizard with Bluetooth calipers, from choosing a device to measuring with it.
 * setUp prepares measuring, sets business type 1 to COMMERCIAL and switches Bluetooth on; tearDown
 * ends the selected tools' drivers before stopping the server. The single test lists a bonded and
 * an advertising device, runs a connection check with the Sylvac, and stores it on the tool the
 * wizard creates. It then measures a shaft whose two steps are filled by the Sylvac and by a
 * torque wrench the server already links to a Bluetooth address.
 */
package com.raldetia.mcaliper;

import static com.raldetia.mcaliper.Ui.await;
import static com.raldetia.mcaliper.Ui.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.activity.DimensionsActivity;
import com.raldetia.mcaliper.view.activity.ToolWizardActivity;
import com.raldetia.standin.ble.BleCaliper;
import com.raldetia.standin.ble.BleCaliper.Vendor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A BLE caliper is found, chosen, tested and stored on the tool the wizard adds. */
@RunWith(RobolectricTestRunner.class)
public class BleCaliperSetupTest {

    @Before
    public void setUp() throws Exception {
        Measuring.begin();
        App.server.setBusinessType(1, "COMMERCIAL");
        Ui.bluetoothOn();
    }

    @After
    public void tearDown() {
        App.endDrivers();
        App.stopServer();
    }

    @Test
    public void foundCaliperIsTestedAndStoredOnTheNewTool() throws Exception {
        // The Mitutoyo is only bonded and never advertises, so it can only reach the list as a
        // bonded device.
        new BleCaliper(Vendor.MITUTOYO, "U-WAVE-T", "00:11:22:33:44:01").bond();
        BleCaliper sylvac = new BleCaliper(Vendor.SYLVAC, "SY289", "00:11:22:33:44:02");
        // the team's torque wrench (N·m) is an Eclatorq set up earlier, and it shows lbf·in
        BleCaliper wrench = new BleCaliper(Vendor.ECLATORQ, "ECLATORQ", "00:11:22:33:44:03").show("lbf.in");
        App.server.getTools().get(1).put("connectivity", "bluetooth").put("bluetoothDeviceAddress", "00:11:22:33:44:03")
                .put("bluetoothDeviceName", "ECLATORQ");
        ToolWizardActivity wizard = ToolWizardTest.openWizard();
        pick(wizard, R.id.tool_type, "Caliper");
        pick(wizard, R.id.tool_manufacturer, "Sylvac");
        pick(wizard, R.id.connectivity, "Built-in Bluetooth");
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
        pick(wizard, R.id.tool_model, "S_Cal EVO Bluetooth");
        ToolWizardTest.fillToolData(wizard, "Millimeters");

        // the bonded device is listed at once; the Sylvac, found by the scan, goes above it
        wizard.findViewById(R.id.setup_connection).performClick();
        RecyclerView devices = Ui.dialog().findViewById(R.id.dialog_bluetooth_devices);
        // The Sylvac advertises again on every poll; the wait also needs the second row laid out,
        // because name() reads rows through their view holders.
        await(() -> {
            sylvac.advertise();
            return devices.getAdapter().getItemCount() == 2 && devices.findViewHolderForAdapterPosition(1) != null;
        });
        assertEquals("SY289", name(devices, 0));
        assertEquals("U-WAVE-T", name(devices, 1));

        // Clicking the Sylvac's row (position 0) opens the connection check dialog, which
        // Ui.dialog() then returns in place of the device list.
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog test = (AlertDialog) Ui.dialog();
        TextView status = test.findViewById(R.id.dialog_ble_connection_check_status);
        TextView reading = test.findViewById(R.id.dialog_ble_connection_check_measurement);
        assertEquals("Connecting…", status.getText().toString());
        await(() -> status.getText().toString().equals("Sylvac is ready. Take a measurement."));
        sylvac.measure(12.34);
        await(() -> reading.getText().toString().equals("12.34"));
        test.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the dialog's confirmation is handled before the wizard's OK is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(wizard).clickMenuItem(R.id.wizard_ok);
        await(wizard::isFinishing);
        // The new tool is looked up in the app's selected tools by the id the server gave the tool
        // it created.
        Tool tool = MCaliperApplication.getSelectedTool(App.server.getCreatedTools().get(0).getLong("id"));
        assertEquals("00:11:22:33:44:02", tool.getBluetoothDeviceAddress());
        assertEquals("SY289", tool.getBluetoothDeviceName());

        // measuring the shaft with the new caliper: its reading fills the diameter step
        Activity measuring = Measuring.start(ToolWizardTest.grid, "Shaft SH-300", 0);
        assertEquals("Please take the tool Caliper 200 mm.", Measuring.awaitDialog(measuring));
        takeTool(measuring);
        sylvac.measure(25.01);
        await(() -> Measuring.dialogText() != null);
        assertEquals("25.01", Measuring.dialogText().getText().toString());
        // The reading is stored under dimension "103-1" and checked to 1e-9, since the new caliper
        // measures in the millimetres chosen in the wizard.
        assertEquals(25.01, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().get("103-1").getMeasurement(), 1e-9);

        // the wrench's reading in lbf·in is stored in the tool's N·m
        Measuring.waitForNextStep();
        assertEquals("Please switch to the tool Torque wrench 200 Nm.", Measuring.awaitDialog(measuring));
        takeTool(measuring);
        wrench.measure(35.5);
        await(() -> Measuring.current().get(0).getDimensionIdActualMeasurementPairs().containsKey("103-2"));
        // This value is checked to 0.01, not 1e-9, as it goes through a unit change from the
        // wrench's lbf·in.
        assertEquals(35.5, Measuring.current().get(0).getDimensionIdActualMeasurementPairs().get("103-2").getMeasurement(), 0.01);
        // Once the last step is filled, the measuring screen starts the dimensions screen.
        assertEquals(DimensionsActivity.class, App.next(measuring).getClass());
    }

    /** Confirms the tool prompt and waits until the screen tells the caliper is ready. */
    static void takeTool(Activity measuring) throws InterruptedException {
        // Toasts are reset first, so a ready toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        Measuring.tapDialog(measuring, R.id.dialog_big_positive_button);
        // The resource string is the receiver of equals, so the check is simply false while no
        // toast has shown and the latest text is null.
        await(() -> measuring.getString(R.string.info_caliper_ready).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The row at this position must be laid out, or the view holder lookup returns null and this
     * throws.
     */
    private static String name(RecyclerView devices, int position) {
        return ((TextView) devices.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_device_name)).getText().toString();
    }
}
