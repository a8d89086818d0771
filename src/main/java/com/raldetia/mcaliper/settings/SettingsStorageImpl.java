/*
 * Persists the app's user settings, login session, tool lists and in-progress measurement state as
 * typed key/value entries through a SharedPreferencesHelper. It also forwards read-only deployment
 * options to a ConfigFileHelper. Each entry is keyed by a SharedPreferencesTag that pairs a key
 * string with its value class, and most getters cast the helper's result to that class.
 * Enum-backed settings are stored as their int, float or seconds value, with -1 read back as a
 * built-in default. Tool lists are held as JSON array strings, and usernames and measurement
 * numbers as delimited strings. The signed-in user's wrapper is kept as a cache file, and the
 * presence of that file also decides whether the drawings timestamp is returned.
 */
package com.raldetia.mcaliper.settings;

import android.util.Log;

import com.raldetia.mcaliper.http.RaldeTiaServerApiResponseResolver;
import com.raldetia.mcaliper.model.ColorScheme;
import com.raldetia.mcaliper.model.DelayAfterMeasurement;
import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserProfile;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.model.dto.JSONSerializable;
import com.raldetia.mcaliper.model.dto.Permission;
import com.raldetia.mcaliper.storage.preferences.SharedPreferencesHelper;
import com.raldetia.mcaliper.storage.preferences.SharedPreferencesTag;
import com.raldetia.mcaliper.util.Is;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements device settings preferences using Android's SharedPreferences
 * Settings which should be configurable by the user should define an instance of
 * the preference names here
 */
class SettingsStorageImpl implements SettingsStorage {

    private static final String LOG_TAG = "SettingsStorageImpl";
    
    /**
     * Source of every stored value in this class, and also of the cache directory that holds
     * user_wrapper.cache.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Read-only deployment options. All config getters below forward to it, and its
     * allowPasswordCaching() also decides whether a password is ever stored.
     */
    private ConfigFileHelper configFileHelper;
    
    /**
     * Each tag pairs a key with the class its value is stored as. Getters cast get() results to
     * that class, so changing a tag's class changes what those casts expect.
     */
    private static final SharedPreferencesTag IS_LOGGED_IN = new SharedPreferencesTag("IS_LOGGED_IN", Boolean.class);
    private static final SharedPreferencesTag ALLOWED_TO_CREATE_TOOLS = new SharedPreferencesTag("ALLOWED_TO_CREATE_TOOLS", Boolean.class);
    private static final SharedPreferencesTag ALLOWED_TO_MEASURE = new SharedPreferencesTag("ALLOWED_TO_MEASURE", Boolean.class);
    
    /**
     * Server address entries. SERVER_BASE_URL and MEDIA_RESOURCE_URL hold URL text in external
     * form, which the URL getters parse back.
     */
    private static final SharedPreferencesTag SERVER_NAME = new SharedPreferencesTag("SERVER_NAME", String.class);
    private static final SharedPreferencesTag SERVER_BASE_URL = new SharedPreferencesTag("SERVER_BASE_URL", String.class);
    private static final SharedPreferencesTag MEDIA_RESOURCE_URL = new SharedPreferencesTag("MEDIA_RESOURCE_URL", String.class);
    private static final SharedPreferencesTag USERNAMES_DICTIONARY = new SharedPreferencesTag("USERNAMES_DICTIONARY", String.class);
    
    private static final SharedPreferencesTag DEFAULT_DATE_FORMAT = new SharedPreferencesTag("DEFAULT_DATE_FORMAT", String.class);
    private static final SharedPreferencesTag COLOR_SCHEME = new SharedPreferencesTag("COLOR_SCHEME", Integer.class);
    private static final SharedPreferencesTag MAX_MANUAL_SCALE_FACTOR = new SharedPreferencesTag("MAX_MANUAL_SCALE_FACTOR", Float.class);
    private static final SharedPreferencesTag MAX_AUTO_SCALE_FACTOR = new SharedPreferencesTag("MAX_AUTO_SCALE_FACTOR", Float.class);
    private static final SharedPreferencesTag DELAY_AFTER_MEASUREMENT = new SharedPreferencesTag("DELAY_AFTER_MEASUREMENT", Integer.class);
    private static final SharedPreferencesTag VOICE_ON = new SharedPreferencesTag("VOICE_ON", Boolean.class);
    
    /**
     * Holds whatever string saveCustomFieldValues was given, unparsed; clearUser resets it to
     * null.
     */
    private static final SharedPreferencesTag CUSTOM_FIELD_VALUES = new SharedPreferencesTag("CUSTOM_FIELD_VALUES", String.class);

    private static final SharedPreferencesTag IS_OFFLINE_MODE = new SharedPreferencesTag("IS_OFFLINE_MODE", Boolean.class);
    
    /**
     * TOOLS and SELECTED_TOOLS share one JSON array format through getToolsInternal and
     * setToolsInternal, while TOOL_TYPES is parsed separately by getToolTypes.
     */
    private static final SharedPreferencesTag TOOLS = new SharedPreferencesTag("TOOLS", String.class);
    private static final SharedPreferencesTag SELECTED_TOOLS = new SharedPreferencesTag("SELECTED_TOOLS", String.class);
    private static final SharedPreferencesTag TOOL_TYPES = new SharedPreferencesTag("TOOL_TYPES", String.class);
    
