package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;

import com.raldetia.mcaliper.R;

/**
 * Info shown after the first successful upload. Opening it turns the first-upload info off.
 */
public class InfoOnUpload extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class leaves this null when it sends the user to login instead.
        if (perOwnerSettingsStorage == null) {
            return;
        }

        setContentView(R.layout.activity_info_on_upload);
        settingsStorage.setShowInfoOnFirstUpload(false);

        findViewById(R.id.info_on_upload_ok_button).setOnClickListener(v -> finish());
    }
}
