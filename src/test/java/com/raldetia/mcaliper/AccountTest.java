/*
 * Walks the app's account screens against a local test server, which App starts before each test
 * and stops after it. Each test checks both what the UI shows and what the server recorded.
 * App.launch and App.signIn bring up the login screen or sign in to the templates screen, and
 * App.next follows the activity each action starts. App.until polls until a condition holds. The
 * profile and saveName helpers, shared by two tests, drive the edit-profile menu item and the name
 * dialog.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.raldetia.mcaliper.view.activity.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Reset password, edit profile, log out, silent sign-in again after an expired token. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The login request line as it appears in the server's request log; counting it shows how many
     * sign-ins took place.
     */
    private static final String LOGIN = "POST /api/v1/public/users/mobile-login";

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void resetPasswordRefusesAnUnknownUserAndSendsForAKnownOne() throws Exception {
        LoginActivity login = App.launch();
        ((EditText) login.findViewById(R.id.login_input_username)).setText("nobody@example.com");
        login.findViewById(R.id.login_forgot_password_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.reset_password_username);
        // The reset dialog opens with the username already typed on the login form.
        assertEquals("nobody@example.com", email.getText().toString());

        View reset = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        reset.performClick();
        TextInputLayout emailLayout = dialog.findViewById(R.id.reset_password_username_layout);
        // The test polls until the field shows an error rather than checking at once.
        App.until(() -> emailLayout.getError() != null);
        assertEquals(login.getString(R.string.err_invalid_username), emailLayout.getError().toString());
        // A refused user leaves the dialog open for another try.
        assertTrue(dialog.isShowing());

        email.setText("operator@example.com");
        reset.performClick();
        // A known user closes the dialog, shows the success toast and is recorded once by the
        // server.
        App.until(() -> !dialog.isShowing());
        assertEquals(login.getString(R.string.info_operation_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("operator@example.com"), App.server.getPasswordResets());
    }

    @Test
    public void editedProfileIsStoredOnTheServerAndShownAfter() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        saveName(profile(templates), "Olga Operator");

        assertEquals("Olga Operator", App.server.getUser("operator@example.com").getString("name"));
        assertEquals("Olga Operator", ((TextView) profile(templates).findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void expiredTokenSignsInAgainSilentlyAndTheCallGoesThrough() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        Activity profile = profile(templates);
        // After this, the save's call is made with a token the server has expired.
        App.server.expireTokens();
        saveName(profile, "Olga Operator");

        assertEquals("Olga Operator", App.server.getUser("operator@example.com").getString("name"));
        // Two logins are counted: the one made by signIn and the silent one after expiry. No
        // started activity means the user was not sent back to the login screen.
        assertEquals(2, Collections.frequency(App.server.getRequestLog(), LOGIN));
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void logOutReturnsToTheFormWithTheUserCleared() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        shadowOf(templates).clickMenuItem(R.id.log_out);
        Activity login = App.next(templates);

        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_manual_login_layout).getVisibility());
        assertEquals("", ((EditText) login.findViewById(R.id.login_input_username)).getText().toString());
        SettingsStorage settings = new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
        assertNull(settings.getUsername());
        // Logging out clears both the stored username and the access token.
        assertNull(settings.getAccessToken());
        // The logout request is polled for rather than expected at once.
        App.until(() -> App.server.getRequestLog().contains("POST /api/v1/public/logout"));
    }

    /** Opens the profile from the templates' menu. */
    private static Activity profile(Activity templates) throws Exception {
        shadowOf(templates).clickMenuItem(R.id.select_template_edit_profile);
        // App.next returns the activity the templates screen started.
        Activity profile = App.next(templates);
        assertEquals(ProfileActivity.class, profile.getClass());
        return profile;
    }

    /** Edits the name in its dialog and saves; waits for the saved message. */
    private static void saveName(Activity profile, String name) throws Exception {
        profile.findViewById(R.id.profile_name_layout).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is found by its type within the dialog's view tree.
        Ui.find(edit.getWindow().getDecorView(), EditText.class).setText(name);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's result is applied before Save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.save_button).performClick();
        App.until(() -> profile.getString(R.string.info_saved_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
