/*
 * Lets the user set up one measuring tool: how it connects, which measurement unit it reports,
 * whether the software keyboard is shown and, for Bluetooth, which device it uses. onCreate picks
 * the tool to edit, wires the listeners, creates the device-type radio buttons and calls
 * setupDeviceTypeSettings. That method routes to one of the set*Tool methods, which hide or show
 * controls and then call setShouldUseSoftwareKeyboard and setUnits. Most changes are written back
 * at once through MCaliperApplication.mergeIntoSelectedTools. Bluetooth search, permission results
 * and activity results are passed to BLESetupConnectionProcessor, which reports back through
 * showMessage and setChosenDevice. Back, home and the wizard forward item all leave through
 * validateStateAndExit, which may show a dialog before setStateAndExit finishes.
 */
package com.raldetia.mcaliper.view.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.MeasuringDeviceType;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.BLEConnectionTestView;
import com.raldetia.mcaliper.view.support.BLESetupConnectionProcessor;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SettingsToolActivity extends BaseActivity implements BLEConnectionTestView
{
	private static final String LOG_TAG = "SettingsToolActivity";

	/**
	 * Keys are built from the canonical class name, for example
	 * "com.raldetia.mcaliper.view.activity.SettingsToolActivity.toolId".
	 */
	public static final String EXTRA_TAG_TOOL_ID = SettingsToolActivity.class.getCanonicalName() + ".toolId";
	/**
	 * Both keys are read from the nested bundle stored under "EXTRA_TAG_BUNDLE", not from the
	 * top-level intent extras.
	 */
	public static final String EXTRA_TAG_TOOL_TYPE = SettingsToolActivity.class.getCanonicalName() + ".toolType";

	/**
	 * The tool being edited. The spinner listener replaces it, and every other listener and set*
	 * method reads whatever it holds at the time they run.
	 */
	private Tool tool;

	private TextView chosenBluetoothDeviceTextView;
	private View findBluetoothDeviceButton;

	private BLESetupConnectionProcessor bleSetupConnectionProcessor;
	private CheckBox showSoftwareKeyboard;

	/**
	 * Set to false in the constructor. It decides whether home and back report RESULT_OK and
	 * whether the wizard menu replaces the options menu.
	 */
	private boolean isFromWizard;
	private View bluetoothDeviceLayout;
	/**
	 * Only filled when the intent carries a tool type. The spinner adapter wraps this same list,
	 * so a spinner position is also an index into it.
	 */
	private List allPossibleTools;

	public SettingsToolActivity()
	{
		super();
		isFromWizard = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After the activity is recreated, the application's tool list can be empty. The activity
		// then closes instead of editing nothing.
		if (savedInstanceState != null) {
			if (MCaliperApplication.getTools() == null || MCaliperApplication.getTools().isEmpty()) {
				finish();
				return;
			}
		}

		// Created before the storage check below. onActivityResult, onRequestPermissionsResult and
		// unregisterReceiver use it without a null check, so they still get an object when no
		// layout is set.
		bleSetupConnectionProcessor = new BLESetupConnectionProcessor(this, this);

		// Without per-owner storage no layout is inflated. validateStateAndExit and
		// setupDeviceTypeSettings stop on the same check, so they never reach the missing views.
		if (perOwnerSettingsStorage == null) {
			return;
		}

		setContentView(R.layout.activity_settings_tool);

		// With no extras, the currently selected tool is edited and the tool picker is hidden.
		if(getIntent().getExtras() == null) {
			tool = MCaliperApplication.getSelectedTool();
			findViewById(R.id.all_tools_list_layout).setVisibility(View.GONE);
		} else {
			Bundle settingsDataBundle = getIntent().getBundleExtra("EXTRA_TAG_BUNDLE");
			final ToolType toolType = settingsDataBundle.getParcelable(EXTRA_TAG_TOOL_TYPE);
			Spinner spinner = (Spinner) findViewById(R.id.all_tools_list);
			if(toolType != null) {
				// Bundle.getLong returns 0 when the id is absent. A missing id, an id of 0 or an
				// unknown tool therefore falls back to the first tool of that type, as long as the
				// list is not empty.
				tool = MCaliperApplication.getSelectedTool(settingsDataBundle.getLong(EXTRA_TAG_TOOL_ID));
				allPossibleTools = MCaliperApplication.getTools(toolType);

				if((tool == null || tool.getId() <= 0) && !allPossibleTools.isEmpty()) {
					tool = (Tool) allPossibleTools.get(0);
				}

				spinner.setPrompt("Tool");
				spinner.setAdapter(new ToolListAdapter(this, R.layout.tools_list_text_view, allPossibleTools));
				spinner.setSelection(allPossibleTools.indexOf(tool));
				// A Spinner reports its initial selection as well. The equals check in the
				// listener turns that report for the preselected tool into a no-op.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView parent, View view, int position, long id) {
						// On a real switch, the previous tool's driver is destroyed and its unit
						// selection cleared before the field changes. The new tool is then merged
						// into the stored selection and the whole screen is rebuilt for it.
						if(!((Tool)allPossibleTools.get(position)).equals(tool)) {
							tool.destroyCaliperDriver(getApplicationContext());
							tool.setSelectedUnit(null);
							tool = (Tool) allPossibleTools.get(position);
							try {
								MCaliperApplication.mergeIntoSelectedTools(tool);
							} catch (final JSONException e) {
								Log.e(LOG_TAG, "Cannot serialize the tools.", e);
								showMessage(R.string.err_saving_tool_info);
							}
							setupDeviceTypeSettings();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			} else {
				tool = MCaliperApplication.getSelectedTool();
				findViewById(R.id.all_tools_list_layout).setVisibility(View.GONE);
			}
		}

		Toolbar toolbar = findViewById(R.id.settings_tool_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		bluetoothDeviceLayout = findViewById(R.id.settings_device_bluetooth_layout);
		showSoftwareKeyboard = (CheckBox) findViewById(R.id.settings_show_software_keyboard);
		showSoftwareKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Manual tools never save this flag. setManualTool also forces it to false, and
				// setShouldUseSoftwareKeyboard hides the box for them.
				if (tool.getConnectivity() != Connectivity.manual )
				{
					tool.setShowSoftwareKeyboard(showSoftwareKeyboard.isChecked());
					try {
						MCaliperApplication.mergeIntoSelectedTools(tool);
					} catch (final JSONException e) {
						Log.e(LOG_TAG, "Cannot serialize the tools.", e);
						showMessage(R.string.err_saving_tool_info);
					}
				}
			}
		});

		chosenBluetoothDeviceTextView = (TextView) findViewById(R.id.settings_device_bluetooth_chosen_device);
		findBluetoothDeviceButton = findViewById(R.id.settings_device_bluetooth_find_device_button);

		findBluetoothDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The unit handed to the connection is the tool's own unit when it has one. Only
				// when that is null is the checked radio button used, and only inch, mm, Nm and
				// ft-lb are mapped. For example, a tool without a unit and with mils checked
				// passes null to setMeasurementUnit.
				int selectedMeasurementUnitId = ((RadioGroup) findViewById(R.id.settings_measurement_unit_radio_group)).getCheckedRadioButtonId();
				RadioButton inchButton = (RadioButton) findViewById(R.id.settings_measurement_unit_inch);
				RadioButton mmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mm);
				RadioButton nmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_nm);
				RadioButton ftlbButton = (RadioButton) findViewById(R.id.settings_measurement_unit_ftlb);

				MeasurementUnit selectedUnit = tool.getUnit();
				if( selectedUnit == null ) {
					if (selectedMeasurementUnitId == inchButton.getId()) {
						selectedUnit = MeasurementUnit.INCH;
					} else if (selectedMeasurementUnitId == mmButton.getId()) {
						selectedUnit = MeasurementUnit.MM;
					} else if (selectedMeasurementUnitId == nmButton.getId()) {
						selectedUnit = MeasurementUnit.NM;
					} else if (selectedMeasurementUnitId == ftlbButton.getId()) {
						selectedUnit = MeasurementUnit.FTLB;
					}
				}

				// Unit and tool are given to the processor before startCaliperConnection, which
				// receives only the manufacturer.
				bleSetupConnectionProcessor.setMeasurementUnit(selectedUnit);
				bleSetupConnectionProcessor.setTool(tool);
				try
				{
					// Any failure here is printed to the stack trace and shown on the screen as a
					// message.
					bleSetupConnectionProcessor.startCaliperConnection(tool.getManufacturer());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					showMessage(e.getMessage());
				}
			}
		});

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_measurement_unit_radio_group);
		// setUnits calls check and clearCheck, so this listener also runs when the screen is
		// refreshed. The comparison with getSelectedUnit keeps those refreshes from saving again
		// when nothing changed.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton inchButton = (RadioButton) findViewById(R.id.settings_measurement_unit_inch);
				RadioButton milsButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mils);
				RadioButton mmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mm);
				RadioButton micronButton = (RadioButton) findViewById(R.id.settings_measurement_unit_micron);
				RadioButton degreesButton = (RadioButton) findViewById(R.id.settings_measurement_unit_degrees);
				RadioButton nmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_nm);
				RadioButton ftlbButton = (RadioButton) findViewById(R.id.settings_measurement_unit_ftlb);
				RadioButton kgButton = (RadioButton) findViewById(R.id.settings_measurement_unit_kg);
				RadioButton gButton = (RadioButton) findViewById(R.id.settings_measurement_unit_g);
				RadioButton lbButton = (RadioButton) findViewById(R.id.settings_measurement_unit_lb);
				RadioButton ozButton = (RadioButton) findViewById(R.id.settings_measurement_unit_oz);

				// clearCheck reports checkedId -1, which matches no button. The unit therefore
				// stays null, and a previously selected unit is cleared and saved.
				MeasurementUnit unit = null;
				if( inchButton.getId() == checkedId ) {
					unit = MeasurementUnit.INCH;
				} else if( milsButton.getId() == checkedId ) {
					unit = MeasurementUnit.MILS;
				} else if( mmButton.getId() == checkedId ) {
					unit = MeasurementUnit.MM;
				} else if( micronButton.getId() == checkedId ) {
					unit = MeasurementUnit.MICRON;
				} else if( degreesButton.getId() == checkedId ) {
					unit = MeasurementUnit.DEG;
				} else if( nmButton.getId() == checkedId ) {
					unit = MeasurementUnit.NM;
				} else if( ftlbButton.getId() == checkedId ) {
					unit = MeasurementUnit.FTLB;
				} else if( kgButton.getId() == checkedId ) {
					unit = MeasurementUnit.KG;
				} else if( lbButton.getId() == checkedId ) {
					unit = MeasurementUnit.LB;
				} else if( gButton.getId() == checkedId ) {
					unit = MeasurementUnit.G;
				} else if( ozButton.getId() == checkedId ) {
					unit = MeasurementUnit.OZ;
				}

				if( unit != tool.getSelectedUnit() ) {
					tool.setSelectedUnit(unit);
					try {
						MCaliperApplication.mergeIntoSelectedTools(tool);
					} catch (final JSONException e) {
						Log.e(LOG_TAG, "Cannot serialize the tools.", e);
						showMessage(R.string.err_saving_tool_info);
					}
				}
			}
		});

		// Must run before setupDeviceTypeSettings, which finds, hides and checks the device-type
		// buttons by the ids created here.
		initDeviceTypeRadioButtons();
		setupDeviceTypeSettings();
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
			bleSetupConnectionProcessor.cleanupDriverActivity();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inside the wizard the normal menu is replaced by the wizard menu, which carries the
		// forward item handled below.
		if( isFromWizard ) {
			menu.clear();
			getMenuInflater().inflate(R.menu.menu_wizard, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home and back report success only outside the wizard, while the wizard's forward
				// item always reports RESULT_OK.
				validateStateAndExit(!isFromWizard);
				return true;
			case R.id.wizard_forward:
				validateStateAndExit(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		validateStateAndExit(!isFromWizard);
	}

	/**
	 * Runs three checks in this order: a single-tool setup without connectivity, a Bluetooth tool
	 * with neither an address nor a driver, and a missing unit. Each dialog's OK button only
	 * dismisses it and keeps the user here. Ignore exits with the same resultOk the caller asked
	 * for.
	 */
	private void validateStateAndExit(final boolean resultOk)
	{
		if( perOwnerSettingsStorage == null )
		{
			return;
		}

		// This check applies only when the storage does not hold multiple tools. This dialog
		// returns early, whereas the later checks are alternatives of one if-chain.
		if( ! perOwnerSettingsStorage.hasMultipleTools() && tool.getConnectivity() == null) {
			Dialog dialog = new MaterialAlertDialogBuilder(SettingsToolActivity.this)
					.setPositiveButton(R.string.button_ok, null)
					.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							setStateAndExit(resultOk);
						}
					})
					.setMessage(R.string.please_select_device_connectivity)
					.create();

			// Touching outside does not close the dialog, so the user has to choose between OK and
			// Ignore.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			return;
		}

		int selectedMeasurementUnitId = ((RadioGroup) findViewById(R.id.settings_measurement_unit_radio_group)).getCheckedRadioButtonId();

		RadioButton inchButton = (RadioButton) findViewById(R.id.settings_measurement_unit_inch);
		RadioButton milsButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mils);
		RadioButton mmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mm);
		RadioButton micronButton = (RadioButton) findViewById(R.id.settings_measurement_unit_micron);
		RadioButton degreesButton = (RadioButton) findViewById(R.id.settings_measurement_unit_degrees);

		// Applies to both Bluetooth connectivities. A valid driver in the processor, for example
		// after a successful search, counts as enough even when no address is saved.
		if(Is.empty(tool.getBluetoothDeviceAddress())
				&& !bleSetupConnectionProcessor.hasValidDriver()
			    && (tool.getConnectivity() == Connectivity.bluetooth || tool.getConnectivity() == Connectivity.bluetooth_lanrelin)) {
			Dialog dialog = new MaterialAlertDialogBuilder(SettingsToolActivity.this)
					.setPositiveButton(R.string.button_ok, null)
					.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							setStateAndExit(resultOk);
						}
					})
					.setMessage(R.string.please_select_the_bluetooth_device)
					.create();

			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (((tool.getId() > 0) && tool.getSelectedUnit() == null)
                || (tool.getId() <= 0)
                    && (selectedMeasurementUnitId != inchButton.getId()
                      && selectedMeasurementUnitId != mmButton.getId()
                      && selectedMeasurementUnitId != milsButton.getId()
                      && selectedMeasurementUnitId != micronButton.getId()
                      && selectedMeasurementUnitId != degreesButton.getId())) {
			// Because && binds tighter than ||, the condition reads as (stored tool and no
			// selected unit) or (unstored tool and none of inch, mm, mils, micron or degrees
			// checked). An unstored tool with nothing checked has checked id -1, so it reaches
			// this dialog.
			Dialog dialog = new MaterialAlertDialogBuilder(SettingsToolActivity.this)
				.setPositiveButton(R.string.button_ok, null)
				.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setStateAndExit(resultOk);
					}
				})
				.setMessage(R.string.please_select_measurement_unit_or_exit)
				.create();

			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			setStateAndExit(resultOk);
		}
	}

	/**
	 * The driver is destroyed first and the result is set before finish. Connectivity goes to
	 * settingsStorage only when the device-type listener flagged the tool.
	 */
	private void setStateAndExit(final boolean resultOk) {
		bleSetupConnectionProcessor.destroyCaliperDriver();

		setResult( resultOk ? RESULT_OK : RESULT_CANCELED );

		if( tool.needsConnectivitySave() ) {
			MCaliperApplication.saveToolConnectivity(settingsStorage, tool);
		}

		finish();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The processor uses activity results from the flows it starts, such as its Bluetooth
		// setup.
		bleSetupConnectionProcessor.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void showMessage(int stringResourceId)
	{
		Toast.makeText(this, stringResourceId, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void setChosenDevice(String deviceAddress, String deviceName) {
		// Uses the same "name / address" format as the text set when the screen is built for a
		// Bluetooth tool.
		chosenBluetoothDeviceTextView.setText(deviceName + " / " + deviceAddress);
	}

	private void initDeviceTypeRadioButtons()
	{
		RadioGroup deviceTypeRadioGroup = (RadioGroup) findViewById(R.id.settings_device_type_radio_group);

		// Adds one radio button per Connectivity value. The FAKE type is always skipped.
		final Connectivity[] existingConnectivities = Connectivity.values();
		for( final Connectivity connectivity : existingConnectivities )
		{
			final MeasuringDeviceType measuringDeviceType = MeasuringDeviceType.getFromConnectivity(connectivity);
			// FAKE is never offered, and the Lanrelin option appears only when settingsStorage
			// allows it for unknown devices.
			if( measuringDeviceType == MeasuringDeviceType.FAKE ) {
				continue;
			} else if( measuringDeviceType == MeasuringDeviceType.BLUETOOTH_LANRELIN && !settingsStorage.showLanrelinForUnknownDevices()  ) {
				continue;
			}

			// Inflating with attachToRoot true appends the button to the group. Each earlier
			// button already had its id replaced by setId, so the lookup below finds only the one
			// just added.
			LayoutInflater.from(this).inflate(R.layout.radio_button, deviceTypeRadioGroup, true);
			RadioButton radioButton = deviceTypeRadioGroup.findViewById(R.id.radio_button);
			radioButton.setText( measuringDeviceType.getLabelStringResId() );
			// These ids are the MeasuringDeviceType ids that getById and the set*Tool methods
			// compare against.
			radioButton.setId(measuringDeviceType.getId());
		}
	}

	private void setupDeviceTypeSettings()
	{
		if( perOwnerSettingsStorage == null || tool == null ) {
			return;
		}

		// With multiple tools, a tool whose connectivity is known is locked to that one type. A
		// tool with no connectivity, or a single-tool setup, may pick any type. Both Bluetooth
		// connectivities use the same Bluetooth layout.
		if( perOwnerSettingsStorage.hasMultipleTools() ) {
			if( tool.getConnectivity() != null ) {
				switch( tool.getConnectivity() ) {
					case manual:
						setManualTool();
						break;
					case keyboard:
						setKeyboardTool();
						break;
					case bluetooth:
						setBluetoothTool();
						break;
					case bluetooth_lanrelin:
						setBluetoothTool();
						break;
					default:
						setupDeviceTypeSettingsUknownTool();
						break;
				}
			} else {
				setupDeviceTypeSettingsUknownTool();
			}
		} else {
			setupDeviceTypeSettingsUknownTool();
		}
	}

	private void setupDeviceTypeSettingsUknownTool() {
		// Shows every device type again, including after a switch away from a tool whose type hid
		// the others.
		final RadioGroup deviceTypeRadioGroup = (RadioGroup) findViewById(R.id.settings_device_type_radio_group);
		// Every type is offered again, also after a switch from a tool whose type hid the others.
		for( int childIndex = 0; childIndex < deviceTypeRadioGroup.getChildCount(); childIndex++ ) {
			deviceTypeRadioGroup.getChildAt(childIndex).setVisibility(View.VISIBLE);
		}

		// Within this class the group listener is set only here. A tool locked by a set*Tool
		// method still uses the listener installed by an earlier call, if there was one.
		deviceTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				final MeasuringDeviceType selectedDeviceType = MeasuringDeviceType.getById(checkedId);
				final Connectivity connectivity = selectedDeviceType.toConnectivity();

				// check() below also fires this listener, but with the tool's own connectivity, so
				// nothing is changed or saved.
				if( connectivity != tool.getConnectivity() )
				{
					tool.destroyCaliperDriver(getApplicationContext());
					// The flag is true only when the tool had no connectivity before this change.
					// For example, null to bluetooth sets it true, but a later bluetooth to
					// keyboard change in the same session sets it back to false.
					tool.setNeedsConnectivitySave( tool.getConnectivity() == null );
					tool.setConnectivity(connectivity);
					try {
						MCaliperApplication.mergeIntoSelectedTools(tool);
					} catch (final JSONException e) {
						Log.e(LOG_TAG, "Cannot serialize the tools.", e);
						showMessage(R.string.err_saving_tool_info);
					}

					// The device picker is visible only for the BLUETOOTH type, and the keyboard
					// checkbox is hidden only for SOFTWARE_KEYBOARD.
					bluetoothDeviceLayout.setVisibility(selectedDeviceType == MeasuringDeviceType.BLUETOOTH ? View.VISIBLE : View.GONE);
					showSoftwareKeyboard.setVisibility(selectedDeviceType == MeasuringDeviceType.SOFTWARE_KEYBOARD ? View.GONE : View.VISIBLE);
				}
			}
		});

		// Preselects the tool's current type. With null connectivity no button is checked and the
		// Bluetooth layout keeps its current visibility.
		if( tool.getConnectivity() != null ) {
			final MeasuringDeviceType currentDeviceType = MeasuringDeviceType.getFromConnectivity( tool.getConnectivity() );
			deviceTypeRadioGroup.check(currentDeviceType.getId());

			if (tool.getConnectivity() == Connectivity.bluetooth) {
				bluetoothDeviceLayout.setVisibility(View.VISIBLE);

				if (Is.empty(tool.getBluetoothDeviceAddress())) {
					chosenBluetoothDeviceTextView.setText(R.string.no_bluetooth_device_selected);
				} else {
					chosenBluetoothDeviceTextView.setText(tool.getBluetoothDeviceName() + " / " + tool.getBluetoothDeviceAddress());
				}
			} else {
				bluetoothDeviceLayout.setVisibility(View.GONE);
			}
		}

		// Refreshed after the device type is set because both depend on the tool's connectivity.
		setShouldUseSoftwareKeyboard();
		setUnits();
	}

	/**
	 * Keyboard connectivity is shown as the USB device type. It is the only visible button and it
	 * is checked.
	 */
	private void setKeyboardTool() {
		bluetoothDeviceLayout.setVisibility(View.GONE);
		final RadioGroup deviceTypeRadioGroup = (RadioGroup) findViewById(R.id.settings_device_type_radio_group);
		for( int childIndex = 0; childIndex < deviceTypeRadioGroup.getChildCount(); childIndex++ ) {
			final View currentRadioButton = deviceTypeRadioGroup.getChildAt(childIndex);
			if( currentRadioButton.getId() == MeasuringDeviceType.USB.getId() ) {
				currentRadioButton.setVisibility(View.VISIBLE);
				deviceTypeRadioGroup.check(currentRadioButton.getId());
			} else {
				currentRadioButton.setVisibility(View.GONE);
			}
		}
		setShouldUseSoftwareKeyboard();
		setUnits();
	}

	/**
	 * Used for both Bluetooth connectivities. Only the BLUETOOTH button stays visible and checked,
	 * and the chosen device or a "none selected" text is shown.
	 */
	private void setBluetoothTool() {
		bluetoothDeviceLayout.setVisibility(View.VISIBLE);
		if( Is.empty( tool.getBluetoothDeviceAddress() ) ) {
			chosenBluetoothDeviceTextView.setText( R.string.no_bluetooth_device_selected );
		} else {
			chosenBluetoothDeviceTextView.setText(tool.getBluetoothDeviceName() + " / " + tool.getBluetoothDeviceAddress() );
		}

		final RadioGroup deviceTypeRadioGroup = (RadioGroup) findViewById(R.id.settings_device_type_radio_group);
		for( int childIndex = 0; childIndex < deviceTypeRadioGroup.getChildCount(); childIndex++ ) {
			final View currentRadioButton = deviceTypeRadioGroup.getChildAt(childIndex);
			if( currentRadioButton.getId() == MeasuringDeviceType.BLUETOOTH.getId() ) {
				currentRadioButton.setVisibility(View.VISIBLE);
				deviceTypeRadioGroup.check(currentRadioButton.getId());
			} else {
				currentRadioButton.setVisibility(View.GONE);
			}
		}
		setShouldUseSoftwareKeyboard();
		setUnits();
	}

	/**
	 * Manual connectivity appears as the software-keyboard type. The keyboard flag is cleared on
	 * the tool object here without a merge.
	 */
	private void setManualTool() {
		bluetoothDeviceLayout.setVisibility(View.GONE);
		final RadioGroup deviceTypeRadioGroup = (RadioGroup) findViewById(R.id.settings_device_type_radio_group);
		for( int childIndex = 0; childIndex < deviceTypeRadioGroup.getChildCount(); childIndex++ ) {
			final View currentRadioButton = deviceTypeRadioGroup.getChildAt(childIndex);
			if( currentRadioButton.getId() == MeasuringDeviceType.SOFTWARE_KEYBOARD.getId() ) {
				currentRadioButton.setVisibility(View.VISIBLE);
				deviceTypeRadioGroup.check(currentRadioButton.getId());
			} else {
				currentRadioButton.setVisibility(View.GONE);
			}
		}
		tool.setShowSoftwareKeyboard(false);
		setShouldUseSoftwareKeyboard();
		setUnits();
	}

	private void setShouldUseSoftwareKeyboard() {
		// Hidden for manual tools or tools without connectivity. setChecked fires the checkbox
		// listener, which saves the value unless the tool is manual.
		showSoftwareKeyboard.setVisibility(tool.getConnectivity() == Connectivity.manual || tool.getConnectivity() == null ? View.GONE : View.VISIBLE);
		showSoftwareKeyboard.setChecked(tool.isShowSoftwareKeyboard());
	}

	private void setUnits() {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_measurement_unit_radio_group);

		final RadioButton inchButton = (RadioButton) findViewById(R.id.settings_measurement_unit_inch);
		final RadioButton milsButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mils);
		final RadioButton mmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_mm);
		final RadioButton micronButton = (RadioButton) findViewById(R.id.settings_measurement_unit_micron);
		final RadioButton degreesButton = (RadioButton) findViewById(R.id.settings_measurement_unit_degrees);
		final RadioButton nmButton = (RadioButton) findViewById(R.id.settings_measurement_unit_nm);
		final RadioButton ftlbButton = (RadioButton) findViewById(R.id.settings_measurement_unit_ftlb);
		final RadioButton kgButton = (RadioButton) findViewById(R.id.settings_measurement_unit_kg);
		final RadioButton gButton = (RadioButton) findViewById(R.id.settings_measurement_unit_g);
		final RadioButton lbButton = (RadioButton) findViewById(R.id.settings_measurement_unit_lb);
		final RadioButton ozButton = (RadioButton) findViewById(R.id.settings_measurement_unit_oz);

		// A stored tool shows only the units it supports and checks the one it has selected. If
		// none is selected, the check is cleared, and the unit listener then sees -1.
		if( tool.getId() > 0 ) {
			Map<MeasurementUnit, RadioButton> unitMap = new HashMap<MeasurementUnit, RadioButton>() {
				{
					put(MeasurementUnit.INCH, inchButton );
					put(MeasurementUnit.MILS, milsButton );
					put(MeasurementUnit.MM, mmButton );
					put(MeasurementUnit.MICRON, micronButton );
					put(MeasurementUnit.DEG, degreesButton );
					put(MeasurementUnit.NM, nmButton );
					put(MeasurementUnit.FTLB, ftlbButton );
					put(MeasurementUnit.KG, kgButton );
					put(MeasurementUnit.G, gButton );
					put(MeasurementUnit.LB, lbButton );
					put(MeasurementUnit.OZ, ozButton );
				}
			};

			boolean hasActiveUnit = false;
			for( MeasurementUnit unit : unitMap.keySet() ) {
				if( tool.hasUnit(unit) ) {
					unitMap.get(unit).setVisibility(View.VISIBLE);
				} else {
					unitMap.get(unit).setVisibility(View.GONE);
				}

				if( tool.isSelected(unit) ) {
					radioGroup.check(unitMap.get(unit).getId());
					hasActiveUnit = true;
				}
			}

			if( ! hasActiveUnit ) {
				radioGroup.clearCheck();
			}
		} else {
			// Tools that are not stored yet only offer inch and mm
			kgButton.setVisibility(View.GONE);
			gButton.setVisibility(View.GONE);
			lbButton.setVisibility(View.GONE);
			ozButton.setVisibility(View.GONE);
			degreesButton.setVisibility(View.GONE);
			micronButton.setVisibility(View.GONE);
			milsButton.setVisibility(View.GONE);
			nmButton.setVisibility(View.GONE);
			ftlbButton.setVisibility(View.GONE);
			inchButton.setVisibility(View.VISIBLE);
			mmButton.setVisibility(View.VISIBLE);

			// A saved unit other than mm or inch has no visible button here, so the check is
			// cleared.
			if( tool.getSelectedUnit() != null )  {
				if( tool.getSelectedUnit() == MeasurementUnit.MM ) {
					radioGroup.check(mmButton.getId());
				} else if( tool.getSelectedUnit() == MeasurementUnit.INCH ) {
					radioGroup.check(inchButton.getId());
				} else {
					radioGroup.clearCheck();
				}
			} else {
				radioGroup.clearCheck();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The processor receives the results of the permission requests it makes during the
		// Bluetooth search.
		bleSetupConnectionProcessor.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The null check covers the early finish in onCreate, which returns before the processor
		// is created. The field is released after one onActivityDestroyed call.
		if (bleSetupConnectionProcessor != null)
		{
			bleSetupConnectionProcessor.onActivityDestroyed();
			bleSetupConnectionProcessor = null;
		}
	}

	/**
	 * Drop-down rows use tool_fragment_item, while the closed spinner uses tools_list_text_view.
	 * Both inflate a new view on every call, ignore convertView, and fill name and type only when
	 * the tool has a type; otherwise the layout's own text stays.
	 */
	private class ToolListAdapter extends ArrayAdapter {
		private List tools;
		public ToolListAdapter(final Context context, final int textViewResourceId, final List tools) {
			super(context, textViewResourceId, tools);
			this.tools = tools;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomTextView(position, convertView, parent);
		}

		public View getCustomView(final int position, final View convertView, final ViewGroup parent) {
			View v = SettingsToolActivity.this.getLayoutInflater().inflate(R.layout.tool_fragment_item, parent, false);

			TextView name = (TextView) v.findViewById(R.id.item_number);
			TextView type = (TextView) v.findViewById(R.id.content);

			Tool tool = (Tool) tools.get(position);
			if(tool.getType() != null) {
				name.setText(tool.getName());
				type.setText(tool.getType().getName());
			}

			return v;
		}

		public View getCustomTextView(final int position, final View convertView, final ViewGroup parent) {
			View v = SettingsToolActivity.this.getLayoutInflater().inflate(R.layout.tools_list_text_view, parent, false);

			TextView name = (TextView) v.findViewById(R.id.item_number);
			TextView type = (TextView) v.findViewById(R.id.content);

			Tool tool = (Tool) tools.get(position);
			if(tool.getType() != null) {
				name.setText(tool.getName());
				type.setText(tool.getType().getName());
			}

			return v;
		}
	}
}
