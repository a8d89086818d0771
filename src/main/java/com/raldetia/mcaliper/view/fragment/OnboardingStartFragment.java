/*
 * Inflates the welcome page and wires its one button to the host: the click casts the activity to
 * OnboardingView and calls toNextPage, which decides what page follows.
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
 * First onboarding page: a welcome whose button moves the host on to the next page.
 */
public class OnboardingStartFragment extends Fragment {

    public static OnboardingStartFragment newInstance() {
        return new OnboardingStartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_start_fragment, container, false);
        root.findViewById(R.id.onboarding_start_button)
                .setOnClickListener(v -> ((OnboardingView) requireActivity()).toNextPage());
        return root;
    }
}
