/*
 * Callback pair that reports whether loading data after login succeeded or failed.
 */
package com.raldetia.mcaliper.presenter;

public interface LoadingAfterLogin {
    void onInitialLoadingCompleted();
    void onInitialLoadingFailed();
}
