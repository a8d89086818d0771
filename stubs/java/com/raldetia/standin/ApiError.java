package com.raldetia.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the server stand-in (StandInServer), standing in for the app's server's error answers:
 * an HTTP status with the JSON body the app's RaldeTiaError reads
 * ({"message", "id", "code", "parameterErrors":[{"parameter", "message", "code"}]}).
 * The codes are the numbers of the app's exception.ErrorCode.
 */
class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    static final int UNKNOWN = 0;
    static final int EMPTY_NOT_ALLOWED = 1;
    static final int NO_USER_PERMISSIONS = 2;
    static final int UNAUTHORIZED = 3;
    static final int INTERNAL_SERVER_ERROR = 4;
    static final int FORBIDDEN = 5;
    static final int NOT_VALID_VALUE = 6;
    static final int PARAM_EXCEPTION = 8;
    static final int NOT_VALID_USERNAME_OR_PASSWORD = 9;
    static final int USER_IS_BLOCKED = 10;
    static final int NOT_VALID_EMAIL = 12;
    static final int NO_RESULT_FOUND = 19;
    static final int NOT_VALID_USERNAME = 29;
    static final int NOT_UNIQUE_USER_EMAIL = 34;
    static final int NOT_UNIQUE_USER_USERNAME = 35;
    static final int FREE_BUSINESS_CANNOT_HAVE_TOOLS = 46;
    static final int STEP_ID_NOT_FOUND = 48;
    static final int MAXIMUM_NUMBER_OF_TOOLS_REACHED = 49;
    static final int EMPTY_MEASUREMENT = 51;
    static final int NO_SUCH_CUSTOM_FIELD = 54;
    static final int MOBILE_VERSION_NEEDS_UPGRADE = 55;

    private static final AtomicInteger lastId = new AtomicInteger();

    final int status;
    final JSONObject body = new JSONObject();
    private final JSONArray parameterErrors = new JSONArray();

    ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        try {
            body.put("message", message);
            body.put("id", "E" + lastId.incrementAndGet());
            body.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds one entry to "parameterErrors"; returns this error for chaining. */
    ApiError param(String parameter, int code, String message) {
        try {
            parameterErrors.put(new JSONObject().put("parameter", parameter).put("message", message).put("code", code));
            body.put("parameterErrors", parameterErrors);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** True once a parameter error was added. */
    boolean hasParams() {
        return parameterErrors.length() > 0;
    }
}
