/*
 * Runs the connection on the worker thread and passes the response text to resolveResultOnWorker.
 */
package com.raldetia.mcaliper.http;

public abstract class HttpAsyncTask extends BaseHttpAsyncTask<Void, Void, String> {

    public HttpAsyncTask(HttpAsyncTaskFailListener listener, HttpConnection connection) {
        super(listener, connection);
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        try {
            result = connection.connect();
            resolveResultOnWorker(result);
        } catch (Throwable e) {
            throwableFromExecution = e;
        }
        return result;
    }
}
