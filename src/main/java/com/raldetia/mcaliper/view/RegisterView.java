/*
 * Adds a saving indicator and a success callback to ShowMessageView.
 */
package com.raldetia.mcaliper.view;

public interface RegisterView extends ShowMessageView {

    void showSavingIndicator(boolean show);

    void onRegisterSuccess();
}
