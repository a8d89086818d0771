/*
 * Shows one onboarding page: a text and an image chosen by page index. newInstance stores the
 * index in the arguments, and onCreate passes it to a ViewModel scoped to this fragment.
 * onCreateView observes the ViewModel's resource ids and loads the matching string and drawable
 * into the inflated views.
 */
package com.raldetia.mcaliper.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.raldetia.mcaliper.R;

public class OnboardingFragment extends Fragment
{
  private OnboardingPageViewModel pageViewModel;

  public static OnboardingFragment newInstance( int index )
  {
    OnboardingFragment fragment = new OnboardingFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("page_number", index );

    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);

    pageViewModel = ViewModelProviders.of( this ).get(OnboardingPageViewModel.class);

    // Falls back to page 0 when the fragment was created without arguments.
    int index = 0;

    if( getArguments() != null )
    {
      index = getArguments().getInt( "page_number" );
    }

    pageViewModel.setIndex(index);
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState )
  {
    View root = inflater.inflate( R.layout.onboarding_fragment, container, false );

    final TextView textView = root.findViewById( R.id.text_info );

    // Observing with the view's lifecycle removes these observers when the view is destroyed, so a
    // recreated view does not stack up observers. Each change delivers a string resource id.
    pageViewModel.getTextId().observe( getViewLifecycleOwner(), new Observer<Integer>()
    {
      @Override
      public void onChanged( Integer s )
      {
        textView.setText( getContext().getString( s ) );
      }
    });

    final ImageView imageView = root.findViewById( R.id.image_info );

    pageViewModel.getImageId().observe( getViewLifecycleOwner(), new Observer<Integer>()
    {
      @Override
      public void onChanged( Integer imageId )
      {
        imageView.setImageDrawable( getResources().getDrawable( imageId ) );
      }
    });

    return root;
  }
}
