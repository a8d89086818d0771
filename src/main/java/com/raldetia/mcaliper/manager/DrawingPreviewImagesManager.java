/*
 * Picks a preview thumbnail of a drawing at a width suited to the device and caches it. The
 * constructor builds the size-to-width map once, from the device type and screen density.
 * getDrawingPreviewImage resolves the ideal width and matches the image's candidate thumbnails
 * against cached records. It then either loads a fresh cached file or starts a download of one
 * thumbnail. Files are named by the image id and live under "drawing_previews/" plus a width
 * subfolder. When a download is started the method returns null; a bitmap comes back only if it
 * was already on disk.
 */
package com.raldetia.mcaliper.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.http.ImageDownloadListener;
import com.raldetia.mcaliper.model.AndroidDeviceType;
import com.raldetia.mcaliper.model.CachedImageInfo;
import com.raldetia.mcaliper.model.Density;
import com.raldetia.mcaliper.model.ImageSize;
import com.raldetia.mcaliper.model.SupportedImageWidth;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.RaldeTiaImage;
import com.raldetia.mcaliper.model.dto.Thumbnail;
import com.raldetia.mcaliper.util.Is;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingPreviewImagesManager extends ImagesManager {

    private String baseStorageFolder = "drawing_previews/";
    /**
     * Holds only the HALF_SCREEN_WIDTH key, so any other ImageSize maps to null.
     */
    private final Map appSizeImageWidthPairs;

    public DrawingPreviewImagesManager(Context context,
                                       ImageDownloadListener listener) throws MalformedURLException {
        super(context, listener);
        appSizeImageWidthPairs = getImageSizes(context);
    }

    public SupportedImageWidth getBestWidth(ImageSize appSize) {
        return (SupportedImageWidth) appSizeImageWidthPairs.get(appSize);
    }

    /**
     * drawing must not be null; a null preview image yields null.
     */
    public Bitmap getDrawingPreviewImage(ImageSize size, DrawingWrapper drawing, String relativeStorageFolder) {
        Bitmap bitmap = getImage(drawing.getPreviewImage(), size, baseStorageFolder, relativeStorageFolder, false);
        return bitmap;
    }

    protected Bitmap getImage(RaldeTiaImage image, ImageSize size, String baseStorageFolder,
                              String relativeStorageFolder, boolean isSVG) {
        if (image == null) return null;

        // size must be HALF_SCREEN_WIDTH: for any other key getBestWidth returns null and
        // getPixels throws a NullPointerException.
        SupportedImageWidth idealImageWidthObj = getBestWidth(size);
        int idealImageWidth = idealImageWidthObj.getPixels();
        String newFileName = String.valueOf(image.getId());

        Bitmap bitmap = null;

        List<Thumbnail> adequateThumbnails = image.getSameOrBiggerThumbs(idealImageWidthObj);
        // When the only candidate is narrower than the ideal width, the ideal width drops to that
        // thumbnail's width so the cache query below uses it. For example, an ideal of 540 with a
        // single 360 thumbnail queries with 360.
        if (adequateThumbnails.size() == 1 && adequateThumbnails.get(0).getWidthInPixels() < idealImageWidth) {
            idealImageWidth = adequateThumbnails.get(0).getWidthInPixels();
        }

        if (Is.empty(adequateThumbnails)) {
            return null;
        }

        // Sorts the thumbnails into Thumbnail's natural order; when nothing usable is cached, the
        // first one after sorting is the one downloaded.
        Collections.sort(adequateThumbnails);

        Thumbnail thumbnailToLoadIfNecessary = null;
        List<CachedImageInfo> cachedThumbnails = cachedImagesInfoStorage.getByImageIdSortedAscByWidth(image.getId(),
                idealImageWidth, isSVG);
        if (!Is.empty(cachedThumbnails)) {
            thumbnailLoop:
            for (Thumbnail thumbnail : adequateThumbnails) {
                for (CachedImageInfo cachedImageInfo : cachedThumbnails) {
                    if (thumbnail.getWidth().getPixels() == cachedImageInfo.getWidth()) {
                        // A cached file counts only if it was downloaded at or after the server's
                        // last update of the image. An older copy, or one whose file can't be
                        // loaded, marks this thumbnail for download instead.
                        if (cachedImageInfo.getDownloadedOn().getTime() >= image.getUpdatedOnServerTime().getTime()) {
                            // Cached files are read from the base folder plus the record's integer
                            // width, e.g. "drawing_previews/360".
                            String newFolderName = baseStorageFolder + cachedImageInfo.getWidth();
                            bitmap = getImageStorage().getBitmap(newFolderName, newFileName);
                            if (bitmap != null) {
                                // This break leaves both loops. The break below leaves only the
                                // inner loop, so a later matching thumbnail replaces
                                // thumbnailToLoadIfNecessary.
                                break thumbnailLoop;
                            }
                        }
                        thumbnailToLoadIfNecessary = thumbnail;
                        break;
                    }
                }
            }
        }

        if (bitmap == null) {
            if (thumbnailToLoadIfNecessary == null) {
                // No cached record matched any thumbnail width, so the first sorted thumbnail is
                // fetched.
                thumbnailToLoadIfNecessary = adequateThumbnails.get(0);
            }

            if (thumbnailToLoadIfNecessary != null) {
                try {
                    // The folder string comes from concatenating the SupportedImageWidth object
                    // itself. The new record stores the pixel width, which is the value later
                    // matched against thumbnail widths above.
                    String newFolderName = baseStorageFolder + thumbnailToLoadIfNecessary.getWidth();
                    CachedImageInfo info = new CachedImageInfo(image.getId(), newFolderName, newFileName,
                            thumbnailToLoadIfNecessary.getWidth().getPixels(), new Date(), isSVG);
                    download(thumbnailToLoadIfNecessary.getResourcePath(), newFolderName, newFileName, relativeStorageFolder, info, isSVG);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Builds a one-entry map from HALF_SCREEN_WIDTH to the width for this device. The isTablet
     * boolean resource picks TABLET or PHONE, and the display's densityDpi picks the Density; for
     * example, a phone at XHDPI maps to W_360. The double-brace initialiser creates an anonymous
     * HashMap subclass.
     */
    public static HashMap getImageSizes(Context context) {
        final boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        final AndroidDeviceType deviceType = isTablet ? AndroidDeviceType.TABLET : AndroidDeviceType.PHONE;
        final Density density = Density.getCurrent(context);

        final HashMap widthsPairs = new HashMap() {{
            final ImageSize imageSize = ImageSize.HALF_SCREEN_WIDTH;
            SupportedImageWidth width = imageSize.getWidth(deviceType, density);
            put(imageSize, width);
        }};

        return widthsPairs;
    }


}
