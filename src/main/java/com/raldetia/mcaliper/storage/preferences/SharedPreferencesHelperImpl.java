/*
 * Keeps typed settings in a private SharedPreferences file, except String tags marked as separate
 * files, which become UTF-8 files named storage name, dot, key inside the app-private UserSettings
 * directory. get and put both branch on the tag's type class. A Double travels as raw long bits,
 * and null or missing values map to fixed sentinels: false, -1 or an empty string. I/O failures on
 * the file path are sent to Crashlytics and logged instead of thrown, so callers see null or a
 * write that did not happen.
 */
package com.raldetia.mcaliper.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SharedPreferencesHelperImpl implements SharedPreferencesHelper {
    private static final String LOG_TAG = "SharedPreferencesHelperImpl";

    private SharedPreferences settings;
    private File baseFolder;
    private File cacheDir;
    private String preferencesStorageName;

    /**
     * The storage name is both the SharedPreferences file name and the prefix of every separate
     * file, so two helpers with different names never share files.
     */
    public SharedPreferencesHelperImpl(Context context, String preferencesStorageName) {
        this.settings = context.getSharedPreferences(preferencesStorageName, Context.MODE_PRIVATE);
        this.preferencesStorageName = preferencesStorageName;
        this.baseFolder = context.getDir("UserSettings", Context.MODE_PRIVATE);
        this.cacheDir = context.getCacheDir();
    }

    @Override
    public Object get(SharedPreferencesTag tag) {
        // Stays null when a String value is empty or absent, or when reading the separate file
        // throws.
        Object result = null;

        try {
            Class typeClass = tag.getTypeClass();

            // A missing key gives false or -1. SharedPreferences getters throw ClassCastException
            // when the stored entry has another type, and the IOException handler below does not
            // catch that.
            if (typeClass.equals(Boolean.class)) {
                result = typeClass.cast(settings.getBoolean(tag.getName(), false));

            } else if (typeClass.equals(Float.class)) {
                result = typeClass.cast(settings.getFloat(tag.getName(), -1));

            } else if (typeClass.equals(Integer.class)) {
                result = typeClass.cast(settings.getInt(tag.getName(), -1));

            } else if (typeClass.equals(Long.class)) {
                result = typeClass.cast(settings.getLong(tag.getName(), -1));

            } else if (typeClass.equals(Double.class)) {
                // put stores a Double as raw bits. A missing key decodes the bit pattern of the
                // long -1, the same value put writes for a null Double.
                result = typeClass.cast(Double.longBitsToDouble(settings.getLong(tag.getName(), -1)));

            } else {
                String value = null;

                if(!tag.isSeparateFile())
                    value = settings.getString(tag.getName(), "");
                else
                    value = getFromFile(tag.getName(), "");

                // An empty string is reported as null, whether it was stored, written for a null
                // value, or returned as the default for a missing key or file.
                if(!value.equals(""))
                    result = typeClass.cast(value);

            }
        }
        catch(IOException ioe) {
            FirebaseCrashlytics.getInstance().recordException(ioe);
            Log.e(LOG_TAG, "Cannot read " + tag.getName() + " from a separate file.", ioe);
        }

        return result;
    }

    private String getFromFile(String name, String defaultValue) throws IOException {
        // With no file, this falls back to a SharedPreferences string under the same key. put
        // removes that entry whenever it writes a separate-file tag, so the fallback only finds
        // entries no such put has removed.
        File f=new File(baseFolder, preferencesStorageName + "." + name);
        if(!f.exists()) {
            if(settings.contains(name))
                return settings.getString(name, defaultValue);
            return defaultValue;
        }

        FileInputStream fins = new FileInputStream(f);

        try {
            byte[] data=new byte[fins.available()];
            fins.read(data);
            return (new String(data, "UTF-8"));
        }
        finally {
            fins.close();
        }
    }

    private void putToFile(String filename, String content) throws IOException {
        File f=new File(baseFolder, preferencesStorageName + "." + filename);
        FileOutputStream fouts=new FileOutputStream(f, false);

        try {
            fouts.write(content.getBytes("UTF-8"));
        }
        finally {
            fouts.close();
        }
    }

    /**
     * Copies the stream into a truncated file in 8 KB chunks; the stream is left open for the
     * caller to close.
     */
    private void putToFile(String filename, InputStream stream) throws IOException {
        File f=new File(baseFolder, preferencesStorageName + "." + filename);

        byte[] buffer = new byte[8192];
        FileOutputStream fouts = null;
        try {
            fouts = new FileOutputStream(f, false);
            int bytesRead = 0;
            while((bytesRead = stream.read(buffer)) > 0){
                fouts.write(buffer, 0, bytesRead);
            }
        }
        finally {
            if(fouts != null)
                fouts.close();
        }
    }

    /**
     * Buffers everything up to end-of-stream and decodes it as UTF-8; the stream is not closed
     * here.
     */
    private String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while((bytesRead = stream.read(buffer)) != -1)
            bouts.write(buffer, 0, bytesRead);
        return new String(bouts.toByteArray(), "UTF-8");
    }

    @Override
    public boolean getBoolean(SharedPreferencesTag tag, boolean returnValueOnIncorrectType) {
        // Reads the key directly, whatever the tag's type class is; the second argument is only
        // the default returned for a missing key.
        return settings.getBoolean(tag.getName(), returnValueOnIncorrectType);
    }

    @Override
    public void put(SharedPreferencesTag tag, Object value) {
        SharedPreferences.Editor editor = settings.edit();

        // The editor above already exists, but nothing has been written when this throws.
        if (tag == null)
            throw new NullPointerException("Shared preferences tag cannot be null.");

        // A leftover string entry would be returned by getFromFile whenever the file is missing.
        // The removal is committed at once because the separate-file branch below never commits.
        if(tag.isSeparateFile() && settings.contains(tag.getName())) {
            Log.d(LOG_TAG, "Deleting " + tag.getName());
            editor.remove(tag.getName());
            editor.commit();
        }

        try {
            Class typeClass = tag.getTypeClass();
            String key = tag.getName();

            // These are the sentinels get reads back as unset: false, -1, the raw bits of -1 for
            // Double, and an empty string or empty file for String.
            if (value == null) {
                if (typeClass.equals(Boolean.class)) {
                    editor.putBoolean(key, false);

                } else if (typeClass.equals(Float.class)) {
                    editor.putFloat(key, -1);

                } else if (typeClass.equals(Integer.class)) {
                    editor.putInt(key, -1);

                } else if (typeClass.equals(Long.class)) {
                    editor.putLong(key, -1);

                } else if (typeClass.equals(Double.class)) {
                    editor.putLong(key, -1);

                } else if (typeClass.equals(String.class)) {
                    if(!tag.isSeparateFile())
                        editor.putString(key, "");
                    else
                        putToFile(key, "");
                }

                if(!tag.isSeparateFile())
                    editor.commit();
                return;
            }

            // The class must match exactly, so an Integer for a Long tag is rejected; String tags
            // also accept an InputStream. This exception is not caught below and reaches the
            // caller.
            if (!(value.getClass().equals(typeClass)) && !(typeClass.equals(String.class) && value instanceof InputStream))
                throw new IllegalArgumentException("Illegal value type class.");

            if (typeClass.equals(Boolean.class)) {
                editor.putBoolean(key, (Boolean)value);

            } else if (typeClass.equals(Float.class)) {
                editor.putFloat(key, (Float)value);

            } else if (typeClass.equals(Integer.class)) {
                editor.putInt(key, (Integer)value);

            } else if (typeClass.equals(Long.class)) {
                editor.putLong(key, (Long)value);

            } else if (typeClass.equals(Double.class)) {
                // Raw IEEE bits let get restore the exact value with longBitsToDouble.
                editor.putLong(key, Double.doubleToRawLongBits((Double)value));

            } else if (typeClass.equals(String.class)) {
                if(!tag.isSeparateFile())
                    editor.putString(key, value instanceof InputStream ? readStream((InputStream)value) : String.valueOf(value));
                else {
                    if(value instanceof InputStream)
                        putToFile(key, (InputStream)value);
                    else
                        putToFile(key, String.valueOf(value));
                }

            } else {
                throw new IllegalArgumentException("Value should be one of the supported types.");
            }

            // Separate-file strings need no commit, because the file write has already happened.
            if(!tag.isSeparateFile())
                editor.commit();
        }
        catch(IOException ioe) {
            FirebaseCrashlytics.getInstance().recordException(ioe);
            Log.e(LOG_TAG, "Cannot write " + tag.getName() + " to a separate file.", ioe);
        }
    }

    @Override
    public File getCacheDir() {
        return this.cacheDir;
    }
}
