/*
 * Parses a JSON error body into a code, a message, an id and an array of per-parameter errors,
 * keeping the request URL for toString. Malformed JSON is logged and the JSONException is passed
 * on to the caller.
 */
package com.raldetia.mcaliper.exception;

import android.util.Log;

import com.raldetia.mcaliper.util.Is;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaldeTiaError {
    private static final String LOG_TAG = RaldeTiaError.class.getSimpleName();
    private URL url;
    private ErrorCode errorCode;
    private String message;
    private String id;
    private ParameterError[] parameterErrors;

    public RaldeTiaError(URL url, String content) throws JSONException {
        this.url = url;

        try {
            JSONObject res = new JSONObject(content);
            this.message = res.optString("message");
            this.id = res.optString("id");

            // optInt returns 0 when "code" is absent, so such bodies map to ErrorCode.Unknown.
            errorCode = ErrorCode.getByCodeNumber(res.optInt("code"));

            JSONArray paramErrors = res.optJSONArray("parameterErrors");
            // parameterErrors stays null when Is.empty reports the array as missing or empty, so
            // getParameterErrors can return null and callers must check for it.
            if (!Is.empty(paramErrors)) {
                parameterErrors = new ParameterError[paramErrors.length()];
                for (int i = 0; i < paramErrors.length(); i++) {
                    // Entries keep the server's order, index for index, and each one is expected
                    // to be a JSON object.
                    JSONObject e = (JSONObject)paramErrors.get(i);
                    ParameterError parameterError = new ParameterError(e);
                    parameterErrors[i] = parameterError;
                }
            }

        } catch (JSONException ex) {
            // Logged and then rethrown so that RaldeTiaException can treat the body as plain text
            // instead.
            Log.i(LOG_TAG, "Cannot parse error: " + content);
            throw ex;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    public ParameterError[] getParameterErrors() {
        return parameterErrors;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a missing array and otherwise uses each
        // ParameterError's toString.
        return "RaldeTiaError{" +
                "url=" + url +
                ", errorCode=" + errorCode +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", parameterErrors=" + Arrays.toString(parameterErrors) +
                '}';
    }
}
