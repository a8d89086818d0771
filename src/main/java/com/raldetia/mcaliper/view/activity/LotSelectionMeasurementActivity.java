/*
 * Lets the user pick a lot number and a serial number for a drawing before measuring, then opens
 * the measurement screen. While the presenter loads the lots, a wait layout is shown. The form is
 * filled either by init with a choosable list or by lotSelected with one fixed lot. Both propose
 * the next serial number from the lot's last one. Done stores the lot, the serial and, for bulk
 * drawings, the sample size into the presenter's drawing wrapper, then opens
 * DrawingMeasurementActivity and finishes this screen. Errors replace the wait layout with an
 * error layout whose Done button only closes the screen.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.LotNumber;
import com.raldetia.mcaliper.model.dto.MeasurementType;
import com.raldetia.mcaliper.presenter.LotSelectionMeasurementPresenter;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.ShowMessageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class LotSelectionMeasurementActivity extends BaseActivity implements ShowMessageView {

    private static final String LOG_TAG = LotSelectionMeasurementActivity.class.getSimpleName();

    private LotSelectionMeasurementPresenter presenter;
    private Spinner lotsSpinner;
    private EditText serialNumberEditText;
    private View doneButton;
    /**
     * The serial number proposed in the edit text; startMeasurementActivity compares it with the
     * text to detect a manual edit.
     */
    private String serialNumber;
    /**
     * Prefix part of the proposed serial number; null or empty means the serial is a plain number.
     */
    private String baseNumber;
    private boolean hasError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lot_selection_measurement);
        findViewById(R.id.select_lot_layout_wait).setVisibility(View.VISIBLE);
        findViewById(R.id.select_lot_layout).setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.select_lot_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // If construction fails the screen finishes. The load call below is wrapped, so its
        // failure is logged, recorded and shown as a message.
        if (presenter == null) {
            try {
                presenter = new LotSelectionMeasurementPresenter(this, savedInstanceState,
                        getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                finish();
            }
        }

        try {
            presenter.loadLotNumbers();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading lot numbers.", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            showMessage(R.string.no_lot_numbers);
        }
    }

    public void init(ArrayList<LotNumber> items) {
        // A null or empty list ends in the error layout instead of the form.
        if (items == null || items.isEmpty()) {
            showMessage(R.string.no_lot_numbers);
            return;
        }

        // Without settings the method returns and leaves the wait layout visible.
        if (perOwnerSettingsStorage == null) {
            // The settings still not read.
            return;
        }

        findViewById(R.id.select_lot_layout_wait).setVisibility(View.GONE);
        findViewById(R.id.select_lot_layout).setVisibility(View.VISIBLE);

        lotsSpinner = findViewById(R.id.lot_number_spinner);
        serialNumberEditText = findViewById(R.id.serial_number_edit_text);
        // Defaults used until a lot is selected: serial "1" with no base.
        serialNumberEditText.setText("1");
        serialNumber = "1";
        baseNumber = null;

        doneButton = findViewById(R.id.select_lot_done_button);
        doneButton.setOnClickListener(v -> {
            // Done does nothing until the spinner has an adapter and a selected lot.
            if (lotsSpinner.getAdapter() != null) {
                final LotNumber lotNumber = (LotNumber) lotsSpinner.getSelectedItem();
                if (lotNumber != null) {
                    presenter.getDrawingWrapper().setCurrentLotNumber(lotNumber);
                    startMeasurementActivity(lotNumber);
                }
            }
        });

        lotsSpinner = findViewById(R.id.lot_number_spinner);
        ArrayAdapter<LotNumber> adapter = new ArrayAdapter<>(this, R.layout.list_item_lot_number, items);

        lotsSpinner.setAdapter(adapter);
        lotsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LotNumber item = (LotNumber) lotsSpinner.getSelectedItem();

            	TextView warning = findViewById(R.id.lot_number_warning);

                if (item != null) {
	                // A lot with no owner (user id 0 or less) or owned by the current user shows
	                // no warning. Any other owner shows a warning naming that lot's operator.
	                if (item.getUserId() <= 0 || item.getUserId() == perOwnerSettingsStorage.getUserId()) {
	                	warning.setText(null);
	                	warning.setVisibility(View.GONE);
	                }
	                else {
	                	warning = findViewById(R.id.lot_number_warning);
	                	warning.setText(String.format(getString(R.string.lot_number_user_warning), item.getOperatorName()));
	                	warning.setVisibility(View.VISIBLE);
	                }

                    setSerialNumber(item);
                }
                else {
                    serialNumberEditText.setText("1");
                    serialNumber = "1";
                    baseNumber = null;
                	warning.setText(null);
                	warning.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Proposes the next serial number from the lot's last one, trying three cases in turn. Empty
     * serial gives "1" with base "". Base "AB" and serial "AB12" give "AB13", and "AB009" gives
     * "AB10" because the leading zeros are lost in parsing. With no base, "41" gives "42". A
     * serial that does not start with the base, or a suffix that does not parse as an int, is kept
     * unchanged.
     */
    private void setSerialNumber(LotNumber lotNumber) {
        baseNumber = lotNumber.getBaseSerialNumber();
        serialNumber = lotNumber.getSerialNumber();
        if (Is.empty(serialNumber)) {
        	serialNumber = "1";
        	baseNumber = "";
        } else if (!Is.empty(baseNumber)) {
            if (serialNumber.startsWith(baseNumber)) {
                String nextNumberStr = serialNumber.substring(baseNumber.length());
                try {
                    int nextNumber = Integer.parseInt(nextNumberStr);
                    serialNumber = baseNumber + (nextNumber + 1);
                } catch (Exception e) { /* ignore */ }
            }
        }
        else {
            try {
        	    serialNumber = String.valueOf(Integer.parseInt(serialNumber) + 1);
            } catch (Exception e) { /* ignore */ }
        }
        serialNumberEditText.setText(serialNumber);
    }

    /**
     * The toolbar's home arrow acts like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return(true);
        }
        return(super.onOptionsItemSelected(item));
    }

    @Override
    public void showMessage(int messageId) {
        hasError = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.select_lot_layout_wait).setVisibility(View.GONE);
                findViewById(R.id.select_lot_error_layout).setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.select_lot_error);
                tv.setText(messageId);

                doneButton = findViewById(R.id.select_lot_done_button);
                doneButton.setOnClickListener(v -> finish());
            }
        });
    }

    @Override
    public void showMessage(String message) {
        hasError = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.select_lot_layout_wait).setVisibility(View.GONE);
                findViewById(R.id.select_lot_error_layout).setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.select_lot_error);
                tv.setText(message);

                doneButton = findViewById(R.id.select_lot_done_button);
                doneButton.setOnClickListener(v -> finish());
            }
        });
    }

    /**
     * Shows a form for one given lot: the spinner holds only that lot and is disabled, and Done
     * starts measuring with it directly.
     */
    public void lotSelected(LotNumber lotNumber) {
        presenter.getDrawingWrapper().setCurrentLotNumber(lotNumber);

        findViewById(R.id.select_lot_layout_wait).setVisibility(View.GONE);
        findViewById(R.id.select_lot_layout).setVisibility(View.VISIBLE);

        lotsSpinner = findViewById(R.id.lot_number_spinner);
        doneButton = findViewById(R.id.select_lot_done_button);
        doneButton.setOnClickListener(v -> startMeasurementActivity(lotNumber));

        lotsSpinner = findViewById(R.id.lot_number_spinner);
        List<LotNumber> tempList = new ArrayList<>();
        tempList.add(lotNumber);
        // The edit text must be found before setSerialNumber, which writes the proposed number
        // into it.
        serialNumberEditText = findViewById(R.id.serial_number_edit_text);

        setSerialNumber(lotNumber);

        ArrayAdapter<LotNumber> adapter = new ArrayAdapter<>(this, R.layout.list_item_lot_number, tempList);
        lotsSpinner.setAdapter(adapter);
        lotsSpinner.setSelection(0);
        lotsSpinner.setEnabled(false);
    }

    /**
     * If the user changed the proposed text, the typed text becomes the base and "1" is appended.
     * For example, proposal "AB13" edited to "LOT" gives base "LOT" and serial "LOT1". Otherwise
     * the proposed base and serial are stored unchanged.
     */
    private void startMeasurementActivity(LotNumber lotNumber) {
        String serialNumberText = serialNumberEditText.getText().toString();
        if (!serialNumber.equals(serialNumberText)) {
            baseNumber = serialNumberText;
            serialNumber = serialNumberText + "1";
        }

        presenter.getDrawingWrapper().setSerialNumber(baseNumber, serialNumber);

        // Only bulk drawings take their number of parts from the lot's sample size.
        if (presenter.getDrawingWrapper().getDrawing().getMeasurementType() == MeasurementType.bulk) {
            presenter.getDrawingWrapper().setNumParts(lotNumber.getSampleSize());
        }

        Bundle extrasBundle = new Bundle();
        extrasBundle.putLong("EXTRA_TAG_DRAWING_ID", presenter.getDrawingWrapper().getDrawing().getId());
        // The drawing is passed on by id only, and this screen is finished so back does not return
        // to it.
        new ActivityNavigator(this, DrawingMeasurementActivity.class)
                .putExtras(extrasBundle)
                .setFinish(true)
                .navigate();
    }
}
