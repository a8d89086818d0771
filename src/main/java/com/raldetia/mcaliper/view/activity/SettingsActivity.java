/*
 * Shows the settings screen and ties each control to settingsStorage. Each control is first set
 * from the stored value, and then its listener writes every change straight back. Tapping a tool
 * in the list opens SettingsToolActivity with request code 1001, and a successful result makes the
 * list redraw. The add button opens ToolWizardActivity. The layout and all listeners are set up
 * only when perOwnerSettingsStorage is not null; otherwise an IllegalStateError is recorded with
 * Crashlytics and no content view is set.
 */
package com.raldetia.mcaliper.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.ColorScheme;
import com.raldetia.mcaliper.model.DelayAfterMeasurement;
import com.raldetia.mcaliper.model.IllegalStateError;
import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.custom.ColorChooser;
import com.raldetia.mcaliper.view.custom.ColorChooserItem;
import com.raldetia.mcaliper.view.custom.MaterialButton;
import com.raldetia.mcaliper.view.fragment.ToolItemRecyclerViewAdapter;
import com.raldetia.mcaliper.view.fragment.ToolsFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This class is an Activity class for showing application settings screen.
 */

public class SettingsActivity extends BaseActivity implements ToolsFragment.OnListFragmentInteractionListener {
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();
    /**
     * Container view from the layout that holds the tools list; the recycler view below is looked
     * up inside it.
     */
    private View tools;
    /**
     * Kept as a field so onActivityResult can refresh its adapter after a tool is edited.
     */
    RecyclerView toolsRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when the activity is recreated from saved state: if the application's tool
        // list is null or empty, the screen closes before inflating anything. A first start, with
        // a null bundle, continues even with no tools.
        if ((savedInstanceState != null) && (MCaliperApplication.getTools() == null || MCaliperApplication.getTools().isEmpty())) {
            finish();
            return;
        }

        if (perOwnerSettingsStorage != null) {
            setContentView(R.layout.activity_settings);

            Toolbar toolbar = findViewById(R.id.settings_toolbar);
            setSupportActionBar(toolbar);

            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // The title is hidden and home is shown as an up arrow; onOptionsItemSelected
                // treats that arrow as back.
                ab.setDisplayShowTitleEnabled(false);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }

