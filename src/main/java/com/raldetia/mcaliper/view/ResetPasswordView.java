/*
 * Declares reset-password controls: paired indicator and button toggles, an email error by
 * resource id, a success toast.
 */
package com.raldetia.mcaliper.view;

public interface ResetPasswordView extends ShowMessageView {

    void showIndeterminateLoadingIndicator();

    void hideIndeterminateLoadingIndicator();

    void disableResetButton();

    void enableResetButton();

    void setEmailError(int messageErrId);

    void showSuccessToast();

    void finish();

    void clearErrors();
}
