/*
 * Declares the asynchronous calls the app makes to its server, each taking a success listener and
 * a fail listener that receive the outcome later rather than through a return value. Most calls
 * also take a progress listener, and many take a token or language string. MalformedURLException
 * and ProtocolException are declared on every call, matching the errors raised while a URL or
 * connection is being built, before any response exists.
 */
package com.raldetia.mcaliper.http;

import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public interface RaldeTiaApiCommunicator {

    void signInMobile(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, String versionName, String versionCode, String sign, String language) throws MalformedURLException, ProtocolException;

    void registerNewTeam(HttpAsyncTaskSuccessListener linkedSuccessListener, HttpAsyncTaskFailListener linkedFailListener, HttpRequestProgressListener progressListener, String email, String password, String businessName, String language) throws MalformedURLException, ProtocolException;

    void resetPassword(HttpAsyncTaskSuccessListener linkedSuccessListener, HttpAsyncTaskFailListener linkedFailListener, HttpRequestProgressListener progressListener, String emailOrBusinessName) throws MalformedURLException, ProtocolException;

    void getSupportedManufactureres(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener) throws MalformedURLException, ProtocolException;

    /**
     * Unlike most calls, this one takes no progress listener and instead receives headers and an
     * ip string directly.
     */
    void createToolFromManufacturer(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, long manufacturerId, long userId, Map headers, String ip, Tool tool, String language) throws MalformedURLException, ProtocolException;

    void getBusinessSettings(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, String token) throws MalformedURLException, ProtocolException;

    public void getTools(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, String token) throws MalformedURLException, ProtocolException;

    /**
     * This is one of three submitDimensions overloads; this one sends the data for a single
     * MeasurementPart with a broadcast flag. JSONException is declared on all three.
     */
    void submitDimensions(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, long userId, MeasurementPart part, MeasurementUnits units, ArrayList data, boolean broadcast, String token) throws MalformedURLException, ProtocolException, JSONException;

    void signOut(HttpAsyncTaskSuccessListener linkedSuccessListener, HttpAsyncTaskFailListener linkedFailListener, HttpRequestProgressListener progressListener, String language) throws MalformedURLException, ProtocolException;

    void getDrawingTemplates(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, String token, Date date, String language) throws MalformedURLException, ProtocolException;

    /**
     * This is the only method here that returns its HttpAsyncTask, so the caller keeps a handle to
     * the request for an OfflineMeasurements entry.
     */
    HttpAsyncTask submitDimensions(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, OfflineMeasurements measurement, boolean isOnline, String language) throws MalformedURLException, ProtocolException, JSONException;

    void saveProfile(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, String token, String businessName, String email, String language) throws MalformedURLException, ProtocolException;

    void getLotNumbers(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, long manufacturerId, String token) throws MalformedURLException, ProtocolException;

    /**
     * This call takes no progress listener and sends the connectivity state of the given Tool.
     */
    void saveToolConnectivity(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, Tool tool, String token) throws MalformedURLException, ProtocolException;

    /**
     * This variant takes a list of parts alongside the data and units, with a canBroadcast flag
     * and a language.
     */
    void submitDimensions(HttpAsyncTaskSuccessListener successListener, HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener, long userId, ArrayList data, MeasurementUnits units, ArrayList parts, String token, boolean canBroadcast, String language) throws MalformedURLException, ProtocolException, JSONException;
}
