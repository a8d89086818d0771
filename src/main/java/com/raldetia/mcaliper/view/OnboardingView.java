/*
 * Declares an onboarding screen's two moves: to the next page, or toMCaliper.
 */
package com.raldetia.mcaliper.view;

public interface OnboardingView {

    void toMCaliper();

    void toNextPage();
}
