/*
 * Picks the preferences name from the user id: null gives the base name alone, and any other id
 * gives the base name with the id's digits appended.
 */
package com.raldetia.mcaliper.settings;

import android.content.Context;

import com.raldetia.mcaliper.storage.preferences.SharedPreferencesHelper;
import com.raldetia.mcaliper.storage.preferences.SharedPreferencesHelperImpl;

class SharedPreferencesHelperFactoryImpl implements SharedPreferencesHelperFactory {
    @Override
    public SharedPreferencesHelper getSharedPreferencesHelper(Context context, Long userId) {
        // An id of 0 still gives its own separate store, named the base name plus "0".
        if (userId != null) {
            return new SharedPreferencesHelperImpl(context, "LoyaxClientApplication" + userId);
        } else {
            return new SharedPreferencesHelperImpl(context, "LoyaxClientApplication");
        }
    }
}
