/*
 * Shows the user's drawing templates as a four-column grid and opens the measurement flow for the
 * template the user taps or finds by barcode. The template list lives in MCaliperApplication.
 * onCreate hands it to the inner adapter, which keeps a full sorted copy and a filtered visible
 * copy. Pull-to-refresh fetches the list again from the server, and the success listener replaces
 * both the shared list and the adapter data. At startup the activity offers to resume a
 * measurement left in progress, and the options menu leads to other screens and a Bluetooth
 * connection test. That test is delegated to BLESetupConnectionProcessor, which reports back
 * through this activity's BLEConnectionTestView methods.
 */
package com.raldetia.mcaliper.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.http.ImageDownloadListener;
import com.raldetia.mcaliper.manager.DrawingPreviewImagesManager;
import com.raldetia.mcaliper.model.ImageSize;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.model.dto.IImage;
import com.raldetia.mcaliper.model.dto.MeasurementType;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.settings.CurrentMeasurementInfo;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.storage.CurrentMeasurementsSqliteStorage;
import com.raldetia.mcaliper.storage.OfflineMeasurementsStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.util.Gui;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.BLEConnectionTestView;
import com.raldetia.mcaliper.view.ShowMessageView;
import com.raldetia.mcaliper.view.support.BLESetupConnectionProcessor;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the message, BLE test, preview-click and search callbacks itself, so `this` is passed
 * as the listener to GenericFailListener, BLESetupConnectionProcessor, the adapter and the
 * SearchView.
 */
