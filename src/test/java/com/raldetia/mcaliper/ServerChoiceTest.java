package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.raldetia.mcaliper.model.MCaliperServerInfo;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;
import com.raldetia.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The server endpoint is edited behind the config password and locked; sign-in then goes to
 * it. A server announced over mDNS is discovered, listed and used.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

    private StandInServer other;

    @Before
    public void setUp() throws Exception {
        App.startServer();
        // Port 0 lets the system choose a free port, so the second server cannot collide with the
        // default one; its address is read back through getBaseUrl.
        other = StandInServer.start("127.0.0.1", 0);
    }

    @After
    public void tearDown() {
        App.stopServer();
        // @After runs even when an assertion fails, so both servers are stopped after every test.
        other.stop();
    }

    @Test
    public void editedAndLockedEndpointIsUsed() throws Exception {
        LoginActivity login = App.launch();
        login.findViewById(R.id.login_server_edit_button).performClick();
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A wrong password must be refused with a toast while the dialog stays open, so the retry
        // below can reuse the same dialog.
        Ui.find(passwordDialog.getWindow().getDecorView(), EditText.class).setText("guess");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.err_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(passwordDialog.isShowing());

        Ui.find(passwordDialog.getWindow().getDecorView(), EditText.class).setText("config-test-password");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the right password leads on, so the latest dialog is now the endpoint form, not the
        // password prompt.
        AlertDialog endpointDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View endpointForm = endpointDialog.getWindow().getDecorView();
        // The trailing slash is typed on purpose: the stored URL checked below must equal the base
        // URL without it, so the app has to drop the slash before saving.
        Ui.find(endpointForm, EditText.class).setText(other.getBaseUrl() + "/");
        // The checkbox locks the endpoint; with it checked, the stored settings must report a
        // locked URL.
        Ui.find(endpointForm, CheckBox.class).setChecked(true);
        endpointDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's button before the settings
        // and views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsStorage settings = new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
        assertTrue(settings.isServerLockedURL());
        assertEquals(other.getBaseUrl(), settings.getCurrentBaseServerUrlString());
        // A locked endpoint leaves no choice: the spinner is disabled and the refresh button is
        // taken out of the layout.
        assertFalse(login.findViewById(R.id.login_server_spinner).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.login_server_refresh_button).getVisibility());

        App.submit(login, "operator@example.com", "secret");
        assertEquals(SelectTemplateActivity.class, App.next(login).getClass());
        // The login POST appears in the second server's log and not in the default server's, so
        // sign-in went only to the edited endpoint.
        assertTrue(other.getRequestLog().contains("POST /api/v1/public/users/mobile-login"));
        assertFalse(App.server.getRequestLog().contains("POST /api/v1/public/users/mobile-login"));
    }

    @Test
    public void announcedServerIsDiscoveredAndUsed() throws Exception {
        // other advertises its service before the login screen exists, so the scan started by
        // refresh can find it.
        other.announce();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        LoginActivity login = App.launch();
        Spinner servers = login.findViewById(R.id.login_server_spinner);
        // Refresh starts the scan; the spinner then holds its first entry plus the announced
        // server, hence the count of 2 awaited below.
        login.findViewById(R.id.login_server_refresh_button).performClick();
        // The app lists what it found after JmDNS's list(), which waits its own 6 s.
        App.until(() -> servers.getCount() == 2, 20);

        // Position 1 is the discovered server, and its name, base URL and media URL must match
        // what other announced.
        MCaliperServerInfo found = (MCaliperServerInfo) servers.getItemAtPosition(1);
        assertEquals(StandInServer.SERVICE_NAME, found.getName());
        assertEquals(other.getBaseUrl(), found.getBaseUrl().toExternalForm());
        assertEquals(other.getMediaUrl(), found.getMediaUrl().toExternalForm());
        // Selecting it and idling lets the spinner's listener run; the dialog this brings up is
        // dismissed through its negative button.
        servers.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        App.submit(login, "operator@example.com", "secret");
        assertEquals(SelectTemplateActivity.class, App.next(login).getClass());
        // As in the endpoint test, the login must reach only the discovered server.
        assertTrue(other.getRequestLog().contains("POST /api/v1/public/users/mobile-login"));
        assertFalse(App.server.getRequestLog().contains("POST /api/v1/public/users/mobile-login"));
        // Choosing a server stopped the app's scan; its JmDNS closes on a thread of its own.
        App.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("JmDNS-Hostname")), 20);
    }
}
