/*
 * Keeps at most one ColorChooserItem child shown as checked. The initial checked id comes from the
 * styled attributes and is applied once the view is attached; later setChecked calls mark the
 * child whose view id matches and uncheck the rest.
 */
package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.raldetia.mcaliper.R;

public class ColorChooser extends LinearLayout
{
  private int checkedItemId;

  public ColorChooser( Context context, AttributeSet attrs )
  {
    super( context, attrs );

    init( attrs, 0 );
  }

  private void init( AttributeSet attrs, int defStyle )
  {
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorChooser, defStyle, 0);

    checkedItemId = a.getResourceId( 0, 0 );

    a.recycle();
  }

  @Override protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // This waits for attachment because, during XML inflation, the children are added only after
    // this constructor has run.
    setChecked( checkedItemId );
  }

  public void setChecked( int colorId )
  {
    checkedItemId = colorId;

    for( int i = 0; i < this.getChildCount(); i++ )
    {
      final View child = this.getChildAt( i );

      // Other child views are skipped, so a chooser may also hold labels or spacers.
      if( !( child instanceof ColorChooserItem ) ) continue;

      ColorChooserItem colorItem = ( ColorChooserItem )child;

      colorItem.setChecked( colorItem.getId() == colorId );
    }
  }
}