    private static final SharedPreferencesTag IS_SERVER_LOCKED_URL = new SharedPreferencesTag("IS_SERVER_LOCKED_URL", Boolean.class);
    /**
     * Always stored as a long, with -1 standing for no timestamp, because
     * setLastDrawingsReadTimestamp maps null to -1.
     */
    private static final SharedPreferencesTag LAST_DRAWINGS_READ_TIMESTAMP = new SharedPreferencesTag("LAST_DRAWINGS_READ_TIMESTAMP", Long.class);
    
    private static final SharedPreferencesTag ORDER_TEMPLATES_BY_NAME = new SharedPreferencesTag("ORDER_TEMPLATES_BY_NAME", Boolean.class);
    private static final SharedPreferencesTag SHOULD_CLEAR_CUSTOM_FIELDS_BEFORE_MEASURE = new SharedPreferencesTag("SHOULD_CLEAR_CUSTOM_FIELDS_BEFORE_MEASURE", Boolean.class);

    /**
     * The eight CURRENT_* tags together describe one in-progress measurement.
     * setCurrentMeasurementInfo writes or nulls all of them in one call.
     */
    private static final SharedPreferencesTag CURRENT_MEASUREMENT_PART_IDX = new SharedPreferencesTag("CURRENT_MEASUREMENT_PART_IDX", Integer.class);
    private static final SharedPreferencesTag CURRENT_MEASUREMENT_STEP_IDX = new SharedPreferencesTag("CURRENT_MEASUREMENT_STEP_IDX", Integer.class);
    private static final SharedPreferencesTag CURRENT_LOT_NUMBER_ID = new SharedPreferencesTag("CURRENT_LOT_NUMBER_ID", Integer.class);
    private static final SharedPreferencesTag CURRENT_SAMPLE_SIZE = new SharedPreferencesTag("CURRENT_SAMPLE_SIZE", Integer.class);
    private static final SharedPreferencesTag CURRENT_NUM_MEASURED = new SharedPreferencesTag("CURRENT_NUM_MEASURED", Integer.class);
    private static final SharedPreferencesTag CURRENT_PART_NUMBERS = new SharedPreferencesTag("CURRENT_PART_NUMBERS", String.class);
    private static final SharedPreferencesTag CURRENT_SERIAL_NUMBERS = new SharedPreferencesTag("CURRENT_SERIAL_NUMBERS", String.class);
    private static final SharedPreferencesTag CURRENT_BASE_SERIAL_NUMBER = new SharedPreferencesTag("CURRENT_BASE_SERIAL_NUMBER", String.class);

    /**
     * Returned by the matching getters whenever the stored value is -1. The color scheme default
     * is also returned for stored codes with no matching scheme.
     */
    private static final ColorScheme DEFAULT_COLOR_SCHEME = ColorScheme.LIGHT;
    private static final MaxManualScaleFactor DEFAULT_MAX_MANUAL_SCALE_FACTOR = MaxManualScaleFactor.TWO;
    private static final MaxAutoScaleFactor DEFAULT_MAX_AUTO_SCALE_FACTOR = MaxAutoScaleFactor.THIRTY_PERCENT;
    private static final DelayAfterMeasurement DEFAULT_DELAY_AFTER_MEASUREMENT = DelayAfterMeasurement.THREE_SECONDS;

    /**
     * Session entries written by setUser and cleared by clearUser. SERVER_VERSION is written by
     * setUser but left in place by clearUser.
     */
    private static final SharedPreferencesTag ACCESS_TOKEN = new SharedPreferencesTag("ACCESS_TOKEN", String.class);
    private static final SharedPreferencesTag REFRESH_TOKEN = new SharedPreferencesTag("REFRESH_TOKEN", String.class);
    private static final SharedPreferencesTag USER_ID = new SharedPreferencesTag("USER_ID", Long.class);
    private static final SharedPreferencesTag NAME = new SharedPreferencesTag("NAME", String.class);
    private static final SharedPreferencesTag EMAIL = new SharedPreferencesTag("EMAIL", String.class);
    private static final SharedPreferencesTag USERNAME = new SharedPreferencesTag("USERNAME", String.class);
    private static final SharedPreferencesTag PASSWORD = new SharedPreferencesTag("PASSWORD", String.class);
    private static final SharedPreferencesTag SERVER_VERSION = new SharedPreferencesTag("SERVER_VERSION", String.class);
    private static final SharedPreferencesTag OWNER_ID = new SharedPreferencesTag("OWNER_ID", Long.class);
    private static final SharedPreferencesTag MULTIPLE_TOOLS = new SharedPreferencesTag("MULTIPLE_TOOLS", Boolean.class);

    /**
     * Onboarding wizard state, reset together by clearOnboardingWizard.
     */
    private static final SharedPreferencesTag WIZARD_STEP = new SharedPreferencesTag("WIZARD_STEP", Integer.class);
    private static final SharedPreferencesTag WIZARD_SHOW_INFO_ON_UPLOAD = new SharedPreferencesTag("WIZARD_SHOW_INFO_ON_UPLOAD", Boolean.class);


    /**
     * Both helpers are kept as given, and nothing is read until a getter is called.
     */
    public SettingsStorageImpl(SharedPreferencesHelper newSharedPreferencesHelper,
    		ConfigFileHelper newConfigFileHelper) {
        this.sharedPreferencesHelper = newSharedPreferencesHelper;
        this.configFileHelper = newConfigFileHelper;
    }

