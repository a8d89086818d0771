/*
 * Base fragment for wizard pages, which must check whether they can advance, report completion,
 * and save and restore their state through a Bundle.
 */
package com.raldetia.mcaliper.view.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class ToolWizardFragment extends Fragment {
    public abstract boolean validateNext();
    public abstract boolean completed();
    public abstract void onSaveToBundle(Bundle savedInstance);
    public abstract void restoreFromBundle(Bundle savedInstance);
}
