package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.raldetia.mcaliper.view.activity.OnboardingActivity;
import com.raldetia.mcaliper.view.activity.RegistrationConfirmationActivity;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A team registers, confirms, goes through the onboarding pages and lands on the templates. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() throws Exception {
        // on the server of the app's config (res/raw/config.json), where the app offers registering
        App.startServer(8089);
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void registeredTeamIsWalkedThroughTheWizard() throws Exception {
        LoginActivity login = App.launch();
        assertTrue(login.findViewById(R.id.login_register_button).isEnabled());
        login.findViewById(R.id.login_register_button).performClick();
        Activity register = App.next(login);
        type(register, R.id.register_email, "qa@newteam.example");
        type(register, R.id.register_email_repeat, "qa@newteam.example");
        type(register, R.id.register_name, "Nina New");
        type(register, R.id.register_company, "New Team Ltd");
        ((CompoundButton) register.findViewById(R.id.register_quality_control_team_size_2_5)).setChecked(true);
        ((CompoundButton) register.findViewById(R.id.agree_with_terms)).setChecked(true);
        // Registration finishes asynchronously; the test waits for the form to finish and then
        // expects RESULT_OK.
        register.findViewById(R.id.register_button).performClick();
        App.until(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        JSONObject user = App.server.getUser("qa@newteam.example");
        assertEquals("Nina New", user.getString("name"));
        // The new team is expected as the last entry in the server's team list.
        assertEquals("New Team Ltd", App.server.getTeams().get(App.server.getTeams().size() - 1).getString("name"));

        // Robolectric does not pass the result back by itself; receiveResult hands the form's
        // result to the login screen, which then opens the confirmation screen.
        shadowOf(login).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
        Activity confirmation = App.next(login);
        assertEquals(RegistrationConfirmationActivity.class, confirmation.getClass());
        assertEquals("qa@newteam.example", ((TextView) confirmation.findViewById(R.id.profile_email)).getText().toString());

        // The wizard's forward menu item moves from confirmation to onboarding.
        shadowOf(confirmation).clickMenuItem(R.id.wizard_forward);
        FragmentActivity onboarding = (FragmentActivity) App.next(confirmation);
        assertEquals(OnboardingActivity.class, onboarding.getClass());
        ViewPager pager = onboarding.findViewById(R.id.view_pager);
        // The start button moves the pager from page 0 to page 1; idling lets the page's fragment
        // be created before its text is read.
        onboarding.findViewById(R.id.onboarding_start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(onboarding.getString(R.string.onboarding_text_1), page(onboarding, pager, 1));
        // Jumping straight to page 5 skips the middle pages; the looper is idled so the pager
        // settles before the end button is tapped.
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        onboarding.findViewById(R.id.onboarding_end_button).performClick();

        Activity templates = App.next(onboarding);
        assertEquals(SelectTemplateActivity.class, templates.getClass());
        // The offer appears on the grid after onboarding and is read through android.R.id.message,
        // the standard message view of an AlertDialog.
        TextView offer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(templates.getString(R.string.offer_setup_tool), offer.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sets the whole text at once; the view with this id must exist and be an EditText, or the
     * cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text the pager's page shows (FragmentPagerAdapter tags its pages by pager id and position). */
    private static String page(FragmentActivity activity, ViewPager pager, int position) {
        // For a pager with id 123, page 1 has the tag "android:switcher:123:1". If that page was
        // never created, findFragmentByTag gives null, and requireView throws if the fragment has
        // no view.
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        View page = activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
        return ((TextView) page.findViewById(R.id.text_info)).getText().toString();
    }
}