    @Override
    public ColorScheme getColorScheme() {
        // -1 is treated as no saved choice, and any other int is looked up as a ColorScheme code.
        // Example: a stored -1 gives LIGHT, and a code with no matching scheme also gives LIGHT.
        int colorSchemeInt = (Integer) sharedPreferencesHelper.get(COLOR_SCHEME);

        if (colorSchemeInt == -1) {
            return DEFAULT_COLOR_SCHEME;
        } else {
            ColorScheme colorScheme = ColorScheme.getByValue(colorSchemeInt);
            if (colorScheme == null) {
                // invalid color scheme found, return default instead
                return DEFAULT_COLOR_SCHEME;
            } else {
                return colorScheme;
            }
        }
    }

    @Override
    public void setColorScheme(ColorScheme colorScheme) {
        // Stores the scheme's int code, the same form that getColorScheme looks up.
        sharedPreferencesHelper.put(COLOR_SCHEME, colorScheme.getValue());
    }

    @Override
    public MaxManualScaleFactor getMaxManualScaleFactor() {
        // -1 means unset and yields TWO. Otherwise the stored percentage is mapped back through
        // getByPercentage, the same value setMaxManualScaleFactor wrote.
        float maxManualScaleFactorFloat = (Float)sharedPreferencesHelper.get(MAX_MANUAL_SCALE_FACTOR);
        if (maxManualScaleFactorFloat == -1) {
            return DEFAULT_MAX_MANUAL_SCALE_FACTOR;
        } else {
            return MaxManualScaleFactor.getByPercentage(maxManualScaleFactorFloat);
        }
    }

    @Override
    public void setMaxManualScaleFactor(MaxManualScaleFactor maxManualScaleFactor) {
        sharedPreferencesHelper.put(MAX_MANUAL_SCALE_FACTOR, maxManualScaleFactor.getPercentage());
    }

    @Override
    public MaxAutoScaleFactor getMaxAutoScaleFactor() {
        // Same scheme as the manual factor: -1 yields THIRTY_PERCENT, and otherwise the stored
        // percentage is mapped back to its enum.
        float maxAutoScaleFactorFloat = (Float)sharedPreferencesHelper.get(MAX_AUTO_SCALE_FACTOR);
        if (maxAutoScaleFactorFloat == -1) {
            return DEFAULT_MAX_AUTO_SCALE_FACTOR;
        } else {
            return MaxAutoScaleFactor.getByPercentage(maxAutoScaleFactorFloat);
        }
    }

    @Override
    public void setMaxAutoScaleFactor(MaxAutoScaleFactor maxAutoScaleFactor) {
        sharedPreferencesHelper.put(MAX_AUTO_SCALE_FACTOR, maxAutoScaleFactor.getPercentage());
    }

    @Override
    public boolean isVoiceOn() {
        // A default of true is passed to the helper and repeated in the null check below, so a
        // missing value reads as voice on either way.
        Boolean voiceOn = sharedPreferencesHelper.getBoolean(VOICE_ON, true);

        if (null == voiceOn) {
        	// return default of true
        	return true;
        } else {
        	return voiceOn.booleanValue();
        }
    }

    @Override
    public void setVoiceOn(boolean voiceOn) {
        sharedPreferencesHelper.put(VOICE_ON, voiceOn);
    }

    @Override
    public DelayAfterMeasurement getDelayAfterMeasurement() {
        // Stored as whole seconds. -1 yields THREE_SECONDS; otherwise the seconds value is looked
        // up.
        int delayAfterMeasurementInt = (Integer)sharedPreferencesHelper.get(DELAY_AFTER_MEASUREMENT);
        if (delayAfterMeasurementInt == -1) {
            return DEFAULT_DELAY_AFTER_MEASUREMENT;
        } else {
            return DelayAfterMeasurement.getBySeconds(delayAfterMeasurementInt);
        }
    }

    @Override
    public void setDelayAfterMeasurement(DelayAfterMeasurement delayAfterMeasurement) {
        sharedPreferencesHelper.put(DELAY_AFTER_MEASUREMENT, delayAfterMeasurement.getSeconds());
    }

    @Override
    public void saveCustomFieldValues(String customFieldValues) {
        sharedPreferencesHelper.put(CUSTOM_FIELD_VALUES, customFieldValues);
    }

    /**
     * Shares its storage format with getTools; only the preference key differs.
     */
    public List getSelectedTools() {
    	return getToolsInternal(SELECTED_TOOLS);
    }
    
    public void setSelectedTools(List selectedTools) {
    	setToolsInternal(selectedTools, SELECTED_TOOLS);
    }
    
    public List getTools() {
    	return getToolsInternal(TOOLS);
    }
    
    public void setTools(List tools) {
    	setToolsInternal(tools, TOOLS);
    }
    
    /**
     * An empty or absent string yields a new empty list rather than null, so callers can iterate
     * without a check. A non-empty string is parsed by a response resolver built with a null
     * argument.
     */
    private List getToolsInternal(SharedPreferencesTag toolsTypeTag) {
    	
    	List res;
    	
    	String jsonArrayStr = (String) sharedPreferencesHelper.get(toolsTypeTag);
        
        if (!Is.empty(jsonArrayStr)) {
        	RaldeTiaServerApiResponseResolver raldeTiaServerApiResponseResolver = new RaldeTiaServerApiResponseResolver(null);
        	res = raldeTiaServerApiResponseResolver.resolveTools(jsonArrayStr);
        } else {
        	res = new ArrayList();
        }
        
        return res;
        
    }
    
