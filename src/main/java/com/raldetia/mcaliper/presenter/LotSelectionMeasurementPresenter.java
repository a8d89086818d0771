/*
 * Loads a drawing's lot numbers from the server and decides whether the user resumes a lot already
 * in progress or chooses one. The constructor resolves the drawing wrapper from the id in the
 * extras and throws when it is missing. loadLotNumbers sends the request with the stored access
 * token. On success it merges the lots' custom fields into the application. It then either stores
 * the user's unfinished lot on the wrapper and reports it to the activity, or gives the activity
 * the whole list. The activity is held weakly, and each callback checks that it still exists.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.LotNumber;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.LotSelectionMeasurementActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Iterator;

public class LotSelectionMeasurementPresenter {
    private static final String LOG_TAG = LotSelectionMeasurementPresenter.class.getSimpleName();
    /**
     * A raw weak reference, cast back to the activity at each use; when it has been cleared, the
     * success callback does nothing.
     */
    private WeakReference activity;
    private DrawingWrapper drawingWrapper;
    private SettingsStorage settingsStorage;
    private RaldeTiaApiCommunicator apiCommunicator;
    private GenericFailListener downloadFailListener;
    private HttpAsyncTaskSuccessListener successListener;

    /**
     * The API communicator and settings storage are built before the extras are checked, because
     * the lookup below needs the settings storage.
     */
    public LotSelectionMeasurementPresenter(LotSelectionMeasurementActivity activity, Bundle savedInstanceState, Bundle extras) throws Exception {
        this.activity = new WeakReference(activity);

        apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(activity.getApplicationContext());
        settingsStorage = new SettingsStorageFactory(activity.getApplicationContext()).getSettingsStorage();

        if (extras == null || !extras.containsKey("EXTRA_TAG_DRAWING_ID")) {
            throw new Exception("No drawing passed.");
        }

        drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, extras.getLong("EXTRA_TAG_DRAWING_ID"));

        if (drawingWrapper == null) {
            throw new Exception("No drawing found.");
        }
    }

    /**
     * When the activity is gone, no new fail listener is built, and the request goes out with the
     * previous one, or with null on a first call.
     */
    public void loadLotNumbers() throws MalformedURLException, ProtocolException {
        if (this.activity.get() != null) {

            final LotSelectionMeasurementActivity activity = (LotSelectionMeasurementActivity) this.activity.get();

            downloadFailListener = new GenericFailListener(LOG_TAG, activity, new Runnable() {
                @Override
                public void run() {
                }
            });

            // A retry runs the whole load again; its exceptions are logged and sent to Crashlytics
            // instead of being thrown.
            downloadFailListener.setRetryOperation(new RetryOperation() {
                @Override
                public void retry() {
                    try {
                        loadLotNumbers();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error retrying to load lot numbers.", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public Context getContext() {
                    return activity;
                }
            });
        }
        successListener = new HttpAsyncTaskSuccessListener<ArrayList<LotNumber>>() {
            @Override
            public void onSuccess(ArrayList<LotNumber> lotNumbers) {
                if (LotSelectionMeasurementPresenter.this.activity.get() != null) {
                    LotSelectionMeasurementActivity activity = (LotSelectionMeasurementActivity) LotSelectionMeasurementPresenter.this.activity.get();

                    LotNumber currentLot = findCurrentLot(lotNumbers, settingsStorage.getUserId());

                    // Custom fields are merged whether or not a current lot is found, before the
                    // activity is told anything.
                    MCaliperApplication.mergeCustomFields(lotNumbers);

                    // An unfinished lot of this user skips the selection list and is resumed
                    // directly.
                    if (currentLot != null) {
                        drawingWrapper.setCurrentLotNumber(currentLot);
                        activity.lotSelected(currentLot);
                    } else {
                        activity.init(lotNumbers);
                    }
                }
            }
        };
        // Requests the lots for this drawing id with the stored access token; the third argument
        // is null.
        apiCommunicator.getLotNumbers(successListener, downloadFailListener, null, drawingWrapper.getDrawing().getId(), settingsStorage.getAccessToken());
    }

    /**
     * Returns the first lot that this user has started but not finished, or null for an empty list
     * or no match. With sample size 5, a lot with 2 measured by the same user is chosen; lots with
     * 0 or 5 measured are skipped.
     */
    private LotNumber findCurrentLot(ArrayList<LotNumber> lotNumbers, long userId) {
        Iterator<LotNumber> iterator = lotNumbers.iterator();
        LotNumber currentLot = null;
        while (iterator.hasNext()) {
            LotNumber lotNumber = iterator.next();
            if (lotNumber.getNumMeasured() < lotNumber.getSampleSize() && lotNumber.getNumMeasured()>0 && lotNumber.getUserId()==userId) {
                currentLot = lotNumber;
                break;
            }
        }
        return currentLot;
    }

    public DrawingWrapper getDrawingWrapper() {
        return drawingWrapper;
    }
}
