/*
 * Runs a three-step wizard for adding a tool: choosing the tool type, entering tool data, and
 * setting up the connection. The step index selects both the visible fragment and the toolbar
 * title. next() validates the current fragment, passes earlier choices to the next fragment and
 * moves forward, while prev() steps back or leaves the wizard. On the last step, the OK action
 * sends the collected data to the presenter, which reports back through ToolWizardView callbacks;
 * flushTempToolFinished closes the wizard. The step and each fragment's state are saved to the
 * bundle and replayed on recreation.
 */
package com.raldetia.mcaliper.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.presenter.ToolWizardPresenter;
import com.raldetia.mcaliper.presenter.ToolWizardPresenterImpl;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.view.ToolWizardView;
import com.raldetia.mcaliper.view.fragment.SelectToolTypeFragment;
import com.raldetia.mcaliper.view.fragment.SetupConnectionFragment;
import com.raldetia.mcaliper.view.fragment.ToolDataFragment;
import com.raldetia.mcaliper.view.fragment.ToolWizardFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ToolWizardActivity extends AppCompatActivity implements ToolWizardView {
    private static final String LOG_TAG = ToolWizardActivity.class.getCanonicalName();
    /**
     * Bundle key under which the current step index is saved.
     */
    private static final String SAVE_TAG_STEP = "SAVE_TAG_STEP";
    /**
     * Index into both fragments and titles. next() keeps it within 0 to 2, and prev() lets it
     * reach -1 only just before finishing.
     */
    private int step = 0;

    /**
     * Toolbar titles, in the same order as the fragments array.
     */
    private static int[] titles = new int[]{R.string.select_tool, R.string.tool_data, R.string.connect};

    private SelectToolTypeFragment selectToolTypeFragment = SelectToolTypeFragment.newInstance();
    private ToolDataFragment toolDataFragment = ToolDataFragment.newInstance();
    private SetupConnectionFragment setupConnectionFragment = SetupConnectionFragment.newInstance();
    /**
     * Step 0 chooses the type, manufacturer and accessory, step 1 holds the tool data, and step 2
     * holds the connection. These instances are created again each time the activity is recreated
     * and are refilled from the saved bundle in onCreate.
     */
    private ToolWizardFragment[] fragments = new ToolWizardFragment[]{selectToolTypeFragment, toolDataFragment, setupConnectionFragment};

    /**
     * Stays null if the presenter's constructor throws; the retry action in
     * errorLoadingManufacturers creates it then.
     */
    private ToolWizardPresenter presenter;

    private SettingsStorage settingsStorage;
    /**
     * Kept in a field so the snackbar's own retry click can dismiss it.
     */
    private Snackbar currentSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tool_wizard_activity);

        final Toolbar toolbar = findViewById(R.id.tool_wizard_toolbar);
        setSupportActionBar(toolbar);

        settingsStorage = MCaliperApplication.getSettingsStorage(this, null);

        // Manufacturers are requested only on a fresh start. A constructor or request failure is
        // logged and offers a retry, and the wizard still opens.
        try {
           presenter = new ToolWizardPresenterImpl(this, this);
            if (savedInstanceState == null) {
                presenter.readSupportedManufacturers();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read manufacturers.", e);
            errorLoadingManufacturers();
        }
        // Every fragment restores its state, including on a fresh start, when the bundle passed is
        // null.
        for (ToolWizardFragment f : fragments) {
            f.restoreFromBundle(savedInstanceState);
        }
        if (savedInstanceState != null) {
            // On recreation, the step is lowered by one and next() is replayed so that the
            // restored page receives initTool with the earlier choices. For example, a saved 2
            // becomes 1, the tool data is validated, the connection fragment is initialised, and
            // the step returns to 2. If validation fails, the page one step earlier is shown
            // instead.
            step = savedInstanceState.getInt(SAVE_TAG_STEP);
            if (step > 0) {
                step--;
                if (!next()) {
                    setupPage();
                }
            } else {
                setupPage();
            }
        } else {
            setupPage();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The step is saved alongside each fragment's own state.
        outBundle.putInt(SAVE_TAG_STEP, step);
        for (ToolWizardFragment f : fragments) {
            f.onSaveToBundle(outBundle);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The last step shows OK. Earlier steps show a greyed next action until the current
        // fragment reports completed, and the active next action after that. setupPage invalidates
        // the menu, so it is rebuilt on every page change.
        if (step == 2) {
            getMenuInflater().inflate(R.menu.menu_wizard_ok, menu);
        } else if (!fragments[step].completed()) {
            getMenuInflater().inflate(R.menu.menu_wizard_next_grayed, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_wizard, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int _id, int resultCode, Intent data) {
        // Results are forwarded to the connection fragment only while it is the current page.
        if (step == 2) {
            setupConnectionFragment.onActivityResult(_id, resultCode, data);
        } else {
            super.onActivityResult(_id, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation and closes the wizard from any step, whereas the up
        // arrow only goes back one page through prev().
        cancelWizard();
    }

    private void cancelWizard() {
        final Dialog cancelDialog = new MaterialAlertDialogBuilder(this)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         finish();
                   }
                })
                .setNegativeButton(R.string.button_no, null)
                .setMessage(R.string.wizard_cancel_q)
                .create();
        // Touching outside the dialog does not dismiss it; only Yes finishes, and No just closes
        // the dialog.
        cancelDialog.setCanceledOnTouchOutside(false);
        cancelDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                prev();
                return true;
            case R.id.wizard_forward:
                next();
                return true;
            case R.id.wizard_ok:
                // Saving waits until the first page reports its manufacturers as loaded; until
                // then a short toast is shown.
                if (selectToolTypeFragment.isLoaded()) {
                    save();
                } else {
                    Toast.makeText(this, getString(R.string.loading_manufacturers_info), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void save() {
        // If the connection page fails validation, the tool can still be saved once the user
        // confirms the warning.
        if (!setupConnectionFragment.validateNext()) {
            final Dialog saveDialog = new MaterialAlertDialogBuilder(this)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doSave();
                        }
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .setMessage(R.string.wizard_save_warning)
                    .create();
            saveDialog.setCanceledOnTouchOutside(false);
            saveDialog.show();
        } else {
            doSave();
        }
    }

    private void doSave() {
        Tool tool = setupConnectionFragment.getTool();
        // The connection page supplies the Tool object, and the tool data page copies its values
        // into that object before the presenter is called.
        toolDataFragment.storeInto(tool);
        String otherManufacturerName = null;
        // Manufacturer id 0 marks a manufacturer entered by hand, so the typed name is sent. Any
        // other id sends null.
        if (selectToolTypeFragment.getSelectedManufacturer().getId() == 0) {
            otherManufacturerName = selectToolTypeFragment.getOtherManufacturerName();
        }
        presenter.saveTool(selectToolTypeFragment.getSelectedManufacturer().getId(), selectToolTypeFragment.getAccessory().getId(), toolDataFragment.getRangePrecisionMap(), otherManufacturerName, tool, settingsStorage.getAccessToken());
    }

    private boolean next() {
        // A failed validation returns false and leaves both the step and the page unchanged.
        if (fragments[step].validateNext()) {
            switch (step) {
                case 0:
                    // The tool data page receives the type, manufacturer and accessory. The
                    // connection page receives the same three values plus the measurement unit.
                    // Step 2 initialises nothing.
                    toolDataFragment.initTool(selectToolTypeFragment.getSelectedToolType(), selectToolTypeFragment.getSelectedManufacturer(), selectToolTypeFragment.getAccessory());
                    break;
                case 1:
                    setupConnectionFragment.initTool(selectToolTypeFragment.getSelectedToolType(), selectToolTypeFragment.getSelectedManufacturer(), selectToolTypeFragment.getAccessory(), toolDataFragment.getSelectedMeasurmentUnit());
                    break;
            }
        } else {
            return false;
        }

        // Stops the step at the last page: calling next() on step 2 makes it 3, which is set back
        // to 2, and the page is reloaded.
        if (++step >= 3) {
            step = 2;
        }
        setupPage();
        return true;
    }
    private void prev() {
        // From the first page, going back leaves the wizard at once, without the confirmation
        // dialog that back shows.
        if (--step < 0) {
            finish();
        } else {
            setupPage();
        }
    }

    private void setupPage() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ((TextView) findViewById(R.id.tool_wizard_toolbar_title)).setText(titles[step]);
        }
        // commitNow swaps the fragment synchronously. The menu is then invalidated so that
        // onPrepareOptionsMenu reflects the new step.
        getSupportFragmentManager().beginTransaction().replace(R.id.tool_wizard_fragment, fragments[step], "CURRENT_FRAGMENT").commitNow();
        invalidateOptionsMenu();
    }

    @Override
    public void hideLoadingIndicator() {
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
    }

    @Override
    public void showLoadingIndicator() {
        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
    }

    @Override
    public void errorLoadingManufacturers() {
        // The snackbar stays until retry is pressed. Retry dismisses it and requests manufacturers
        // again, and a failure there shows the snackbar again.
        currentSnackbar = Snackbar.make(getWindow().getDecorView().getRootView(), R.string.loading_manufacturers_info_failed, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.button_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentSnackbar.dismiss();
                        try {
                            if (presenter == null) {
                                presenter = new ToolWizardPresenterImpl(ToolWizardActivity.this, ToolWizardActivity.this);
                            }
                            presenter.readSupportedManufacturers();
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorLoadingManufacturers();
                        }
                    }
                });
        // Restyles the snackbar's built-in action button with the primary color on a transparent
        // background.
        Button button = currentSnackbar.getView().findViewById(R.id.snackbar_action);
        button.setTextColor(getResources().getColor(R.color.primary));
        button.setBackgroundColor(getResources().getColor(R.color.transparent));
        currentSnackbar.show();
    }

    @Override
    public void onLoadedManufacturers(ArrayList manufacturers) {
       // The loaded list is passed to the first page, which is the one holding the manufacturer
       // choice.
       selectToolTypeFragment.onLoadedManufacturers(manufacturers);
    }

    @Override
    public void hideReloadButton() {

    }

    @Override
    public void flushTempToolFinished() {
        // After a successful save the wizard closes.
        finish();
    }

    @Override
    public void flushTempToolFailed() {

    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach the connection fragment only on the last step; on other steps
        // they are dropped.
        if (step == 2) {
            setupConnectionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
