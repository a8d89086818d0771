/*
 * Presenter behind the login screen: it decides on creation whether to show the login form, sign
 * in again with stored credentials, refresh data with a stored access token, or sign in offline
 * against a stored password. It also handles manual sign-in, server choice and discovery of
 * servers on the local network through JmDNS multicast DNS. Discovery runs on background threads
 * that share jmdns, multicastLock and a scan generation counter guarded by nsdLock, so a stop can
 * cancel a start that is still in progress. HTTP results come back through listener objects built
 * once in initLoginListeners. onDestroy clears the view, so every callback and posted runnable
 * checks it before touching the UI.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.RetryOperation;
import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.exception.ErrorCode;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.model.MCaliperServerInfo;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.util.Sha256;
import com.raldetia.mcaliper.view.LoginView;
import com.raldetia.mcaliper.view.activity.OnboardingActivity;
import com.raldetia.mcaliper.view.activity.RegisterActivity;
import com.raldetia.mcaliper.view.activity.RegistrationConfirmationActivity;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * Passes itself to MCaliperApplication.onSignedIn after a successful sign-in;
 * onInitialLoadingCompleted then picks the next screen from the stored wizard step.
 */
public class LoginPresenterImpl implements LoginPresenter, LoadingAfterLogin {
    private static final String LOG_TAG = LoginPresenterImpl.class.getSimpleName();

    private Context context;
    /**
     * Case-insensitive filter for discovered service names; read again at each scan start and then
     * read on JmDNS threads.
     */
    private String serviceNameExpectedSubstring;
    /**
     * Stays null when no default base URL was stored at construction. onServerSelected compares it
     * by reference, not by value.
     */
    private MCaliperServerInfo defaultServerInfo;
    /**
     * Set only in onCancelAutoLoginClicked and never reset here; late auto-login results are
     * dropped while it is true.
     */
    private boolean autoLoginCancelled = false;
    /**
     * Guarded by synchronized(this) together with autoLoginCancelled, so whichever of cancel and
     * auto-login success runs first wins.
     */
    private boolean autoLoggedIn = false;
    /**
     * The JmDNS instance and multicast lock belong to the current scan; they are written only
     * under nsdLock and are handed off to a closing thread by stopNetworkServiceDiscoveryScan.
     */
    private JmDNS jmdns;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager wifiManager;
    /**
     * Every start and every stop increments nsdScanGeneration. A start thread compares its
     * captured value with the current one and abandons its work if a stop or a newer start
     * happened in between.
     */
    private final Object nsdLock = new Object();
    private int nsdScanGeneration;

    private LoginView view;
    private RaldeTiaApiCommunicator apiCommunicator;
    private SettingsStorage settingsStorage;
    /**
     * Left null unless the stored owner id is positive; offline sign-in and refreshInfo read it
     * inside catch-all blocks.
     */
    private SettingsStorage perOwnerSettingsStorage;

    private GenericFailListener getDrawingInfoFailListener;

    private HttpAsyncTaskSuccessListener autoLoginSuccessfulListener;
    private HttpAsyncTaskFailListener autoLoginFailListener;
    private HttpAsyncTaskSuccessListener manualLoginSuccessfulListener;
    private HttpAsyncTaskFailListener manualLoginFailListener;

