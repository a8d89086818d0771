/*
 * Runs the login screen: onCreate wires the layout's controls to a LoginPresenter, and the
 * presenter drives the screen back through the LoginView methods that show or hide indicators,
 * errors and layouts and navigate elsewhere. Server choice goes through an inner spinner adapter
 * that the presenter fills, a password-gated dialog for typing an endpoint by hand, and a lock
 * flag kept in settingsStorage that refreshLockedServerUrl turns into spinner state. The presenter
 * is created only at the end of onCreate, so the click and selection handlers read the field when
 * they fire rather than when they are attached. A Google sign-in result arrives through
 * onActivityResult and is exchanged for a Firebase credential.
 */
package com.raldetia.mcaliper.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.MCaliperServerInfo;
import com.raldetia.mcaliper.presenter.LoginPresenter;
import com.raldetia.mcaliper.presenter.LoginPresenterImpl;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.util.Views;
import com.raldetia.mcaliper.view.LoginView;
import com.raldetia.mcaliper.view.fragment.ResetPasswordFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements LoginView,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag for the Google and Firebase sign-in log lines; the request-code 102 branch logs under a
     * different tag.
     */
    private static final String LOG_TAG = "LoginActivity";

    private View signInButton;
    private View registerButton;
    private View resetPasswordButton;

    private View serversSpinnerLayout;
    private View serversSpinnerRefreshButton;
    private View serversSpinnerLoader;
    /**
     * Backs serversSpinner; filled by the presenter through addServerToDropDown and by
     * readServerEndpoint when a typed URL is not yet listed.
     */
    private MCaliperServerAdapter serverAdapter;

    private Spinner serversSpinner;
    private View serversEditButton;

    private View manualLoginLoadingIndicator;
    private View autoLoginLoadingIndicator;
    private View autoLoginCancelButton;

    private View autoLoginErrorLayout;
    private View manualLoginLayout;
    private TextInputEditText passwordEditText;
    private AppCompatMultiAutoCompleteTextView usernameEditText;

    private LoginPresenter presenter;
    /**
     * Held so the password dialog's editor action and OK handler can dismiss the dialog that
     * builder.show() returned.
     */
    private AlertDialog editServerAlertDlg;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When validation fails, onCreate stops before setContentView and before the presenter
        // exists, which is why the lifecycle methods below check presenter for null.
        if (!DrawablesValidator.validate(this))
            return;

        // Relaxes the main thread's StrictMode policy so network calls made on it are permitted
        // rather than flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
        mAuth = FirebaseAuth.getInstance();

        setContentView(R.layout.activity_login);

        manualLoginLoadingIndicator = findViewById(R.id.login_manual_loading_indicator);

        autoLoginLoadingIndicator = findViewById(R.id.login_auto_loading_indicator);
        autoLoginCancelButton = findViewById(R.id.login_auto_loading_cancel_button);
        // The lambda reads presenter when clicked, so it still works even though presenter is
        // assigned further down in onCreate.
        autoLoginCancelButton.setOnClickListener(v -> presenter.onCancelAutoLoginClicked(getApplicationContext()));

        autoLoginErrorLayout = findViewById(R.id.login_auto_loading_error_layout);
        findViewById(R.id.login_auto_loading_retry_button)
                .setOnClickListener(v -> presenter.onRetryAutoLoginClicked());

        manualLoginLayout = findViewById(R.id.login_manual_login_layout);
        usernameEditText = findViewById(R.id.login_input_username);

        // The offline switch is shown only when offline mode is already on, so the user can turn
        // it off here but cannot turn it on from this screen.
        if (settingsStorage.isOfflineMode()) {
            findViewById(R.id.login_offline_mode_switch_layout).setVisibility(View.VISIBLE);
            SwitchCompat offlineMode = findViewById(R.id.work_offline);
            offlineMode.setChecked(true);
            offlineMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingsStorage.setOfflineMode(isChecked);
                    // While offline the username cannot be edited; it is fixed to the stored
                    // username set just below.
                    usernameEditText.setEnabled(!isChecked);
                    // Uses serversSpinnerLayout, which is assigned further down in onCreate; this
                    // runs only when the switch is toggled, after onCreate has finished.
                    serversSpinnerLayout.setVisibility(isChecked || !settingsStorage.allowAPIServerChange() ? View.GONE : View.VISIBLE);
                    if (!isChecked) {
                        // Going back online asks the presenter to rebuild its login options, while
                        // going offline stops the network service discovery scan that fills the
                        // server list.
                        presenter.setLoginOptions(false);
                    } else {
                        presenter.stopNetworkServiceDiscoveryScan();
                    }
                }
            });
            usernameEditText.setText(settingsStorage.getUsername());
            usernameEditText.setEnabled(false);
        }

        serversSpinnerLayout = findViewById(R.id.login_server_spinner_layout);
        if (!settingsStorage.allowAPIServerChange()) {
            serversSpinnerLayout.setVisibility(View.GONE);
        }
        serversSpinnerLoader = findViewById(R.id.login_server_loader);
        serversSpinnerRefreshButton = findViewById(R.id.login_server_refresh_button);
        serversSpinnerRefreshButton.setOnClickListener(v -> presenter.onServersRefreshButtonClicked());

        serversEditButton = findViewById(R.id.login_server_edit_button);
        serversEditButton.setOnClickListener(v -> onServerEditButtonClicked());

        serversSpinner = findViewById(R.id.login_server_spinner);
        serverAdapter = new MCaliperServerAdapter();
        serversSpinner.setAdapter(serverAdapter);
        serversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Non-null here because position comes from the spinner and lies within the
                // adapter's range.
                final MCaliperServerInfo info = serverAdapter.getItem(position);
                setRegisterButtonState(info.getBaseUrl().toExternalForm());
                presenter.onServerSelected(info);
                // Offers to lock the server only when no lock is set yet and the chosen URL is not
                // the default endpoint.
                if (!settingsStorage.isServerLockedURL()
                        && !isDefaultEndpoint(info.getBaseUrl().toExternalForm())) {
                    // The prompt is skipped when the stored base URL already equals the selection
                    // (ignoring case), so re-selecting the current server does not ask again.
                    if (Is.empty(settingsStorage.getCurrentBaseServerUrlString()) ||
                            !settingsStorage.getCurrentBaseServerUrlString().equalsIgnoreCase(info.getBaseUrl().toExternalForm())) {

                        Dialog dialog = new MaterialAlertDialogBuilder(LoginActivity.this)
                                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        presenter.onServerLocked(info);
                                    }
                                }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                                .setMessage(R.string.should_lock_server_url)
                                .create();
                        // The dialog can be closed only by Yes, which locks the server through the
                        // presenter, or by No, which does nothing.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        passwordEditText = findViewById(R.id.login_input_password);
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The Done key on the password field signs in just like the button; returning false
            // leaves the event unconsumed so default handling continues.
            if (actionId == EditorInfo.IME_ACTION_DONE)
                presenter.onSignInButtonClicked();

            return false;
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the password clears the invalid-credentials error shown on the
                // username field.
                clearInvalidCredentialsError();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        signInButton = findViewById(R.id.login_sign_in_button);
        signInButton.setOnClickListener(v -> presenter.onSignInButtonClicked());

        registerButton = findViewById(R.id.login_register_button);
        // With the lot API in use registration is hidden entirely; otherwise its enabled state
        // follows the current server URL.
        if (settingsStorage.useLotAPI()) {
            registerButton.setVisibility(View.GONE);
        } else {
            registerButton.setOnClickListener(v -> presenter.onRegisterButtonClicked(getApplicationContext()));
            setRegisterButtonState(settingsStorage.getCurrentBaseServerUrlString());
        }

        resetPasswordButton = findViewById(R.id.login_forgot_password_layout);
        if (!settingsStorage.isOfflineMode()) {
            resetPasswordButton.setOnClickListener(v -> presenter.onResetPasswordClicked());

            TextView forgotPasswordTextView = findViewById(R.id.login_forgot_password);
            // Sets the underline flag on top of the existing paint flags so the text reads as a
            // link.
            forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            resetPasswordButton.setVisibility(View.GONE);
        }

        try {
            // A failing presenter constructor ends the activity; presenter stays null, which the
            // null checks in onPause, onResume and onDestroy allow for.
            presenter = new LoginPresenterImpl(this, getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();

            finish();

            return;
        }

        // Must follow presenter creation and the spinner lookups, since it changes serversSpinner
        // and the refresh button from the stored lock flag.
        refreshLockedServerUrl();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101: registration request, 102: Google sign-in request
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "onActivityResult - REGISTER_CODE, RESULT_OK");

            // A successful registration restarts the setup wizard at step 1 and sets the
            // first-upload info flag before opening the confirmation screen.
            settingsStorage.setWizardStep(1);
            settingsStorage.setShowInfoOnFirstUpload(true);
            navigateTo(RegistrationConfirmationActivity.class);
        } else if (requestCode == 102) {
            Log.d("Logger", "onActivityResult:GOOGLE_SIGN_IN_CODE : 102");
            handleSignInResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Intent data) {
        // getResult throws ApiException when the sign-in intent carries a failure, so only a
        // signed-in account reaches the Firebase step; failures are only logged.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            firebaseAuthWithGoogle(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(LOG_TAG, "Google sign in failed", e);
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(LOG_TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Builds a Firebase credential from the Google ID token alone, passing null as the access
        // token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On success only the user's email, uid and display name are logged; this
                        // class updates no state or view from the result.
                        if (task.isSuccessful()) {
                            Log.d(LOG_TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                String email = user.getEmail();
                                String uid = user.getUid();
                                String name = user.getDisplayName();
                                Log.d(LOG_TAG, "Google user: " + name + ", email: " + email + ", uid: " + uid);
                            }
                        } else {
                            Log.w(LOG_TAG, "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }

    private void setRegisterButtonState(String serverUrl) {
        // Registration is offered only online and only for the exact default endpoint string; for
        // instance, the default URL with a trailing slash added no longer matches, so the button
        // is disabled and dimmed to 40% opacity.
        if (settingsStorage.isOfflineMode() ||
                !isDefaultEndpoint(serverUrl)) {
            registerButton.setEnabled(false);
            registerButton.setAlpha(0.4f);
        } else {
            registerButton.setEnabled(true);
            registerButton.setAlpha(1f);
        }
    }

    private void onServerEditButtonClicked() {

        // First step of changing the server by hand: the typed password must match the stored
        // server-change password before readServerEndpoint opens.
        final EditText edittext = new EditText(this);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        // The title reuses the password hint string.
        builder.setTitle(R.string.hint_password);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 10dp to pixels for the current screen density; on a density factor of 2.0 this
        // gives 20px side margins.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        lp.setMargins(margin, 0, margin, 0);
        edittext.setLayoutParams(lp);

        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Checks the action id against the IME_ACTION_DONE bits, so pressing Done on the
                // keyboard runs the same password check as the OK button.
                if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                    String typedPassword = edittext.getText().toString();
                    if (typedPassword.equals(settingsStorage.getServerURIChangePassword())) {
                        editServerAlertDlg.dismiss();
                        readServerEndpoint();
                    } else
                        showMessage(R.string.err_wrong_password);

                    return true;
                }
                return false;
            }
        });


        layout.addView(edittext);

        builder.setView(layout);

        // OK is added with no listener and given one after show(), so a wrong password shows a
        // toast and the dialog stays open instead of closing automatically.
        builder.setPositiveButton(R.string.button_ok, null);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        editServerAlertDlg = builder.show();

        // getButton returns the button only once the dialog is shown, which is why this runs after
        // builder.show().
        editServerAlertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typedPassword = edittext.getText().toString();

                if (typedPassword.equals(settingsStorage.getServerURIChangePassword())) {
                    editServerAlertDlg.dismiss();
                    readServerEndpoint();
                } else
                    showMessage(R.string.err_wrong_password);
            }
        });
    }

    private void readServerEndpoint() {
        // Second step: edits the server endpoint and the lock flag together, and both are saved
        // only on OK.
        final EditText editText = new EditText(this);

        AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(this);
        alertDialog.setTitle(R.string.setting_server_endpoint);


        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        lp.setMargins(margin, 0, margin, 0);
        editText.setLayoutParams(lp);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        try {
            // Pre-fills the stored base URL, or the default when none is stored; if reading
            // settings throws, the field is left empty and the dialog still opens.
            if (settingsStorage.getCurrentBaseServerUrl() != null)
                editText.setText(settingsStorage.getCurrentBaseServerUrlString());
            else
                editText.setText(settingsStorage.getDefaultBaseServerUrlString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        layout.addView(editText);


        // Reuses the same margin params as the URL field so the checkbox lines up with it.
        final CheckBox lockedServerURI = new CheckBox(this);
        lockedServerURI.setChecked(settingsStorage.isServerLockedURL());
        lockedServerURI.setText(R.string.locked_server_url);
        lockedServerURI.setLayoutParams(lp);
        layout.addView(lockedServerURI);

        alertDialog.setView(layout);

        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String url = editText.getText().toString();
                    if (url.endsWith("/"))
                        url = url.substring(0, url.length() - 1);
                    // The catch below handles only MalformedURLException, whether it comes from
                    // setServerEndpoint or from the URL parsing in getIndexInAdapter.
                    presenter.setServerEndpoint(url);
                    setRegisterButtonState(url);
                    int index = getIndexInAdapter(url);
                    // An unlisted URL becomes a new entry built from the base and media URLs read
                    // back from settings after setServerEndpoint, and is appended and selected; a
                    // listed URL is just selected.
                    if (index == -1) {
                        MCaliperServerInfo serverInfo = new MCaliperServerInfo(
                                settingsStorage.getCurrentBaseServerUrl(),
                                settingsStorage.getMediaResourceUrl()
                        );

                        addServerToDropDown(serverInfo, true);
                    } else
                        serversSpinner.setSelection(index);

                    // The lock flag is saved after the server change, and refreshLockedServerUrl
                    // then enables or disables the spinner to match.
                    settingsStorage.setServerLockedURL(lockedServerURI.isChecked());
                    refreshLockedServerUrl();
                } catch (MalformedURLException e) {
                    showMessage(R.string.err_invalid_url);
                }
            }
        });

        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }

    private boolean isDefaultEndpoint(String endpoint) {
        // An exact, case-sensitive string comparison against the default base URL.
        return settingsStorage.getDefaultBaseServerUrlString().equals(endpoint);
    }

    /**
     * Parses endPoint, then compares it with each entry's base URL as URL objects rather than
     * strings; returns -1 when none match, and throws MalformedURLException for an unparsable
     * string.
     */
    private int getIndexInAdapter(String endPoint) throws MalformedURLException {
        URL url = new URL(endPoint);
        for (int i = 0; i < serverAdapter.getCount(); i++) {
            final MCaliperServerInfo info = serverAdapter.getItem(i);
            if (info.getBaseUrl().equals(url))
                return i;
        }

        return -1;
    }

    @Override
    protected void onPause() {
        // presenter is null when onCreate returned early, so each lifecycle forward is guarded.
        if (presenter != null)
            presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null)
            presenter.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null)
            presenter.onDestroy();
    }

    @Override
    public void showResetFragmentDialog(Bundle bundle) {
        final ResetPasswordFragment reset = new ResetPasswordFragment();
        reset.setArguments(bundle);
        reset.show(getSupportFragmentManager(), "ResetPassword");
    }

    @Override
    public String getUsername() {
        // Returns null instead of an empty string when the field has no Editable.
        return usernameEditText.getText() == null ? null : usernameEditText.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordEditText.getText() == null ? null : passwordEditText.getText().toString();
    }

    @Override
    public void showInvalidCredentialsError() {
        // The error is set on the username field even though it concerns both fields; editing the
        // password clears it through clearInvalidCredentialsError.
        usernameEditText.setError(getString(R.string.err_invalid_credentials));
        showMessage(R.string.err_invalid_credentials);
    }

    @Override
    public void showUserIsBlocked() {
        usernameEditText.setError(getString(R.string.err_user_is_blocked));
        showMessage(R.string.err_user_is_blocked);
    }

    @Override
    public void showBusinessIsBlocked() {
        usernameEditText.setError(getString(R.string.err_team_is_blocked));
        showMessage(R.string.err_team_is_blocked);
    }

    @Override
    public void enableLoginViewButtons(boolean enable) {
        // Re-enabling goes through setRegisterButtonState so the register rule still holds,
        // whereas disabling switches register off directly.
        signInButton.setEnabled(enable);
        if (enable)
            setRegisterButtonState(settingsStorage.getCurrentBaseServerUrlString());
        else
            registerButton.setEnabled(false);
        resetPasswordButton.setEnabled(enable);
        serversSpinnerRefreshButton.setEnabled(enable);
        serversEditButton.setEnabled(enable);
    }

    @Override
    public void setAutocompleteUsernames(List<String> usernames) {
        // Each call replaces the username field's adapter with a new one built from the given
        // list.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.row_autocomplete_username_login, usernames);
        usernameEditText.setAdapter(adapter);
    }

    @Override
    public void closeTheKeyboard() {
        Views.closeTheKeyboard(this);
    }

    @Override
    public void showMessage(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void navigateTo(Class clazz) {
        // Opens the target with CLEAR_TOP and finishes this activity, so it is not left in the
        // back stack.
        new ActivityNavigator(this, clazz)
                .setFlag(ActivityNavigator.Flag.CLEAR_TOP)
                .setFinish(true)
                .navigate();
    }

    @Override
    public void navigateTo(Class clazz, int requestCode) {
        // Keeps this activity and waits for a result under requestCode, which comes back through
        // onActivityResult.
        new ActivityNavigator(this, clazz)
                .setFinish(false)
                .setRequestCode(requestCode)
                .navigate();
    }

    @Override
    public void showLoginForm() {
        manualLoginLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoConnectionLayout(boolean visible) {
        autoLoginErrorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showManualLoginLoadingIndicator(boolean visible) {
        manualLoginLoadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAutoLoginLoadingIndicator(boolean visible) {
        autoLoginLoadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showNsdLayout(boolean visible) {
        // When server change is not allowed, the server layout stays hidden whatever the presenter
        // asks for.
        if (settingsStorage.allowAPIServerChange()) {
            serversSpinnerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            serversSpinnerLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void addServerToDropDown(MCaliperServerInfo serverInfo, boolean selected) {
        serverAdapter.add(serverInfo);
        // Selects the last position, where an appended entry lands; the adapter ignores an entry
        // it already contains.
        if (selected)
            serversSpinner.setSelection(serverAdapter.getCount() - 1);
    }

    @Override
    public void showServerLoader(boolean visible) {
        // Uses INVISIBLE rather than GONE, so the loader's space is kept and the row does not
        // shift while it toggles.
        serversSpinnerLoader.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void enableButtons(boolean enable) {
        signInButton.setEnabled(enable);
        registerButton.setEnabled(enable);
        resetPasswordButton.setEnabled(enable);
    }

    @Override
    public void refreshLockedServerUrl() {
        // A locked server URL fixes the current selection: the spinner is disabled and the refresh
        // button hidden.
        if (settingsStorage.isServerLockedURL()) {
            serversSpinner.setEnabled(false);
            serversSpinnerRefreshButton.setVisibility(View.GONE);
        } else {
            serversSpinner.setEnabled(true);
            serversSpinnerRefreshButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showAppInGooglePlay() {
        Dialog dialog = new MaterialAlertDialogBuilder(this)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the store app's market URI first; when no activity can handle
                            // it, ActivityNotFoundException leads to the web store page for the
                            // same package name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .setMessage(R.string.err_application_needs_upgrade)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void showRefreshServersButton(boolean show) {
        // The refresh button stays hidden while the server URL is locked, even when show is true.
        if (show && !settingsStorage.isServerLockedURL())
            serversSpinnerRefreshButton.setVisibility(View.VISIBLE);
        else
            serversSpinnerRefreshButton.setVisibility(View.GONE);
    }

    @Override
    public void clearServersAdapter() {
        serverAdapter.clear();
    }

    @Override
    public void clearInvalidCredentialsError() {
        usernameEditText.setError(null);
    }

    @Override
    public MCaliperServerInfo getSelectedServer() {
        // With no selection the position is -1, and getItem's range check then returns null.
        int position = serversSpinner.getSelectedItemPosition();
        return serverAdapter.getItem(position);
    }

    @Override
    public void onServerChosen(String server) {
        // Lets the presenter update the register button when it picks a server URL without going
        // through the spinner.
        setRegisterButtonState(server);
    }

    /**
     * Keeps the spinner's server list in insertion order and reuses row views passed back by the
     * spinner.
     */
    private class MCaliperServerAdapter extends BaseAdapter {
        private List<MCaliperServerInfo> serverInfos;
        private final int LAYOUT_ITEM = R.layout.item_server;

        private MCaliperServerAdapter() {
            serverInfos = new ArrayList<>();
        }

        public void add(MCaliperServerInfo data) {
            // Relies on MCaliperServerInfo.equals to skip an entry that is already listed, so
            // repeated discovery results do not add it twice.
            if (serverInfos.contains(data))
                return;

            serverInfos.add(data);
            notifyDataSetChanged();
        }

        public void clear() {
            serverInfos.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return serverInfos.size();
        }

        @Override
        public MCaliperServerInfo getItem(int position) {
            // Returns null for out-of-range positions, including -1, rather than throwing.
            if (position >= 0 && position < serverInfos.size())
                return serverInfos.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers in this class look entries up by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates with a null root, so the row's own layout params from the XML are not
                // applied.
                view = inflater.inflate(LAYOUT_ITEM, null);
            }

            TextView name = view.findViewById(R.id.item_server_name);
            final MCaliperServerInfo item = getItem(position);
            if (!Is.empty(item.getName()))
                name.setText(item.getName());
            else
                name.setText(item.getBaseUrl().toExternalForm().replace("https://", "").replace("http://", ""));

            return view;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
