/*
 * Sends a password-reset request for the entered email and shows the outcome on the view.
 * onResetButtonClicked shows a loading indicator, disables the button and clears errors before
 * calling the API. The success callback shows a toast and closes the view, and the failure
 * listener hides the indicator and re-enables the button. Username parameter errors from the
 * server appear as a field error, and other server errors go to the generic handling.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.text.Editable;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.exception.ErrorCode;
import com.raldetia.mcaliper.exception.ParameterError;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.view.ResetPasswordView;

public class ResetPasswordPresenterImpl implements ResetPasswordPresenter {
    // region ==================== Fields ========================================================

    private final ResetPasswordView view;
    private HttpAsyncTaskFailListener failListener;
    private final RaldeTiaApiCommunicator apiCommunicator;
    private static final String LOG_TAG = ResetPasswordPresenterImpl.class.getSimpleName();
    // endregion

    // region ==================== Constructors ==================================================
    public ResetPasswordPresenterImpl(ResetPasswordView view, Context context) {
        this.view = view;
        apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(context);
        // allFailCasesExecutable is set by a field initializer, and Java runs field initializers
        // before the constructor body, so it is already set when it is passed here.
        failListener = new GenericFailListener(LOG_TAG, view, allFailCasesExecutable) {
            @Override
            public void onRaldeTiaException(RaldeTiaException raldeTiaException) {
                view.hideIndeterminateLoadingIndicator();
                view.enableResetButton();

                // Only a "username" error with code NotValidUsername or EmptyNotAllowed becomes a
                // field error; a missing parameter error or any other code goes to the generic
                // handler.
                ParameterError error = raldeTiaException.getParameterError("username");
                if (error != null && (error.getErrorCode() == ErrorCode.NotValidUsername
                        || error.getErrorCode() == ErrorCode.EmptyNotAllowed)) {
                    view.setEmailError(R.string.err_invalid_username);
                } else {
                    super.onRaldeTiaException(raldeTiaException);
                }
            }
        };
    }
    // endregion

    // region ==================== Public Methods ================================================

    @Override
    public void onResetButtonClicked(Editable emailEditText) {
        // A null Editable is reported like an invalid username and no request is made, while an
        // empty one is still sent as an empty string.
        if (emailEditText == null) {
            view.setEmailError(R.string.err_invalid_username);
            return;
        }

        view.showIndeterminateLoadingIndicator();
        view.disableResetButton();
        view.clearErrors();
        // If the call throws synchronously, neither listener will run, so the indicator and button
        // are restored here.
        try {
            apiCommunicator.resetPassword(successListener, failListener, null, emailEditText.toString());
        } catch (Exception e) {
            e.printStackTrace();
            view.hideIndeterminateLoadingIndicator();
            view.enableResetButton();
        }
    }
    // endregion

    // region ==================== Callbacks ====================================================
    private HttpAsyncTaskSuccessListener successListener = new HttpAsyncTaskSuccessListener<Void>() {
        @Override
        public void onSuccess(Void result) {
            view.showSuccessToast();
            view.finish();
        }
    };

    private Runnable allFailCasesExecutable = new Runnable() {
        @Override
        public void run() {
            view.hideIndeterminateLoadingIndicator();
            view.enableResetButton();
        }
    };
    // endregion
}
