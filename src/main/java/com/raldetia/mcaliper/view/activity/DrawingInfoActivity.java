/*
 * Shows one drawing's instructions read from the starting intent. onCreate returns at once when
 * the base class gave no per-owner settings. Otherwise it sets up the toolbar with an up arrow and
 * fills a single text view, and onOptionsItemSelected turns that arrow into a back press.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.DrawingInfoView;

/**
 * Shows a drawing's instructions, passed as EXTRA_TAG_INSTRUCTIONS in the navigator's bundle.
 */
public class DrawingInfoActivity extends BaseActivity implements DrawingInfoView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class leaves this null when it sends the user to login instead.
        if (perOwnerSettingsStorage == null) {
            return;
        }

        setContentView(R.layout.activity_drawing_info);

        Toolbar toolbar = findViewById(R.id.drawing_info_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.drawing_info_title);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The instructions sit in a nested bundle; without that bundle they count as null.
        Bundle extras = getIntent().getBundleExtra("EXTRA_TAG_BUNDLE");
        String instructions = extras != null ? extras.getString(EXTRA_TAG_INSTRUCTIONS) : null;

        TextView instructionsView = findViewById(R.id.drawing_info_instructions);
        // Null and empty text both show the placeholder, while text of only blanks is shown as it
        // is.
        if (Is.empty(instructions)) {
            instructionsView.setText(R.string.drawing_info_no_instructions);
        } else {
            instructionsView.setText(instructions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the screen the same way as the back key does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