public class SelectTemplateActivity extends BaseActivity implements 
        ShowMessageView, BLEConnectionTestView, OnDrawingPreviewClickListener,
        SearchView.OnQueryTextListener {

    private static final String LOG_TAG = SelectTemplateActivity.class.getSimpleName();
    /**
     * Request code for the barcode scan screen; onActivityResult uses it to tell barcode results
     * from results meant for bleSetupConnectionProcessor.
     */
    private static int BARCODE_RESULT = 101;

    private SettingsStorage settingsStorage;
    private RaldeTiaApiCommunicator apiCommunicator;
    private GenericFailListener fetchTemplatesFailListener;
    private HttpAsyncTaskSuccessListener fetchTemplatesSuccessListener;
    /**
     * Used only by the log-out menu action; GenericFailListener gets this activity as the view
     * that reports failures.
     */
    private HttpAsyncTaskFailListener logoutFailListener =
            new GenericFailListener(LOG_TAG, this);
    private OfflineMeasurementsStorage offlineMeasurementsStorage;
    /**
     * Recomputed on every onResume and read by onPrepareOptionsMenu to decide whether the offline
     * measurements button is visible.
     */
    private boolean isAnyOfflineMeasurements;
    /**
     * Stays null until the options menu is first prepared, which is why onResume checks it before
     * comparing visibility.
     */
    private MenuItem offlineMeasurementsButton;
    private BLESetupConnectionProcessor bleSetupConnectionProcessor;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DrawingPreviewsAdapter drawingPreviewsAdapter;
    /**
     * Success callback handed to MCaliperApplication.logOut together with logoutFailListener.
     */
    private HttpAsyncTaskSuccessListener refactorSuccessListener = new HttpAsyncTaskSuccessListener<Void>() {
        @Override
        public void onSuccess(Void result) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the instance is being restored but the application-wide template list is empty, the
        // user is sent back to login and this activity finishes without building its UI.
        if (savedInstanceState != null && MCaliperApplication.getDrawingWrappers().isEmpty()) {
            new ActivityNavigator(this, LoginActivity.class).setFinish(true).navigate();
            return;
        }

        // perOwnerSettingsStorage comes from BaseActivity; without it the method stops before any
        // layout, storage or listener is set up.
        if (perOwnerSettingsStorage == null) {
            return;
        }

        setContentView(R.layout.activity_select_template);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.select_template_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_template_recycler_view);
        // Four columns per row; each cell is a card_drawing_preview inflated by the adapter.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The no-data layout is shown whenever there are no templates; the fetch listener and
        // onQueryTextChange keep it in step later.
        if (MCaliperApplication.getDrawingWrappers() == null || MCaliperApplication.getDrawingWrappers().isEmpty()) {
            findViewById(R.id.select_template_no_data_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.select_template_no_data_layout).setVisibility(View.GONE);
        }

        StorageFactoryImpl storageFactory = new StorageFactoryImpl();
        // onResume uses this storage to check whether the owner has offline measurements.
        offlineMeasurementsStorage = storageFactory.getOfflineMeasurementsStorage(this);

        // Any exception here is only printed, so the API communicator and settings storage fields
        // stay null.
        try {
            RaldeTiaApiCommunicatorFactory apiCommunicatorFactory = new RaldeTiaApiCommunicatorFactory();
            apiCommunicator = apiCommunicatorFactory.getRaldeTiaServerApiCommunicator(this);
            settingsStorage = new SettingsStorageFactory(SelectTemplateActivity.this).getSettingsStorage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must come after settingsStorage is assigned, because the adapter constructor reads
        // shouldOrderTemplatesByName from it.
        drawingPreviewsAdapter = new DrawingPreviewsAdapter(getApplicationContext(), MCaliperApplication.getDrawingWrappers(), this);
        recyclerView.setAdapter(drawingPreviewsAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.select_template_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary_dark, R.color.sfm_blue);
        // A pull on the grid starts reFetchDrawingTemplates; the spinner is stopped later by the
        // success listener, by the fail listener's runnable, or by the offline branch.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reFetchDrawingTemplates();
            }
        });

        // On a successful fetch, updates the shared template list and stored server version,
        // replaces the adapter data (this also clears any search filter), toggles the no-data
        // layout and stops the spinner.
        fetchTemplatesSuccessListener = new HttpAsyncTaskSuccessListener<RaldeTiaUserWrapper>() {
            @Override
            public void onSuccess(RaldeTiaUserWrapper raldeTiaUserWrapper) {
                MCaliperApplication.setDrawingWrappers(raldeTiaUserWrapper.getDrawingWrappers());
                settingsStorage.setServerVersion(raldeTiaUserWrapper.getServerVersion());

                // The adapter ignores a null list, so a null response keeps the old grid on
                // screen, while the check below still shows the no-data layout.
                drawingPreviewsAdapter.setAllDrawingWrapperList(raldeTiaUserWrapper.getDrawingWrappers());

                if (raldeTiaUserWrapper.getDrawingWrappers() == null || raldeTiaUserWrapper.getDrawingWrappers().isEmpty()) {
                    findViewById(R.id.select_template_no_data_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.select_template_no_data_layout).setVisibility(View.GONE);
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        };

        // The runnable stops the spinner on failure; the retry operation below re-runs the same
        // fetch with this activity as its context.
        fetchTemplatesFailListener = new GenericFailListener(LOG_TAG, this, () -> {
            swipeRefreshLayout.setRefreshing(false);
        });
        fetchTemplatesFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                reFetchDrawingTemplates();
            }

            @Override
            public Context getContext() {
                return SelectTemplateActivity.this;
            }
        });

        Intent receivedIntent = getIntent();
        // The caller can pass a bundle under EXTRA_TAG_BUNDLE; only its OFFER_TOOL_WIZARD flag is
        // read here.
        Bundle bundle = receivedIntent.getBundleExtra("EXTRA_TAG_BUNDLE");
        if (bundle != null) {
            if (bundle.getBoolean("OFFER_TOOL_WIZARD", false)) {
                // Skipped on recreation, so a rotation does not show the offer again; the neutral
                // button has no listener and only closes the dialog.
                if (savedInstanceState == null) {
                    AlertDialog dialogOfferToolWizard = new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.setup_tool)
                            .setPositiveButton(R.string.setup_tool, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ActivityNavigator(SelectTemplateActivity.this, ToolWizardActivity.class)
                                            .setFinish(false)
                                            .setFlag(ActivityNavigator.Flag.CLEAR_TOP)
                                            .navigate();
                                }
                            })
                            .setNeutralButton(R.string.start_measuring, null)
                            .setMessage(R.string.offer_setup_tool)
                            .create();
                    // Touching outside does not close the dialog; the user has to pick one of the
                    // two buttons.
                    dialogOfferToolWizard.setCanceledOnTouchOutside(false);
                    dialogOfferToolWizard.show();
                }
            }
        }

        // Used later by doTestConnection, onActivityResult, unregisterReceiver, testFinished and
        // onDestroy; onDestroy checks it for null because the early returns above leave it unset.
        bleSetupConnectionProcessor = new BLESetupConnectionProcessor(this, this);

        // Runs last because it reads the owner id from settingsStorage and shows a dialog over the
        // finished layout.
        checkForMeasurementInProgress();
    }

    /**
     * Loads the owner's saved in-progress measurements. If any exist, it asks whether to resume
     * them, which calls restartMeasurement, or to discard them, which deletes all of them for the
     * owner. currentMeasurementInfo is read before the dialog so the yes button uses the values
     * from that moment.
     */
    private void checkForMeasurementInProgress() {
        StorageFactoryImpl storageFactory = new StorageFactoryImpl();
        CurrentMeasurementsSqliteStorage storage = storageFactory.getCurrentMeasurementsStorage(SelectTemplateActivity.this);
        List<OfflineMeasurements> currentMeasurementList = storage.getAll(settingsStorage.getOwnerId());
        CurrentMeasurementInfo currentMeasurementInfo = settingsStorage.getCurrentMeasurementInfo();
        if (currentMeasurementList != null && currentMeasurementList.size() > 0) {
            AlertDialog alertDialogCurrentMeasurement = new MaterialAlertDialogBuilder(this)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restartMeasurement(currentMeasurementInfo, currentMeasurementList);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storage.deleteAll(settingsStorage.getOwnerId());
                        }
                    })
                    .setMessage(R.string.restart_measurement_in_progress)
                    .create();
            alertDialogCurrentMeasurement.setCanceledOnTouchOutside(false);
            alertDialogCurrentMeasurement.show();
        }
    }

    /**
     * Resumes using the first saved entry's drawing. Bulk drawings compare the total number of
     * recorded pairs across all entries with part numbers × steps. For example, 3 parts × 4 steps
     * = 12: entries with 4, 4 and 4 pairs go to BulkMeasurementsActivity, while 4, 4 and 2 go to
     * DrawingMeasurementActivity. Other drawings compare only the first entry's pair count with
     * the step count: equal goes to DimensionsActivity, otherwise to DrawingMeasurementActivity.
     */
    private void restartMeasurement(CurrentMeasurementInfo currentMeasurementInfo,
                                    List<OfflineMeasurements> currentMeasurementList) {
        OfflineMeasurements offlineMeasurements = currentMeasurementList.get(0);
        DrawingWrapper drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, offlineMeasurements.getDrawingId());
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
        // RESTART_MEASUREMENT tells the target screen that it is continuing saved data rather than
        // starting fresh.
        bundle.putBoolean("RESTART_MEASUREMENT", true);
        if(drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk) {
            // Starts the sum with the first entry, so the loop begins at index 1; in the non-bulk
            // branch offlineMeasurements still refers to that first entry.
            int currentMeasurementSize = offlineMeasurements.getDimensionIdActualMeasurementPairs().size();
            for(int i = 1; i < currentMeasurementList.size(); i++) {
                offlineMeasurements = currentMeasurementList.get(i);
                currentMeasurementSize = currentMeasurementSize + offlineMeasurements.getDimensionIdActualMeasurementPairs().size();
            }
            int totalBulkSize = currentMeasurementInfo.getPartNumbers().size() * drawingWrapper.getMeasurementSteps().size();
            if(currentMeasurementSize == totalBulkSize) {
                new ActivityNavigator(SelectTemplateActivity.this, BulkMeasurementsActivity.class).setFinish(false)
                        .putExtras(bundle).navigate();
            }
            else {
                new ActivityNavigator(SelectTemplateActivity.this, DrawingMeasurementActivity.class).setFinish(false)
                        .putExtras(bundle).navigate();
            }
        }
        else if(offlineMeasurements.getDimensionIdActualMeasurementPairs().size() == drawingWrapper.getMeasurementSteps().size()) {
            new ActivityNavigator(this, DimensionsActivity.class).setFinish(false)
                    .putExtras(bundle).navigate();
        }
        else {
            new ActivityNavigator(this, DrawingMeasurementActivity.class).setFinish(false)
                    .putExtras(bundle).navigate();
        }
    }


    /**
     * When online, clears the stored last-read timestamp and requests the template list with the
     * stored access token; results arrive in fetchTemplatesSuccessListener or
     * fetchTemplatesFailListener. When offline, it stops the spinner and asks whether to leave
     * offline mode. Yes restarts the spinner, turns offline mode off and calls this method again,
     * which then takes the online branch; No leaves everything as it was.
     */
    private void reFetchDrawingTemplates() {
        if (!settingsStorage.isOfflineMode()) {
            settingsStorage.setLastDrawingsReadTimestamp(null);
            try {
                apiCommunicator.getDrawingTemplates(fetchTemplatesSuccessListener, fetchTemplatesFailListener,
                        null, "2.7.27", null, settingsStorage.getAccessToken());
            } catch (Exception e) {
                // An exception thrown by the call itself is only printed; neither listener is
                // invoked for it here.
                e.printStackTrace();
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            swipeRefreshLayout.setRefreshing(true);
                            settingsStorage.setOfflineMode(false);
                            reFetchDrawingTemplates();
                        }
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .setMessage(R.string.refresh_templates_in_offline_mode)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls invalidateOptionsMenu only when the button's current visibility disagrees with the
        // freshly read flag, so matching states trigger no menu rebuild.
        isAnyOfflineMeasurements = offlineMeasurementsStorage.hasAnyOfflineMeasurements(settingsStorage.getOwnerId());

        if (offlineMeasurementsButton != null) {
            if (offlineMeasurementsButton.isVisible() && !isAnyOfflineMeasurements) {
                invalidateOptionsMenu();
            } else if (!offlineMeasurementsButton.isVisible() && isAnyOfflineMeasurements) {
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with the barcode request code is treated as a scan. Everything
        // else, including a cancelled scan (request code 101 with RESULT_CANCELED), is forwarded
        // to bleSetupConnectionProcessor.
        if (resultCode == RESULT_OK && requestCode == BARCODE_RESULT) {
            android.os.Bundle extras = data.getExtras();
            if (extras.containsKey("BARCODE")) {
                String barCode = extras.getString("BARCODE");
                // An empty barcode leaves the current grid unfiltered.
                if (!Is.empty(barCode)) {
                    drawingPreviewsAdapter.filterOutByBarcode(barCode);
                }
            }
        } else {
            bleSetupConnectionProcessor.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inflates and wires the menu only when it is empty, so the search view and its listeners are
     * set up once per menu. The add-tool item is hidden when the lot API is used or the owner may
     * not create tools. Getting-started and contact items are hidden under the lot API.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_select_template, menu);
            offlineMeasurementsButton = menu.findItem(R.id.select_template_offline_measurements);
            // Visibility reflects isAnyOfflineMeasurements as it was when the menu was first
            // prepared.
            offlineMeasurementsButton.setVisible(isAnyOfflineMeasurements);

            MenuItem settingsButton = menu.findItem(R.id.select_template_settings);
            MenuItem editProfileButton = menu.findItem(R.id.select_template_edit_profile);

            MenuItem addNewToolButton = menu.findItem(R.id.add_new_tool);
            MenuItem whatsNewButton = menu.findItem(R.id.select_template_getting_started);
            MenuItem contactUsButton = menu.findItem(R.id.contact_us);


            if (settingsStorage.useLotAPI() || !perOwnerSettingsStorage.isAllowedToCreateTools()) {
                addNewToolButton.setVisible(false);
            }

            if (settingsStorage.useLotAPI()) {
                whatsNewButton.setVisible(false);
                contactUsButton.setVisible(false);
            }

            MenuItem searchItem = menu.findItem(R.id.select_template_search);
            MenuItem barcodeSearchItem = menu.findItem(R.id.select_template_barcode_search);

            // While search is expanded, pull-to-refresh is disabled and the barcode scan item is
            // shown. Collapsing re-enables refresh, restores the full list and hides the barcode
            // item again.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Disable SwipeRefreshLayout while Search View is shown
                    swipeRefreshLayout.setEnabled(false);
                    barcodeSearchItem.setVisible(true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Enable SwipeRefreshLayout when Search View hides
                    swipeRefreshLayout.setEnabled(true);
                    drawingPreviewsAdapter.clearFilter();
                    barcodeSearchItem.setVisible(false);
                    return true;
                }
            });
            SearchView mSearchView = (SearchView) searchItem.getActionView();
            mSearchView.setIconifiedByDefault(true);
            // Integer.MAX_VALUE as max width lets the expanded search field use the whole toolbar
            // width.
            mSearchView.setMaxWidth(Integer.MAX_VALUE);
            mSearchView.setQueryHint(getString(R.string.hint_search_drawing_name));

            mSearchView.setOnQueryTextListener(this);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item returns true to consume the click; any other id goes to the superclass.
     * Most destinations open with setFinish(false), so this screen stays in the back stack.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.log_out:
                MCaliperApplication.logOut(this, settingsStorage, refactorSuccessListener, logoutFailListener);
                return true;

            case R.id.select_template_offline_measurements:
                new ActivityNavigator(this, OfflineMeasurementsActivity.class).navigate();
                return true;

            case R.id.select_template_settings:
                new ActivityNavigator(this, SettingsActivity.class).setFinish(false)
                        .setFlag(ActivityNavigator.Flag.SINGLE_TOP).navigate();
                return true;
            case R.id.select_template_edit_profile:
                new ActivityNavigator(this, ProfileActivity.class).setFinish(false)
                        .setFlag(ActivityNavigator.Flag.SINGLE_TOP).navigate();
                return true;

            case R.id.help:
                MCaliperApplication.openHelp(this, settingsStorage.getHelpUrl());
                return true;

            case R.id.add_new_tool:
                new ActivityNavigator(this, ToolWizardActivity.class).setFinish(false)
                        .setFlag(ActivityNavigator.Flag.SINGLE_TOP).navigate();
                return true;

            case R.id.select_template_test_connection:
                testConnection();
                return true;

            case R.id.select_template_barcode_search:
                openBarcodeScan();
                return true;

            case R.id.select_template_getting_started:
                settingsStorage.setWizardStep(2);
                new ActivityNavigator(this, OnboardingActivity.class).setFinish(false)
                        .setFlag(ActivityNavigator.Flag.SINGLE_TOP).navigate();
                return true;

            case R.id.contact_us:
                MCaliperApplication.openMailClient(this, settingsStorage.getSupportEmail(), settingsStorage.getSupportMailSubject());
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);

        }
    }

    /**
     * Started with BARCODE_RESULT as request code so the scanned value returns through
     * onActivityResult and filters the grid.
     */
    private void openBarcodeScan() {
        new ActivityNavigator(SelectTemplateActivity.this, BarcodeScanActivity.class).setFinish(false)
                .setRequestCode(BARCODE_RESULT).navigate();
    }

    /**
     * With exactly one selected valid BLE tool, it is tested directly. With several, a picker
     * dialog is shown first. With none, nothing happens.
     */
    private void testConnection() {
        List<Tool> toolList = MCaliperApplication.getSelectedValidBLETools();
        if (toolList.size() == 1) {
            Tool tool = toolList.get(0);
            doTestConnection(tool);
        } else if (! toolList.isEmpty()) {
            selectToolForTest(toolList);
        }
    }

    /**
     * Lists the tools in a non-cancelable dialog; the ArrayAdapter shows each Tool through its
     * toString. Tapping a row dismisses the dialog and tests the tool at that position in the same
     * list, and Cancel closes without testing.
     */
    private void selectToolForTest(List<Tool> toolList) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.select_tool);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_select_tool, null);
        builder.setView(view);
        ListView listView = view.findViewById(R.id.tools);

        ArrayAdapter arrayAdapter = new ArrayAdapter<Tool>(this, android.R.layout.simple_list_item_1, toolList);
        listView.setAdapter(arrayAdapter);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alertDialog.dismiss();
                Tool tool = toolList.get(position);
                doTestConnection(tool);
            }
        });

        alertDialog.show();
    }

    /**
     * Only bluetooth and bluetooth_lanrelin tools are tested; other connectivity types do
     * nothing. The lanrelin path skips setupChosenBluetoothDevice and goes straight to the
     * prerequisite check. Errors are recorded to Crashlytics and the test is abandoned.
     */
    private void doTestConnection(Tool tool) {
        // In both branches, tool and unit are handed to the processor before its connection
        // listener is passed to checkPrerequisites, so the listener has them when prerequisite
        // callbacks arrive.
        if (tool.getConnectivity() == Connectivity.bluetooth) {
            tool.destroyCaliperDriver(this);

            ICaliperDriver driver = tool.getCaliperDriver(this);
            try {
                bleSetupConnectionProcessor.setTool(tool);
                bleSetupConnectionProcessor.setMeasurementUnit(tool.getSelectedUnit());
                driver.setupChosenBluetoothDevice(getApplicationContext(), tool.getBluetoothDeviceAddress(), tool.getBluetoothDeviceName());
                driver.checkPrerequisites(this, bleSetupConnectionProcessor.getCaliperConnectionListener());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (tool.getConnectivity() == Connectivity.bluetooth_lanrelin) {
            tool.destroyCaliperDriver(this);

            ICaliperDriver driver = tool.getCaliperDriver(this);
            try {
                bleSetupConnectionProcessor.setTool(tool);
                bleSetupConnectionProcessor.setMeasurementUnit(tool.getSelectedUnit());
                driver.checkPrerequisites(this, bleSetupConnectionProcessor.getCaliperConnectionListener());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * After the base class unregisters the receiver, the processor is asked to clean up its driver
     * activity. If the base call throws, that cleanup is skipped, and the exception is recorded to
     * Crashlytics instead of propagating.
     */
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
    public boolean shouldStartDeviceScan() {
        return false;
    }

    @Override
    public void onPrerequisitesOk() {
        // The processor may no longer hold a driver when prerequisites finish, in which case no
        // test dialog is shown.
        final ICaliperDriver driver = bleSetupConnectionProcessor.getCaliperDriver();
        if (driver != null) {
            bleSetupConnectionProcessor.showBLETestDialog(driver);
        }
    }

    @Override
    public void setChosenDevice(String address, String name) {

    }

    /**
     * Opens DrawingInitialActivity with the drawing id only when tool types are available;
     * otherwise it shows a toast. Also reached from filterOutByBarcode when a scan matches exactly
     * one drawing.
     */
    @Override
    public void onDrawingPreviewClick(DrawingWrapper drawingWrapper) {
        if(MCaliperApplication.hasToolTypes()) {
            Bundle extras = new Bundle();
            extras.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
            new ActivityNavigator(SelectTemplateActivity.this, DrawingInitialActivity.class).putExtras(extras)
                    .setFinish(false).navigate();
        }
        else {
            showMessage(R.string.err_no_tool_types);
        }
    }

    /**
     * Filtering already happens as the text changes, so submitting only hides the keyboard and
     * consumes the event.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Gui.closeTheKeyboard(this);
        return true;
    }

    /**
     * Non-empty text filters by name, and empty or null text restores the full list. The no-data
     * layout then follows the visible count, so a search with no matches shows it.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && !newText.isEmpty()) {
            drawingPreviewsAdapter.filterOutByName(newText);
        } else {
            drawingPreviewsAdapter.clearFilter();
        }
        if (drawingPreviewsAdapter.getItemCount() == 0) {
            findViewById(R.id.select_template_no_data_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.select_template_no_data_layout).setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Posts to the UI thread so this overload can be called from background callbacks; the String
     * overload below shows its toast on the calling thread.
     */
    @Override
    public void showMessage(final int messageResourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called when a connection test ends, releasing the driver the processor created for it.
     */
    @Override
    public void testFinished() {
        bleSetupConnectionProcessor.destroyCaliperDriver();
    }

    /**
     * The processor is told the activity is gone and then dropped; the null check covers the early
     * returns in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bleSetupConnectionProcessor != null) {
            bleSetupConnectionProcessor.onActivityDestroyed();
            bleSetupConnectionProcessor = null;
        }
    }


    /**
     * Keeps two lists: allDrawingWrapperList holds every template (sorted by name when the setting
     * asks for it), and visibleDrawingWrapperList is what the grid shows. Each filter rebuilds the
     * visible list from the full one, and adapter positions always index the visible list.
     */
    private class DrawingPreviewsAdapter extends RecyclerView.Adapter<DrawingPreviewsAdapter.DrawingPreviewViewHolder>
            implements ImageDownloadListener {

        private OnDrawingPreviewClickListener listener;
        private DrawingPreviewImagesManager imagesManager;
        /**
         * A separate copy, so changes to the caller's list do not alter the grid until
         * setAllDrawingWrapperList is called.
         */
        private List<DrawingWrapper> allDrawingWrapperList = new ArrayList<>();
        private List<DrawingWrapper> visibleDrawingWrapperList = new ArrayList<>();

        class DrawingPreviewViewHolder extends RecyclerView.ViewHolder
        {
            ImageView imageView;
            TextView textView;
            public DrawingPreviewViewHolder(View item)
            {
                super(item);
                imageView = (ImageView) item.findViewById(R.id.card_drawing_preview_image_view);
                textView = (TextView) item.findViewById(R.id.card_drawing_preview_name_text_view);
            }
        }

        /**
         * Copies the given list, sorts it when the setting says so, and starts with everything
         * visible; empty input leaves both lists empty. If the image manager cannot be created,
         * the error is recorded and cells show no preview image.
         */
        public DrawingPreviewsAdapter(Context context, List<DrawingWrapper> drawingWrapperList,
                                      OnDrawingPreviewClickListener listener) {

            if (!Is.empty(drawingWrapperList)) {
                allDrawingWrapperList = new ArrayList<>();
                allDrawingWrapperList.addAll(drawingWrapperList);

                if (settingsStorage.shouldOrderTemplatesByName()) {
                    Collections.sort(allDrawingWrapperList);
                }
                visibleDrawingWrapperList.addAll(allDrawingWrapperList);
            }
            this.listener = listener;
            try {
                imagesManager = new DrawingPreviewImagesManager(context, this);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(LOG_TAG, "Cannot initialize DrawingPreviewImagesManager.", e);
            }
        }

        /**
         * Null input is ignored and keeps the current data. Otherwise the list is copied and
         * sorted like in the constructor, and clearFilter makes the whole new list visible,
         * dropping any active search.
         */
        public void setAllDrawingWrapperList(List<DrawingWrapper> allDrawingWrapperList) {
            if (allDrawingWrapperList != null) {
                this.allDrawingWrapperList = new ArrayList<>();
                this.allDrawingWrapperList.addAll(allDrawingWrapperList);
                if(settingsStorage.shouldOrderTemplatesByName()) {
                    Collections.sort(this.allDrawingWrapperList);
                }
                clearFilter();
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public DrawingPreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_drawing_preview,
                    parent, false);

            final DrawingPreviewViewHolder viewHolder = new DrawingPreviewViewHolder(view);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    DrawingWrapper drawingWrapper = getItem(adapterPosition);
                    listener.onDrawingPreviewClick(drawingWrapper);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull DrawingPreviewViewHolder drawingPreviewViewHolder,
                                     int position) {
            // NO_POSITION is recorded to Crashlytics and the cell is left unbound.
            if (position == RecyclerView.NO_POSITION) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("onBindViewHolder position is NO_POSITION"));
                return;
            }

            DrawingWrapper drawingWrapper = getItem(position);
            drawingPreviewViewHolder.textView.setText(drawingWrapper.getDrawing().getName());

            Bitmap drawingPreviewImage = null;
            if (imagesManager != null) {
                // The position is passed as tag so the downloaded image can refresh its item
                String tag = String.valueOf(position);
                // May return null when the preview is not yet available; onImageDownloaded later
                // refreshes this position.
                drawingPreviewImage = imagesManager.getDrawingPreviewImage(
                        ImageSize.HALF_SCREEN_WIDTH,
                        drawingWrapper,
                        tag
                );
            }
            // A null bitmap clears the image left over from the recycled view's previous item.
            drawingPreviewViewHolder.imageView.setImageBitmap(drawingPreviewImage);
        }

        @Override
        public int getItemCount() {
            return visibleDrawingWrapperList.size();
        }

        /**
         * The tag is the position string set in onBindViewHolder, for example "7" becomes
         * notifyItemChanged(7). The call is posted to the main looper so the adapter is only
         * touched on the UI thread, whatever thread delivered the download.
         */
        @Override
        public void onImageDownloaded(IImage image, URL url, final String tag) {
            final int position = Integer.parseInt(tag);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            });
        }

        /**
         * Makes every template visible again and redraws the grid; onMenuItemActionCollapse,
         * onQueryTextChange and setAllDrawingWrapperList all use it.
         */
        public void clearFilter() {
            visibleDrawingWrapperList.clear();
            if (allDrawingWrapperList != null) {
                visibleDrawingWrapperList.addAll(allDrawingWrapperList);
            }
            notifyDataSetChanged();
        }

        /**
         * Case-insensitive substring match on the drawing name; for example, "flan" keeps a
         * drawing named "Side FLANGE".
         */
        public void filterOutByName(String newText) {
            visibleDrawingWrapperList.clear();
            for (DrawingWrapper drawingWrapper : allDrawingWrapperList) {
                String name = drawingWrapper.getDrawing().getName().toLowerCase();
                String findName = newText.toLowerCase();
                if (name.contains(findName)) {
                    visibleDrawingWrapperList.add(drawingWrapper);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Keeps drawings whose barcode equals the scanned one ignoring case, and skips drawings
         * without a barcode. Exactly one match opens that drawing at once through
         * onDrawingPreviewClick; zero or several matches only leave the filtered grid.
         */
        public void filterOutByBarcode(String barcode) {
            visibleDrawingWrapperList.clear();
            for (DrawingWrapper drawingWrapper : allDrawingWrapperList) {

                if (drawingWrapper.getDrawing().getBarcode() != null &&
                        drawingWrapper.getDrawing().getBarcode().equalsIgnoreCase(barcode)) {
                    visibleDrawingWrapperList.add(drawingWrapper);
                }
            }
            notifyDataSetChanged();
            if (visibleDrawingWrapperList.size() == 1) {
                onDrawingPreviewClick(visibleDrawingWrapperList.get(0));
            }
        }

        /**
         * Positions from the RecyclerView index the visible list, not the full list.
         */
        private DrawingWrapper getItem(int position) {
            return visibleDrawingWrapperList.get(position);
        }

    }
}
