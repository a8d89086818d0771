/*
 * Assembles a RaldeTiaApiCommunicatorImpl from a new response resolver and a connection helper.
 * The helper is backed by a SettingsStorage built from the context and an
 * HttpConnectorFactoryImpl. Every call builds a fresh set of these objects; nothing is cached
 * between calls.
 */
package com.raldetia.mcaliper.http;

import android.content.Context;

import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;

public class RaldeTiaApiCommunicatorFactory {

    public RaldeTiaApiCommunicatorFactory() {}

    public RaldeTiaApiCommunicator getRaldeTiaServerApiCommunicator(Context context){
        RaldeTiaServerApiResponseResolver raldeTiaServerApiResponseResolver = new RaldeTiaServerApiResponseResolver(context);
        return new RaldeTiaApiCommunicatorImpl(getRaldeTiaServerApiConnectionHelper(context), raldeTiaServerApiResponseResolver);
    }

    private RaldeTiaApiConnectionHelper getRaldeTiaServerApiConnectionHelper(Context context) {

        SettingsStorage settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        HttpConnectorFactory httpConnectorFactory = new HttpConnectorFactoryImpl();

        return new RaldeTiaApiConnectionHelper(httpConnectorFactory, settingsStorage);
    }
}
