/*
 * One interface for everything the app keeps between runs: login state, credentials and tokens,
 * server and media URLs, user and permission data, display and measurement preferences, the tool
 * lists, the onboarding wizard step and the measurement in progress. Because it extends
 * ConfigFileHelper, callers read the packaged configuration values through the same object.
 */
package com.raldetia.mcaliper.settings;

import com.raldetia.mcaliper.model.ColorScheme;
import com.raldetia.mcaliper.model.DelayAfterMeasurement;
import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.model.dto.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

public interface SettingsStorage extends ConfigFileHelper {

    // region ==================== Methods =======================================================

    public boolean isLoggedIn();

    void setLoggedIn(boolean isLoggedIn);

    public String getUsername();

    void setUsername(String username);

    public String getPassword();

    public String getServerName();

    void setServerName(String serverName);

    public String getRefreshToken();

    public String getAccessToken();

    void setAccessToken(String accessToken);

    /**
     * Declared to throw MalformedURLException, unlike the string form below, so callers must
     * handle a malformed URL.
     */
    public URL getCurrentBaseServerUrl() throws MalformedURLException;

    public String getCurrentBaseServerUrlString();

    void setCurrentBaseServerUrl(URL currentBaseServerUrl);

    boolean isServerLockedURL();

    void setServerLockedURL(boolean serverLockedURL);

    boolean isAllowedToCreateTools();

    /**
     * Takes the user's permissions rather than a flag, so the boolean that isAllowedToCreateTools
     * reports is worked out from them by the implementation.
     */
    void setAllowedToCreateTools(Permission[] permission);

    boolean isAllowedToMeasure();

    void setAllowedToMeasure(boolean allowedToMeasure);

    ColorScheme getColorScheme();

    void setColorScheme(ColorScheme colorScheme);

    DelayAfterMeasurement getDelayAfterMeasurement();

    void setDelayAfterMeasurement(DelayAfterMeasurement delayAfterMeasurement);

    public URL getMediaResourceUrl() throws MalformedURLException;

    void setMediaResourceUrl(URL mediaResourceUrl);

    boolean isVoiceOn();

    void setVoiceOn(boolean isVoiceOn);

    boolean isOfflineMode();

    void setOfflineMode(boolean offlineMode);

    long getUserId();

    long getOwnerId();

    /**
     * Sets the user, password and access token in one call so that the three are stored together.
     */
    void setUser(RaldeTiaUserWrapper user, String password, String accessToken);

    void clearUser();

    /**
     * Reading the stored user can fail with I/O or parse errors, which callers must handle;
     * writeUserWrapper takes a raw stream to store.
     */
    RaldeTiaUserWrapper readUserWrapper() throws IOException, ParseException;

    void writeUserWrapper(InputStream resources) throws IOException;

    void setShouldOrderTemplatesByName(boolean shouldOrderTemplatesByName);

    boolean shouldOrderTemplatesByName();

    /**
     * Grows through addToUsernamesDictionary, which takes an email.
     */
    public List getUsernamesDictionary();

    void addToUsernamesDictionary(String email);

    void setToolTypes(List tools);

    /**
     * Declares JSONException while its setter takes a plain List, so reading may parse stored JSON
     * and can fail.
     */
    List getToolTypes() throws JSONException;

    void setSelectedTools(List selectedTools);

    List getSelectedTools();

    List getTools();

    void setTools(List tools);

    boolean hasMultipleTools();

    void setHasMultipleTools(boolean hasMultipleTools);

    void setShowInfoOnFirstUpload(boolean showInfoOnFirstUpload);

    boolean showInfoOnFirstUpload();

    void setMaxAutoScaleFactor(MaxAutoScaleFactor maxAutoScaleFactor);

    MaxAutoScaleFactor getMaxAutoScaleFactor();

    void setMaxManualScaleFactor(MaxManualScaleFactor maxManualScaleFactor);

    MaxManualScaleFactor getMaxManualScaleFactor();

    void setEmail(String email);

    String getEmail();

    void setName(String name);

    String getName();

    void setLastDrawingsReadTimestamp(Long timestamp);

    Long getLastDrawingsReadTimestamp();

    void setShouldClearCustomFieldsBeforeMeasure(boolean shouldClearCustomFieldsBeforeMeasure);

    boolean shouldClearCustomFieldsBeforeMeasure();

    void saveCustomFieldValues(String customFieldValuesStr);

    String getCustomFieldValuesStr();

    void setServerVersion(String serverVersion);

    boolean serverVersionGreaterThanOrEqual(String versionNum);

    /**
     * The measurement in progress is stored and read back as one CurrentMeasurementInfo object.
     */
    CurrentMeasurementInfo getCurrentMeasurementInfo();

    void setCurrentMeasurementInfo(CurrentMeasurementInfo currentMeasurementInfo);

    int getWizardStep();

    void setWizardStep(int wizardStep);

    void clearOnboardingWizard();
    // endregion

}
