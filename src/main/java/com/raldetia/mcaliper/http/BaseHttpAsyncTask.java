/*
 * Base class for HTTP AsyncTasks that turns a result, or a failure recorded during execution, into
 * either a subclass's resolveResult call or one failure callback on a weakly held listener. The
 * listener is held through a WeakReference, so a pending task does not keep it reachable;
 * callbacks are skipped once it has been collected. onPostExecute runs resolveResult first, and
 * any exception it throws becomes the recorded failure. onError then routes that failure by type,
 * and a Closeable result is closed at the end in every case.
 */
package com.raldetia.mcaliper.http;

import android.os.AsyncTask;
import android.util.Log;

import com.raldetia.mcaliper.exception.RaldeTiaException;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;

abstract class BaseHttpAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final static String LOG_TAG = BaseHttpAsyncTask.class.getSimpleName();
    /**
     * Raw WeakReference to an HttpAsyncTaskFailListener; it is cast back on each read and may
     * return null at any time.
     */
    protected WeakReference failListenerReference;
    protected HttpConnection connection;
    /**
     * A non-null value here before onPostExecute makes it skip resolveResult and go straight to
     * error dispatch.
     */
    protected Throwable throwableFromExecution;

    public BaseHttpAsyncTask(HttpAsyncTaskFailListener failListener, HttpConnection connection) {
        failListenerReference = new WeakReference(failListener);
        this.connection = connection;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected abstract void resolveResult(Result value) throws IOException, ParseException, JSONException;

    /**
     * Default does nothing; subclasses may override it to process the result off the UI thread.
     */
    protected void resolveResultOnWorker(Result value) throws IOException, ParseException {

    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Result value) {
        try {
            if (throwableFromExecution == null) {
                try {
                    // Exceptions from resolveResult are captured rather than propagated, so they
                    // reach the same listener callbacks as execution failures.
                    resolveResult(value);
                } catch (Exception e) {
                    throwableFromExecution = e;
                }
            }

            final HttpAsyncTaskFailListener listener = (HttpAsyncTaskFailListener) failListenerReference.get();
            // With no live listener the failure is dropped silently, and cancel is not called
            // either.
            if (throwableFromExecution != null && listener != null) {
                onError();
            }
        } finally {
            // Runs even when resolveResult or a listener callback throws, so a stream result is
            // always released; errors from close are ignored.
            if (value instanceof Closeable) {
                Log.d(LOG_TAG, "Closing input stream.");
                try {
                    Closeable c = (Closeable) value;
                    c.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onError() {
        // Marks the task cancelled before notifying, so isCancelled reports true inside the
        // listener callbacks.
        cancel(true);

        final Throwable throwableFromExecution = this.throwableFromExecution;
        // RaldeTiaException is tested first, so it goes to onRaldeTiaException even if it is also
        // an IOException; the remaining IOExceptions are reported as a lost connection.
        if (throwableFromExecution instanceof RaldeTiaException) {
            RaldeTiaException baseHttpException = (RaldeTiaException) throwableFromExecution;
            HttpAsyncTaskFailListener listener = (HttpAsyncTaskFailListener) failListenerReference.get();
            if (listener != null)
                listener.onRaldeTiaException(baseHttpException);
        } else if (throwableFromExecution instanceof IOException) {
            HttpAsyncTaskFailListener listener = (HttpAsyncTaskFailListener) failListenerReference.get();
            Log.e(LOG_TAG, "Error in BaseHttp.", this.throwableFromExecution);
            if (listener != null)
                listener.onNoConnection(true);
        } else {
            HttpAsyncTaskFailListener listener = (HttpAsyncTaskFailListener) failListenerReference.get();
            if (listener != null)
                listener.onUnknownException(throwableFromExecution);
        }
    }

}
