/*
 * Holds a mutable scale factor and horizontal and vertical offsets as a value object that can be
 * copied, compared by value and passed through a Parcel. CREATOR rebuilds instances by reading the
 * three floats in the same order that writeToParcel writes them.
 */
package com.raldetia.mcaliper.view.custom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps values of drawing position: scale factor and offsets.
 */
public class DrawingPosition implements Parcelable
{
  /**
   * The Parcelable contract requires this field; the platform looks it up by name to recreate
   * instances.
   */
  public static final Parcelable.Creator<DrawingPosition> CREATOR = new Parcelable.Creator<DrawingPosition>()
  {
    public DrawingPosition createFromParcel(Parcel source)
    {
      return new DrawingPosition( source );
    }

    public DrawingPosition[] newArray(int size)
    {
      return new DrawingPosition[size];
    }
  };

  /**
   * manual scale factor
   */
  private float manualScaleFactor;

  /**
   * horizontal position offset
   */
  private float offsetX;

  /**
   * vertical position offset
   */
  private float offsetY;

  public DrawingPosition( float manualScaleFactor, float offsetX, float offsetY )
  {
    this.manualScaleFactor = manualScaleFactor;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  /**
   * Copies the three values, so later setter calls on either object leave the other unchanged.
   */
  public DrawingPosition( DrawingPosition other )
  {
    this.manualScaleFactor = other.getManualScaleFactor();
    this.offsetX = other.getOffsetX();
    this.offsetY = other.getOffsetY();
  }

  /**
   * Reads manualScaleFactor, offsetX, offsetY in that order. The order must stay in step with
   * writeToParcel, or values land in the wrong fields.
   */
  protected DrawingPosition( Parcel in )
  {
    this.manualScaleFactor = in.readFloat();
    this.offsetX = in.readFloat();
    this.offsetY = in.readFloat();
  }

  public float getManualScaleFactor()
  {
    return this.manualScaleFactor;
  }

  public float getOffsetX()
  {
    return this.offsetX;
  }

  public float getOffsetY()
  {
    return this.offsetY;
  }

  public void setManualScaleFactor( float manualScaleFactor )
  {
    this.manualScaleFactor = manualScaleFactor;
  }

  public void setOffsetX( float offsetX )
  {
    this.offsetX = offsetX;
  }

  public void setOffsetY( float offsetY )
  {
    this.offsetY = offsetY;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o ) return true;

    if( o == null || getClass() != o.getClass() ) return false;

    DrawingPosition that = ( DrawingPosition )o;

    // Unlike ==, Float.compare treats NaN as equal to NaN and treats 0.0f as different from -0.0f.
    if( Float.compare( that.manualScaleFactor, manualScaleFactor ) != 0 ) return false;

    if( Float.compare( that.offsetX, offsetX ) != 0 ) return false;

    return Float.compare( that.offsetY, offsetY ) == 0;

  }

  @Override
  public int hashCode()
  {
    // Because -0.0f == +0.0f, both zeros hash to 0 here. A zero field therefore adds nothing
    // before the next multiply by 31.
    int result = ( manualScaleFactor != +0.0f ? Float.floatToIntBits( manualScaleFactor ) : 0 );

    result = 31 * result + ( offsetX != +0.0f ? Float.floatToIntBits( offsetX ) : 0 );

    result = 31 * result + ( offsetY != +0.0f ? Float.floatToIntBits( offsetY ) : 0 );

    return result;
  }

  @Override
  public int describeContents()
  {
    // Returns 0 because the object holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    dest.writeFloat( this.manualScaleFactor );
    dest.writeFloat( this.offsetX );
    dest.writeFloat( this.offsetY );
  }

  @Override
  public String toString()
  {
    return "DrawingPosition{manualScaleFactor=" + manualScaleFactor
            + ", offsetX=" + offsetX
            + ", offsetY=" + offsetY
            + '}';
  }
}
