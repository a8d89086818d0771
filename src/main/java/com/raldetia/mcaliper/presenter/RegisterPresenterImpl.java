/*
 * Registers a new team from the sign-up form. doRegister checks that email and name are present,
 * then calls the API with newly built success and failure listeners while a saving indicator is
 * shown. On success, the application's sign-in handling starts with this presenter as the
 * LoadingAfterLogin callback. The view hears of the registration only when that loading completes.
 * Failures go through a GenericFailListener that also hides the saving indicator.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.RegisterView;

public class RegisterPresenterImpl implements RegisterPresenter, LoadingAfterLogin {
    // region ==================== Static Fields =================================================

    private static final String LOG_TAG = RegisterPresenterImpl.class.getSimpleName();

    // endregion

    // region ==================== Fields ========================================================

    private RegisterView view;
    private RaldeTiaApiCommunicator apiCommunicator;
    private HttpAsyncTaskSuccessListener registerSuccessfulListener;
    private HttpAsyncTaskFailListener registerFailListener;
    protected SettingsStorage settingsStorage;
    private Context context;

    // endregion

    // region ==================== Constructor ===================================================

    public RegisterPresenterImpl(RegisterView view, Context context) {
        this.context = context;
        this.view = view;
        apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(context);
        settingsStorage = MCaliperApplication.getSettingsStorage(context, null);
    }

    // endregion

    // region ==================== Public Methods ================================================

    @Override
    public void doRegister(final String email, final String name, String company, String extra) {
        // The checks run in order, so when both email and name are empty only the email message
        // appears and no request is sent.
        if (Is.empty(email))
            view.showMessage(R.string.email_is_mandatory);
        else if (Is.empty(name))
            view.showMessage(R.string.name_is_mandatory);
        else {
            // The listeners are rebuilt on every call so that the callback captures this attempt's
            // email, which is passed to sign-in with the returned user.
            registerSuccessfulListener = new HttpAsyncTaskSuccessListener<RaldeTiaUserWrapper>() {
                @Override
                public void onSuccess(RaldeTiaUserWrapper userWrapper) {
                    MCaliperApplication.onSignedIn(context, userWrapper, email, null, RegisterPresenterImpl.this);
                }
            };

            registerFailListener = new GenericFailListener(LOG_TAG, view, new Runnable() {
                @Override
                public void run() {
                    view.showSavingIndicator(false);
                }
            });

            // The indicator is switched on before the request, and the fail listener's runnable
            // switches it off again.
            view.showSavingIndicator(true);
            try {
                apiCommunicator.registerNewTeam(registerSuccessfulListener, registerFailListener, null, email, name,  company, extra);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called back by the sign-in flow that the success listener starts, so the view is told of
     * success only after that loading finishes, not as soon as the server responds.
     */
    @Override
    public void onInitialLoadingCompleted() {
        view.onRegisterSuccess();
    }

    @Override
    public void onInitialLoadingFailed() {

    }

    // endregion
}