    private void setToolsInternal(List tools, SharedPreferencesTag toolsType) {
    	// The stored list is replaced wholesale on every call. An empty list is serialized as
    	// "[]".
    	String jsonToolsStr = serializeJSON(tools);
        sharedPreferencesHelper.put(toolsType, jsonToolsStr);
    }
    
    public List getToolTypes() throws JSONException {
    	
    	List res;
    	
    	// Unlike getToolsInternal, the string is first turned into a JSONArray here, so malformed
    	// stored text throws JSONException to the caller.
    	String jsonArrayStr = (String) sharedPreferencesHelper.get(TOOL_TYPES);
        
        if (!Is.empty(jsonArrayStr)) {
        	JSONArray jsonArray = new JSONArray(jsonArrayStr);
        	RaldeTiaServerApiResponseResolver raldeTiaServerApiResponseResolver = new RaldeTiaServerApiResponseResolver(null);
        	res = raldeTiaServerApiResponseResolver.resolveToolTypes(jsonArray);
        } else {
        	res = new ArrayList();
        }
        
        return res;
        
    }
    
    public void setToolTypes(List toolTypes) {
    	
    	String jsonToolTypesStr = serializeJSON(toolTypes);
        sharedPreferencesHelper.put(TOOL_TYPES, jsonToolTypesStr);
    }
    
    /**
     * Each element is cast to JSONSerializable and its toJSONObject() is appended in list order,
     * so an element of any other type throws ClassCastException. Example: a list of two tools
     * gives a two-object array string.
     */
    private String serializeJSON(List tools) {
    	
    	JSONArray jsonArray = new JSONArray();
            
        Iterator iterator = tools.iterator();
        while (iterator.hasNext()) {
        	JSONSerializable tool = (JSONSerializable)iterator.next();
        	JSONObject raldetiaJson = tool.toJSONObject();
        	jsonArray.put(raldetiaJson);
        }
        
        return jsonArray.toString();
        
    }
    
    @Override
    public String getCustomFieldValuesStr() {
        // Returns the string exactly as saveCustomFieldValues stored it, with no parsing.
        return (String) sharedPreferencesHelper.get(CUSTOM_FIELD_VALUES);
    }

    @Override
    public boolean isLoggedIn() {
        // Shares its flag with setLoggedIn only. setUser and clearUser do not change it.
        return (Boolean) sharedPreferencesHelper.get(IS_LOGGED_IN);
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        sharedPreferencesHelper.put(IS_LOGGED_IN, loggedIn);
    }

    @Override
    public void setServerName(String serverName) {
        sharedPreferencesHelper.put(SERVER_NAME, serverName);
    }

    @Override
    public String getServerName() {
        return (String) sharedPreferencesHelper.get(SERVER_NAME);
    }

    @Override
    public URL getCurrentBaseServerUrl() throws MalformedURLException {

        URL res;

        // An empty or absent string yields null rather than an exception. A non-empty but
        // malformed string throws MalformedURLException.
        String baseServerUrlStr = (String) sharedPreferencesHelper.get(SERVER_BASE_URL);

        if (Is.empty(baseServerUrlStr)) {
            res = null;
        } else {
            res = new URL(baseServerUrlStr);
        }

        return res;

    }

    @Override
    public String getCurrentBaseServerUrlString() {
        // Returns the stored text unvalidated, so it can succeed where getCurrentBaseServerUrl
        // would throw on malformed text.
        String baseServerUrlStr = (String) sharedPreferencesHelper.get(SERVER_BASE_URL);
        return baseServerUrlStr;
    }

    @Override
    public void setCurrentBaseServerUrl(URL baseServerUrl) {
        String baseServerUrlStr;
        // A null URL clears the entry by storing null. Otherwise the URL's external form is
        // stored, which getCurrentBaseServerUrl parses back.
        if (baseServerUrl == null) {
            baseServerUrlStr = null;
        } else {
            baseServerUrlStr = baseServerUrl.toExternalForm();
        }
        sharedPreferencesHelper.put(SERVER_BASE_URL, baseServerUrlStr);
    }

    @Override
    public URL getMediaResourceUrl() throws MalformedURLException {
    	
        URL res;
        
		String mediaResourceUrlStr = (String) sharedPreferencesHelper.get(MEDIA_RESOURCE_URL);
        
        // Same rule as the base server URL: empty means null, and malformed text throws.
        if (Is.empty(mediaResourceUrlStr)) {
            res = null;
        } else {
            res = new URL(mediaResourceUrlStr);
        }
        
        return res;
        
    }

    @Override
    public void setMediaResourceUrl(URL mediaResourceUrl) {
    	
    	String mediaResourceUrlStr;
    	// Mirrors setCurrentBaseServerUrl, so a null URL stores null.
    	if (mediaResourceUrl == null) {
    		mediaResourceUrlStr = null;
    	} else {
    		mediaResourceUrlStr = mediaResourceUrl.toExternalForm();
    	}
		sharedPreferencesHelper.put(MEDIA_RESOURCE_URL, mediaResourceUrlStr);
	    
    }

    @Override
    public List getUsernamesDictionary() {
        List usernamesDictionary = new ArrayList();
        // Entries are stored joined by ", " (a comma plus a space), and splitting on the same
        // separator restores them. Example: "ann, bo" gives [ann, bo]. Names must not contain that
        // separator if they are to round-trip as one entry.
        String commaSeperatedUsernames = (String) sharedPreferencesHelper.get(USERNAMES_DICTIONARY);
        if (!Is.empty(commaSeperatedUsernames)) {
            String[] usernames = commaSeperatedUsernames.split(", ");
            // Copies into a new ArrayList because Arrays.asList returns a fixed-size list, and
            // addToUsernamesDictionary adds to this result.
            usernamesDictionary = new ArrayList(Arrays.asList(usernames));
        }
        return usernamesDictionary;
    }

