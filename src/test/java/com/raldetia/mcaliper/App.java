package com.raldetia.mcaliper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.raldetia.mcaliper.http.ImageDownloadAsyncTask;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.raldetia.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Test support: the server stand-in, the app pointed at it through its own setting, and its screens. */
public final class App {

    public static StandInServer server;

    private App() {
    }

    /** Starts the server stand-in on a free port and stores it as the app's server. */
    public static StandInServer startServer() throws Exception {
        return startServer(0);
    }

    /** Starts the server stand-in on this port (0: a free one) and stores it as the app's server. */
    public static StandInServer startServer(int port) throws Exception {
        forgetEarlierTests();
        server = StandInServer.start("127.0.0.1", port);
        SettingsStorage settings = new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
        settings.setCurrentBaseServerUrl(new URL(server.getBaseUrl()));
        settings.setMediaResourceUrl(new URL(server.getMediaUrl()));
        return server;
    }

    /**
     * Robolectric gives each test a new application but keeps static fields: drops the app's cached
     * root settings (the last test's preferences) and the downloads the last test left unreported.
     */
    private static void forgetEarlierTests() throws ReflectiveOperationException {
        Field settings = MCaliperApplication.class.getDeclaredField("settingsStorage");
        settings.setAccessible(true);
        settings.set(null, null);
        Field downloading = ImageDownloadAsyncTask.class.getDeclaredField("downloading");
        downloading.setAccessible(true);
        ((Set<?>) downloading.get(null)).clear();
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Ends the selected tools' drivers, so no connection outlives its test. */
    public static void endDrivers() {
        for (Object tool : MCaliperApplication.getSelectedTools()) {
            ((Tool) tool).destroyCaliperDriver(RuntimeEnvironment.getApplication());
        }
    }

    /** Launches the app's launcher activity. */
    public static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Signs in by hand on the login screen and returns the next activity the app started. */
    public static Activity signIn(String username, String password) throws Exception {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.login_input_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_input_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
        return next(login);
    }

    /** Types the credentials on the login screen and clicks sign in. */
    public static void submit(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_input_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_input_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
    }


    /** Runs the main looper until the condition holds (bounded: about five seconds). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(condition, 5);
    }

    /** Runs the main looper until the condition holds (bounded: about the seconds given). */
    public static void until(BooleanSupplier condition, int seconds) throws InterruptedException {
        until("the condition", condition, seconds);
    }

    /** As {@link #until(BooleanSupplier, int)}, naming what is awaited when it times out. */
    static void until(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 40 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Waits (bounded) for the activity that `from` starts and launches it. */
    public static Activity next(Activity from) throws Exception {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(from).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(25);
            }
        }
        if (started == null) {
            throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        }
        Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, started).setup().get();
    }
}
