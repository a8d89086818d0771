/*
 * Sends the app's account, settings, tool, template and measurement requests to the server. Each
 * method asks the connection helper for a ready HttpConnection, wraps it in an anonymous
 * HttpAsyncTask or HttpAsyncTaskInputStream, and starts it with execute(). Response bodies are
 * parsed by the response resolver, and the typed result goes to the success listener, while the
 * fail listener is handed to the task itself. Every success listener is held only through a
 * WeakReference, so a listener collected before the response arrives gets nothing. Requests whose
 * body carries no useful data share executeVoidResultTask, which reports success with null.
 */
package com.raldetia.mcaliper.http;

import android.os.Handler;
import android.os.Looper;

import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.util.Sha256;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RaldeTiaApiCommunicatorImpl implements RaldeTiaApiCommunicator {

    /**
     * Builds one configured HttpConnection per endpoint from the method's arguments; every public
     * method calls it first, on the calling thread, before any task is created.
     */
    private RaldeTiaApiConnectionHelper connectionHelper;
    /**
     * Turns raw response text or streams into model objects; it is shared by all tasks created
     * here, so it is called from worker threads (signInMobile, getDrawingTemplates) as well as
     * from resolveResult.
     */
    private RaldeTiaServerApiResponseResolver responseResolver;

    /**
     * Both collaborators are stored as given; neither is checked for null, so a null one only
     * fails when a request method first uses it.
     */
    public RaldeTiaApiCommunicatorImpl(RaldeTiaApiConnectionHelper connectionHelper, RaldeTiaServerApiResponseResolver responseResolver) {
        this.connectionHelper = connectionHelper;
        this.responseResolver = responseResolver;
    }

    @Override
    public void signInMobile(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                             HttpRequestProgressListener progressListener, String identifier, String password, String deviceId, String locale)
            throws MalformedURLException, ProtocolException {
        // Tags later crash reports with a SHA-256 hash of the sign-in identifier rather than the
        // identifier itself; it runs before the request, so it applies even when sign-in fails.
        FirebaseCrashlytics.getInstance().setUserId(Sha256.sha256(identifier));
        // Created on whatever thread calls signInMobile, but bound to the main looper, so posts
        // from the worker always land on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        HttpConnection connection = connectionHelper.getSignInMobileConnection(progressListener, identifier, password, deviceId, locale);
        new HttpAsyncTaskInputStream(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            // The response is parsed on the worker thread; listeners are notified on the main thread.
            @Override
            protected void resolveResultOnWorker(InputStream reader) {
                // Taking a strong local reference here keeps the listener reachable until the
                // posted Runnable has run, so it cannot vanish between parsing and delivery.
                final HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                // If the success listener was already collected, the stream is not parsed at all
                // and neither listener hears about this response, not even about a parse failure.
                if (successListener != null) {
                    try {
                        // Parsing completes before anything is posted, so a failed parse posts
                        // only the failure callback and never a half-built wrapper.
                        RaldeTiaUserWrapper userWrapper = responseResolver.resolveUserWrapper(reader);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                successListener.onSuccess(userWrapper);
                            }
                        });
                    } catch (IOException e) {
                        // The failure is printed locally, recorded to Crashlytics as a non-fatal
                        // exception, then reported as onUnknownException; IOException and
                        // ParseException below get identical handling.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                failListener.onUnknownException(e);
                            }
                        });
                    } catch (ParseException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                failListener.onUnknownException(e);
                            }
                        });
                    }
                }
            }

            @Override
            protected void resolveResult(InputStream result) {
            }
        }.execute();
    }

    @Override
    public void registerNewTeam(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                HttpRequestProgressListener progressListener, String teamName, String email, String password, String promotionCode)
            throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getRegisterNewTeamConnection(progressListener, teamName, email, password, promotionCode);
        new HttpAsyncTaskInputStream(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            // Unlike signInMobile, this sets no Crashlytics user, and it parses and delivers in
            // resolveResult, letting IOException and ParseException propagate out instead of
            // recording them here.
            @Override
            protected void resolveResult(InputStream result) throws IOException, ParseException {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    RaldeTiaUserWrapper userWrapper = responseResolver.resolveUserWrapper(result);
                    successListener.onSuccess(userWrapper);
                }
            }
        }.execute();
    }

    @Override
    public void signOut(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                        HttpRequestProgressListener progressListener, String token) throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getSignOutStandardConnection(progressListener, token);
        // Only success or failure matters for sign-out, so the void task reports onSuccess(null)
        // whatever the body holds.
        executeVoidResultTask(successListener, failListener, connection);
    }

    @Override
    public void getBusinessSettings(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                    HttpRequestProgressListener progressListener, String token)
            throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getBusinessSettingsConnection(progressListener, token);
        // String-body task: the whole response arrives as text and goes to the resolver. Its
        // return value is passed on unchecked, so a null from the resolver reaches the listener as
        // null.
        new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            @Override
            protected void resolveResult(String result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    successListener.onSuccess(responseResolver.resolveBusinessSettings(result));
                }
            }
        }.execute();
    }

    @Override
    public void getSupportedManufactureres(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                           HttpRequestProgressListener progressListener) throws MalformedURLException, ProtocolException {
        // Takes no token, unlike getTools and getBusinessSettings; the connection is built from
        // the progress listener alone.
        HttpConnection connection = connectionHelper.getSupportedManufacturersConnection(progressListener);
        new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            @Override
            protected void resolveResult(String result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    successListener.onSuccess(responseResolver.resolveSupportedManufacturers(result));
                }
            }
        }.execute();
    }

    @Override
    public void getTools(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                         HttpRequestProgressListener progressListener, String token) throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getToolsConnection(progressListener, token);
        new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            @Override
            protected void resolveResult(String result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    successListener.onSuccess(responseResolver.resolveTools(result));
                }
            }
        }.execute();
    }

    @Override
    public void getDrawingTemplates(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                    HttpRequestProgressListener progressListener, String token, Date lastModifiedSince, String language)
            throws MalformedURLException, ProtocolException {
        // lastModifiedSince may be null; it is forwarded to the connection helper as is and,
        // below, reduced to a boolean for the resolver.
        HttpConnection connection = connectionHelper.getDrawingTemplatesConnection(progressListener, token, lastModifiedSince, language);
        new HttpAsyncTaskInputStream(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);
            // Shared between the two phases: resolveResultOnWorker writes it on the worker and
            // resolveResult reads it, so delivery depends on the worker phase having run first.
            RaldeTiaUserWrapper userWrapper = null;
            @Override
            protected void resolveResultOnWorker(InputStream result) throws IOException, ParseException {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    // The flag is true exactly when a date was given. For example, a call with a
                    // lastModifiedSince date passes true, and a call with null passes false.
                    userWrapper = responseResolver.resolveUserWrapper(result, lastModifiedSince != null);
                }
            }

            @Override
            protected void resolveResult(InputStream result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                // The listener is checked again because it may have been collected between the
                // phases. A null userWrapper, left when the worker phase skipped parsing, means no
                // callback at all.
                if (successListener != null && userWrapper != null) {
                    successListener.onSuccess(userWrapper);
                }
            }
        }.execute();
    }

    @Override
    public void submitDimensions(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                 HttpRequestProgressListener progressListener, long machineId, ArrayList measurementRows,
                                 MeasurementUnits units, ArrayList images, String notes, boolean isTest, String token)
            throws MalformedURLException, ProtocolException, JSONException {
        // JSONException can only come from building the request body here, since
        // executeVoidResultTask declares no checked exceptions and never parses the response.
        HttpConnection connection = connectionHelper.getSubmitDimensionsConnection(progressListener, machineId, measurementRows, units,
                images, notes, isTest, token);
        executeVoidResultTask(successListener, failListener, connection);
    }

    @Override
    public HttpAsyncTask submitDimensions(final HttpAsyncTaskSuccessListener successListener,
                                          final HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
                                          OfflineMeasurements measurements, boolean isTest, String token)
            throws MalformedURLException, ProtocolException, JSONException {
        // The only overload that returns its task, already started, so the caller keeps a handle
        // on the in-flight upload of the OfflineMeasurements.
        HttpConnection connection = connectionHelper.getSubmitDimensionsConnection(progressListener, measurements, isTest, token);
        return executeVoidResultTask(successListener, failListener, connection);
    }

    @Override
    public void submitDimensions(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                 HttpRequestProgressListener progressListener, long measurementId, MeasurementPart part, MeasurementUnits units,
                                 ArrayList measurementRows, boolean isTest, String token) throws MalformedURLException,
            ProtocolException, JSONException {
        // Targets an existing measurement by id and one MeasurementPart instead of a machine id;
        // the response body is discarded like the other overloads.
        HttpConnection connection = connectionHelper.getSubmitDimensionsConnection(progressListener, measurementId, part, units,
                measurementRows, isTest, token);
        executeVoidResultTask(successListener, failListener, connection);
    }

    @Override
    public void resetPassword(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                              HttpRequestProgressListener progressListener, String email) throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getResetPasswordConnection(progressListener, email);
        executeVoidResultTask(successListener, failListener, connection);
    }

    @Override
    public void saveProfile(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                            HttpRequestProgressListener progressListener, String firstName, String lastName, String phone, String token)
            throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getProfileSaveConnection(progressListener, firstName, lastName, phone, token);
        executeVoidResultTask(successListener, failListener, connection);
    }

    @Override
    public void createToolFromManufacturer(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                                           long drawingId, long drawingVersion, Map options, String token,
                                           Tool tool, String locale) throws MalformedURLException, ProtocolException {
        // Unlike most requests, this takes no progress listener, so none is passed to the
        // connection helper.
        HttpConnection connection = connectionHelper.getCreateToolFromSupportedProductConnection(drawingId, drawingVersion, options,
                token, tool, locale);
        new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);
            @Override
            protected void resolveResult(String result) throws JSONException {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    // The body must be a JSON object; any other text makes the JSONObject
                    // constructor throw JSONException, which leaves resolveResult before the
                    // listener is called.
                    JSONObject json = new JSONObject(result);
                    successListener.onSuccess(responseResolver.resolveTool(json));
                }
            }
        }.execute();
    }

    @Override
    public void getLotNumbers(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener,
                              HttpRequestProgressListener progressListener, long drawingId, String token)
            throws MalformedURLException, ProtocolException {
        HttpConnection connection = connectionHelper.getLotNumbers(progressListener, drawingId, token);
        new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            @Override
            protected void resolveResult(String result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    successListener.onSuccess(responseResolver.resolveLotNumbers(result));
                }
            }
        }.execute();
    }

    @Override
    public void saveToolConnectivity(final HttpAsyncTaskSuccessListener saveSuccessListener, final HttpAsyncTaskFailListener failListener,
                                     Tool tool, String token) throws MalformedURLException, ProtocolException {
        // tool is dereferenced before any request is built, so a null tool throws
        // NullPointerException on the calling thread and no task starts.
        HttpConnection connection = connectionHelper.getSaveToolConnectivityConnection(tool.getId(), tool.getConnectivity(), token);
        new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(saveSuccessListener);

            @Override
            protected void resolveResult(String result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    // Same behaviour as executeVoidResultTask, written inline: the response text
                    // is ignored and success is reported with null.
                    successListener.onSuccess(null);
                }
            }
        }.execute();
    }

    /**
     * Shared by every request whose response body carries nothing to parse. The task is started
     * before it is returned, so callers that keep it get one already running.
     */
    private HttpAsyncTask executeVoidResultTask(final HttpAsyncTaskSuccessListener successListener, final HttpAsyncTaskFailListener failListener, HttpConnection connection) {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(failListener, connection) {
            final WeakReference<HttpAsyncTaskSuccessListener> successListenerReference = new WeakReference<>(successListener);

            @Override
            protected void resolveResult(String result) {
                HttpAsyncTaskSuccessListener successListener = successListenerReference.get();
                if (successListener != null) {
                    // Null stands for done. The body in result is never read, so even an empty
                    // response counts as success once the task reaches resolveResult.
                    successListener.onSuccess(null);
                }
            }
        };
        httpAsyncTask.execute();
        return httpAsyncTask;
    }
}
