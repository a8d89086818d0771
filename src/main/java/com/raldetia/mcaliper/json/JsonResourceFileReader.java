package com.raldetia.mcaliper.json;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a raw JSON resource holding one object (the app's config) and gives its top-level values.
 * Missing keys give null, false or the default.
 */
public class JsonResourceFileReader implements ResourceFileReader {

    private JSONObject json = new JSONObject();

    /**
     * Reads the resource at once; a resource that cannot be read or parsed throws
     * IllegalStateException.
     */
    public JsonResourceFileReader(Context context, int rawResourceId) {
        try {
            read(context, rawResourceId);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the JSON resource " + rawResourceId, e);
        }
    }

    @Override
    public void read(Context context, int textFileResourceId) throws IOException, JSONException {
        try (InputStream in = context.getResources().openRawResource(textFileResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public String getString(String parameterKey) {
        return json.isNull(parameterKey) ? null : json.optString(parameterKey);
    }

    @Override
    public int getInt(String parameterKey) {
        return json.optInt(parameterKey);
    }

    @Override
    public int getInt(String parameterKey, int defaultValue) {
        return json.optInt(parameterKey, defaultValue);
    }

    @Override
    public long getLong(String parameterKey, long defaultValue) {
        return json.optLong(parameterKey, defaultValue);
    }

    /**
     * Never null: a missing key gives false.
     */
    @Override
    public Boolean getBoolean(String parameterKey) {
        return json.optBoolean(parameterKey);
    }

    /**
     * Throws JSONException when the key is missing or not an object.
     */
    public JSONObject getJSONObject(String parameterKey) throws JSONException {
        return json.getJSONObject(parameterKey);
    }
}
