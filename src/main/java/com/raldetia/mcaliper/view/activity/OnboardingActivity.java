/*
 * Runs the onboarding pager and keeps its position in the stored wizard step, which is always the
 * page index plus 2. On start the stored step is turned back into a page, so the user resumes
 * where they left off. Page changes write the step back. toNextPage advances one page, and
 * toMCaliper resets the step to 0 and leaves for SelectTemplateActivity.
 */
package com.raldetia.mcaliper.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.view.OnboardingView;
import com.raldetia.mcaliper.view.fragment.OnboardingPagerAdapter;
import com.google.android.material.tabs.TabLayout;

public class OnboardingActivity extends AppCompatActivity implements OnboardingView {

    private SettingsStorage settingsStorage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_activity);
        ViewPager viewPager = findViewById(R.id.view_pager);
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        settingsStorage = MCaliperApplication.getSettingsStorage(this, null);

        // Steps below 2 mean no page has been recorded yet, so the pager starts on page 0. For
        // example, a stored step of 3 opens page 1.
        int wizardStep = settingsStorage.getWizardStep();
        int currentPage = 0;
        if(wizardStep >= 2) {
            currentPage = wizardStep - 2;
        }
        viewPager.setCurrentItem(currentPage);
        // The listener is added only after the saved page is restored, so restoring does not write
        // the step again.
        viewPager.addOnPageChangeListener(new onPageChangeListener());
    }

    @Override
    public void toNextPage() {
        ViewPager viewPager = findViewById(R.id.view_pager);
        int position = viewPager.getCurrentItem();
        // Past the last page the pager clamps the position, so calling this on the final page
        // leaves it where it is.
        viewPager.setCurrentItem(position + 1);
    }

    @Override
    public void toMCaliper() {
        // Step 0 marks the wizard as finished. Another onboarding run therefore starts at page 0.
        settingsStorage.setWizardStep(0);
        Bundle extras = new Bundle();
        extras.putBoolean("OFFER_TOOL_WIZARD", true);
        ActivityNavigator navigator = new ActivityNavigator(this, SelectTemplateActivity.class)
                .setFinish(true)
                .putExtras(extras)
                .setFlag(ActivityNavigator.Flag.CLEAR_TOP);
        navigator.navigate();
    }

    private class onPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Runs on every scroll frame, so the step follows the page currently at the left edge
            // even before a swipe settles.
            settingsStorage.setWizardStep(position + 2);
        }

        @Override
        public void onPageSelected(final int position) {
            settingsStorage.setWizardStep(position + 2);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Required method implementation.
        }
    }
}
