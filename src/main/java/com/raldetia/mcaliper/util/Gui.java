package com.raldetia.mcaliper.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Small view helpers: colours, the soft keyboard, dp to px.
 */
public abstract class Gui {

    /**
     * Gives the colour resource as six hex digits "RRGGBB", without '#' and alpha.
     */
    public static String convertColorToHexString(Context context, @ColorRes int colorResource) {
        return String.format("%06X", ContextCompat.getColor(context, colorResource) & 0xFFFFFF);
    }

    public static void closeTheKeyboard(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float pxFromDp(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
