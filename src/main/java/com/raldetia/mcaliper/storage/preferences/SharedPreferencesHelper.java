/*
 * Contract for reading and writing typed settings identified by a SharedPreferencesTag, plus
 * access to a cache directory.
 */
package com.raldetia.mcaliper.storage.preferences;

import java.io.File;

public interface SharedPreferencesHelper {
    Object get(SharedPreferencesTag tag);
    boolean getBoolean(SharedPreferencesTag tag, boolean returnValueOnIncorrectType);
    void put(SharedPreferencesTag tag, Object value);
    File getCacheDir();
}
