/*
 * Shows the post-registration confirmation with the stored email. From here the user can go three
 * ways. The edit-profile button opens ProfileActivity in wizard mode and keeps this screen
 * underneath. The forward menu item sets the wizard step to 2 and starts OnboardingActivity. The
 * back key asks whether to cancel the wizard; a yes sets the step to 0 and opens
 * SelectTemplateActivity.
 */
package com.raldetia.mcaliper.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.view.custom.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class RegistrationConfirmationActivity extends BaseActivity {

    protected SettingsStorage settingsStorage;
    private TextView title;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class left perOwnerSettingsStorage null, setup stops before the layout is
        // set.
        if (perOwnerSettingsStorage == null) {
            return;
        }
        settingsStorage = MCaliperApplication.getSettingsStorage(this, null);

        setContentView(R.layout.activity_registration_confirmation);
        title = findViewById(R.id.registration_confirmation_toolbar_title);

        MaterialButton editProfileButton = findViewById(R.id.edit_profile_button);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Bundle extras = new Bundle();
                extras.putBoolean("EDIT_PROFILE_FROM_WIZARD_KEY", true);
                // The finish flag is false, so coming back from the profile screen returns to this
                // confirmation.
                ActivityNavigator activityNavigator = new ActivityNavigator(RegistrationConfirmationActivity.this, ProfileActivity.class)
                        .setFinish(false)
                        .putExtras(extras)
                        .setFlag(ActivityNavigator.Flag.SINGLE_TOP);
                activityNavigator.navigate();
            }
        });

        final Toolbar toolbar = findViewById(R.id.registration_confirmation_toolbar);
        setSupportActionBar(toolbar);

        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayShowTitleEnabled(false);
        }

        TextView textView = findViewById(R.id.registration_confirmation_text);

        title.setText(R.string.Confirmation);
        textView.setText(R.string.confirm_registration_text);

        TextView emailTextView = findViewById(R.id.profile_email);
        emailTextView.setText(settingsStorage.getEmail());
    }

    /**
     * Cancels only after the user confirms. Choosing no just dismisses the dialog.
     */
    private void cancelWizard() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.wizard_cancel_q)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        doCancel();
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    private void startOnboardingWizard() {
        // Step 2 maps to the first onboarding page, since OnboardingActivity shows page step minus
        // 2.
        settingsStorage.setWizardStep(2);
        ActivityNavigator navigator = new ActivityNavigator(this, OnboardingActivity.class)
                .setFinish(true)
                .setFlag(ActivityNavigator.Flag.CLEAR_TOP);
        navigator.navigate();
    }

    private void doCancel() {
        // Step 0 records the wizard as finished.
        settingsStorage.setWizardStep(0);
        ActivityNavigator navigator = new ActivityNavigator(this, SelectTemplateActivity.class)
                .setFinish(true)
                .setFlag(ActivityNavigator.Flag.CLEAR_TOP);
        navigator.navigate();
    }

    @Override
    public void onBackPressed() {
        // Back is replaced by the cancel prompt, so this screen never closes on back alone.
        cancelWizard();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wizard_forward:
                startOnboardingWizard();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared before inflating so repeated prepares do not duplicate the wizard items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_wizard, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
