package com.raldetia.mcaliper.view.activity;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.raldetia.mcaliper.R;

/**
 * Checks at start that the app's own drawables load, so a broken installation is reported once
 * instead of failing later on some screen.
 */
public class DrawablesValidator {

    private static final String LOG_TAG = "DrawablesValidator";

    /**
     * The app's drawables that its screens load at run time.
     */
    private static final int[] DRAWABLES = {
            R.drawable.onboarding_step_1,
            R.drawable.onboarding_step_2,
            R.drawable.onboarding_step_3,
            R.drawable.onboarding_step_4,
            R.drawable.icon_show_drawing,
            R.drawable.icon_show_list,
            R.drawable.icon_dimension_type_diameter,
            R.drawable.icon_dimension_type_distance,
            R.drawable.icon_dimension_type_angle,
            R.drawable.list_item_divider,
            R.drawable.ic_stamp,
            R.drawable.check,
            R.drawable.background_button_flowing
    };

    /**
     * Returns true when every drawable loads. Otherwise it shows a dialog asking to reinstall the
     * app, whose OK closes the activity, and returns false.
     */
    public static boolean validate(final Activity activity) {
        for (int drawableId : DRAWABLES) {
            try {
                if (ContextCompat.getDrawable(activity, drawableId) != null) {
                    continue;
                }
                Log.e(LOG_TAG, "Drawable " + drawableId + " is null");
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Drawable " + drawableId + " does not load", e);
            }

            new AlertDialog.Builder(activity)
                    .setMessage(R.string.err_drawables_not_loaded)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> activity.finish())
                    .show();
            return false;
        }
        return true;
    }
}
