/*
 * Base contract for string lookup and messages; Context.getString already satisfies getString.
 */
package com.raldetia.mcaliper.view;

public interface ShowMessageView {

    String getString(int stringResource);

    void showMessage(String message);

    void showMessage(int resourceId);
}