    @Override
    public void addToUsernamesDictionary(String usernameToAdd) {
        // Read-modify-write: the list is reloaded, a name is appended only if absent so duplicates
        // never accumulate, then the whole string is rewritten. Example: existing "ann" plus "bo"
        // stores "ann, bo". Adding "ann" again rewrites "ann, bo" unchanged.
        List usernamesDictionary = getUsernamesDictionary();
        if (!usernamesDictionary.contains(usernameToAdd)) {
            usernamesDictionary.add(usernameToAdd);
        }
        String usernamesList = convertUsernamesDictionaryListToString(usernamesDictionary);
        sharedPreferencesHelper.put(USERNAMES_DICTIONARY, usernamesList);
    }

    @Override
    public void setAllowedToCreateTools(Permission[] permissions) {
        // The result is true if at least one TOOL permission lists WRITE, and an empty array
        // stores false. Example: [TOOL:{READ}, TOOL:{WRITE}] gives true, while a WRITE under
        // another type gives false.
        boolean allowed = false;

        final int numPermissions = permissions.length;
        for (int i = 0; i < numPermissions; i++) {
            Permission permission = permissions[i];
            if (Permission.Type.TOOL.equals(permission.getType())) {
                final Permission.Action[] actions = permission.getActions();
                final int numActions = actions.length;
                for (int j = 0; j < numActions; j++) {
                    Permission.Action action = actions[j];
                    if (Permission.Action.WRITE == action) {
                        allowed = true;
                        // Leaves only the inner loop. The outer loop keeps scanning, but once
                        // allowed is true nothing resets it.
                        break;
                    }
                }
            }
        }
        // The flag is recomputed and overwritten on every call. A later permission set without
        // TOOL write therefore turns it off.
        sharedPreferencesHelper.put(ALLOWED_TO_CREATE_TOOLS, allowed);
    }

    @Override
    public boolean isAllowedToCreateTools() {
        return (Boolean) sharedPreferencesHelper.get(ALLOWED_TO_CREATE_TOOLS);
    }

    @Override
    public void setAllowedToMeasure(boolean allowed) {
        sharedPreferencesHelper.put(ALLOWED_TO_MEASURE, allowed);
    }

    @Override
    public boolean isAllowedToMeasure() {
        return (Boolean) sharedPreferencesHelper.get(ALLOWED_TO_MEASURE);
    }

    /**
     * Joins entries with ", " between them but not after the last, matching the split in
     * getUsernamesDictionary. Example: [ann, bo, cy] gives "ann, bo, cy", and an empty list gives
     * "".
     */
    private String convertUsernamesDictionaryListToString(List usernamesDictionary) {
        String convertedUsernames = "";
        int numUsernames = usernamesDictionary.size();
        for (int i = 0; i < numUsernames; i++) {
            convertedUsernames = convertedUsernames + (String) usernamesDictionary.get(i);
            if (i < numUsernames - 1 ) {
                convertedUsernames = convertedUsernames + ", ";
            }
        }
        return convertedUsernames;
    }

    /**
     * This and the following config getters only forward to ConfigFileHelper. None of these values
     * is stored in preferences or writable through this class.
     */
    @Override
    public URL getDefaultBaseServerUrl() {
        return configFileHelper.getDefaultBaseServerUrl();
    }

    @Override
    public String getDefaultBaseServerUrlString() {
        return configFileHelper.getDefaultBaseServerUrlString();
    }

    @Override
    public String getApiVersionContextPath() {
        return configFileHelper.getApiVersionContextPath();
    }

    @Override
    public URL getDefaultMediaUrlFromFile() {
        return configFileHelper.getDefaultMediaUrlFromFile();
    }

    @Override
    public boolean isNetworkServiceDiscoveryActive() {
        return configFileHelper.isNetworkServiceDiscoveryActive();
    }

    @Override
    public String getNetworkServiceNameSubstring() {
        return configFileHelper.getNetworkServiceNameSubstring();
    }

    @Override
    public String getServerURIChangePassword() {
        return configFileHelper.getServerURIChangePassword();
    }

    @Override
    public String getHelpUrl() {
    	return configFileHelper.getHelpUrl();
    }
    
    @Override
    public String getTroubleshootingUrl() {
    	return configFileHelper.getTroubleshootingUrl();
    }
    
    @Override
    public String getSupportEmail() {
    	return configFileHelper.getSupportEmail();
    }
    
    @Override
    public String getSupportMailSubject() {
    	return configFileHelper.getSupportMailSubject();
    }
    
    @Override
    public boolean showBulkPartFieldSelection() {
    	return configFileHelper.showBulkPartFieldSelection();
    }

    @Override
    public boolean allowAPIServerChange() {
        return configFileHelper.allowAPIServerChange();
    }

    @Override
    public boolean allowPasswordCaching() {
        return configFileHelper.allowPasswordCaching();
    }

    @Override
    public boolean useLotAPI() {
        return configFileHelper.useLotAPI();
    }

    @Override
    public boolean showLanrelinForUnknownDevices() {
        return configFileHelper.showLanrelinForUnknownDevices();
    }

