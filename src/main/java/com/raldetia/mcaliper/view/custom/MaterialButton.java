/*
 * A clickable frame around an inflated TextView that acts as a button. Styled attributes supply
 * the text, its size, color, padding, weight and case, and a background color or color state list.
 * init reads the attributes, inflates the layout into this frame and configures the text; the
 * theme's selectable-item background becomes the foreground ripple. The background is painted on
 * the inner TextView, so the setEnabled and setPressed overrides recompute it from the current
 * state each time.
 */
package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raldetia.mcaliper.R;

public class MaterialButton extends FrameLayout
{
  private TextView textView;

  /**
   * backgroundColor is the fallback when no state-specific color applies. The three per-state
   * fields stay 0 unless the attribute is a color state list.
   */
  private int backgroundColor;
  private int pressedBackgroundColor;
  private int enabledBackgroundColor;
  private int disabledBackgroundColor;

  public MaterialButton( Context context, AttributeSet attrs )
  {
    super( context, attrs );

    init( context, attrs, 0 );
  }

  private void init( Context context, AttributeSet attrs, int defStyle )
  {
    setClickable( true );
    setRippleEffect( context );

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialButton, defStyle, 0);

    // Button background color
    final ColorStateList backgroundStateList = a.getColorStateList( R.styleable.MaterialButton_buttonBackgroundColor );

    if( backgroundStateList != null )
    {
      // getColorForState returns 0 when no entry matches, and setTextViewBackground then skips
      // that state.
      pressedBackgroundColor  = backgroundStateList.getColorForState( new int[]{ android.R.attr.state_pressed }, 0 );
      enabledBackgroundColor  = backgroundStateList.getColorForState( new int[]{ android.R.attr.state_enabled }, 0 );
      disabledBackgroundColor = backgroundStateList.getColorForState( new int[]{ - android.R.attr.state_enabled }, 0 );
    }

    // For a state list this returns its default color; for a plain color it returns the color
    // itself; it returns 0 when the attribute is unset.
    backgroundColor = a.getColor( R.styleable.MaterialButton_buttonBackgroundColor, 0 );

    // Text
    final int textColor = a.getColor( R.styleable.MaterialButton_buttonTextColor, ContextCompat.getColor( context, R.color.gray_dark ) );
    // The size is already converted to pixels, hence COMPLEX_UNIT_PX below; 0 keeps the layout's
    // own size.
    final float textSize = a.getDimensionPixelSize( R.styleable.MaterialButton_buttonTextSize, 0 );
    final String text = a.getString( R.styleable.MaterialButton_buttonText );
    final int textVerticalPadding = a.getDimensionPixelSize( R.styleable.MaterialButton_buttonTextVerticalPadding, 0 );
    final int textHorizontalPadding = a.getDimensionPixelSize( R.styleable.MaterialButton_buttonTextHorizontalPadding, 0 );
    final boolean textIsBold = a.getBoolean( R.styleable.MaterialButton_buttonTextBold, false );
    final boolean textAllCaps = a.getBoolean( R.styleable.MaterialButton_buttonTextAllCaps, true );
    a.getBoolean( R.styleable.MaterialButton_buttonFlag, false );

    a.recycle();

    // Inflate button layout
    View view = View.inflate( context, R.layout.material_button, this );
    textView = view.findViewById( R.id.material_button_text_view );

    // Text setup
    if( textSize != 0 )
    {
      textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
    }

    textView.setAllCaps( textAllCaps );

    if( textVerticalPadding != 0 )
    {
      // With a nonzero vertical padding, both paddings are applied together.
      textView.setPadding( textHorizontalPadding, textVerticalPadding, textHorizontalPadding, textVerticalPadding );
    }
    else if( textHorizontalPadding != 0 )
    {
      // Only horizontal padding is set, so the layout's own vertical padding is kept.
      textView.setPadding( textHorizontalPadding, textView.getPaddingTop(), textHorizontalPadding, textView.getPaddingBottom() );
    }

    textView.setText( text );

    textView.setTextColor( textColor );

    if( textIsBold )
    {
      // A null family selects the default typeface in its bold style.
      textView.setTypeface( null, Typeface.BOLD );
    }

    setTextViewBackground();
  }

  /**
   * The theme attribute is used as the foreground so the ripple draws over the text view's own
   * background color.
   */
  private void setRippleEffect( Context context )
  {
    TypedArray typedArray = context.obtainStyledAttributes( new int[]{ R.attr.selectableItemBackground } );

    setForeground( typedArray.getDrawable( 0 ) );

    typedArray.recycle();
  }

  @Override
  public void setEnabled( boolean enabled )
  {
    super.setEnabled( enabled );

    setTextViewBackground();
  }

  @Override
  public void setPressed( boolean pressed )
  {
    super.setPressed( pressed );

    setTextViewBackground();
  }

  public void setText( int resId )
  {
    textView.setText( resId );
  }

  private void setTextViewBackground()
  {
    // The order is pressed, then enabled, then disabled, then the fallback. A state color of 0
    // counts as unset, so a fully transparent state color also falls through. Example: when
    // pressed with only an enabled color set, the button shows the enabled color.
    int backgroundColor = 0;

    if( isPressed() && pressedBackgroundColor != 0 ) backgroundColor = pressedBackgroundColor;
    else if( isEnabled() && enabledBackgroundColor != 0 ) backgroundColor = enabledBackgroundColor;
    else if( ! isEnabled() && disabledBackgroundColor != 0 ) backgroundColor = disabledBackgroundColor;
    else backgroundColor = this.backgroundColor;

    textView.setBackgroundColor( backgroundColor );
  }
}
