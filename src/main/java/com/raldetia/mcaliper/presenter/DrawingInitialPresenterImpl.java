/*
 * Runs the screen that shows a drawing before measuring and checks that every tool the steps need
 * is ready. The constructor loads the drawing wrapper by id, and onLayoutChange opens the drawing
 * in the view. The start button and every granted Bluetooth or location result run
 * checkCaliperConnection. It validates each step's selected tool, prepares Bluetooth drivers and
 * hands the first Bluetooth driver a prerequisite check with this object as listener. The
 * inherited listener callbacks either start measuring or ask the view for Bluetooth or location,
 * whose result methods rerun the check. onDestroy unregisters the listener.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementType;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.DrawingInitialView;
import com.raldetia.mcaliper.view.activity.DrawingCustomFieldsActivity;
import com.raldetia.mcaliper.view.activity.DrawingInfoActivity;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.raldetia.mcaliper.view.activity.LotSelectionMeasurementActivity;
import com.raldetia.mcaliper.view.activity.SettingsActivity;

import java.util.ArrayList;

///
/// Presenter of the initial drawing screen: shows the drawing and checks the tools before measuring.
///
public class DrawingInitialPresenterImpl extends CaliperConnectionListener implements DrawingInitialPresenter {

	private static final String LOG_TAG = DrawingInitialPresenterImpl.class.getSimpleName();

	private DrawingInitialView view;
	private DrawingWrapper drawingWrapper;
	private SettingsStorage settingsStorage;
	private MeasurementUnits measurementUnits;
	private final Context context;	// application context, not the activity
	/**
	 * Kept only so onDestroy can remove this presenter as the driver's connection listener.
	 */
	private ICaliperDriver caliperDriverForCheck;
	
	public DrawingInitialPresenterImpl(DrawingInitialView view, Context context, Bundle extras, Bundle savedInstanceState) throws Exception {
		
		if (extras == null || !extras.containsKey("EXTRA_TAG_DRAWING_ID")) {
			throw new Exception("No drawing passed.");
		}

		this.view = view;
		this.context = context.getApplicationContext();

		if (extras.containsKey("EXTRA_TAG_DRAWING_ID")) {				
			this.drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, extras.getLong("EXTRA_TAG_DRAWING_ID"));
		} else {
			if (savedInstanceState == null) {
				throw new IllegalStateException("Neither EXTRA_TAG_DRAWING_ID or SAVE_TAG_DRAWING_WRAPPER_ID passed in.");
			}

			long drawingId = savedInstanceState.getLong("SAVE_TAG_DRAWING_WRAPPER_ID");
			this.drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, drawingId);
		}

		this.settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
		this.measurementUnits = drawingWrapper.getMeasurementUnits();
				
		
		// A drawing without steps gets no play button, so the start path is never offered for it.
		if (Is.empty(drawingWrapper.getMeasurementSteps())) {
			view.hidePlayButton();
		}
	}
	
	@Override
	public void onLayoutChange() {
		// The scale limits come from settings storage, so this depends on the constructor having
		// created it.
		view.openDrawing(drawingWrapper.getDrawing(), drawingWrapper.getMeasurementSteps(), 
				measurementUnits, settingsStorage.getMaxManualScaleFactor(), settingsStorage.getMaxAutoScaleFactor());

		view.showSteps();
	}

	//region presenter interface
	@Override
    public void onStartButtonClicked() {
		// The next screen opens from onPrerequisitesOk, either at once when no step uses a
		// Bluetooth tool or later through the driver's callback.
		checkCaliperConnection();
	}

	
	@Override
	public void onInfoButtonClicked() {
		Bundle extras = new Bundle();
		extras.putString("EXTRA_TAG_INSTRUCTIONS", drawingWrapper.getDrawing().getInstructions());
		view.navigateTo(DrawingInfoActivity.class, extras, false);
	}

	@Override
	public void onMeasurementsButtonClicked() {
		view.toggleShowSteps();
	}
	//endregion
	
	private void startMeasurements() {
		// The lot API setting wins over everything else. Otherwise the custom fields screen is
		// skipped only when the application has no custom fields and the drawing is a part
		// measurement. A bulk drawing with no custom fields still goes to the custom fields
		// screen, where the part count is entered.
		Bundle extras = new Bundle();				
		extras.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());

		Class<?> destinationClass;
		if (settingsStorage.useLotAPI()) {
			destinationClass = LotSelectionMeasurementActivity.class;
		} else if (Is.empty(MCaliperApplication.getCustomFields()) && drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.part) {
			destinationClass = DrawingMeasurementActivity.class;
		} else {
			destinationClass = DrawingCustomFieldsActivity.class;
		}

		view.navigateTo(destinationClass, extras, false);
	}

    @Override
    public void onPrerequisitesOk() {
        // Reached both from the driver's callback and directly from the end of
        // checkCaliperConnection.
        startMeasurements();
    }

    @Override
    public void onBluetoothNotEnabled() {
        Log.d(LOG_TAG, "onBluetoothNotEnabled");
        // The indicator is hidden before the enable request; the answer comes back through
        // onBluetoothRequestResult.
        view.showConnectingIndicator(false);
        view.enableBluetooth();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        // Stays null when no Bluetooth tool was checked, for example when every step uses a cable
        // or manual tool.
        if (caliperDriverForCheck != null) {
            caliperDriverForCheck.removeConnectionListener(this);
        }
    }

    @Override
    public void onBluetoothRequestResult(boolean granted) {
        Log.d(LOG_TAG, "onBluetoothRequestResult: " + granted);
        // A granted request reruns the whole check from the first step, not from where it stopped.
        if (granted) {
            checkCaliperConnection();
        } else {
            view.showMessage(R.string.err_bluetooth_not_enabled);
        }
    }

    @Override
    public void onLocationPermissionRequestResult(boolean granted) {
        if (granted) {
            checkCaliperConnection();
        } else {
            view.showMessage(R.string.err_location_not_granted);
        }
    }

    @Override
    public void onLocationStartRequestResult(boolean granted) {
        if (granted) {
            checkCaliperConnection();
        } else {
            view.showMessage(R.string.err_location_not_enabled);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
    	// Only the drawing id is saved; the wrapper is looked up again on restore.
    	outState.putLong("SAVE_TAG_DRAWING_WRAPPER_ID", drawingWrapper.getDrawing().getId());
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// The default of -1 and any id of zero or less leave the wrapper loaded by the constructor
		// in place.
		long drawingId = inState.getLong("SAVE_TAG_DRAWING_WRAPPER_ID", -1);
		if (drawingId > 0) {
			drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, drawingId);
		}
	}

    //region location interface
    @Override
    public void onLocationPermissionNotGranted() {
        // The view's answer arrives through onLocationPermissionRequestResult, which reruns the
        // check.
        view.requestLocationPermission();
    }

    @Override
    public void onLocationServicesDisabled() {
        view.requestLocationServiceEnable();
    }
    //endregion

	private void checkCaliperConnection() {
        // May be null; every condition that uses it checks for null first.
        SettingsStorage sys = MCaliperApplication.getSettingsStorage(context, settingsStorage.getOwnerId());

        // The first pass stops at the first step that fails, with a message and sometimes a jump
        // to settings. A missing tool type is caught even for visual control steps, because that
        // test runs before the skip.
        for (MeasurementStep measurementStep : (ArrayList<MeasurementStep>) drawingWrapper.getMeasurementSteps()) {
            if (measurementStep.getToolType() == null) {
                view.showMessage(R.string.tool_type_not_found_on_server);
                return;
            }
            if (measurementStep.isVisualControl())
                continue;

            Tool currentTool = MCaliperApplication.getSelectedTool(measurementStep.getToolType());
            if (currentTool == null) {
                view.showMessage(R.string.no_tool_of_type_defined, measurementStep.getToolType().getName());
                return;
            }

            // With a single-tool setup the selected tool must pass isValidFakeTool, or the user is
            // sent to settings.
            if (sys!=null && !sys.hasMultipleTools() && !currentTool.isValidFakeTool()) {
                view.showMessage(R.string.tool_not_configured);
                view.navigateTo(SettingsActivity.class, new Bundle(), false);
                return;
            }

            // Both Bluetooth connectivity types need a device address before a driver can be set
            // up.
            if (Is.empty(currentTool.getBluetoothDeviceAddress())&&
                    (currentTool.getConnectivity() == Connectivity.bluetooth || currentTool.getConnectivity() == Connectivity.bluetooth_lanrelin)) {
                view.showMessage(R.string.info_bluetooth_caliper_not_selected, currentTool.getName());
                view.navigateTo(SettingsActivity.class, new Bundle(), false);
                return;
            }

            if (!currentTool.isValid() && !currentTool.shouldSelectMeasUnitMmInch() && sys!=null && sys.hasMultipleTools()) {
                view.showMessage(R.string.no_tool_of_type_configured, measurementStep.getToolType().getName());
                view.navigateTo(SettingsActivity.class, new Bundle(), false);
                return;
            }

            // A tool id of zero or less is reported without opening settings.
            if (sys!=null && sys.hasMultipleTools() && currentTool.getId()<=0) {
                view.showMessage(R.string.tool_of_type_wrong_definition, measurementStep.getToolType().getName());
                return;
            }

            // The view asks for mm or inch and retries; the check ends here for now.
            if (sys!=null && sys.hasMultipleTools() && currentTool.shouldSelectMeasUnitMmInch()) {
                view.selectMeasUnitMmInchAndRetry(currentTool);
                return;
            }

            // Every earlier test has passed for this step, so a Bluetooth tool here has a device
            // address to set up.
            ICaliperDriver caliperDriver = currentTool.getCaliperDriver(view.getActivity());
            if (currentTool.getConnectivity() == Connectivity.bluetooth || currentTool.getConnectivity() == Connectivity.bluetooth_lanrelin) {
                caliperDriver.setupChosenBluetoothDevice(context, currentTool.getBluetoothDeviceAddress(), currentTool.getBluetoothDeviceName());
            }
        }

        // The second pass sends a prerequisite check only to the first Bluetooth tool's driver and
        // returns, leaving the result to the driver's callbacks. With no Bluetooth tool it
        // proceeds at once. Any exception is shown to the user as a message.
        try {
            for (MeasurementStep measurementStep : (ArrayList<MeasurementStep>) drawingWrapper.getMeasurementSteps()) {
                if (measurementStep.isVisualControl())
                    continue;
                Tool currentTool = MCaliperApplication.getSelectedTool(measurementStep.getToolType());
                if (currentTool.getConnectivity() == Connectivity.bluetooth || currentTool.getConnectivity() == Connectivity.bluetooth_lanrelin) {
                    // Overwrites any driver kept from an earlier check, so onDestroy unregisters
                    // only the latest one.
                    caliperDriverForCheck = currentTool.getCaliperDriver(view.getActivity());
                    caliperDriverForCheck.checkPrerequisites(context, this);
                    return;
                }
            }

            onPrerequisitesOk();
        } catch (Exception e) {
            e.printStackTrace();
            view.showMessage(e.getMessage());
        }
	}
}
