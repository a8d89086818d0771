/*
 * Contract for handling the reset-password button, given the email text the user entered.
 */
package com.raldetia.mcaliper.presenter;

import android.text.Editable;

public interface ResetPasswordPresenter {

    // region ==================== Methods =======================================================
    void onResetButtonClicked(Editable editable);
    // endregion

}
