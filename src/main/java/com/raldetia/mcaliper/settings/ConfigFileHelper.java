/*
 * Read-only access to app-wide configuration: the default server and media URLs, the API version
 * path, network service discovery settings, help, troubleshooting and support contacts, and
 * boolean switches for parts of the UI and API such as server change, password caching and the lot
 * API.
 */
package com.raldetia.mcaliper.settings;

import java.net.URL;

interface ConfigFileHelper {

    // region ==================== Methods =======================================================

    URL getDefaultBaseServerUrl();

    String getDefaultBaseServerUrlString();

    String getApiVersionContextPath();

    URL getDefaultMediaUrlFromFile();

    boolean isNetworkServiceDiscoveryActive();

    String getNetworkServiceNameSubstring();

    boolean useLotAPI();

    String getServerURIChangePassword();

    String getHelpUrl();

    String getTroubleshootingUrl();

    String getSupportEmail();

    String getSupportMailSubject();

    boolean showBulkPartFieldSelection();

    boolean allowAPIServerChange();

    boolean allowPasswordCaching();

    boolean showLanrelinForUnknownDevices();
    // endregion

}
