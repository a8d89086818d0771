/*
 * Supplies six pager pages: a start page at position 0, an end page at position 5, and content
 * pages in between.
 */
package com.raldetia.mcaliper.view.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class OnboardingPagerAdapter extends FragmentPagerAdapter
{
  public OnboardingPagerAdapter( FragmentManager fm )
  {
    super( fm );
  }

  @Override
  public Fragment getItem( int position )
  {
    // For example, position 3 matches neither check and becomes content page index 2.
    if( position == 0 )
    {
      return OnboardingStartFragment.newInstance();
    }
    else if ( position == 5 )
    {
      return OnboardingEndFragment.newInstance();
    }
    else
    {
      return OnboardingFragment.newInstance( position - 1 ); // - 1 because onboarding fragments start from index 0
    }
  }

  @Override
  public int getCount()
  {
    return 6;
  }
}
