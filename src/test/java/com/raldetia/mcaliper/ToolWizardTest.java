/*
 * Drives the add-tool wizard through its screens. openWizard signs in, opens the wizard from the
 * template grid's menu and waits until the tool-type list has an adapter. Each test then picks
 * type, manufacturer and connectivity, moves on with the wizard_forward menu item, fills the tool
 * data through fillToolData and finishes with wizard_ok. It then checks the tool App.server
 * created and the one MCaliperApplication lists as selected. Ui's pick, type and pickDate idle the
 * main looper after each step, so every step's result is visible before the next.
 */
package com.raldetia.mcaliper;

import static com.raldetia.mcaliper.Ui.await;
import static com.raldetia.mcaliper.Ui.pick;
import static com.raldetia.mcaliper.Ui.pickDate;
import static com.raldetia.mcaliper.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.activity.ToolWizardActivity;

import com.raldetia.standin.StandInServer;
import com.raldetia.standin.gauge.AsciiGauge;
import com.raldetia.standin.gauge.GaugeRig;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The add-tool wizard, from the template grid's menu to the tool the server creates. */
@RunWith(RobolectricTestRunner.class)
public class ToolWizardTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
        // Set for every test before any of them signs in.
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void addsAKeyboardCaliper() throws Exception {
        ToolWizardActivity wizard = openWizard();
        pick(wizard, R.id.tool_type, "Caliper");
        pick(wizard, R.id.tool_manufacturer, "Mitutoyo");
        pick(wizard, R.id.connectivity, "USB input tool (keyboard)");
        // Leaves the first page once its three choices are made; the model is picked on the next
        // page.
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);

        pick(wizard, R.id.tool_model, "Digimatic Caliper");
        // fillToolData also presses forward, so the steps below run on the page after tool data.
        fillToolData(wizard, "Millimeters");

        // the system's sticky network state reaches the player, whose page then reports the IFrame API and the player ready
        wizard.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before the player's WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView player = Ui.find(wizard.findViewById(R.id.youtube_player_view), WebView.class);
        // The object registered under this name is the bridge the page calls. Calling its methods
        // here acts as the page's own callbacks.
        YouTubePlayerBridge page = (YouTubePlayerBridge) shadowOf(player).getJavascriptInterface("YouTubePlayerBridge");
        page.sendYouTubeIFrameAPIReady();
        page.sendReady();
        // await polls until the player's last loaded URL is the cue call for this video at 0.0
        // seconds, failing after 10 s.
        await(() -> "javascript:cueVideo('standin0202', 0.0)".equals(shadowOf(player).getLastLoadedUrl()));

        wizard.findViewById(R.id.troubleshooting).performClick();
        // The troubleshooting button starts an activity whose data is the fixed help address.
        assertEquals("https://help.example.com/mcaliper/troubleshooting/", shadowOf(wizard).getNextStartedActivity().getDataString());
        wizard.findViewById(R.id.setup_connection).performClick();
        Dialog test = Ui.dialog();
        ((TextView) test.findViewById(R.id.drawing_measurement_fake_edit)).append("X 12.34\n");
        assertEquals("12.34", ((TextView) test.findViewById(R.id.dialog_kbd_connection_check_measurement)).getText().toString());

        shadowOf(wizard).clickMenuItem(R.id.wizard_ok);
        // The wizard finishes once the tool is created, so the server's list is read only after
        // that.
        await(wizard::isFinishing);
        JSONObject created = App.server.getCreatedTools().get(0);
        // The name typed by fillToolData.
        assertEquals("Caliper 200 mm", created.getString("name"));
        assertEquals("keyboard", created.getString("connectivity"));
        Tool selected = (Tool) MCaliperApplication.getSelectedTools().get(0);
        // The tool the server created must be the one now selected, matched by id.
        assertEquals(created.getLong("id"), selected.getId());
    }

    @Test
    @Config(shadows = GaugeRig.ShadowGaugeDevice.class)
    public void addsACoatingGaugeOverClassicBluetooth() throws Exception {
        AsciiGauge gauge = new AsciiGauge("E-456/4 7", "00:11:22:33:44:32", "S456", "T", "MIL");
        // Grants the Bluetooth and location permissions and switches Bluetooth and location on
        // before the wizard opens.
        Ui.bluetoothOn();
        GaugeRig.install(gauge);
        ToolWizardActivity wizard = openWizard();
        pick(wizard, R.id.tool_type, "Coating thickness gauge");
        pick(wizard, R.id.tool_manufacturer, "Lanrelin");
        pick(wizard, R.id.connectivity, "Classic Bluetooth");
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
        pick(wizard, R.id.tool_model, "Coating Thickness Gauge");
        fillToolData(wizard, "Micrometers");

        wizard.findViewById(R.id.setup_connection).performClick();
        // Picks the gauge in the connection dialog and tests it, using the step shared with
        // GaugeMeasuringTest.
        GaugeMeasuringTest.pickAndTest(wizard, gauge);

        shadowOf(wizard).clickMenuItem(R.id.wizard_ok);
        await(wizard::isFinishing);
        JSONObject created = App.server.getCreatedTools().get(0);
        // Micrometers, picked in fillToolData, reaches the server as micron.
        assertEquals("micron", created.getString("unit"));
        assertEquals("bluetooth_lanrelin", created.getString("connectivity"));
        // The last entry of the selected tools is taken as the new one here.
        Tool selected = (Tool) MCaliperApplication.getSelectedTools().get(MCaliperApplication.getSelectedTools().size() - 1);
        assertEquals(created.getLong("id"), selected.getId());
        // The selected tool keeps the gauge's Bluetooth address.
        assertEquals(gauge.getAddress(), selected.getBluetoothDeviceAddress());
        // Releases the tool's driver and the rig's devices at the end of the test.
        selected.destroyCaliperDriver(wizard);
        GaugeRig.closeAll();
    }

    @Test
    public void manufacturersLoadOnRetry() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        // The port is kept so a server can come back on the same address.
        int port = App.server.getPort();
        // Stopped before the wizard opens, so loading the manufacturers fails and a Snackbar is
        // shown.
        App.server.stop();
        shadowOf(templates).clickMenuItem(R.id.add_new_tool);
        ToolWizardActivity wizard = (ToolWizardActivity) App.next(templates);
        await(() -> Ui.find(wizard.getWindow().getDecorView(), Snackbar.SnackbarLayout.class) != null);

        // App.server is replaced, so tearDown stops this new server.
        App.server = StandInServer.start("127.0.0.1", port);
        // The Snackbar's action retries; an adapter on the type list shows that the load then
        // succeeded.
        wizard.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        await(() -> ((AutoCompleteTextView) wizard.findViewById(R.id.tool_type)).getAdapter() != null);
    }

    @Test
    public void otherManufacturerNeedsANameAndItsBluetoothToolIsKeptManual() throws Exception {
        ToolWizardActivity wizard = openWizard();
        pick(wizard, R.id.tool_type, "Caliper");
        pick(wizard, R.id.tool_manufacturer, "Other");
        pick(wizard, R.id.connectivity, "Bluetooth BLE");
        // Forward with Other picked and no name stays on the page and sets this error on the name
        // layout.
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
        TextInputLayout name = wizard.findViewById(R.id.tool_manufacturer_other_name_layout);
        assertEquals(wizard.getString(R.string.name_is_mandatory), name.getError());

        type(wizard, R.id.tool_manufacturer_other_name, "Acme");
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
        // Bluetooth BLE with a manufacturer that is not listed shows this notice. The model is
        // then typed, not picked.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.unknown_tool_ble_text).getVisibility());
        type(wizard, R.id.tool_model, "AC-150");
        fillToolData(wizard, "Millimeters");
        // For this tool the connection setup stays disabled.
        assertFalse(wizard.findViewById(R.id.setup_connection).isEnabled());

        shadowOf(wizard).clickMenuItem(R.id.wizard_ok);
        await(wizard::isFinishing);
        JSONObject created = App.server.getCreatedTools().get(0);
        assertEquals("Acme", created.getString("manufacturer"));
        // The server stores the connectivity as picked, while the selected tool below is kept as
        // manual.
        assertEquals("bluetooth", created.getString("connectivity"));
        assertEquals(Connectivity.manual, ((Tool) MCaliperApplication.getSelectedTools().get(0)).getConnectivity());
    }

    @Test
    public void toolDataIsCheckedAndTheModelComesFromTheTypesProducts() throws Exception {
        ToolWizardActivity wizard = openWizard();
        pick(wizard, R.id.tool_type, "Protractor");
        pick(wizard, R.id.tool_manufacturer, "Mitutoyo");
        pick(wizard, R.id.connectivity, "USB input tool (keyboard)");
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);

        // The first forward reached the tool data page. This one, with every field empty, stays
        // there and sets the errors checked below.
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
        assertEquals(wizard.getString(R.string.tool_data), ((TextView) wizard.findViewById(R.id.tool_wizard_toolbar_title)).getText().toString());
        assertEquals(wizard.getString(R.string.select_name), ((TextInputLayout) wizard.findViewById(R.id.name_layout)).getError());
        assertEquals(wizard.getString(R.string.serial_number_empty), ((TextInputLayout) wizard.findViewById(R.id.serial_number_layout)).getError());
        assertEquals(wizard.getString(R.string.enter_calibration_date), ((TextInputLayout) wizard.findViewById(R.id.calibration_date_layout)).getError());

        // the list shows the protractor's products only, and picking one offers its units
        pick(wizard, R.id.tool_model, "Digimatic Protractor");
        // The unit list is filled from the picked model, and for this one it holds a single entry.
        ListAdapter units = ((AutoCompleteTextView) wizard.findViewById(R.id.tool_units)).getAdapter();
        assertEquals(1, units.getCount());
        assertEquals("Degrees", units.getItem(0).toString());
    }

    @Test
    public void leavingTheConnectionStepAfterAScanGoesBackToToolData() throws Exception {
        Ui.bluetoothOn();
        ToolWizardActivity wizard = openWizard();
        pick(wizard, R.id.tool_type, "Caliper");
        pick(wizard, R.id.tool_manufacturer, "Sylvac");
        pick(wizard, R.id.connectivity, "Built-in Bluetooth");
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
        pick(wizard, R.id.tool_model, "S_Cal EVO Bluetooth");
        fillToolData(wizard, "Millimeters");
        wizard.findViewById(R.id.setup_connection).performClick();
        // Cancelling the connection dialog leaves the wizard on the connection step.
        Ui.dialog().cancel();

        // Up from the connection step returns to the tool data page, as the toolbar title shows.
        shadowOf(wizard).clickMenuItem(android.R.id.home);
        assertEquals(wizard.getString(R.string.tool_data), ((TextView) wizard.findViewById(R.id.tool_wizard_toolbar_title)).getText().toString());
    }

    /** Fills the tool data page (but the model) for a tool in the unit and goes on. */
    static void fillToolData(ToolWizardActivity wizard, String unit) {
        // The units list comes from the picked model, so the model must be chosen before this
        // call.
        pick(wizard, R.id.tool_units, unit);
        type(wizard, R.id.tool_name, "Caliper 200 mm");
        type(wizard, R.id.serial_number, "MT-0200");
        // Both ranges are required fields here: 200 mm and 8 inches.
        type(wizard, R.id.range_mm, "200");
        type(wizard, R.id.range_inch, "8");
        pickDate(wizard, R.id.calibration_date);
        pickDate(wizard, R.id.next_calibration);
        // Leaves the tool data page, so callers continue on the next one.
        shadowOf(wizard).clickMenuItem(R.id.wizard_forward);
    }

    /** The template grid the wizard was opened from. */
    static Activity grid;

    /** Signs in and opens the wizard from the template grid's menu, once the manufacturers are loaded. */
    static ToolWizardActivity openWizard() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        // Overwritten on each call, so it holds the grid from the latest openWizard.
        grid = templates;
        shadowOf(templates).clickMenuItem(R.id.add_new_tool);
        ToolWizardActivity wizard = (ToolWizardActivity) App.next(templates);
        // await fails after 10 s if the list never gets an adapter.
        await(() -> ((AutoCompleteTextView) wizard.findViewById(R.id.tool_type)).getAdapter() != null);
        return wizard;
    }
}
