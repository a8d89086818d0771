/*
 * A dialog that collects an email address and hands it to a ResetPasswordPresenter. The presenter
 * drives the dialog back through the ResetPasswordView callbacks: loading indicator, reset button
 * state, field errors, toasts and closing. onCreate inflates the content and creates the
 * presenter, onCreateDialog wraps the content in an alert dialog, and onStart rebinds the positive
 * button so a click reaches the presenter without closing the dialog. An optional "Email" argument
 * prefills the field.
 */
package com.raldetia.mcaliper.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.presenter.ResetPasswordPresenter;
import com.raldetia.mcaliper.presenter.ResetPasswordPresenterImpl;
import com.raldetia.mcaliper.util.Views;
import com.raldetia.mcaliper.view.ResetPasswordView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ResetPasswordFragment extends DialogFragment implements ResetPasswordView
{
  private String prefillEmail = "";

  private TextInputLayout resetPasswordEmailLayout;
  private TextInputEditText resetPasswordEmailInput;
  private ProgressBar loadingIndicator;

  private ResetPasswordPresenter presenter;

  private View layout;

  private Button resetButton;

  @Override public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    Bundle args = getArguments();

    if( null != args && args.containsKey( "Email" ) )
    {
      prefillEmail = args.getString( "Email" );
    }

    // The content is inflated without a parent because onCreateDialog later sets it as the
    // dialog's view. The field lookups come before the presenter is created, so callbacks made
    // from its constructor find them set.
    layout = LayoutInflater.from( getContext() ).inflate( R.layout.dialog_reset_password, null );

    resetPasswordEmailLayout = layout.findViewById( R.id.reset_password_username_layout );
    resetPasswordEmailInput = layout.findViewById( R.id.reset_password_username );
    resetPasswordEmailInput.setText( prefillEmail );

    loadingIndicator = layout.findViewById( R.id.reset_password_loading_indicator );

    try
    {
      presenter = new ResetPasswordPresenterImpl( this, getContext() );
    }
    catch( Exception e )
    {
      e.printStackTrace();

      // If the presenter cannot be built, the dialog closes at once instead of showing without
      // one.
      finish();
    }
  }

  @Override public Dialog onCreateDialog( Bundle savedInstanceState )
  {
    Dialog dialog = new MaterialAlertDialogBuilder( getActivity() )
            .setView( layout )
            .setNegativeButton( R.string.button_cancel, null )
            .setPositiveButton( R.string.button_reset, new DialogInterface.OnClickListener()
            {
              @Override public void onClick( DialogInterface dialog, int which )
              {
                // Empty: the click is handled by the listener set in onStart()
              }
            })
            .setTitle( R.string.title_dialog_reset_password )
            .create();

    // Taps outside no longer dismiss the dialog; the cancel button and back press still do.
    dialog.setCanceledOnTouchOutside( false );

    return dialog;
  }

  @Override public void onStart()
  {
    super.onStart();

    // The positive button exists only after the dialog has been shown, which super.onStart does,
    // so this line must come after it.
    resetButton = (( AlertDialog )getDialog()).getButton( AlertDialog.BUTTON_POSITIVE );

    // Replacing the button's own listener skips the dialog's automatic dismiss. The dialog stays
    // open while the presenter validates and resets, and it closes only through finish.
    resetButton.setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View view )
      {
        presenter.onResetButtonClicked( resetPasswordEmailInput.getEditableText() );
      }
    });
  }

  @Override public void showIndeterminateLoadingIndicator()
  {
    loadingIndicator.setVisibility( View.VISIBLE );
  }

  @Override public void disableResetButton()
  {
    resetButton.setEnabled( false );
  }

  @Override public void hideIndeterminateLoadingIndicator()
  {
    loadingIndicator.setVisibility( View.INVISIBLE );
  }

  @Override public void enableResetButton()
  {
    resetButton.setEnabled( true );
  }

  @Override public void clearErrors()
  {
    resetPasswordEmailLayout.setError( null );
    // Disabling the error also removes the space reserved for its message.
    resetPasswordEmailLayout.setErrorEnabled( false );
  }

  @Override public void setEmailError( int messageResourceId )
  {
    Activity activity = getActivity();

    // getString needs the fragment to be attached, so the error is dropped after detach.
    if( null != activity )
    {
      resetPasswordEmailLayout.setError( getString( messageResourceId ) );
      resetPasswordEmailLayout.setErrorEnabled( true );
    }
  }

  @Override public void finish()
  {
    Views.closeTheKeyboard( getActivity() );

    dismiss();
  }

  @Override public void showSuccessToast()
  {
    Context context = getContext();

    // Skipped when the fragment is detached, since a toast needs a context.
    if( null != context )
    {
      Toast.makeText( context, R.string.info_operation_success, Toast.LENGTH_LONG ).show();
    }
  }

  @Override public void showMessage( int messageResourceId )
  {
    Context context = getContext();

    if( null != context )
    {
      Toast.makeText( context, messageResourceId, Toast.LENGTH_LONG ).show();
    }
  }

  @Override public void showMessage( String message )
  {
    Context context = getContext();

    if( null != context )
    {
      Toast.makeText( context, message, Toast.LENGTH_LONG ).show();
    }
  }
}
