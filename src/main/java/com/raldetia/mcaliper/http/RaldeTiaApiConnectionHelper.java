/*
 * Builds prepared HttpConnection objects for each server endpoint the app calls. Each public
 * method gathers its request data into form parameters, query parameters or a JSON payload. It
 * hands that data, with an endpoint URL and an optional auth token, to the one connector obtained
 * from the factory at construction. Endpoint URLs are rebuilt on each call from the base server
 * URL and API context path in settings storage, so a changed server setting applies to the next
 * connection built. The two measurement-submission builders serialise their data to JSON with a
 * JSON content-type header; the others send string maps or nothing.
 */
package com.raldetia.mcaliper.http;

import android.util.Log;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.localization.W3CDateFormat;
import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolPrecisionRange;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.util.Is;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaldeTiaApiConnectionHelper {
    private static final String LOG_TAG = RaldeTiaApiConnectionHelper.class.getSimpleName();
    private SettingsStorage settingsStorage;
    /**
     * Fetched once in the constructor and reused for every connection this helper builds.
     */
    private HttpConnector connector;

    public RaldeTiaApiConnectionHelper(HttpConnectorFactory httpConnectorFactory, SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
        this.connector = httpConnectorFactory.getRaldeTiaServerConnector();
    }


    /**
     * Joins the two settings values by plain string concatenation, and the URL helpers append
     * paths like "tools" the same way, so the combined base and context path must end with a slash
     * for those paths to form their own segment.
     */
    protected URL getApiUrl() throws MalformedURLException {
        URL baseServerUrl = settingsStorage.getCurrentBaseServerUrl();
        String apiVersionContextPath = settingsStorage.getApiVersionContextPath();
        return new URL(baseServerUrl.toExternalForm() + apiVersionContextPath);
    }


    /**
     * The map uses double-brace initialisation, an anonymous HashMap subclass whose initialiser
     * runs the puts; login and password go out as form body parameters.
     */
    public HttpConnection getSignInMobileConnection(HttpRequestProgressListener listener, String login, final String password, String refreshToken64, String mobileAppVersion) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                put("username", login);
                put("password", password);
                // The refresh token is sent only when non-empty, so a call without one sends the
                // credentials alone.
                if (!Is.empty(refreshToken64)) {
                    put("refresh_token", refreshToken64);
                }
                put("scanFit", "false");
                put("mobileAppVersion", mobileAppVersion);
            }
        };
        // The six-argument overload carries no token; headers are passed as null.
        return connector.generateHttpConnection(HttpMethod.POST, getSignInMobileUrl(), null, parameters, listener, null);
    }

    public HttpConnection getRegisterNewTeamConnection(HttpRequestProgressListener listener, final String email, final String name, final String company, final String additionalInfo) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                put("email", email);
                put("name", name);
                put("company", company);
                put("additionalInfo", additionalInfo);
                // The device's default time zone ID is sent, e.g. "Europe/Berlin", not a numeric
                // offset.
                put("timeZone", TimeZone.getDefault().getID());
            }
        };
        return connector.generateHttpConnection(HttpMethod.POST, getRegisterNewTeamUrl(), null, parameters, listener, null);
    }


    /**
     * Posts a new tool with its identity, connectivity, unit and calibration dates, plus a
     * precision and range pair for each leaf unit that has an entry in measUnitPrecRangeMap. No
     * progress listener is passed, so it takes the token overload with a null listener and null
     * headers.
     */
    public HttpConnection getCreateToolFromSupportedProductConnection(final long manufacturerId, final long accessoryId, final Map<MeasurementUnit, ToolPrecisionRange> measUnitPrecRangeMap,
                                                                    final String otherManufacturerName, final Tool tool, String xAuthToken64) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                // IDs of zero or below, and an empty otherManufacturerName, leave their key out
                // entirely rather than sending a placeholder.
                if (manufacturerId > 0) {
                    put("manufacturerId", String.valueOf(manufacturerId));
                }
                if (accessoryId > 0) {
                    put("accessoryId", String.valueOf(accessoryId));
                }
                if (!Is.empty(otherManufacturerName)) {
                    put("otherManufacturerName", otherManufacturerName);
                }
                put("typeId", String.valueOf(tool.getType().getId()));
                put("name", tool.getName());
                put("productModel", tool.getModel());
                // The enum constant's name is sent, so renaming a Connectivity constant changes
                // the value on the wire.
                put("connectivity", tool.getConnectivity().name());
                put("serialNumber", tool.getSerialNumber());
                put("measurementUnit", tool.getUnitAsString());
                // Each leaf unit adds two keys prefixed by its unit, e.g. leaf units MM and DEG
                // with map entries yield mmPrecision, mmRange, degPrecision and degRange.
                for (MeasurementUnit unit : tool.getLeafUnits()) {
                    ToolPrecisionRange toolPrecisionRange = measUnitPrecRangeMap.get(unit);
                    if (toolPrecisionRange != null) {
                        // The switch has no default, so a leaf unit outside these five cases adds
                        // no keys and logs nothing.
                        switch (unit) {
                            case MM: {
                                put("mmPrecision", String.valueOf(toolPrecisionRange.getPrecision()));
                                put("mmRange", String.valueOf(toolPrecisionRange.getRange()));
                                break;
                            }
                            case INCH: {
                                put("inchPrecision", String.valueOf(toolPrecisionRange.getPrecision()));
                                put("inchRange", String.valueOf(toolPrecisionRange.getRange()));
                                break;
                            }
                            case DEG: {
                                put("degPrecision", String.valueOf(toolPrecisionRange.getPrecision()));
                                put("degRange", String.valueOf(toolPrecisionRange.getRange()));
                                break;
                            }
                            case NM: {
                                put("nmPrecision", String.valueOf(toolPrecisionRange.getPrecision()));
                                put("nmRange", String.valueOf(toolPrecisionRange.getRange()));
                                break;
                            }
                            case FTLB: {
                                put("ftlbPrecision", String.valueOf(toolPrecisionRange.getPrecision()));
                                put("ftlbRange", String.valueOf(toolPrecisionRange.getRange()));
                                break;
                            }
                        }
                    } else {
                        // A missing entry is only logged; the request is still built without that
                        // unit's keys.
                        Log.e(LOG_TAG, "Cannot find the precision/range for " + unit.toString());
                    }
                }
                // Both dates use W3CDateFormat's default pattern, unlike the submission builders,
                // which ask for second precision in the US locale.
                put("calibrationDate", new W3CDateFormat().format(tool.getCalibrationDate()));
                put("nextCalibrationDate", new W3CDateFormat().format(tool.getNextCalibrationDate()));
            }
        };
        return connector.generateHttpConnection(HttpMethod.POST, getCreateToolFromManufacturertUrl(), null, parameters, null, xAuthToken64, null);
    }

    public HttpConnection getSignOutStandardConnection(HttpRequestProgressListener listener, String xAuthToken64) throws MalformedURLException, ProtocolException {
        // Sign-out posts no parameters, only the token.
        return connector.generateHttpConnection(HttpMethod.POST, getSignOutUrl(), null, null, listener, xAuthToken64, null);
    }

    /**
     * Fetches drawing templates with GET, so its parameters go in the query string rather than the
     * body.
     */
    public HttpConnection getDrawingTemplatesConnection(final HttpRequestProgressListener listener, final String mobileAppVersion, final Date readingFrom, final String xAuthToken64) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                put("scanFit", "false");
                put("mobileAppVersion", mobileAppVersion);
                // A null readingFrom omits updatedAfter, so no date filter is sent; otherwise the
                // date uses W3CDateFormat's default pattern.
                if (readingFrom != null) {
                    put("updatedAfter", new W3CDateFormat().format(readingFrom));
                }
            }
        };
        return connector.generateHttpConnection(HttpMethod.GET, getDrawingTemplatesUrl(), parameters, null, listener, xAuthToken64, null);
    }


    /**
     * Plain authenticated GET with no parameters.
     */
    public HttpConnection getToolsConnection(HttpRequestProgressListener listener, String xAuthToken64) throws MalformedURLException, ProtocolException {
        return connector.generateHttpConnection(HttpMethod.GET, getToolsUrl(), null, null, listener, xAuthToken64, null);
    }

    public HttpConnection getBusinessSettingsConnection(HttpRequestProgressListener listener, String xAuthToken64) throws MalformedURLException, ProtocolException {
        return connector.generateHttpConnection(HttpMethod.GET, getBusinessSettingsUrl(), null, null, listener, xAuthToken64, null);
    }

    /**
     * Takes the date, steps and comment from the part; the part's measurement date feeds created,
     * which is omitted if that date is null.
     */
    public HttpConnection getSubmitDimensionsConnection(HttpRequestProgressListener listener, long cardId, MeasurementPart part, MeasurementUnits unit, ArrayList<CustomField> customFields, boolean isShopboard, String xAuthToken64) throws MalformedURLException, ProtocolException, JSONException {
        return getSubmitDimensionsConnection(listener, cardId, part.getMeasurementDate(), part.getSteps(), unit, customFields, part.getComments(), isShopboard, xAuthToken64);
    }

    /**
     * Passes null for the date, so the payload has no created field.
     */
    public HttpConnection getSubmitDimensionsConnection(HttpRequestProgressListener listener, long cardId, ArrayList<MeasurementStep> steps, MeasurementUnits unit, ArrayList<CustomField> customFields, String comment, boolean isShopboard, String xAuthToken64) throws MalformedURLException, ProtocolException, JSONException {
        return getSubmitDimensionsConnection(listener, cardId, null, steps, unit, customFields, comment, isShopboard, xAuthToken64);
    }

    /**
     * Builds a JSON body of drawingId, optional created, one measurement object per step, optional
     * customValues and optional comment. It then posts this as the raw payload with a JSON
     * content-type header.
     */
    public HttpConnection getSubmitDimensionsConnection(HttpRequestProgressListener listener, long cardId, Date submittedOn, ArrayList<MeasurementStep> steps, MeasurementUnits unit, ArrayList<CustomField> customFields, String comment, boolean isShopboard, String xAuthToken64) throws MalformedURLException, ProtocolException, JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("drawingId", cardId);

        if (submittedOn != null) {
            // Second precision in the US locale keeps the timestamp format independent of the
            // device's locale.
            jsonObject.put("created", new W3CDateFormat(W3CDateFormat.Pattern.SECOND, Locale.US).format(submittedOn));
        }
        JSONArray jsonSteps = new JSONArray();
        // Steps are written in list order; an empty list sends an empty measurements array.
        for (MeasurementStep step : steps) {
            JSONObject jsonStep = new JSONObject();
            jsonStep.put("stepId", step.getId());
            jsonStep.put("dimension", step.getActualMeasure());
            // isManualEntry is only sent in shopboard mode; otherwise the key is absent rather
            // than false.
            if (isShopboard) {
                jsonStep.put("isManualEntry", step.isManualEntry());
            }
            // Each step's unit is looked up in the given MeasurementUnits from the step's unit
            // type and its own unit, and that result's getValue is sent.
            jsonStep.put("measurementUnit", unit.getByMeasurementType(step.getMeasurementUnitType(), step.getMeasurementUnit()).getValue());

            // Fall back to the tool's type when the step has no tool type of its own
            ToolType toolType = step.getToolType();
            Tool tool = step.getTool();
            if (toolType == null && tool != null) {
                toolType = tool.getType();
            }
            // measurementDevice is added only when a type was found, so a step with neither a tool
            // type nor a tool has none; e.g. a step without a tool type but with a typed tool
            // sends that tool's type id and name.
            if (toolType != null) {
                JSONObject jsonTool = new JSONObject();
                jsonTool.put("id", toolType.getId());
                jsonTool.put("name", toolType.getName());
                jsonStep.put("measurementDevice", jsonTool);
            }

            // toolId is set only for a tool with a positive ID, so a tool with ID 0 still supplies
            // its type above but no toolId.
            if (tool != null && tool.getId() > 0) {
                jsonStep.put("toolId", tool.getId());
            }
            jsonSteps.put(jsonStep);
        }
        jsonObject.put("measurements", jsonSteps);

        // Null customFields omits customValues, while an empty list sends an empty array; each
        // entry is nested as {"field":{"id":...},"value":...}.
        if (customFields != null) {
            JSONArray jsonCustomFields = new JSONArray();
            for (CustomField customField : customFields) {
                JSONObject jsonField = new JSONObject();
                jsonField.put("id", customField.getId());
                JSONObject jsonCustomField = new JSONObject();
                jsonCustomField.put("field", jsonField);
                jsonCustomField.put("value", customField.getValue());
                jsonCustomFields.put(jsonCustomField);
            }
            jsonObject.put("customValues", jsonCustomFields);
        }

        // An empty comment is left out rather than sent as an empty string.
        if (!Is.empty(comment)) {
            jsonObject.put("comment", comment);
        }
        String jsonPayload = jsonObject.toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/json");
        // Body parameters are null because the JSON payload carries the whole body.
        return connector.generateHttpConnection(HttpMethod.POST, getSubmitDimensionsUrl(), null, null, listener, xAuthToken64, headers, jsonPayload);
    }

    /**
     * Rebuilds a submission from measurements saved offline, in the same JSON shape as the builder
     * above. Here created is always set from the local save time and a userId is added. Steps
     * carry no measurementDevice, and getCustomFields must not return null since isEmpty is called
     * on it.
     */
    public HttpConnection getSubmitDimensionsConnection(HttpRequestProgressListener listener, OfflineMeasurements offlineMeasurements, boolean isShopboard, String xAuthToken64) throws MalformedURLException, ProtocolException, JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("drawingId", offlineMeasurements.getDrawingId());
        jsonObject.put("created", new W3CDateFormat(W3CDateFormat.Pattern.SECOND, Locale.US).format(offlineMeasurements.getLocallySavedOn()));
        jsonObject.put("userId", offlineMeasurements.getUserId());

        if (!Is.empty(offlineMeasurements.getComments())) {
            jsonObject.put("comment", offlineMeasurements.getComments());
        }
        JSONArray jsonSteps = new JSONArray();
        // Each map key is a dimension ID sent as the stepId string; the entry holds the value,
        // unit type, manual flag and tool ID.
        Map<String, OfflineMeasurements.OfflineMeasurementInfo> dimensionIdAndActualMeasurement = offlineMeasurements.getDimensionIdActualMeasurementPairs();
        for (String dimensionId : dimensionIdAndActualMeasurement.keySet()) {
            OfflineMeasurements.OfflineMeasurementInfo measurementInfo = dimensionIdAndActualMeasurement.get(dimensionId);
            Double actualMeasure = measurementInfo.getMeasurement();
            MeasurementStep.MeasurementUnitType measurementUnitType = measurementInfo.getMeasurementUnitType();
            JSONObject jsonStep = new JSONObject();
            jsonStep.put("stepId", dimensionId);
            jsonStep.put("dimension", actualMeasure);
            if (isShopboard) {
                jsonStep.put("isManualEntry", measurementInfo.isManual());
            }
            // A null or non-positive tool ID leaves toolId out.
            if (measurementInfo.getToolId() != null && measurementInfo.getToolId() > 0) {
                jsonStep.put("toolId", measurementInfo.getToolId());
            }
            // Null is passed where the online builder passes the step's own unit; the lookup uses
            // the MeasurementUnits saved with the offline record.
            jsonStep.put("measurementUnit", offlineMeasurements.getMeasurementUnits().getByMeasurementType(measurementUnitType, null).getValue());
            jsonSteps.put(jsonStep);
        }
        jsonObject.put("measurements", jsonSteps);

        // An empty custom field list omits customValues entirely, unlike the online builder, which
        // sends an empty array for an empty list.
        if (!offlineMeasurements.getCustomFields().isEmpty()) {
            JSONArray jsonCustomFields = new JSONArray();
            for (CustomField customField : offlineMeasurements.getCustomFields()) {
                JSONObject jsonField = new JSONObject();
                jsonField.put("id", customField.getId());
                JSONObject jsonCustomField = new JSONObject();
                jsonCustomField.put("field", jsonField);
                jsonCustomField.put("value", customField.getValue());
                jsonCustomFields.put(jsonCustomField);
            }
            jsonObject.put("customValues", jsonCustomFields);
        }
        String jsonPayload = jsonObject.toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/json");
        return connector.generateHttpConnection(HttpMethod.POST, getSubmitDimensionsUrl(), null, null, listener, xAuthToken64, headers, jsonPayload);
    }


    /**
     * Public request: the login is sent as username with no token.
     */
    public HttpConnection getResetPasswordConnection(HttpRequestProgressListener listener, final String login) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                put("username", login);
            }
        };
        return connector.generateHttpConnection(HttpMethod.POST, getResetPasswordUrl(), null, parameters, listener, null);
    }


    public HttpConnection getProfileSaveConnection(HttpRequestProgressListener listener, final String login, final String email, final String name, String xAuthToken64) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                put("username", login);
                put("email", email);
                put("name", name);
            }
        };
        // Profile updates use PUT with form body parameters and the token.
        return connector.generateHttpConnection(HttpMethod.PUT, getSaveProfileUrl(), null, parameters, listener, xAuthToken64, null);
    }

    /**
     * The tool ID goes in the URL path and only the connectivity enum name goes in the body; no
     * progress listener is passed.
     */
    public HttpConnection getSaveToolConnectivityConnection(long toolId, final Connectivity connectivity, String xAuthToken64) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("connectivity", connectivity.name());
        return connector.generateHttpConnection(HttpMethod.POST, getSaveToolCoonectivityUrl(toolId), null, parameters, null, xAuthToken64, null);
    }

    public HttpConnection getSupportedManufacturersConnection(HttpRequestProgressListener listener) throws MalformedURLException, ProtocolException {
        // Public GET without a token.
        return connector.generateHttpConnection(HttpMethod.GET, getSupportedManufacturersUrl(), null, null, listener, null);
    }

    /**
     * Query parameters send the template ID as decimal text and includeFinished fixed to "false".
     */
    public HttpConnection getLotNumbers(HttpRequestProgressListener listener, long templateId, String xAuthToken64) throws MalformedURLException, ProtocolException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("templateId", String.valueOf(templateId));
        parameters.put("includeFinished", "false");
        return connector.generateHttpConnection(HttpMethod.GET, getLotNumbersUrl(), parameters, null, listener, xAuthToken64, null);
    }

    /**
     * Each URL helper calls getApiUrl, so settings are read afresh every time, and the URL is
     * turned back to text via toString before the path is appended.
     */
    private URL getSignInMobileUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/users/mobile-login");
    }

    private URL getSignOutUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/logout");
    }

    private URL getDrawingTemplatesUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "my-templates/mobile-login-info");
    }

    private URL getSubmitDimensionsUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "templates/measurements/create");
    }

    private URL getResetPasswordUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/users/forgot-password");
    }

    private URL getToolsUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "tools");
    }

    private URL getBusinessSettingsUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "business/settings");
    }

    private URL getRegisterNewTeamUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/users/register/new-team");
    }

    private URL getSaveProfileUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "user/profile/update");
    }

    private URL getSupportedManufacturersUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/supported/manufacturers");
    }

    private URL getCreateToolFromManufacturertUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "tools/create-from-manufacturer");
    }

    private URL getLotNumbersUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "templates/lot");
    }

    /**
     * The ID becomes a path segment, e.g. tool 42 gives tools/42/update-connectivity under the API
     * URL.
     */
    private URL getSaveToolCoonectivityUrl(long toolId) throws MalformedURLException {
        return new URL(getApiUrl() + "tools/" + toolId + "/update-connectivity");
    }

}
