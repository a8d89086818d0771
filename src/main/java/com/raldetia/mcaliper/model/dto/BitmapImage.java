/*
 * Wraps an Android Bitmap as an IImage, holding the reference unchanged.
 */
package com.raldetia.mcaliper.model.dto;

import android.graphics.Bitmap;

public class BitmapImage implements IImage
{

    private Bitmap bitmap;

    public BitmapImage(Bitmap bmp)
    {
        bitmap = bmp;
    }
}
