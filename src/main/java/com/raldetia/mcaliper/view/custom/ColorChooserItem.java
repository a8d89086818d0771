/*
 * Draws one color swatch. The whole view is filled with a background color from the styled
 * attributes (white by default) and framed by a dark gray stroke; while checked, a check bitmap is
 * drawn on top, tinted white or black by how dark the background is. init builds the paints and
 * bitmap once, onSizeChanged records the rectangle that onDraw strokes, and setChecked, called by
 * the enclosing chooser, redraws only when the state changes.
 */
package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.raldetia.mcaliper.R;

public class ColorChooserItem extends View
{
  private Bitmap checkBitmap;
  private Paint backgroundPaint;
  private Paint borderPaint;
  private Paint checkIconPaint;

  private Rect borders;

  private boolean isChecked;

  public ColorChooserItem( Context context, AttributeSet attrs )
  {
    super( context, attrs );
    init( attrs, 0 );
  }

  private void init( AttributeSet attrs, int defStyle )
  {
    final int defaultColor = ContextCompat.getColor( getContext(), R.color.white );

    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorChooserItem, defStyle, 0);

    final int backgroundColor = a.getColor( 0, defaultColor );

    a.recycle();

    // Background color
    backgroundPaint = new Paint();

    backgroundPaint.setColor( backgroundColor );
    backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    // Icon color
    final int checkIconColor = isColorDark( backgroundColor )
            ? ContextCompat.getColor(getContext(), R.color.white )
            : ContextCompat.getColor(getContext(), R.color.black );

    checkIconPaint = new Paint();

    // SRC_IN keeps the bitmap's alpha but replaces the color of its pixels with the icon color, so
    // any check image is recolored to contrast with the swatch.
    checkIconPaint.setColorFilter( new PorterDuffColorFilter( checkIconColor, PorterDuff.Mode.SRC_IN ) );
    checkIconPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    // Border
    final int borderColor = ContextCompat.getColor(getContext(), R.color.gray_dark );

    borderPaint = new Paint();

    borderPaint.setColor( borderColor );
    borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    borderPaint.setStyle( Paint.Style.STROKE );
    borderPaint.setStrokeWidth( getContext().getResources().getDimension(R.dimen.color_border_stroke_width ) );

    // Icon bitmap
    checkBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.check );
  }

  @Override protected void onSizeChanged( int w, int h, int oldw, int oldh )
  {
    borders = new Rect( 0, 0, w, h );

    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override protected void onDraw(Canvas canvas)
  {
    canvas.drawPaint( backgroundPaint );

    if( isChecked )
    {
      // The bitmap is drawn at the top-left corner at its own size, not scaled to the view.
      canvas.drawBitmap( checkBitmap, 0, 0, checkIconPaint );
    }

    canvas.drawRect( borders, borderPaint );
  }

  protected void setChecked( boolean checked )
  {
    if( isChecked != checked )
    {
      isChecked = checked;

      invalidate();
    }
  }

  private boolean isColorDark( int color )
  {
    // Each channel is weighted by perceived brightness. Pure red 0xFF0000 gives 1 - 0.299 = 0.701,
    // so it counts as dark and gets a white icon. Mid-gray 128,128,128 gives 1 - 128/255 ≈ 0.498,
    // just under 0.5, so it gets a black icon.
    final double darkness = 1 - ( 0.299 * Color.red( color ) + 0.587 * Color.green( color ) + 0.114 * Color.blue( color ) ) / 255;

    return darkness >= 0.5;
  }
}
