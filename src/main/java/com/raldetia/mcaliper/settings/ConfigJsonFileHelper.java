/*
 * Answers each ConfigFileHelper query by reading a fixed key from the JSON resource reader.
 * Nothing is cached, so every call goes back to the reader. The URL getters turn an empty value
 * into null. The discovery getters treat a missing or malformed "networkServiceDiscovery" object
 * as discovery being off.
 */
package com.raldetia.mcaliper.settings;

import com.raldetia.mcaliper.json.JsonResourceFileReader;
import com.raldetia.mcaliper.util.Is;

import java.net.URL;

import lombok.SneakyThrows;

import org.json.JSONException;

class ConfigJsonFileHelper implements ConfigFileHelper {

    private JsonResourceFileReader reader;

    public ConfigJsonFileHelper(JsonResourceFileReader jsonResourceFileReader) {
        this.reader = jsonResourceFileReader;
    }

    @Override
    @SneakyThrows
    public URL getDefaultBaseServerUrl() {
        String popLibUrl = reader.getString("baseServerUrl");
        return Is.empty(popLibUrl) ? null : new URL(popLibUrl);
    }

    @Override
    public String getDefaultBaseServerUrlString() {
        return reader.getString("baseServerUrl");
    }

    @Override
    public String getApiVersionContextPath() {
        return reader.getString("apiVersionContextPath");
    }

    /**
     * Follows the same empty-to-null and unchecked-throw rule as getDefaultBaseServerUrl, for the
     * "mediaUrl" key.
     */
    @Override
    @SneakyThrows
    public URL getDefaultMediaUrlFromFile() {
        String mediaUrl = reader.getString("mediaUrl");
        return Is.empty(mediaUrl) ? null : new URL(mediaUrl);
    }

    @Override
    public String getServerURIChangePassword() {
        return reader.getString("serverChangePassword");
    }

    @Override
    public boolean isNetworkServiceDiscoveryActive() {
        // Starts as false so that a JSONException, for example from no "networkServiceDiscovery"
        // object or no "serviceNameSubstring" in it, reports discovery as inactive; an empty
        // substring also counts as inactive.
        boolean active = false;
        try {
            String serviceNameSubstring = reader.getJSONObject("networkServiceDiscovery").getString("serviceNameSubstring");
            active = !Is.empty(serviceNameSubstring);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return active;
    }

    @Override
    public String getNetworkServiceNameSubstring() {
        // Returns null when the object or key is absent, which matches
        // isNetworkServiceDiscoveryActive returning false in the same case.
        String serviceNameSubstring = null;
        try {
            serviceNameSubstring = reader.getJSONObject("networkServiceDiscovery").getString("serviceNameSubstring");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serviceNameSubstring;
    }

    @Override
    public String getHelpUrl() {
        return reader.getString("helpUrl");
    }

    @Override
    public String getTroubleshootingUrl() {
        return reader.getString("troubleshootingUrl");
    }

    @Override
    public String getSupportEmail() {
        return reader.getString("supportEmail");
    }

    @Override
    public String getSupportMailSubject() {
        return reader.getString("supportEmailSubject");
    }

    /**
     * These flags are read directly from top-level keys, so what a missing key yields is decided
     * by the reader's getBoolean.
     */
    @Override
    public boolean showBulkPartFieldSelection() {
        return reader.getBoolean("showBulkPartFieldSelection");
    }

    @Override
    public boolean allowAPIServerChange() {
        return reader.getBoolean("allowAPIServerChange");
    }

    @Override
    public boolean allowPasswordCaching() {
        return reader.getBoolean("allowPasswordCaching");
    }

    @Override
    public boolean useLotAPI() {
        return reader.getBoolean("useLotAPI");
    }

    @Override
    public boolean showLanrelinForUnknownDevices() {
        return reader.getBoolean("showLanrelinForUnknownDevices");
    }
}
