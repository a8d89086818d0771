/*
 * Checks how the app starts under Robolectric. One test resolves the launcher activity through the
 * package manager, builds it, prints every shown text and checks that the login controls are
 * visible. The other signs in, adds a drawing on App.server and relaunches through App, expecting
 * the template grid to open without any login input. Each test runs against a server that setUp
 * starts and tearDown stops.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * The launcher activity the manifest names opens; with no stored user it shows the login form,
 * with a stored token it signs in by itself. Also the README's start command: it prints the text
 * the screen shows against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void launcherShowsLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and shown before printText walks them.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        printText(activity.getWindow().getDecorView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_manual_login_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_sign_in_button).getVisibility());
    }

    @Test
    public void storedTokenSignsInByItselfWithDeltaLoad() throws Exception {
        App.signIn("operator@example.com", "secret");
        // Reparsing the JSON text gives a separate object, so changing its id and name below
        // leaves the server's third drawing of the first team as it was.
        JSONObject drawing = new JSONObject(App.server.getTeams().get(0).getJSONArray("drawings").getJSONObject(2).toString());
        // The grid shows three drawings after sign-in, so the expected count of 4 below must
        // include this drawing, added after the token was stored.
        App.server.putDrawing(1, drawing.put("id", 104).put("name", "Bracket BR-104"));

        Activity next = App.next(App.launch());

        assertEquals(SelectTemplateActivity.class, next.getClass());
        RecyclerView grid = next.findViewById(R.id.select_template_recycler_view);
        assertEquals(4, grid.getAdapter().getItemCount());
        List<String> log = App.server.getRequestLog();
        // Counts exact matches in the whole log, so a second login POST made by the relaunch would
        // fail here.
        assertEquals(1, Collections.frequency(log, "POST /api/v1/public/users/mobile-login"));
        assertTrue(log.contains("GET /api/v1/my-templates/mobile-login-info"));
    }

    private static void printText(View view) {
        // Returning for a view that is not shown also skips all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so an empty e-mail field with a hint still
            // shows up in the output.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
