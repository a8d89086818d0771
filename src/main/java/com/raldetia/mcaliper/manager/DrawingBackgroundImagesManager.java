/*
 * Returns a drawing's background image from the local cache, or starts a download of the drawing's
 * photo when no cached copy can be read. getDrawingBackgroundImage forwards to getImage with the
 * fixed "drawings/" folder. getImage checks the cache-info records and then image storage. On a
 * miss it builds a new CachedImageInfo and passes it to the inherited download. The call does not
 * wait for that download, so a miss returns null.
 */
package com.raldetia.mcaliper.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.raldetia.mcaliper.http.ImageDownloadListener;
import com.raldetia.mcaliper.model.CachedImageInfo;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.util.Is;

import java.net.MalformedURLException;
import java.util.Date;

public class DrawingBackgroundImagesManager extends ImagesManager {
    private static final String LOG_TAG = DrawingPreviewImagesManager.class.getSimpleName();

    private static String baseStorageFolder = "drawings/";

    public DrawingBackgroundImagesManager(Context context, ImageDownloadListener listener) throws MalformedURLException {
        super(context, listener);
    }

    public Bitmap getDrawingBackgroundImage(DrawingWrapper drawing, String relativeStorageFolder, boolean isSVG) {
        Bitmap bitmap = getImage(drawing, baseStorageFolder, relativeStorageFolder, isSVG);
        return bitmap;
    }

    /**
     * The baseStorageFolder parameter hides the static field of the same name; the public entry
     * point passes the field's value.
     */
    protected Bitmap getImage(DrawingWrapper drawing, String baseStorageFolder, String relativeStorageFolder, boolean isSVG) {
        if (drawing == null || Is.empty(drawing.getDrawing().getPhoto())) {
            return null;
        }
        String fileName = "drw-" + drawing.getDrawing().getId();
        Bitmap bitmap = null;
        // Records are keyed by the negated drawing id, and the record built for the download below
        // uses the same negation, so both must change together. A record alone is not enough: if
        // getBitmap returns null, the image is downloaded again.
        boolean isPresent = !Is.empty(cachedImagesInfoStorage.getByImageId(-drawing.getDrawing().getId(), isSVG));
        if (isPresent) {
            bitmap = getImageStorage().getBitmap(baseStorageFolder, fileName);
        }
        if (bitmap == null) {
            try {
                CachedImageInfo info = new CachedImageInfo(-drawing.getDrawing().getId(), baseStorageFolder, fileName,
                        0, new Date(), isSVG);
                download(drawing.getDrawing().getPhoto(), baseStorageFolder, fileName, relativeStorageFolder, info, isSVG);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    public static String getBaseStorageFolder() {
        return baseStorageFolder;
    }
}
