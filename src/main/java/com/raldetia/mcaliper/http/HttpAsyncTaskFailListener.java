/*
 * Callbacks for the three ways an HTTP task can fail: server error, unexpected throwable, no
 * connection.
 */
package com.raldetia.mcaliper.http;

import com.raldetia.mcaliper.exception.RaldeTiaException;

public interface HttpAsyncTaskFailListener {
    public void onRaldeTiaException(RaldeTiaException raldeTiaException);
    public void onUnknownException(Throwable throwable);
    public void onNoConnection(boolean isServerMaintenance);
}
