/*
 * Checks offline sign-in: the operator turns on offline work from settings and logs out, and then
 * the server is stopped. The login screen then locks the username to the stored account, rejects a
 * wrong password, and with the stored one opens the template grid. The server is started before
 * each test and stopped after it.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Offline mode; signed out while offline, the stored password signs in without the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void offlineSignInTakesOnlyTheStoredPassword() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        // Settings opens from the grid's menu, and offline work is switched on there before
        // logging out.
        shadowOf(templates).clickMenuItem(R.id.select_template_settings);
        App.next(templates).findViewById(R.id.work_offline).performClick();
        shadowOf(templates).clickMenuItem(R.id.log_out);
        LoginActivity login = (LoginActivity) App.next(templates);
        // The server is stopped only after logout, so this sign-in cannot reach it.
        App.stopServer();

        assertEquals(View.VISIBLE, login.findViewById(R.id.login_offline_mode_switch_layout).getVisibility());
        EditText username = login.findViewById(R.id.login_input_username);
        assertEquals("operator@example.com", username.getText().toString());
        assertFalse(username.isEnabled());

        // A wrong password shows the invalid-credentials toast and starts no screen.
        App.submit(login, "operator@example.com", "wrong");
        assertEquals(login.getString(R.string.err_invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        App.submit(login, "operator@example.com", "secret");
        Activity next = App.next(login);
        assertEquals(SelectTemplateActivity.class, next.getClass());
        RecyclerView grid = next.findViewById(R.id.select_template_recycler_view);
        // With the server down, the grid still lists three templates.
        assertEquals(3, grid.getAdapter().getItemCount());
    }
}
