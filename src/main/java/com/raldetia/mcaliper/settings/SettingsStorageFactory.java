/*
 * Builds a SettingsStorageImpl from a shared-preferences helper and a config helper that reads the
 * packaged config resource. The two constructors differ only in the preferences store: without a
 * user id a shared store is used, and with one a per-user store. Each getSettingsStorage call
 * returns a new storage over the same two helpers.
 */
package com.raldetia.mcaliper.settings;

import android.content.Context;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.storage.preferences.SharedPreferencesHelper;

public class SettingsStorageFactory {

    private SharedPreferencesHelper sharedPreferencesHelper;
    private ConfigFileHelper configFileHelper;

    // region ==================== Constructors ==================================================

    public SettingsStorageFactory(Context context) {
        SharedPreferencesHelperFactory sharedPreferencesHelperFactory = new SharedPreferencesHelperFactoryImpl();
        sharedPreferencesHelper = sharedPreferencesHelperFactory.getSharedPreferencesHelper(context, null);

        ConfigFileHelperFactory configFileHelperFactory = new ConfigFileHelperFactory(context, R.raw.config);
        configFileHelper = configFileHelperFactory.getConfigFileHelper();
    }

    /**
     * A null userId here behaves like the one-argument constructor, because the helper factory
     * falls back to the base preferences name.
     */
    public SettingsStorageFactory(Context context, Long userId) {
        SharedPreferencesHelperFactory sharedPreferencesHelperFactory = new SharedPreferencesHelperFactoryImpl();
        sharedPreferencesHelper = sharedPreferencesHelperFactory.getSharedPreferencesHelper(context, userId);

        ConfigFileHelperFactory configFileHelperFactory = new ConfigFileHelperFactory(context, R.raw.config);
        configFileHelper = configFileHelperFactory.getConfigFileHelper();
    }

    // endregion

    // region ==================== Methods =======================================================

    public SettingsStorage getSettingsStorage() {
        return new SettingsStorageImpl(sharedPreferencesHelper, configFileHelper);
    }

    // endregion

}
