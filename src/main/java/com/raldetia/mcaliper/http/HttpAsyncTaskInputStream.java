/*
 * Stream variant of the HTTP task: opens the connection as an InputStream on the worker thread and
 * hands it to resolveResultOnWorker.
 */
package com.raldetia.mcaliper.http;

import java.io.InputStream;

public abstract class HttpAsyncTaskInputStream extends BaseHttpAsyncTask<Void, Void, InputStream> {

    public HttpAsyncTaskInputStream(HttpAsyncTaskFailListener listener, HttpConnection connection) {
        super(listener, connection);
    }

    @Override
    protected InputStream doInBackground(Void... params) {
        InputStream processResult = null;
        try {
            processResult = connection.connectStream();
            resolveResultOnWorker(processResult);
        } catch (Throwable e) {
            throwableFromExecution = e;
        }
        return processResult;
    }
}