    /**
     * Writes in this order: tokens, profile details, password, owner id, server version. The
     * password is kept only when caching is allowed. The logged-in flag is not set here;
     * setLoggedIn is separate.
     */
    public void setUser(RaldeTiaUserWrapper raldeTiaUserWrapper, String username, String password) {
        setAccessToken(raldeTiaUserWrapper.getAccessToken());
        setRefreshToken(raldeTiaUserWrapper.getRefreshToken());
        setUserDetails(raldeTiaUserWrapper.getUser());
        // setPassword repeats this caching check, so the else branch explicitly clears any
        // previously cached password.
        if (allowPasswordCaching()) {
            setPassword(password);
        } else {
            setPassword(null);
        }
        setOwnerId(raldeTiaUserWrapper.getOwnerId());
        setServerVersion(raldeTiaUserWrapper.getServerVersion());
    }

    @Override
    public void setServerVersion(String serverVersion) {
        sharedPreferencesHelper.put(SERVER_VERSION, serverVersion);
    }

    @Override
    public boolean serverVersionGreaterThanOrEqual(String version) {
        // Returns false when either version is empty. Dot-separated parts are compared numerically
        // from left to right, and the first unequal pair decides. Example: server "2.3" against
        // "2.1" has equal first parts, then 3 > 1, so the result is true.
        String serverVersion = (String) sharedPreferencesHelper.get(SERVER_VERSION);
        if (Is.empty(serverVersion) || Is.empty(version)) {
            return false;
        }

        StringTokenizer st = new StringTokenizer(version, ".");
        StringTokenizer st2 = new StringTokenizer(serverVersion, ".");

        // Stops when either string runs out of parts. Example: version "2.1.1" against server
        // "2.1" leaves "1" unmatched, so the result is false. Version "2" against server "2.0.5"
        // matches and exhausts the version, so the result is true.
        while (st.hasMoreTokens() && st2.hasMoreTokens()) {
            try {
                int currentVal = Integer.parseInt(st.nextToken());
                int currentServerVal = Integer.parseInt(st2.nextToken());
                if (currentServerVal > currentVal) {
                    return true;
                } else if (currentServerVal < currentVal) {
                    return false;
                }
                // Values are equal, continue.
            } catch (NumberFormatException nfe) {
                // A non-numeric part, such as the "x" in "2.x", makes the answer false rather than
                // throwing.
                return false;
            }
        }

        if (st.hasMoreTokens()) {
            // server version is shorter, not greater than or equal to the version
            return false;
        }
        return true;
    }

    /**
     * Private; the owner id is written only through setUser and clearUser.
     */
    private void setOwnerId(long ownerId) {
        sharedPreferencesHelper.put(OWNER_ID, ownerId);
    }

    @Override
    public long getOwnerId() {
        return (Long) sharedPreferencesHelper.get(OWNER_ID);
    }
    
    public void setUserDetails(RaldeTiaUserProfile userProfile) {
        setUserId(userProfile.getId());
        setName(userProfile.getName());
        setEmail(userProfile.getEmail());
        setUsername(userProfile.getUsername());
    }

    @Override
    public void clearUser() {
        // In offline mode nothing is cleared, so stored credentials and profile remain. Otherwise
        // tokens, profile, password, custom field values and owner id are reset, with ids set to 0
        // and strings to null. The login flag, server settings and tools are not touched here.
        if (!isOfflineMode()) {
            setAccessToken(null);
            setRefreshToken(null);
            setUserId(0);
            setName(null);
            setEmail(null);
            setUsername(null);
            setPassword(null);
            saveCustomFieldValues(null);
            setOwnerId(0);
        }
    }

    @Override
    public void clearOnboardingWizard() {
        // Hides the first-upload info and returns the wizard to step 0.
        setShowInfoOnFirstUpload(false);
        setWizardStep(0);
    }

    @Override
    public String getAccessToken() {
        return (String) sharedPreferencesHelper.get(ACCESS_TOKEN);
    }

    @Override
    public void setAccessToken(String accessToken) {
        sharedPreferencesHelper.put(ACCESS_TOKEN, accessToken);
    }

    @Override
    public String getRefreshToken() {
        return (String) sharedPreferencesHelper.get(REFRESH_TOKEN);
    }

    public void setRefreshToken(String refreshToken) {
        sharedPreferencesHelper.put(REFRESH_TOKEN, refreshToken);
    }

    @Override
    public long getUserId() {
        return (Long) sharedPreferencesHelper.get(USER_ID);
    }

    public void setUserId(long userId) {
        sharedPreferencesHelper.put(USER_ID, userId);
    }

	@Override
	public String getName() {
		return (String) sharedPreferencesHelper.get(NAME);
	}

	@Override
	public void setName(String name) {
		sharedPreferencesHelper.put(NAME, name);
	}

	@Override
	public String getEmail() {
		return (String) sharedPreferencesHelper.get(EMAIL);
	}

	@Override
	public void setEmail(String email) {
		sharedPreferencesHelper.put(EMAIL, email);
	}

	@Override
	public String getUsername() {
		return (String) sharedPreferencesHelper.get(USERNAME);
	}

	@Override
	public void setUsername(String username) {
        sharedPreferencesHelper.put(USERNAME, username);
	}

    @Override
    public String getPassword() {
        // Returns null when caching is off and a refresh token exists. If caching is off but no
        // refresh token is present, whatever is stored is still returned.
        if (!allowPasswordCaching() && !Is.empty(getRefreshToken())) {
            // don't hand out a cached password when password caching is not allowed but a refresh token is available
            return null;
        } else {
            return (String) sharedPreferencesHelper.get(PASSWORD);
        }
    }

