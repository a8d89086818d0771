/*
 * Holds one entry of a server error's parameter list: the code, message and parameter name read
 * from a JSON object. getParameterType resolves that name against the nested ParameterType enum.
 */
package com.raldetia.mcaliper.exception;

import org.json.JSONObject;

public class ParameterError {
    private ErrorCode errorCode;
    private String message;
    private String parameterName;

    public ParameterError(JSONObject json) {
        // optString yields an empty string rather than null when a key is missing, so absent
        // fields read as "".
        this.message = json.optString("message");
        this.parameterName = json.optString("parameter");

        // A missing or non-numeric code falls back to 0, which maps to ErrorCode.Unknown.
        this.errorCode = ErrorCode.getByCodeNumber(json.optInt("code", 0));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getParameter() {
        return parameterName;
    }

    public ParameterType getParameterType() {
        ParameterType parameterType = null;
        if (parameterName != null) parameterType = ParameterType.getByName(parameterName);
        // With UNKNOWN as the only constant, every name resolves to UNKNOWN. "" matches it
        // directly, and any other name gets null from getByName and falls back here.
        if (parameterType == null) parameterType = ParameterType.UNKNOWN;
        return parameterType;
    }

    public enum ParameterType {
        UNKNOWN("");

        private String name;

        public static ParameterType getByName(String name) {
            for (ParameterType e : ParameterType.values()) {
                if (e.getName().equals(name)) {
                    return e;
                }
            }

            return null;
        }

        ParameterType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
