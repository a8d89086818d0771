/*
 * Turns a page index into resource ids for that page's text and image. setIndex updates mIndex,
 * and the two derived LiveData map it through parallel four-element arrays. Valid indexes are 0 to
 * 3; for example, index 2 yields onboarding_text_3 and onboarding_step_3.
 */
package com.raldetia.mcaliper.view.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.raldetia.mcaliper.R;

import kotlin.jvm.functions.Function1;

public class OnboardingPageViewModel extends ViewModel
{
  private int[] TextIds = new int[]
          { R.string.onboarding_text_1, R.string.onboarding_text_2, R.string.onboarding_text_3, R.string.onboarding_text_4 };

  private int[] ImageIds = new int[]
          { R.drawable.onboarding_step_1, R.drawable.onboarding_step_2, R.drawable.onboarding_step_3, R.drawable.onboarding_step_4 };

  private MutableLiveData mIndex = new MutableLiveData();

  private LiveData mText = Transformations.map(mIndex, new Function1()
  {
    @Override
    public Object invoke( Object o )
    {
      return invoke( ( Integer )o );
    }

    public Integer invoke( Integer input )
    {
      // The mapping runs only while the result has an active observer. An index outside 0..3
      // throws ArrayIndexOutOfBoundsException at that point.
      return TextIds[ input ];
    }
  }::invoke);

  private LiveData mImage = Transformations.map(mIndex, new Function1()
  {
    @Override
    public Object invoke( Object o )
    {
      return invoke( ( Integer )o );
    }

    public Integer invoke( Integer input )
    {
      return ImageIds[ input ];
    }
  }::invoke);

  public void setIndex(int index)
  {
    mIndex.setValue( index );
  }

  public LiveData getTextId()
  {
    return mText;
  }

  public LiveData getImageId()
  {
    return mImage;
  }
}