	public void setPassword(String password) {
        // When caching is disabled the argument is ignored and null is written, which clears any
        // earlier value.
        if (allowPasswordCaching()) {
            sharedPreferencesHelper.put(PASSWORD, password);
        } else {
            // Don't cache password if not configured
            sharedPreferencesHelper.put(PASSWORD, null);
        }
	}

    @Override
    public boolean hasMultipleTools() {
        // The helper's default covers the unset case here, instead of the -1 sentinel used by the
        // enum settings.
        return sharedPreferencesHelper.getBoolean(MULTIPLE_TOOLS, false);
    }

    @Override
    public void setHasMultipleTools(boolean multipleTools) {
        sharedPreferencesHelper.put(MULTIPLE_TOOLS, multipleTools);
    }

    @Override
    public void setWizardStep(int step) {
        sharedPreferencesHelper.put(WIZARD_STEP, step);
    }

    @Override
    public int getWizardStep() {
        return (Integer) sharedPreferencesHelper.get(WIZARD_STEP);
    }

    @Override
    public void setShowInfoOnFirstUpload(boolean showInfo) {
        sharedPreferencesHelper.put(WIZARD_SHOW_INFO_ON_UPLOAD, showInfo);
    }

    @Override
    public boolean showInfoOnFirstUpload() {
        return (Boolean) sharedPreferencesHelper.get(WIZARD_SHOW_INFO_ON_UPLOAD);
    }

	@Override
	public boolean isOfflineMode() {
		return sharedPreferencesHelper.getBoolean(IS_OFFLINE_MODE, false);
	}

	@Override
	public void setOfflineMode(boolean offlineMode) {
		sharedPreferencesHelper.put(IS_OFFLINE_MODE, offlineMode);
	}

	@Override
	public boolean isServerLockedURL() {
		return sharedPreferencesHelper.getBoolean(IS_SERVER_LOCKED_URL, false);
	}

	@Override
	public void setServerLockedURL(boolean serverLockedURL) {
		sharedPreferencesHelper.put(IS_SERVER_LOCKED_URL, serverLockedURL);
	}
	
	@Override
	public void setLastDrawingsReadTimestamp(Long timestamp) {
		long timestampComparableValue;
		// A null timestamp is encoded as -1, so a long is always stored.
		// getLastDrawingsReadTimestamp maps -1 back to null.
		if (timestamp == null) {
			timestampComparableValue = -1;
		} else {
			timestampComparableValue = timestamp;
		}
		sharedPreferencesHelper.put(LAST_DRAWINGS_READ_TIMESTAMP, timestampComparableValue);
	}

	@Override
	public boolean shouldOrderTemplatesByName() {
        return sharedPreferencesHelper.getBoolean(ORDER_TEMPLATES_BY_NAME, false);
	}

	@Override
	public void setShouldOrderTemplatesByName(boolean orderByName) {
		sharedPreferencesHelper.put(ORDER_TEMPLATES_BY_NAME, orderByName);
	}
	
	public void setShouldClearCustomFieldsBeforeMeasure(boolean clear) {
		sharedPreferencesHelper.put(SHOULD_CLEAR_CUSTOM_FIELDS_BEFORE_MEASURE, clear);
	}

	@Override
	public boolean shouldClearCustomFieldsBeforeMeasure() {
        return sharedPreferencesHelper.getBoolean(SHOULD_CLEAR_CUSTOM_FIELDS_BEFORE_MEASURE, false);
	}

	public CurrentMeasurementInfo getCurrentMeasurementInfo() {
		CurrentMeasurementInfo res = null;
		
		// All fields are read before the check, but the counts and base serial number are used
		// only when the check below passes.
		int currMeasurementPartIdx = (Integer)sharedPreferencesHelper.get(CURRENT_MEASUREMENT_PART_IDX);
		int currMeasurementStepIdx = (Integer)sharedPreferencesHelper.get(CURRENT_MEASUREMENT_STEP_IDX);
		int currLotNumberId = (Integer)sharedPreferencesHelper.get(CURRENT_LOT_NUMBER_ID);
		int currSampleSize = (Integer)sharedPreferencesHelper.get(CURRENT_SAMPLE_SIZE);
		int currNumMeasured = (Integer)sharedPreferencesHelper.get(CURRENT_NUM_MEASURED);
		String baseSerialNumber = (String)sharedPreferencesHelper.get(CURRENT_BASE_SERIAL_NUMBER);
		
		// Returns null unless both the part index and the step index are at least 0, so a negative
		// value in either means no measurement is in progress.
		if (currMeasurementPartIdx >= 0 && currMeasurementStepIdx >= 0) {
		
			res = new CurrentMeasurementInfo(currMeasurementPartIdx,
										 currMeasurementStepIdx,
										 currLotNumberId,
										 currSampleSize,
										 currNumMeasured,
										 baseSerialNumber);
			
			String currPartNumbersStr = (String)sharedPreferencesHelper.get(CURRENT_PART_NUMBERS);
			if (currPartNumbersStr != null) {
				// Part numbers are comma-separated ints. StringTokenizer skips empty tokens, so
				// "3,,5" adds 3 then 5. A non-integer token throws NumberFormatException out of
				// this getter.
				StringTokenizer st = new StringTokenizer(currPartNumbersStr, ",");
				while (st.hasMoreTokens()) {
					String currPartNumberStr = st.nextToken();
					int currPartNumber = Integer.parseInt(currPartNumberStr);
					res.addPartNumber(currPartNumber);
				}
			}
			
			String currSerialNumbersStr = (String)sharedPreferencesHelper.get(CURRENT_SERIAL_NUMBERS);
			if (currSerialNumbersStr != null) {
				// Serial numbers are kept as text in their stored order. Example: "A1,B2" adds A1
				// then B2.
				StringTokenizer st = new StringTokenizer(currSerialNumbersStr, ",");
				while (st.hasMoreTokens()) {
					String currSerialNumber = st.nextToken();
					res.addSerialNumber(currSerialNumber);
				}
			}
			
		}
		
		return res;
		
	}
	
