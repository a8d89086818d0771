/*
 * Drives the tool wizard's two server calls. readSupportedManufacturers hides the reload button,
 * shows a loading indicator and requests the manufacturer list. The listeners built in the
 * constructor then hide the indicator and either pass the list to the view or report a loading
 * error. saveTool sends a tool to the server, copies the returned id onto the caller's tool,
 * adjusts its connectivity, and merges it into the application's selected tools before telling the
 * view the save finished.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.ToolWizardView;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class ToolWizardPresenterImpl implements ToolWizardPresenter {
    // region ==================== Static Fields =================================================

    private static final String LOG_TAG = ToolWizardPresenterImpl.class.getName();

    // endregion

    // region ==================== Fields ========================================================

    private ToolWizardView view;
    private RaldeTiaApiCommunicator apiCommunicator;
    private HttpAsyncTaskSuccessListener supportedManufacturersSuccessListener;
    private HttpAsyncTaskSuccessListener createToolSuccessListener;
    private GenericFailListener failListener;
    private GenericFailListener createToolFailListener;

    // endregion

    // region ==================== Constructors ==================================================

    public ToolWizardPresenterImpl(Context context, final ToolWizardView view) {
        this.view = view;
        this.apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(context);

        // Built once and shared by every manufacturer request; it hides the indicator and lets the
        // view show that loading the manufacturers failed.
        final Runnable failRunnable = new Runnable() {
            @Override
            public void run() {
                view.hideLoadingIndicator();
                view.errorLoadingManufacturers();
            }
        };

        failListener = new GenericFailListener(LOG_TAG, view, failRunnable);

        this.supportedManufacturersSuccessListener = new HttpAsyncTaskSuccessListener<ArrayList>() {
            @Override
            public void onSuccess(ArrayList result) {
                view.hideLoadingIndicator();
                view.onLoadedManufacturers(result);
            }
        };
    }

    // endregion

    // region ==================== ToolWizardPresenter Methods ===================================

    @Override
    public void readSupportedManufacturers() throws MalformedURLException, ProtocolException {
        view.hideReloadButton();
        view.showLoadingIndicator();
        apiCommunicator.getSupportedManufactureres(supportedManufacturersSuccessListener, failListener, null);
    }

    @Override
    public void saveTool(final long manufacturerId, final long otherId, Map parameters, String connectivityLabel, final Tool tool, String raritiy) {
        // A null tool sends nothing and reports the save as finished at once, so the wizard moves
        // on without a server call.
        if(tool!=null){
            final Runnable failRunnable = new Runnable() {
                @Override
                public void run() {
                    view.hideLoadingIndicator();
                    view.flushTempToolFailed();
                }
            };

            // New listeners are built on each save because the success callback captures this
            // call's tool and manufacturer id.
            createToolFailListener = new GenericFailListener(LOG_TAG, view, failRunnable);

            createToolSuccessListener = new HttpAsyncTaskSuccessListener<Tool>() {
                @Override
                public void onSuccess(Tool createdTool) {
                    try {
                        // The server's id is written onto the caller's own Tool object rather than
                        // the returned one, so the caller's reference carries the id when it is
                        // merged.
                        tool.setId(createdTool.getId());
                        // a bluetooth tool of a custom manufacturer falls back to manual connectivity
                        if (manufacturerId <= 0 && tool.getConnectivity() == Connectivity.bluetooth) {
                            tool.setConnectivity(Connectivity.manual);
                        }
                        MCaliperApplication.mergeIntoSelectedTools(tool);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    view.flushTempToolFinished();
                }
            };

            try {
                view.showLoadingIndicator();
                apiCommunicator.createToolFromManufacturer(createToolSuccessListener, createToolFailListener, manufacturerId, otherId,
                        parameters, connectivityLabel, tool, raritiy);
            } catch (Exception e) {
                // A synchronous exception means no listener will fire, so the fail runnable is run
                // directly to hide the indicator and report the failed save.
                e.printStackTrace();
                failRunnable.run();
            }
        }else{
            view.flushTempToolFinished();
        }
    }

    // endregion
}
