/*
 * Shows the stored username, email and name, and lets each be edited in a dialog. Any edit reveals
 * the save and cancel buttons. Save checks that all three fields are filled, then sends them with
 * the stored access token through the server communicator. The stored values are updated only when
 * the server reports success, so cancel can restore the views from storage at any time before
 * that. A failed save hides the progress indicator and hands off to a generic fail listener whose
 * retry calls doSave again. The log-out menu item is hidden when the screen was opened from the
 * wizard.
 */
package com.raldetia.mcaliper.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.ShowMessageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ProfileActivity extends BaseActivity implements ShowMessageView {

    private static final String LOG_TAG = "ProfileActivity";
    /**
     * Holds the last saved profile, which cancel uses to undo unsaved edits.
     */
    private SettingsStorage settingsStorage;
    /**
     * True when the registration wizard opened this screen. It controls whether log-out is
     * offered.
     */
    private boolean isFromWizard;

    private TextView usernameTextView;
    private TextView emailTextView;
    private TextView nameTextView;

    /**
     * Copies the current view texts into storage only after the server accepts them. Until then
     * the stored values still hold the previous profile.
     */
    private HttpAsyncTaskSuccessListener profileSaveSuccessListener = new HttpAsyncTaskSuccessListener<Void>() {
        @Override
        public void onSuccess(final Void success) {
            showSavingIndicator(false);
            settingsStorage.setUsername(usernameTextView.getText().toString());
            settingsStorage.setEmail(emailTextView.getText().toString());
            settingsStorage.setName(nameTextView.getText().toString());
            findViewById(R.id.edit_profile_buttons).setVisibility(View.GONE);
            showMessage(R.string.info_saved_success);
        }
    };

    /**
     * Wraps the generic handler so the indicator is hidden before the shared error handling runs.
     */
    private HttpAsyncTaskFailListener saveFailListener = new GenericFailListener(LOG_TAG, this) {
        @Override
        public void onRaldeTiaException(final RaldeTiaException ex) {
            showSavingIndicator(false);
            super.onRaldeTiaException(ex);
        }
    }.setRetryOperation(new RetryOperation() {
        @Override
        public void retry() {
            doSave();
        }

        @Override
        public Context getContext() {
            return ProfileActivity.this;
        }
    });

    /**
     * Logout success takes no further action in this activity.
     */
    private HttpAsyncTaskSuccessListener successListener = new HttpAsyncTaskSuccessListener<Void>() {
        @Override
        public void onSuccess(final Void success) {
        }
    };
    private HttpAsyncTaskFailListener failListener = new GenericFailListener(LOG_TAG, this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class left perOwnerSettingsStorage null, setup stops here. No layout is
        // inflated and none of the fields below are assigned.
        if (perOwnerSettingsStorage == null) {
            return;
        }
        setContentView(R.layout.activity_profile);

        if(getIntent().getExtras() != null) {
            // The flag comes from the edit-profile button of RegistrationConfirmationActivity,
            // which sets the same key to true.
            isFromWizard = getIntent().getBundleExtra("EXTRA_TAG_BUNDLE").getBoolean("EDIT_PROFILE_FROM_WIZARD_KEY", false);
        }

        Toolbar toolbar = findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayShowTitleEnabled(false);
            appBar.setHomeButtonEnabled(true);
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        try {
            // Without a settings storage nothing can be shown or saved, so the activity closes
            // instead of showing empty fields.
            settingsStorage = new SettingsStorageFactory(this).getSettingsStorage();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        nameTextView = findViewById(R.id.profile_name);
        nameTextView.setText(settingsStorage.getName());
        LinearLayout nameLayout = findViewById(R.id.profile_name_layout);
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editText(R.string.name, nameTextView);
            }
        });

        emailTextView = findViewById(R.id.profile_email);
        emailTextView.setText(settingsStorage.getEmail());
        LinearLayout emailLayout = findViewById(R.id.profile_email_layout);
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editText(R.string.email, emailTextView);
            }
        });

        usernameTextView = findViewById(R.id.profile_username);
        usernameTextView.setText(settingsStorage.getUsername());
        LinearLayout usernameLayout = findViewById(R.id.profile_username_layout);
        usernameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editText(R.string.username, usernameTextView);
            }
        });

        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Discards unsaved edits by reloading every field from storage and hiding the
                // buttons again.
                findViewById(R.id.edit_profile_buttons).setVisibility(View.GONE);
                usernameTextView.setText(settingsStorage.getUsername());
                emailTextView.setText(settingsStorage.getEmail());
                nameTextView.setText(settingsStorage.getName());
            }
        });
        View saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doSave();
            }
        });
    }

    /**
     * Fields are checked in this order: username, name, email. Only the first empty one is
     * reported, and nothing is sent.
     */
    private void doSave() {
        if (Is.empty(usernameTextView.getText().toString())) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.username_is_mandatory)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
            return;
        }
        if (Is.empty(nameTextView.getText().toString())) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.name_is_mandatory)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
            return;
        }
        if (Is.empty(emailTextView.getText().toString())) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.email_is_mandatory)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
            return;
        }
        // The indicator stays visible until a success or fail listener hides it, or the catch
        // below does.
        showSavingIndicator(true);
        try {
            new RaldeTiaApiCommunicatorFactory()
                    .getRaldeTiaServerApiCommunicator(this)
                    .saveProfile(profileSaveSuccessListener,
                            saveFailListener,
                            null,
                            usernameTextView.getText().toString(),
                            emailTextView.getText().toString(),
                            nameTextView.getText().toString(),
                            settingsStorage.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
            // When the request cannot even be started, no listener will run, so the indicator is
            // hidden here.
            showSavingIndicator(false);
            showMessage(ex.getMessage());
        }
    }

    private void showSavingIndicator(boolean visible){
        findViewById(R.id.profile_saving_indicator).setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Opens an input dialog prefilled with the field's current text. OK copies the input into the
     * view and reveals the save and cancel buttons. Cancel leaves the view unchanged.
     */
    private void editText(int titleId, TextView textView) {
        final AlertDialog.Builder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(titleId);
        final EditText input = new EditText(this);
        input.setText(textView.getText());
        alert.setView(input);
        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                textView.setText(input.getText());
                findViewById(R.id.edit_profile_buttons).setVisibility(View.VISIBLE);
            }
        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.profile_log_out:
                // Logs out with this activity's storage. The listeners above handle success and
                // failure.
                MCaliperApplication.logOut(ProfileActivity.this,settingsStorage, successListener, failListener);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare, so removing the log-out item
        // never builds up across calls.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        if(isFromWizard) {
            menu.removeItem(R.id.profile_log_out);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void showMessage(final int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
