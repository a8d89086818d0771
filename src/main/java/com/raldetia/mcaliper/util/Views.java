/*
 * Hides an activity's soft keyboard: marks the window's soft input state as hidden, then asks
 * InputMethodManager to hide input tied to the decor view's window token.
 */
package com.raldetia.mcaliper.util;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class Views {

	public static void closeTheKeyboard(Activity context) {
        Window window = context.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place.
        imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
