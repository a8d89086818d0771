/*
 * Opens the JSON resource named by configResId once, and wraps that same reader in a new
 * ConfigJsonFileHelper each time a helper is requested.
 */
package com.raldetia.mcaliper.settings;

import android.content.Context;

import com.raldetia.mcaliper.json.JsonResourceFileReader;

class ConfigFileHelperFactory {

    private JsonResourceFileReader resourceFileReader;

    public ConfigFileHelperFactory(Context context, int configResId) {
        resourceFileReader = new JsonResourceFileReader(context, configResId);
    }

    public ConfigFileHelper getConfigFileHelper() {
        return new ConfigJsonFileHelper(resourceFileReader);
    }

}
