/*
 * Handles failed HTTP tasks by logging the error, optionally showing a message through a view, and
 * then running an optional callback. A 401 response takes its own path. With a retry operation
 * set, it starts an automatic sign-in and returns, skipping both messages and callback. Without
 * one, it signs the user out and returns. If the automatic sign-in throws, handling falls through
 * to the normal message and callback steps. The retry operation and the parameter-error listener
 * are set through chaining setters, and the view and callback may be left null.
 */
package com.raldetia.mcaliper.http;

import android.util.Log;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.exception.ParameterError;
import com.raldetia.mcaliper.view.ShowMessageView;

import java.net.HttpURLConnection;
import java.text.MessageFormat;

public class GenericFailListener implements HttpAsyncTaskFailListener {
    /**
     * Null means no message is shown for any failure.
     */
    private ShowMessageView view;
    private String logTag;
    protected Runnable callback;
    private RetryOperation retryOperation;
    private ParameterErrorListener parameterErrorListener;

    public GenericFailListener(String logTag) {
        this.logTag = logTag;
    }

    public GenericFailListener(String logTag, ShowMessageView view) {
        this(logTag);
        this.view = view;
    }

    public GenericFailListener(String logTag, Runnable callback) {
        this(logTag);
        this.callback = callback;
    }

    public GenericFailListener(String logTag, ShowMessageView view, Runnable callback) {
        this(logTag, view);
        this.callback = callback;
    }

    /**
     * Returns this so it can be chained onto a constructor call; it must be set before a failure
     * arrives to take effect.
     */
    public GenericFailListener setRetryOperation(RetryOperation retryOperation) {
        this.retryOperation = retryOperation;
        return this;
    }

    public GenericFailListener setParameterErrorListener(ParameterErrorListener parameterErrorListener) {
        this.parameterErrorListener = parameterErrorListener;
        return this;
    }

    @Override
    public void onRaldeTiaException(RaldeTiaException e) {
        if (e.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.e(logTag, "Unauthorized!");
            if (retryOperation == null) {
                Log.e(logTag, "Unauthorized - retryOperation is null.");
                MCaliperApplication.signOutAndShowLogin();
                return;
            } else {
                try {
                    // On success this returns before any message or callback, handing the retry
                    // operation to the sign-in call.
                    MCaliperApplication.signInAutomatically(retryOperation);
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            e.printStackTrace();
            Log.e(logTag, e.getHttpCode() + " : " + e.getMessage());
        }
        if (view != null) {
            if (e.getParameterErrors() != null && e.getParameterErrors().length > 0) {
                for (ParameterError err : e.getParameterErrors()) {
                    // Each parameter error is handled on its own, so several messages can appear;
                    // a listener returning true marks that error handled and suppresses its
                    // default message.
                    if (parameterErrorListener == null || !parameterErrorListener.onParameterError(err, e.getParamErrorMessageResId(err))) {
                        int errResId = err.getErrorCode().getLocalized();
                        // A zero resource ID means the code has no localized text, so a generic
                        // server error is shown instead.
                        if (errResId != 0) {
                            String msg = view.getString(errResId);
                            // MessageFormat fills placeholders such as {0} with the parameter
                            // name, e.g. a text "{0} is invalid" with parameter "email" gives
                            // "email is invalid".
                            view.showMessage(MessageFormat.format(msg, err.getParameter()));
                        } else {
                            view.showMessage(R.string.err_unknown_server);
                        }
                    }
                }
            } else {
                int errResId = e.getRaldeTiaCode().getLocalized();
                if (errResId != 0) {
                    view.showMessage(errResId);
                } else {
                    view.showMessage(R.string.err_unknown_server);
                }
            }
        }
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void onUnknownException(Throwable t) {
        // Concatenating with an empty string turns a null message into the text "null".
        Log.e(logTag, "" + t.getMessage());
        t.printStackTrace();
        if (view != null) {
            view.showMessage(R.string.err_unknown_server);
        }
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void onNoConnection(boolean isServerMaintenance) {
        Log.e(logTag, "No data connection enabled.");
        if (view != null) {
            view.showMessage(R.string.err_no_connectivity_to_server);
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Return true when the error has been handled, which stops the default message for it.
     */
    public interface ParameterErrorListener {
        boolean onParameterError(ParameterError parameterError, int resourceId);
    }
}
