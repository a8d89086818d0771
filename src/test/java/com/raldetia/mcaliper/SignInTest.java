/*
 * Signs in through LoginActivity against the server started in setUp and checks what follows: the
 * template grid with three drawings, the tools and business settings fetched, and the next screen
 * chosen from the stored wizard step. Refusals are traced to the messages they show: an empty or
 * wrong password, blocked users and teams, a raised minimum app version, and a free team's request
 * to create a tool. The app's side is read through ShadowToast and ShadowDialog and the server's
 * side through its request log. Each message is compared with the resource string returned by
 * text.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.exception.ErrorCode;
import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.raldetia.mcaliper.view.activity.OnboardingActivity;
import com.raldetia.mcaliper.view.activity.RegistrationConfirmationActivity;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;

/** Sign in by hand; tools and settings load, then the screen the wizard step names; refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void signInOpensTemplates() throws Exception {
        Activity next = App.signIn("operator@example.com", "secret");
        assertEquals(SelectTemplateActivity.class, next.getClass());
        RecyclerView grid = next.findViewById(R.id.select_template_recycler_view);
        // The three seeded drawings fill the grid, and the request log proves that tools and
        // business settings were fetched during sign-in.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertTrue(App.server.getRequestLog().contains("GET /api/v1/tools"));
        assertTrue(App.server.getRequestLog().contains("GET /api/v1/business/settings"));
    }

    @Test
    public void freeTeamHasTheAppsSingleToolAndMayNotAddOne() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        // The team is left free here, so the add-tool menu item stays hidden.
        assertFalse(shadowOf(templates).getOptionsMenu().findItem(R.id.add_new_tool).isVisible());
        shadowOf(templates).clickMenuItem(R.id.select_template_settings);
        RecyclerView tools = App.next(templates).findViewById(R.id.tools_list_fragment);
        // The tool list holds one row, whose number text is the prompt to configure the tool.
        assertEquals(1, tools.getChildCount());
        assertEquals(text(R.string.press_to_configure_tool),
                ((TextView) tools.getChildAt(0).findViewById(R.id.item_number)).getText().toString());

        // the app's own request for a new tool, as its wizard sends it
        Tool caliper = new Tool(0, "Caliper 200 mm", true, MCaliperApplication.getToolTypeById(1), "Mitutoyo",
                "Digimatic Caliper", "MT-0009", null, "mm", "mm", "keyboard", false, null, null, true);
        caliper.setCalibrationDate(new Date());
        caliper.setNextCalibrationDate(new Date());
        // the task holds its listener weakly, so the test keeps it reachable until the answer
        var refusal = new GenericFailListener("SignInTest") {
            ErrorCode code;

            @Override
            public void onRaldeTiaException(RaldeTiaException e) {
                code = e.getRaldeTiaCode();
            }
        };
        // The request goes straight through the API communicator with the signed-in access token;
        // the server must refuse it, and the fail listener records the error code.
        new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(templates).createToolFromManufacturer(null,
                refusal, 2, 202, new HashMap<>(), null, caliper, Measuring.settings().getAccessToken());
        // The answer arrives asynchronously, so the test polls until the listener has stored a
        // code.
        App.until(() -> refusal.code != null);
        assertEquals(ErrorCode.FreeBusinessCannotHaveTools, refusal.code);
    }

    @Test
    public void wizardStepChoosesTheNextScreen() throws Exception {
        SettingsStorage settings = new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
        // Wizard step 1 leads from sign-in to the registration confirmation screen.
        settings.setWizardStep(1);
        assertEquals(RegistrationConfirmationActivity.class, App.signIn("operator@example.com", "secret").getClass());

        settings.setWizardStep(3);
        // A fresh login screen, launched while the earlier sign-in is still stored, goes on to
        // onboarding for step 3 without a new submit.
        assertEquals(OnboardingActivity.class, App.next(App.launch()).getClass());
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        LoginActivity login = App.launch();
        // An empty password is refused in the app: the toast appears and no login request reaches
        // the server.
        App.submit(login, "operator@example.com", "");
        assertEquals(text(R.string.err_invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(App.server.getRequestLog().contains("POST /api/v1/public/users/mobile-login"));

        // Clearing the toasts makes the wait below see only the wrong password's toast, not the
        // one left over from the empty field.
        ShadowToast.reset();
        App.submit(login, "operator@example.com", "wrong");
        App.until(() -> text(R.string.err_invalid_credentials).equals(ShadowToast.getTextOfLatestToast()));
        EditText username = login.findViewById(R.id.login_input_username);
        // The refusal also marks the username field with the same message and leaves the sign-in
        // button enabled for a retry.
        assertEquals(text(R.string.err_invalid_credentials), String.valueOf(username.getError()));
        assertTrue(login.findViewById(R.id.login_sign_in_button).isEnabled());
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void blockedAccountsAndOldAppGetTheirMessages() throws Exception {
        assertEquals(text(R.string.err_user_is_blocked), refusal("blocked@example.com"));
        assertEquals(text(R.string.err_team_is_blocked), refusal("suspended@example.com"));

        // With the minimum version raised, sign-in ends in a dialog asking for an upgrade rather
        // than in a toast.
        App.server.setMinMobileAppVersion("3.0.0");
        LoginActivity login = App.launch();
        App.submit(login, "operator@example.com", "secret");
        App.until(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(text(R.string.err_application_needs_upgrade), message.getText().toString());
    }

    /** Signs in with the seed password and returns the message the refusal shows last. */
    private static String refusal(String username) throws Exception {
        ShadowToast.reset();
        App.submit(App.launch(), username, "secret");
        // Each of these refusals shows two toasts, so after a reset the wait counts to 2 and the
        // later toast, such as the blocked-user message, is returned.
        App.until(() -> ShadowToast.shownToastCount() == 2);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        // Strings come from the application, so lambdas and helpers can use them without an
        // activity at hand.
        return RuntimeEnvironment.getApplication().getString(id);
    }

}