    /**
     * The listeners must exist before setLoginOptions runs, because it may start
     * signInAutomatically or refreshInfo at once, and those pass the listeners to the API calls.
     */
    public LoginPresenterImpl(LoginView view, Context BaseContext){
        this.view = view;
        this.context = BaseContext;
        this.apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(context);
        this.settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        if(settingsStorage.getOwnerId() > 0) {
            this.perOwnerSettingsStorage = MCaliperApplication.getSettingsStorage(context, settingsStorage.getOwnerId());
        }
        // Uses the application context, so the WifiManager does not hold on to the screen's
        // context.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(settingsStorage.getDefaultBaseServerUrl() != null){
            defaultServerInfo = new MCaliperServerInfo(settingsStorage.getDefaultBaseServerUrl(), settingsStorage.getDefaultMediaUrlFromFile());
        }
        initLoginListeners();
        setLoginOptions(false);
    }

    public void onResume(){
    }

    /**
     * Stops discovery so the JmDNS instance and the multicast lock are not left open while the
     * screen is hidden.
     */
    public void onPause(){
        stopNetworkServiceDiscoveryScan();
    }

    public void onDestroy() {
        // With view null, every pending HTTP callback and posted runnable that checks it skips its
        // UI work.
        this.view  = null;
        autoLoginFailListener = null;
        getDrawingInfoFailListener = null;
        manualLoginFailListener = null;
    }

    @Override
    public void onResetPasswordClicked() {
        if(view == null) return;
        // Stores the selected server first, so the reset dialog talks to the server the user
        // picked; the typed username is passed under the key "Email".
        onServerOperationRequested();
        Bundle bundle = new Bundle();
        bundle.putString("Email", view.getUsername());
        view.showResetFragmentDialog(bundle);
    }

    @Override
    public void onSignInButtonClicked() {
        if(view == null) return;
        // Offline sign-in never touches the network. The typed password must equal the stored one,
        // and an empty stored password always rejects. The worker thread hops straight back to the
        // UI thread, and navigation happens even if onSignedInOffline throws.
        if(settingsStorage.isOfflineMode()){
            if(!Is.empty(settingsStorage.getPassword()) && settingsStorage.getPassword().equals(view.getPassword())) {
                view.showManualLoginLoadingIndicator(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(view != null) {
                                        try {
                                            MCaliperApplication.onSignedInOffline(context, perOwnerSettingsStorage.readUserWrapper(), view.getUsername(), view.getPassword());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        view.navigateTo(SelectTemplateActivity.class);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            } else {
                view.showInvalidCredentialsError();
            }
            return;
        } else {
            // Online path: the selected server is persisted before the credentials are read and
            // sent.
            onServerOperationRequested();
        }

        final String username = view.getUsername();
        final String password = view.getPassword();
        // Both fields must be non-empty; otherwise only the invalid-credentials error is shown and
        // no request is sent.
        if (!Is.empty(username) && !Is.empty(password)) {
            view.enableLoginViewButtons(false);
            view.showManualLoginLoadingIndicator(true);
            view.clearInvalidCredentialsError();
            // A new success listener is built on each click so it captures this attempt's username
            // and password for onSignedIn.
            manualLoginSuccessfulListener = new HttpAsyncTaskSuccessListener<RaldeTiaUserWrapper>() {
                @Override
                public void onSuccess(RaldeTiaUserWrapper result) {
                    MCaliperApplication.onSignedIn(context, result, username, password, LoginPresenterImpl.this);
                    if (view != null) {
                        view.showMessage(R.string.info_login_success);
                    }
                }
            };
            MCaliperServerInfo info = view.getSelectedServer();
            // The user is told which server is used only when it differs from the stored default.
            if (info != null) {
                if (!info.getBaseUrl().equals(settingsStorage.getDefaultBaseServerUrl())) {
                    view.showMessage("Connecting to " + info.getBaseUrl().toString());
                }
            }
            // Failures reported later go to manualLoginFailListener, whose postExec restores the
            // buttons. An exception thrown here, synchronously, restores them directly.
            try {
                apiCommunicator.signInMobile(manualLoginSuccessfulListener,
                        manualLoginFailListener,
                        null,
                        username,
                        password,
                        null,
                        "2.7.27"
                );
            } catch (Exception e) {
                e.printStackTrace();
                if (view != null) {
                    view.showManualLoginLoadingIndicator(false);
                    view.enableLoginViewButtons(true);
                }
            }
        } else {
            view.showInvalidCredentialsError();
        }
    }

    /**
     * Closes the keyboard and stops discovery. With discovery enabled, it persists the dropdown's
     * selection through onServerChosen or asks the user to pick one. Without discovery, it keeps
     * whatever server URL is already stored.
     */
    private void onServerOperationRequested(){
        if(view == null) return;
        view.closeTheKeyboard();
        stopNetworkServiceDiscoveryScan();
        if(settingsStorage.isNetworkServiceDiscoveryActive()) {
            MCaliperServerInfo mCaliperServerInfo = view.getSelectedServer();
            if (mCaliperServerInfo != null) {
                onServerChosen(mCaliperServerInfo);
            } else {
                view.showMessage(R.string.warning_select_server_first);
            }
        }
    }

    @Override
    public void onRegisterButtonClicked(Context BaseContext) {
        if(view == null) return;
        onServerOperationRequested();
        // Request code 101 marks the result that comes back from registration.
        view.navigateTo(RegisterActivity.class, 101);
    }

    @Override
    public void onRetryAutoLoginClicked() {
        if(view == null) return;
        view.showNoConnectionLayout(false);
        // Returns at once if auto-login was cancelled, so retrying after a cancel does nothing.
        signInAutomatically();
    }

    @Override
    public void onServersRefreshButtonClicked() {
        if(view == null) return;
        view.clearServersAdapter();
        // Passing true clears the stored server info and starts a fresh scan, but only on the
        // discovery branch of setLoginOptions.
        setLoginOptions(true);
    }

    @Override
    public void onServerSelected(MCaliperServerInfo mCaliperServerInfo) {
        // Reference check: choosing the default entry keeps the scan running, while any discovered
        // or stored entry stops it.
        if (mCaliperServerInfo != defaultServerInfo) {
            stopNetworkServiceDiscoveryScan();
        }
    }

    @Override
    public void onCancelAutoLoginClicked(Context BaseContext) {
        // Locks the same monitor as the auto-login listeners. Once success has set autoLoggedIn,
        // the cancel is ignored. Otherwise the flag makes later results be dropped, and the login
        // options are redrawn without a rescan.
        synchronized (this) {
            if (autoLoggedIn) {
                return;
            }
            Log.d(LOG_TAG, "onCancelAutoLoginClicked.");
            autoLoginCancelled = true;
            setLoginOptions(false);
        }
    }

    @Override
    public void setServerEndpoint(String uri) throws MalformedURLException {
        settingsStorage.setCurrentBaseServerUrl(new URL(uri));
        settingsStorage.setMediaResourceUrl(new URL(uri + "/files/"));
        settingsStorage.setServerName(null);
	}

    @Override
    public void setLoginOptions(boolean refreshLookupServers) {
        if(view == null) return;
        // Shows the login form when auto-login was cancelled or no session is stored. Otherwise it
        // resumes the stored session.
        if(autoLoginCancelled || !settingsStorage.isLoggedIn()){
            // Discovery branch: buttons stay disabled until the dropdown holds at least one
            // server.
            if(settingsStorage.isNetworkServiceDiscoveryActive() && !settingsStorage.isOfflineMode()) {
                view.enableButtons(false);
                view.showNsdLayout(true);
                changeToLoginForm();
                if (refreshLookupServers) {
                    MCaliperApplication.clearServerInfo(settingsStorage);
                    view.clearServersAdapter();
                }
                if(defaultServerInfo != null) {
                    // Adds the default server, plus the last used server when it differs from the
                    // default, so it stays selectable. At least one entry now exists, so the
                    // buttons are enabled.
                    view.addServerToDropDown(defaultServerInfo, true);
                    try {
                        if (settingsStorage.getCurrentBaseServerUrl() != null && !settingsStorage.getCurrentBaseServerUrl().equals(defaultServerInfo.getBaseUrl())) {
                            view.addServerToDropDown(new MCaliperServerInfo(settingsStorage.getCurrentBaseServerUrl(), settingsStorage.getMediaResourceUrl(), settingsStorage.getServerName()), true);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    view.enableButtons(true);
                }
                // A network scan starts only on refresh; otherwise the refresh button is offered
                // instead.
                if (refreshLookupServers) {
                    view.showServerLoader(true);
                    initNetworkServiceDiscovery();
                } else {
                    view.showServerLoader(false);
                    view.showRefreshServersButton(true);
                }
            } else {
                // Without discovery, the default server is applied only when online and not
                // locked, so a URL set by onServerLocked is not overwritten.
                if(defaultServerInfo != null && !settingsStorage.isOfflineMode() && !settingsStorage.isServerLockedURL()){
                    onServerChosen(defaultServerInfo);
                }
                changeToLoginForm();
            }
        } else {
            // Stored session: offline mode signs in locally with the view's fields; with no access
            // token a full sign-in runs; with a token only the data is refreshed.
            if(settingsStorage.isOfflineMode()){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(view != null) {
                                        try {
                                            MCaliperApplication.onSignedInOffline(context, perOwnerSettingsStorage.readUserWrapper(), view.getUsername(), view.getPassword());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        view.navigateTo(SelectTemplateActivity.class);
                                    }
                                }
                            });
                        }
                    }
                }).start();

            } else if(Is.empty(settingsStorage.getAccessToken())) {
                signInAutomatically();
            } else {
                refreshInfo();
            }
        }
    }

    /**
     * Sets the crash reporter's user id to the SHA-256 of the username, even if the view is gone.
     * The stored timestamp becomes a Date, or null when none is stored, for the template request.
     */
    private void refreshInfo() {
        FirebaseCrashlytics.getInstance().setUserId(Sha256.sha256(settingsStorage.getUsername()));
        if(view == null) return;
        view.showAutoLoginLoadingIndicator(true);
        Long lastDrawingsReadTimestamp;
        try {
            lastDrawingsReadTimestamp = perOwnerSettingsStorage.getLastDrawingsReadTimestamp();
            Date lastDrawingsRead = null;
            if(lastDrawingsReadTimestamp != null){
                lastDrawingsRead = new Date(lastDrawingsReadTimestamp);
            }
            // Success goes to autoLoginSuccessfulListener, so a refresh finishes the same way as
            // an automatic sign-in. Failures go to getDrawingInfoFailListener, whose retry calls
            // this method again.
            apiCommunicator.getDrawingTemplates(autoLoginSuccessfulListener, getDrawingInfoFailListener,null, "2.7.27", lastDrawingsRead, settingsStorage.getAccessToken());
        } catch (Exception e) {
            // Any exception from building or sending the request is only printed, and the loading
            // indicator stays shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onServerLocked(MCaliperServerInfo info) {
        if(view == null) return;
        settingsStorage.setServerLockedURL(true);
        settingsStorage.setCurrentBaseServerUrl(info.getBaseUrl());
        settingsStorage.setMediaResourceUrl(info.getMediaUrl());
        settingsStorage.setServerName(info.getName());
        this.view.onServerChosen(info.getBaseUrl().toExternalForm());
        this.view.refreshLockedServerUrl();
    }

    /**
     * Persists the base URL, media URL and name, then passes the base URL to the view as a string.
     */
    private void onServerChosen(MCaliperServerInfo info) {
        if(view == null) return;
        settingsStorage.setCurrentBaseServerUrl(info.getBaseUrl());
        settingsStorage.setMediaResourceUrl(info.getMediaUrl());
        settingsStorage.setServerName(info.getName());
        this.view.onServerChosen(info.getBaseUrl().toExternalForm());
    }

    private void changeToLoginForm() {
        if(view == null) return;
        view.showManualLoginLoadingIndicator(false);
        view.showAutoLoginLoadingIndicator(false);
        view.showLoginForm();
    }

    /**
     * Uses the stored username, password and refresh token. Its results pass through the
     * cancel-aware auto-login listeners.
     */
    private void signInAutomatically() {
        if (autoLoginCancelled) {
            return;
        }
        if(view == null) return;
        view.showAutoLoginLoadingIndicator(true);
        try {
            apiCommunicator.signInMobile(autoLoginSuccessfulListener, autoLoginFailListener, null, settingsStorage.getUsername(), settingsStorage.getPassword(), settingsStorage.getRefreshToken(), "2.7.27");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * defaultServerInfo is non-null exactly when a default URL was stored at construction, so the
     * fallback below is safe to dereference.
     */
    private void initNetworkServiceDiscovery() {
        if(view == null) return;
        boolean hasDefaultBaseServer = settingsStorage.getDefaultBaseServerUrl() != null;
        if (wifiManager == null){
            view.showMessage(R.string.err_nsd_problem);
            if(hasDefaultBaseServer) {
                onServerChosen(defaultServerInfo);
            }
            return;
        }
        try {
            startNetworkServiceDiscovery(wifiManager);
        } catch (IOException e1) {
            view.showServerLoader(false);
            view.showRefreshServersButton(true);
            view.showMessage(R.string.err_nsd_problem);
        }
    }

    /**
     * Each start takes a new generation under nsdLock. The worker checks it before acquiring the
     * multicast lock and again after JmDNS.create, which can block. If a stop ran in between, the
     * new instance is closed instead of stored.
     */
    private void startNetworkServiceDiscovery(final WifiManager wifiManager) throws IOException {
        if(view == null) return;
        view.showServerLoader(true);
        view.showRefreshServersButton(false);
        serviceNameExpectedSubstring = settingsStorage.getNetworkServiceNameSubstring();
        final int generation;
        synchronized (nsdLock) {
            generation = ++nsdScanGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (nsdLock) {
                    if (generation != nsdScanGeneration) {
                        return;
                    }
                    // Acquired inside nsdLock, so a concurrent stop either sees this lock in its
                    // snapshot or this thread sees the changed generation and returns first.
                    createMulticastLock(wifiManager);
                }

                try {
                    // Binds discovery to the device's Wi-Fi address from getDeviceIpAddress.
                    JmDNS created = JmDNS.create(getDeviceIpAddress(wifiManager), "JmDNS-Hostname");
                    boolean stopped;
                    synchronized (nsdLock) {
                        stopped = generation != nsdScanGeneration;
                        if (!stopped) {
                            jmdns = created;
                        }
                    }
                    if (stopped) {
                        created.close();
                        return;
                    }
                    // Listeners are attached only after the instance is published in jmdns, so a
                    // stop from now on can close it.
                    created.addServiceListener("_mcaliper._http._tcp.local.", new CustomServiceListener());
                    created.addServiceTypeListener(new CustomServiceTypeListener());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "startNetworkServiceDiscovery failed.", e);
                    if(view != null) {
                        view.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(view != null) {
                                    view.showServerLoader(false);
                                    view.showRefreshServersButton(true);
                                    view.showMessage(R.string.err_nsd_problem);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reference counted: each acquire needs one release, which stopNetworkServiceDiscoveryScan
     * performs on the snapshot it takes.
     */
    private void createMulticastLock(WifiManager wifiManager) {
        multicastLock = wifiManager.createMulticastLock(getClass().getName());
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    /**
     * The Wi-Fi address arrives as an int whose lowest byte is the first octet. For example,
     * 0x0201A8C0 splits into 0xC0, 0xA8, 0x01, 0x02, which is 192.168.1.2. The literal fallback is
     * kept only if a lookup throws.
     */
    private InetAddress getDeviceIpAddress(WifiManager wifiManager) {
        InetAddress result = null;
        try {
            // fallback address
            result = InetAddress.getByName("10.0.0.2");

            // use the Wi-Fi address (little-endian int)
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            int intaddr = wifiinfo.getIpAddress();
            byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
            result = InetAddress.getByAddress(byteaddr);
        } catch (UnknownHostException ex) {
            Log.w(LOG_TAG, String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
        }

        return result;
    }

    /**
     * Lists every resolved service of the type, not just the one in the event. Each whose name
     * contains the expected substring, case-insensitively, is added on the UI thread, which also
     * enables the buttons.
     */
    private void onServiceResolved(ServiceEvent event) {
        ServiceInfo[] infos = event.getDNS().list("_mcaliper._http._tcp.local.");
        for (final ServiceInfo info : infos) {
            if (info.getName().toLowerCase().contains(serviceNameExpectedSubstring.toLowerCase())) {
                if(view != null) {
                    view.runOnUiThread(() -> {
                        if(view != null) {
                            this.view.addServerToDropDown(resolveServerInfo(info), false);
                            this.view.enableButtons(true);
                        }
                    });
                }
            }
        }
    }

    private MCaliperServerInfo resolveServerInfo(ServiceInfo info) {
        MCaliperServerInfo mCaliperServerInfo = null;
        String baseUrl = "http://";
        if (info.getPort() == 443) {
            baseUrl = "https://";
        }
        baseUrl += info.getHostAddresses()[0];
        if (info.getPort() != 443 && info.getPort() != 80) {
            baseUrl += ":" + info.getPort();
        }
        Log.d(LOG_TAG, "Service URL resolved: " + baseUrl);
        String contextPath = info.getPropertyString("context");
        String mediaContextPath = info.getPropertyString("media-context");
        try {
            URL baseUri = new URL(baseUrl + contextPath);
            URL mediaFileBaseUrl = new URL(baseUrl + mediaContextPath);
            mCaliperServerInfo = new MCaliperServerInfo(baseUri, mediaFileBaseUrl, info.getPropertyString("name"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return mCaliperServerInfo;
    }

    @Override
    public void stopNetworkServiceDiscoveryScan() {
        if(view != null) {
            view.showServerLoader(false);
            view.showRefreshServersButton(true);
        }
        final JmDNS jmdnsToClose;
        final WifiManager.MulticastLock lockToRelease;
        synchronized (nsdLock) {
            nsdScanGeneration++;
            jmdnsToClose = jmdns;
            lockToRelease = multicastLock;
            jmdns = null;
            multicastLock = null;
        }
        if (jmdnsToClose == null && lockToRelease == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jmdnsToClose != null) {
                        Log.i(LOG_TAG, "Stopping probe....");
                        jmdnsToClose.unregisterAllServices();
                        jmdnsToClose.close();
                    }
                    if (lockToRelease != null) {
                        Log.i(LOG_TAG, "Releasing Mutlicast Lock...");
                        lockToRelease.release();
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Reacts when the service type itself appears, comparing case-insensitively, so services
     * already resolved get listed too.
     */
    private class CustomServiceTypeListener implements ServiceTypeListener {
        @Override
        public void serviceTypeAdded(ServiceEvent serviceEvent) {
            Log.d(LOG_TAG, "serviceTypeAdded: " + serviceEvent);
            if (serviceEvent.getType().toLowerCase().equals("_mcaliper._http._tcp.local.")) {
                onServiceResolved(serviceEvent);
            }
        }

        @Override
        public void subTypeForServiceTypeAdded(ServiceEvent serviceEvent) {
            Log.d(LOG_TAG, "subTypeForServiceTypeAdded: " + serviceEvent);
        }
    }

    /**
     * Only resolution changes the dropdown; added and removed events are just logged.
     */
    private class CustomServiceListener implements ServiceListener {
        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.d(LOG_TAG, "found: " + event.getInfo());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            Log.d(LOG_TAG, "lost: " + event.getInfo());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            Log.d(LOG_TAG, "resolved: " + event.getInfo());
            onServiceResolved(event);
        }
    }

    private void initLoginListeners() {
        if(view == null) return;
        List<String> emails = settingsStorage.getUsernamesDictionary();
        if(!Is.empty(emails)){
            view.setAutocompleteUsernames(emails);
        }
        // Holds the presenter's monitor, so a cancel cannot slip in between the check and setting
        // autoLoggedIn.
        autoLoginSuccessfulListener = new HttpAsyncTaskSuccessListener<RaldeTiaUserWrapper>() {
            @Override
            public void onSuccess(RaldeTiaUserWrapper result) {
                synchronized (LoginPresenterImpl.this) {
                    if (autoLoginCancelled) {
                        return;
                    }
                    LoginPresenterImpl.this.autoLoggedIn = true;
                    Log.d(LOG_TAG, "Executing login success.");
                    MCaliperApplication.onSignedIn(context, result,
                            settingsStorage.getUsername(),
                            settingsStorage.getPassword(),
                            LoginPresenterImpl.this);
                }
            }
        };

        // Shared no-connection handling: shows the no-connection layout and hides the auto-login
        // spinner.
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if(view != null) {
                    view.showNoConnectionLayout(true);
                    view.showAutoLoginLoadingIndicator(false);
                }
            }
        };
        // The refresh listener has a no-op callback; its retry operation reruns refreshInfo with
        // this presenter's context.
        getDrawingInfoFailListener = new GenericFailListener(LOG_TAG, view, new Runnable() { @Override public void run() { } });
        getDrawingInfoFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                refreshInfo();
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        // Every override drops results that arrive after a cancel, under the same monitor as the
        // cancel itself.
        autoLoginFailListener = new GenericFailListener(LOG_TAG, view, callback) {
            @Override
            public void onRaldeTiaException(RaldeTiaException ex) {
                synchronized (LoginPresenterImpl.this) {
                    if (autoLoginCancelled) {
                        return;
                    }
                    super.onRaldeTiaException(ex);
                    FirebaseCrashlytics.getInstance().log("autoLogin failed: " + ex.getMessage());
                    // On HTTP 401, the access token is cleared unless a password is stored and
                    // either a refresh token exists or password caching is allowed, since then
                    // sign-in can be repeated.
                    if(ex.getHttpCode() == 401){
                        if((!Is.empty(settingsStorage.getRefreshToken()) || settingsStorage.allowPasswordCaching()) && !Is.empty(settingsStorage.getPassword())){

                        } else {
                            settingsStorage.setAccessToken(null);
                        }
                    }

                    LoginPresenterImpl.this.onAutoLoginFailed();
                }
            }

            @Override
            public void onNoConnection(boolean retryIncluded) {
                // Runs the shared no-connection callback, then shows the no-connection layout.
                synchronized (LoginPresenterImpl.this) {
                    if (autoLoginCancelled) {
                        return;
                    }
                    this.callback.run();
                    if (view != null) {
                        view.showNoConnectionLayout(true);
                    }
                }
            }
        };
        // Restores the manual login UI; each error case below that is handled here runs it
        // explicitly.
        Runnable postExec = () -> {
            if(view != null) {
                view.showManualLoginLoadingIndicator(false);
                view.enableLoginViewButtons(true);
            }
        };
        manualLoginFailListener = new GenericFailListener(LOG_TAG, this.view, postExec) {
            @Override
            public void onRaldeTiaException(RaldeTiaException ex) {
                // Known credential, blocked-user, blocked-business and outdated-app codes each get
                // their own message. Any other code goes to the default handling.
                if (ex.getRaldeTiaCode() == ErrorCode.NotValidUsernameOrPassword) {
                    if (view != null) {
                        view.showInvalidCredentialsError();
                    }
                    this.callback.run();
                } else if (ex.getRaldeTiaCode() == ErrorCode.UserIsBlocked) {
                    if (view != null) {
                        view.showUserIsBlocked();
                    }
                    this.callback.run();
                } else if (ex.getRaldeTiaCode() == ErrorCode.Forbidden) {
                    if (view != null) {
                        view.showBusinessIsBlocked();
                    }
                    this.callback.run();
                } else if(ex.getRaldeTiaCode() == ErrorCode.MobileVersionNeedsUpgrade){
                    if(view != null) {
                        view.showAppInGooglePlay();
                    }
                    this.callback.run();
                } else {
                    super.onRaldeTiaException(ex);
                }
            }
        };
    }

    /**
     * Signs out when the view still exists and a password is stored, or when no access token
     * exists. For example, with the view gone, no password and a token present, the session is
     * kept. Either way, the options are then redrawn without a scan.
     */
    private void onAutoLoginFailed() {
        if((view != null && !Is.empty(settingsStorage.getPassword())) || Is.empty(settingsStorage.getAccessToken())){
            MCaliperApplication.onSignedOut(settingsStorage);
            if (view != null) {
                view.showLoginForm();
            }
        }
        setLoginOptions(false);
    }

    @Override
    public void onInitialLoadingCompleted() {
        if(view != null) {
            if (settingsStorage.getWizardStep() < 1) {
                view.navigateTo(SelectTemplateActivity.class);
            } else if(settingsStorage.getWizardStep() == 1) {
                view.navigateTo(RegistrationConfirmationActivity.class);
            } else {
                view.navigateTo(OnboardingActivity.class);
            }
        }
    }

    @Override
    public void onInitialLoadingFailed() {

    }
}
