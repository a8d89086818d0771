/*
 * Inflates the final page and wires its one button to the host activity: the click casts that
 * activity to OnboardingView and calls toMCaliper, so any host must implement that interface.
 */
package com.raldetia.mcaliper.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.view.OnboardingView;

/**
 * Last onboarding page: its button ends onboarding and opens the app through the host.
 */
public class OnboardingEndFragment extends Fragment {

    public static OnboardingEndFragment newInstance() {
        // The page takes no arguments, so a bare instance is enough.
        return new OnboardingEndFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_end_fragment, container, false);
        root.findViewById(R.id.onboarding_end_button)
                .setOnClickListener(v -> ((OnboardingView) requireActivity()).toMCaliper());
        return root;
    }
}
