/*
 * An empty body, or one that is not JSON, leaves error null. In that case the accessors fall back
 * to defaults: the Unknown code, a null parameter list, a 0 resource id and a null lookup.
 * getMessage builds its text from the parsed error in a fixed order of preference.
 */
package com.raldetia.mcaliper.exception;

import android.util.Log;

import com.raldetia.mcaliper.util.Is;

import java.net.URL;

import org.json.JSONException;

/**
 * Carries the HTTP status, the URL and, when the body parses as JSON, the structured RaldeTiaError.
 */
public class RaldeTiaException extends java.lang.Exception {
    private static final String LOG_TAG = RaldeTiaException.class.getSimpleName();
    private URL url;
    private int httpStatus;
    private RaldeTiaError error;

    public RaldeTiaException(String response, int httpStatus, URL url) {
        this.url = url;
        this.httpStatus = httpStatus;

        // Returning here keeps error null, which getMessage and the accessors treat as having no
        // structured error.
        if (Is.empty(response))
            return; // there is no error body

        try {
            error = new RaldeTiaError(url, response);
        } catch (JSONException exception) {
            Log.e(LOG_TAG, "RaldeTiaException with plain text body: " + response);
            exception.printStackTrace();
        }
    }

    @Override
    public String getMessage() {
        // No message is passed to the superclass constructor, so this returns null when there is
        // no parsed error.
        if (error == null)
            return super.getMessage();

        // Order of preference: with no message and no parameter errors, the result is "Error: "
        // plus the constant name, e.g. "Error: NotValidEmail". With no message but parameter
        // errors, it is the first parameter's message. Otherwise it is the message, with ", Error
        // ID: " and the id appended when an id is present.
        if (Is.empty(error.getMessage())
                && Is.empty(error.getParameterErrors())) {
            return "Error: " + error.getErrorCode();
        }

        if (Is.empty(error.getMessage())
                && ! Is.empty(error.getParameterErrors())) {
            return error.getParameterErrors()[0].getMessage();
        }

        if (Is.empty(error.getId()))
            return error.getMessage();

        return error.getMessage() + ", Error ID: " + error.getId();
    }

    public int getHttpCode() {
        return this.httpStatus;
    }

    public ParameterError[] getParameterErrors() {
        if (error != null) {
            return error.getParameterErrors();
        }
        return null;
    }

    public ErrorCode getRaldeTiaCode() {
        return error == null ? ErrorCode.Unknown : error.getErrorCode();
    }

    public int getParamErrorMessageResId(ParameterError parameterError) {
        if (error == null || error.getParameterErrors() == null)
            return 0;

        for (ParameterError err : error.getParameterErrors()) {
            // Matches by parameter name only, and the first entry with the same name wins. Its
            // code is then turned into a string resource id, which is 0 when that code has none.
            if (err.getParameter().equals(parameterError.getParameter())) {
                return err.getErrorCode().getLocalized(err.getParameterType());
            }
        }

        return 0;
    }

    @Override
    public String toString() {
        return "RaldeTiaException{" +
                "url=" + url +
                ", httpStatus=" + httpStatus +
                ", error=" + error +
                '}';
    }

    public ParameterError getParameterError(String paramName) {
        if (error == null || Is.empty(error.getParameterErrors()))
            return null;

        for (ParameterError param : error.getParameterErrors()) {
            // Calling equals on paramName means paramName must not be null.
            if (paramName.equals(param.getParameter()))
                return param;
        }

        return null;
    }
}
