/*
 * Contract for saving bitmaps and SVG streams under a folder and file name, and loading them back
 * by the same pair.
 */
package com.raldetia.mcaliper.storage;

import android.graphics.Bitmap;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

public interface ImageStorage {
    boolean saveBitmap(Bitmap bitmap, String folder, String fileName);
    Bitmap getBitmap(String url, String thumbFilename);
    boolean saveSVG(InputStream svgInputStream, String folder, String fileName);
    SVG getSVG(String url, String thumbFilename);
}
