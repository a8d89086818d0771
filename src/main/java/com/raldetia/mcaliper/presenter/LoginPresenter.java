/*
 * Actions the login screen passes to its presenter, plus setters for the server endpoint, the
 * auto-login option and stopping the network service discovery scan.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;

import com.raldetia.mcaliper.model.MCaliperServerInfo;

import java.net.MalformedURLException;

///
/// Presenter of the login screen: server selection, sign in and registration.
///
public interface LoginPresenter {
    void onServerSelected(MCaliperServerInfo serverInfo);
    void onServersRefreshButtonClicked();
    void onDestroy();
    void onSignInButtonClicked();
    void onCancelAutoLoginClicked(Context context);
    void onRetryAutoLoginClicked();
    void onRegisterButtonClicked(Context context);
    void onResetPasswordClicked();
    void onPause();
    void onResume();
    void onServerLocked(MCaliperServerInfo serverInfo);

    /**
     * Declared to throw MalformedURLException, so callers must handle an endpoint string that is
     * not a valid URL.
     */
    void setServerEndpoint(String endpoint) throws MalformedURLException;
    void setLoginOptions(boolean attemptAutoLogin);
    void stopNetworkServiceDiscoveryScan();
}
