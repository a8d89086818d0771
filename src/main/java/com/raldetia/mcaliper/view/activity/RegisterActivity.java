/*
 * Collects registration details and hands them to RegisterPresenterImpl, which reports back
 * through the RegisterView methods. The register button stays disabled until the terms checkbox is
 * ticked. A click checks, in order, that an email is present, that it matches the repeat field
 * ignoring case, and that a team-size option is chosen; it then sends email, name, company and the
 * team-size label to the presenter. On success the activity returns RESULT_OK and closes.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.presenter.RegisterPresenter;
import com.raldetia.mcaliper.presenter.RegisterPresenterImpl;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.RegisterView;

import java.text.MessageFormat;
import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements RegisterView {
    /**
     * Maps each team-size radio button id to the label sent to the presenter. An id not in the map
     * would yield null.
     */
    private static HashMap<Integer, String> qcTeamSizes = new HashMap<>();

    static {
        qcTeamSizes.put(R.id.register_quality_control_team_size_1, "QC team size: 1");
        qcTeamSizes.put(R.id.register_quality_control_team_size_2_5, "QC team size: 2 - 5");
        qcTeamSizes.put(R.id.register_quality_control_team_size_6_20, "QC team size: 6 - 20");
        qcTeamSizes.put(R.id.register_quality_control_team_size_20_plus, "QC team size: More than 20");
    }

    private RegisterPresenter presenter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        final Toolbar toolbar = findViewById(R.id.register_toolbar);
        setSupportActionBar(toolbar);
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayShowTitleEnabled(false);
            appBar.setHomeButtonEnabled(true);
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        View registerButton = findViewById(R.id.register_button);
        AppCompatCheckBox termsCheckBox = findViewById(R.id.agree_with_terms);
        String termsOfUse = getString(R.string.terms_of_use);
        String privacy = getString(R.string.privacy_policy);
        String registerTerms = getString(R.string.register_terms);
        // Fills the two placeholders of the register_terms string with links to the terms of use
        // and the privacy policy.
        String termsMessage = MessageFormat.format(registerTerms,
                "<a href='https://www.vendor.example/terms-of-use.html'>" + termsOfUse + "</a>",
                "<a href='https://www.vendor.example/privacy-policy.html'>" + privacy + "</a>");
        termsCheckBox.setText(Html.fromHtml(termsMessage));
        // Without this movement method the links in the checkbox text would show but not respond
        // to taps.
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setEnabled(false);
                }
            }
        });
        // Starts disabled because the checkbox begins unticked and its listener fires only on a
        // change.
        registerButton.setEnabled(false);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EditText emailEditText = findViewById(R.id.register_email);
                if (Is.empty(emailEditText.getText().toString())) {
                    showMessage(R.string.email_is_mandatory);
                    return;
                }
                EditText repeatEmailEditText = findViewById(R.id.register_email_repeat);
                // A repeat email that differs only in letter case, such as A@x versus a@x, is
                // accepted.
                if (!emailEditText.getText().toString().equalsIgnoreCase(repeatEmailEditText.getText().toString())) {
                    showMessage(R.string.email_does_not_match_repeat_email);
                    return;
                }
                EditText nameEditText = findViewById(R.id.register_name);
                EditText fullNameEditText = findViewById(R.id.register_company);
                RadioGroup radioGroup = findViewById(R.id.register_quality_control_team_size);
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // RadioGroup reports -1 when no button is checked.
                if(selectedId == -1){
                    showMessage(R.string.please_select_qa_team_szie);
                    return;
                }
                String qcTeamSize = qcTeamSizes.get(selectedId);

                // Name and company are passed as typed, including when empty.
                presenter.doRegister(emailEditText.getText().toString(), nameEditText.getText().toString(), fullNameEditText.getText().toString(), qcTeamSize);
            }
        });

        try {
            // The presenter is created after the click listener is attached. A click can only
            // arrive after onCreate returns, so it is assigned by then.
            presenter = new RegisterPresenterImpl(this, getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSavingIndicator(boolean visible) {
        findViewById(R.id.register_saving_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRegisterSuccess() {
        // Lets a caller that started this screen for a result learn that registration succeeded.
        setResult(RESULT_OK);
        finish();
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