            SwitchCompat workOfflineSwitch = findViewById(R.id.work_offline);
            // The switch is set from storage before the listener is attached, so this initial
            // value is not written back.
            workOfflineSwitch.setChecked(settingsStorage.isOfflineMode());
            workOfflineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settingsStorage.setOfflineMode(b);
                }
            });
            tools = findViewById(R.id.tools_list);
            toolsRecyclerView = tools.findViewById(R.id.tools_list_fragment);
            final MaterialButton addNewToolButton = (MaterialButton) findViewById(R.id.add_new_tool);
            addNewToolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wizard is opened with setFinish(true), unlike the tool details screen,
                    // which uses setFinish(false) and a request code.
                    new ActivityNavigator(SettingsActivity.this, ToolWizardActivity.class)
                            .setFinish(true)
                            .navigate();
                }
            });

            // The button stays visible only when useLotAPI is false and the owner may create
            // tools; either condition alone hides it.
            if (settingsStorage.useLotAPI() || !perOwnerSettingsStorage.isAllowedToCreateTools()) {
                addNewToolButton.setVisibility(View.GONE);
            }
            setupMaxManualScaleSettings();
            setupOrderTemplateBy();
            setupMaxAutoScaleSettings();
            setupDelayAfterMeasurementSettings();
            setupColorSchemeSettings();
            setupVoicePromptingSettings();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateError("perOwnerSettingsStorage==null, isLoggedIn: " + settingsStorage.isLoggedIn()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the system back action.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches the request code set in onListFragmentInteraction. On RESULT_OK the whole
        // list is redrawn through notifyDataSetChanged, so edits made on the tool screen appear.
        // Any other code or result goes to the superclass.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "onActivityResult - REQUEST_TOOL, RESULT_OK");
            toolsRecyclerView.getAdapter().notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupOrderTemplateBy() {
        RadioButton orderByLastUpdated = (RadioButton) findViewById(R.id.order_template_by_last_updated);
        // Both radio buttons are set from the same stored flag, so exactly one of them starts
        // checked. For example, a stored true checks "by name" and unchecks "by last updated".
        if (settingsStorage.shouldOrderTemplatesByName()) {
            orderByLastUpdated.setChecked(false);
        } else {
            orderByLastUpdated.setChecked(true);
        }

        RadioButton orderByName = (RadioButton) findViewById(R.id.order_template_by_name);
        if (settingsStorage.shouldOrderTemplatesByName()) {
            orderByName.setChecked(true);
        } else {
            orderByName.setChecked(false);
        }
        // Only the by-name button writes back. Its checked state is stored as the flag, so true
        // means order by name and false means order by last updated.
        orderByName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settingsStorage.setShouldOrderTemplatesByName(isChecked);
            }
        });
    }

    private void setupMaxManualScaleSettings() {
        Spinner maxManualScalePercentage = (Spinner) findViewById(R.id.settings_max_manual_scale_spinner);
        // The spinner lists every MaxManualScaleFactor value in declaration order, showing each
        // value's toString through spinner_item_settings.
        ArrayAdapter<MaxManualScaleFactor> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_settings, MaxManualScaleFactor.values());
        maxManualScalePercentage.setAdapter(adapter);
        maxManualScalePercentage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MaxManualScaleFactor maxScaleFactor = (MaxManualScaleFactor) parent.getItemAtPosition(position);
                // The enum picked by the user is stored at once; there is no separate save step.
                settingsStorage.setMaxManualScaleFactor(maxScaleFactor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The stored factor is found in the adapter's enum list by getPosition, and that entry is
        // shown as selected.
        maxManualScalePercentage.setSelection(adapter.getPosition(settingsStorage.getMaxManualScaleFactor()));
    }

    private void setupMaxAutoScaleSettings() {
        Spinner maxAutoScalePercentage = (Spinner) findViewById(R.id.settings_max_auto_scale_spinner);
        // Same pattern as the manual scale spinner, over the MaxAutoScaleFactor values.
        ArrayAdapter<MaxAutoScaleFactor> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_settings, MaxAutoScaleFactor.values());
        maxAutoScalePercentage.setAdapter(adapter);
        maxAutoScalePercentage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MaxAutoScaleFactor maxScaleFactor = (MaxAutoScaleFactor) parent.getItemAtPosition(position);
                settingsStorage.setMaxAutoScaleFactor(maxScaleFactor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        maxAutoScalePercentage.setSelection(adapter.getPosition(settingsStorage.getMaxAutoScaleFactor()));
    }

    private void setupDelayAfterMeasurementSettings() {
        Spinner delayAfterMeasurement = (Spinner) findViewById(R.id.settings_delay_after_measurement_spinner);
        // Same pattern again, listing every DelayAfterMeasurement value.
        ArrayAdapter<DelayAfterMeasurement> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_settings, DelayAfterMeasurement.values());
        delayAfterMeasurement.setAdapter(adapter);
        delayAfterMeasurement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DelayAfterMeasurement delayAfterMeasurement = (DelayAfterMeasurement) parent.getItemAtPosition(position);
                settingsStorage.setDelayAfterMeasurement(delayAfterMeasurement);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Shows the stored delay, found by its position in the enum list.
        delayAfterMeasurement.setSelection(adapter.getPosition(settingsStorage.getDelayAfterMeasurement()));
    }

    private void setupColorSchemeSettings() {
        final ColorChooser colorSchemeChooser = findViewById(R.id.settings_color_chooser);
        final ColorChooserItem lightItem = colorSchemeChooser.findViewById(R.id.color_chooser_item_light);
        // Each item click stores its scheme and then marks the clicked view as checked, using that
        // view's id.
        lightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsStorage.setColorScheme(ColorScheme.LIGHT);
                colorSchemeChooser.setChecked(view.getId());
            }
        });
        final ColorChooserItem darkItem = colorSchemeChooser.findViewById(R.id.color_chooser_item_dark);
        darkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsStorage.setColorScheme(ColorScheme.DARK);
                colorSchemeChooser.setChecked(view.getId());
            }
        });
        // Starts with the light item checked only when the stored scheme is LIGHT; any other
        // stored value checks the dark item.
        colorSchemeChooser.setChecked(settingsStorage.getColorScheme() == ColorScheme.LIGHT ? lightItem.getId() : darkItem.getId());
    }

    private void setupVoicePromptingSettings() {
        SwitchCompat voiceSwitch = findViewById(R.id.setting_voice_prompting_switch);
        // Set from storage before the listener is attached, so the initial value is not written
        // back.
        voiceSwitch.setChecked(settingsStorage.isVoiceOn());
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settingsStorage.setVoiceOn(b);
            }
        });

    }

    @Override
    public void onListFragmentInteraction(Tool tool, ToolItemRecyclerViewAdapter adapter) {
        Bundle extras = new Bundle();
        // The tool type is always added, even when it is null. The id is added only when the type
        // is not null. For example, a tool with a null type sends only a null type extra and no
        // id.
        extras.putParcelable(SettingsToolActivity.EXTRA_TAG_TOOL_TYPE, tool.getType());
        if (tool.getType() != null) {
            extras.putLong(SettingsToolActivity.EXTRA_TAG_TOOL_ID, tool.getId());
        }

        // setFinish(false) keeps this screen open beneath the tool screen, so its result can come
        // back to onActivityResult with code 1001.
        new ActivityNavigator(this, SettingsToolActivity.class)
                .putExtras(extras)
                .setFinish(false)
                .setRequestCode(1001)
                .navigate();
    }
}
