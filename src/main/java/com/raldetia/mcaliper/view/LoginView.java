/*
 * Declares what the login screen must offer: a server drop-down fed one server at a time, layouts
 * for no connection and network discovery, form input read back through getUsername and
 * getPassword, loading indicators, error displays and navigation with or without intent flags.
 */
package com.raldetia.mcaliper.view;

import android.os.Bundle;

import com.raldetia.mcaliper.model.MCaliperServerInfo;

import java.util.List;

public interface LoginView extends ShowMessageView {


    /**
     * The flag says whether the added server should be shown as checked.
     */
    void addServerToDropDown(MCaliperServerInfo server, boolean add_checked);

    void clearServersAdapter();

    void showNoConnectionLayout(boolean activelyFindServers);

    void showNsdLayout(boolean visible);

    void refreshLockedServerUrl();

    void showRefreshServersButton(boolean visible);

    MCaliperServerInfo getSelectedServer();

    void enableLoginViewButtons(boolean enabled);

    void clearInvalidCredentialsError();

    void setAutocompleteUsernames(List<String> availableUsernames);

    /**
     * Overloads: one passes intent flags, the other navigates without them.
     */
    void navigateTo(Class activity, int flags);

    void navigateTo(Class activity);

    void enableButtons(boolean enable);

    void showAutoLoginLoadingIndicator(boolean visible);

    void showLoginForm();

    void onServerChosen(String serverUrl);

    void showServerLoader(boolean visible);

    /**
     * An Activity implementing this satisfies runOnUiThread with its own method.
     */
    void runOnUiThread(Runnable runnable);

    void closeTheKeyboard();

    void showResetFragmentDialog(Bundle arguments);

    void showManualLoginLoadingIndicator(boolean enabled);

    String getUsername();

    String getPassword();

    void showInvalidCredentialsError();

    void showAppInGooglePlay();

    /**
     * Redeclared from ShowMessageView without any change to its contract.
     */
    @Override
    void showMessage(String message);

    void showBusinessIsBlocked();

    void showUserIsBlocked();

}
