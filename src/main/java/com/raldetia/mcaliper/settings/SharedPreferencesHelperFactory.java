/*
 * Chooses which shared-preferences store a settings object reads from, keyed by an optional user
 * id.
 */
package com.raldetia.mcaliper.settings;

import android.content.Context;

import com.raldetia.mcaliper.storage.preferences.SharedPreferencesHelper;

interface SharedPreferencesHelperFactory {

    // region ==================== Methods =======================================================
    SharedPreferencesHelper getSharedPreferencesHelper(Context context, Long userId);
    // endregion

}
