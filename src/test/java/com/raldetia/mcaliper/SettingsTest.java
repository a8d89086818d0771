/*
 * Checks the settings screen end to end. Values chosen there are read back through a freshly built
 * SettingsStorage, and a new SelectTemplateActivity must show the templates ordered by name and
 * draw with the dark colour. Each test signs in against the server started in setUp, opens screens
 * from the template grid's options menu and asserts on what Robolectric records, such as started
 * intents. Two helpers keep the checks short: select waits for a spinner's listener, and texts
 * reads one TextView from each shown row.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.model.DelayAfterMeasurement;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings: stored where the app's screens and presenters read them (root settings), template
 * order and theme in effect on the next screen; the tool list shows the selected tools. Help
 * and contact.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void settingsAreStoredAndTakeEffect() throws Exception {
        // Team 1 is made commercial so the tool list shows all three seeded tools, unlike the free
        // team's single row in the sign-in tests.
        App.server.setBusinessType(1, "COMMERCIAL");
        Activity templates = App.signIn("operator@example.com", "secret");
        shadowOf(templates).clickMenuItem(R.id.select_template_settings);
        Activity settings = App.next(templates);
        // The tool list shows each tool's name in its item_number view, in the server's order.
        assertEquals(Arrays.asList("Caliper 150 mm", "Torque wrench 200 Nm", "Bevel protractor"),
                texts(settings.findViewById(R.id.tools_list_fragment), R.id.item_number));

        settings.findViewById(R.id.order_template_by_name).performClick();
        settings.findViewById(R.id.color_chooser_item_dark).performClick();
        CompoundButton voice = settings.findViewById(R.id.setting_voice_prompting_switch);
        // Voice prompting starts on, so one click turns it off, which the storage check below
        // expects.
        assertTrue(voice.isChecked());
        voice.performClick();
        // Spinner positions are taken as enum ordinals, so FIVE_SECONDS.ordinal() picks that
        // delay's row only while the adapter lists the values in declaration order.
        select(settings, R.id.settings_delay_after_measurement_spinner, DelayAfterMeasurement.FIVE_SECONDS.ordinal());
        select(settings, R.id.settings_max_manual_scale_spinner, MaxManualScaleFactor.FOUR.ordinal());

        // A new storage object reads the persisted values, which shows they were written and are
        // not just held by the screen.
        SettingsStorage stored = new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
        assertEquals(DelayAfterMeasurement.FIVE_SECONDS, stored.getDelayAfterMeasurement());
        assertEquals(MaxManualScaleFactor.FOUR, stored.getMaxManualScaleFactor());
        assertFalse(stored.isVoiceOn());
        assertTrue(stored.shouldOrderTemplatesByName());

        // A freshly built template screen, not the one already open, must pick up the ordering and
        // theme chosen above.
        Activity reopened = Robolectric.buildActivity(SelectTemplateActivity.class).setup().get();
        // Ordering by name sorts the three drawings alphabetically: Bracket, Flange, Shaft.
        assertEquals(Arrays.asList("Bracket BR-200", "Flange FL-100", "Shaft SH-300"),
                texts(reopened.findViewById(R.id.select_template_recycler_view), R.id.card_drawing_preview_name_text_view));
        TypedValue drawingColour = new TypedValue();
        // With resolveRefs true, resolveAttribute leaves the final colour value in data, which
        // must equal the dark drawing colour once the dark theme applies.
        reopened.getTheme().resolveAttribute(R.attr.paint_drawing_default, drawingColour, true);
        assertEquals(reopened.getColor(R.color.drawing_dark), drawingColour.data);
    }

    @Test
    public void helpAndContactOpenTheBrowserAndTheMailApp() throws Exception {
        Activity templates = App.signIn("operator@example.com", "secret");
        shadowOf(templates).clickMenuItem(R.id.help);
        // getNextStartedActivity hands out started intents in order and removes each one, so the
        // next call yields the contact intent.
        Intent help = shadowOf(templates).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://help.example.com/mcaliper/"), help.getData());

        shadowOf(templates).clickMenuItem(R.id.contact_us);
        Intent mail = shadowOf(templates).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The address and subject travel inside the mailto URI itself and are compared as the
        // unencoded string.
        assertEquals("mailto:support@example.com?subject=mCaliper support", mail.getDataString());
    }

    /** Selects a spinner's item; its listener follows in the layout pass. */
    private static void select(Activity activity, int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        spinner.setSelection(position);
        // requestLayout schedules a layout pass and idling the main looper runs it, so the
        // listener has stored the value before select returns.
        spinner.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the view with this id in each row the list shows. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows attached as children are read, so the assertions rely on every item of the
        // list being laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
