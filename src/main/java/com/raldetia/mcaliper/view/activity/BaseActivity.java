/*
 * Shared base for screens: it loads settings before the activity is created, sends anyone without
 * per-owner settings to the login screen, and otherwise applies the stored color scheme as the
 * theme.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.settings.SettingsStorage;

public abstract class BaseActivity extends AppCompatActivity {
    protected SettingsStorage settingsStorage;
    /**
     * Stays null unless the stored owner id is above zero, and a null here is what marks the user
     * as not signed in.
     */
    protected SettingsStorage perOwnerSettingsStorage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settingsStorage = MCaliperApplication.getSettingsStorage(this, null);

        if (settingsStorage.getOwnerId() > 0) {
            perOwnerSettingsStorage = MCaliperApplication.getSettingsStorage(this, settingsStorage.getOwnerId());
        }

        if (perOwnerSettingsStorage == null) {
            // no user
            if (settingsStorage.isLoggedIn()) {
                // logged in, but there are no settings for the owner
                MCaliperApplication.onSignedOut(settingsStorage);
            }

            // Login and register are exempt; without that, the login screen would keep redirecting
            // to itself.
            if (!(this instanceof LoginActivity) && !(this instanceof RegisterActivity)) {
                // if we have not logged in, always show login screen
                super.onCreate(savedInstanceState);

                // The stack is cleared with CLEAR_ALL and this activity finishes, so back cannot
                // return to it; setTheme is skipped on this path.
                ActivityNavigator activityNavigator = new ActivityNavigator(this, LoginActivity.class);
                activityNavigator.setFlag(ActivityNavigator.Flag.CLEAR_ALL).setFinish(true).navigate();

                return;
            }
        }

        // The theme is set before super.onCreate so the stored scheme is in place before any view
        // is inflated.
        setTheme(settingsStorage.getColorScheme().getValue());
        super.onCreate(savedInstanceState);
    }
}