	public void setCurrentMeasurementInfo(CurrentMeasurementInfo currentMeasurementInfo) {
		
		// A non-null info overwrites all eight CURRENT_* entries, and null writes null to each,
		// clearing the saved measurement.
		if (currentMeasurementInfo != null) {
		
			sharedPreferencesHelper.put(CURRENT_MEASUREMENT_PART_IDX, currentMeasurementInfo.getPartIdx());
			sharedPreferencesHelper.put(CURRENT_MEASUREMENT_STEP_IDX, currentMeasurementInfo.getStepIdx());
			sharedPreferencesHelper.put(CURRENT_LOT_NUMBER_ID, currentMeasurementInfo.getCurrentLotNumberId());
			sharedPreferencesHelper.put(CURRENT_SAMPLE_SIZE, currentMeasurementInfo.getSampleSize());
			sharedPreferencesHelper.put(CURRENT_NUM_MEASURED, currentMeasurementInfo.getNumMeasured());
			// getPartNumbersStr and getSerialNumbersStr must produce the comma-separated form that
			// getCurrentMeasurementInfo splits.
			sharedPreferencesHelper.put(CURRENT_PART_NUMBERS, currentMeasurementInfo.getPartNumbersStr());
			sharedPreferencesHelper.put(CURRENT_SERIAL_NUMBERS, currentMeasurementInfo.getSerialNumbersStr());
			sharedPreferencesHelper.put(CURRENT_BASE_SERIAL_NUMBER, currentMeasurementInfo.getBaseSerialNumber());
		
		} else {
			
			sharedPreferencesHelper.put(CURRENT_MEASUREMENT_PART_IDX, null);
			sharedPreferencesHelper.put(CURRENT_MEASUREMENT_STEP_IDX, null);
			sharedPreferencesHelper.put(CURRENT_LOT_NUMBER_ID, null);
			sharedPreferencesHelper.put(CURRENT_SAMPLE_SIZE, null);
			sharedPreferencesHelper.put(CURRENT_NUM_MEASURED, null);
			sharedPreferencesHelper.put(CURRENT_PART_NUMBERS, null);
			sharedPreferencesHelper.put(CURRENT_SERIAL_NUMBERS, null);
			sharedPreferencesHelper.put(CURRENT_BASE_SERIAL_NUMBER, null);
			
		}
		
	}
	
	@Override
	public Long getLastDrawingsReadTimestamp() {
		Long timestamp = (Long) sharedPreferencesHelper.get(LAST_DRAWINGS_READ_TIMESTAMP);
		// -1 is the null encoding written by setLastDrawingsReadTimestamp.
		if (timestamp != null && timestamp == -1) {
			timestamp = null;
		}
		
		// The timestamp is kept only alongside the user_wrapper.cache file written by
		// writeUserWrapper. If that file is gone, null is returned even when a value is stored.
		File cacheDir = sharedPreferencesHelper.getCacheDir();
		File currentUserWrapper = new File(cacheDir, "user_wrapper.cache");
		if (!currentUserWrapper.exists()) {
			// The timestamp is associated with a file that does not exist anymore.
			timestamp = null;
		}

		return timestamp;
	}

    @Override
    public RaldeTiaUserWrapper readUserWrapper() throws IOException, ParseException {
        Log.d(LOG_TAG, "starting readUserWrapper");
        InputStream is = null;
        try {
            // Reads user_wrapper.cache from the helper's cache directory; a missing file throws
            // FileNotFoundException, which is an IOException. The finally block closes the stream
            // whether parsing succeeds or throws.
            File cacheDir = sharedPreferencesHelper.getCacheDir();
            File currentUserWrapper = new File(cacheDir, "user_wrapper.cache");
            is = new FileInputStream(currentUserWrapper);
            RaldeTiaServerApiResponseResolver resolver = new RaldeTiaServerApiResponseResolver(null);
            Log.d(LOG_TAG, "readUserWrapper: wrapper resolved");
            RaldeTiaUserWrapper userWrapper = resolver.resolveUserWrapper(is);
            return userWrapper;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    public void writeUserWrapper(InputStream is) throws IOException {
        File cacheDir = sharedPreferencesHelper.getCacheDir();
        File file = new File(cacheDir, "user_wrapper.cache");
        FileOutputStream fos = null;
        try {
            // false means truncate, so each call replaces the previous cache file. Bytes are
            // copied in 10000-byte chunks until read returns -1 at end of stream. The caller keeps
            // ownership of is, which is not closed here.
            fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[10000];
            int res;
            while ((res = is.read(buffer)) > 0) {
                fos.write(buffer, 0, res);
            }
        } finally {
            if (fos != null) {
                try {
                    // Errors while closing the output are swallowed, so a close failure after a
                    // finished copy is not reported.
                    fos.close();
                } catch(Throwable t) { }
            }
        }
    }

}
