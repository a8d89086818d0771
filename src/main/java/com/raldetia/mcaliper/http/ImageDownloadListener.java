package com.raldetia.mcaliper.http;

import com.raldetia.mcaliper.model.dto.IImage;

import java.net.URL;

/**
 * Told on the main thread when an image has been downloaded and saved.
 */
public interface ImageDownloadListener {
    /**
     * image is a BitmapImage or an SVGImage; tag is the value given to ImageDownloadAsyncTask.start.
     */
    void onImageDownloaded(IImage image, URL url, String tag);
}
