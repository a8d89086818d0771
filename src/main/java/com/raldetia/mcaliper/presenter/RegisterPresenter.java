/*
 * Contract for submitting the four fields of the sign-up form to start a registration.
 */
package com.raldetia.mcaliper.presenter;

public interface RegisterPresenter {

    // region ==================== Methods =======================================================

    void doRegister(String email, String username, String password, String confirmPassword);

    // endregion
}
