/*
 * Downloads one image on the thread pool, saves it through the image storage and reports it to the
 * listener. start builds the URL, claims the folder/file key in the static downloading set and
 * launches the task. resolveResultOnWorker decodes and saves, then leaves the result in image for
 * resolveResult to hand to the listener. onPostExecute releases the key again.
 */
package com.raldetia.mcaliper.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.raldetia.mcaliper.model.CachedImageInfo;
import com.raldetia.mcaliper.model.dto.BitmapImage;
import com.raldetia.mcaliper.model.dto.IImage;
import com.raldetia.mcaliper.model.dto.SVGImage;
import com.raldetia.mcaliper.storage.CachedImagesInfoStorage;
import com.raldetia.mcaliper.storage.ImageStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one image from the media server, saves it in the image storage, records it in the
 * cached images table and reports it to the listener on the main thread. Errors are only logged,
 * so a later request for the same image tries again.
 */
public class ImageDownloadAsyncTask extends HttpAsyncTaskInputStream {

    private static final String LOG_TAG = ImageDownloadAsyncTask.class.getSimpleName();
    /**
     * Folder and file name of every image being downloaded; a request for one of them is ignored.
     */
    private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<>());

    private final ImageDownloadListener listener;
    private final URL url;
    private final ImageStorage imageStorage;
    private final CachedImagesInfoStorage cachedImagesInfoStorage;
    private final String folder;
    private final String fileName;
    private final String tag;
    private final CachedImageInfo info;
    private final boolean isSVG;
    /**
     * Set on the worker by resolveResultOnWorker and read by resolveResult. It stays null when the
     * bitmap cannot be decoded, or when the SVG cannot be saved or read back, so the listener is
     * then not told.
     */
    private IImage image;

    private ImageDownloadAsyncTask(HttpConnection connection, ImageDownloadListener listener, URL url, ImageStorage imageStorage,
                                   CachedImagesInfoStorage cachedImagesInfoStorage, String folder, String fileName, String tag,
                                   CachedImageInfo info, boolean isSVG) {
        super(null, connection);
        this.listener = listener;
        this.url = url;
        this.imageStorage = imageStorage;
        this.cachedImagesInfoStorage = cachedImagesInfoStorage;
        this.folder = folder;
        this.fileName = fileName;
        this.tag = tag;
        this.info = info;
        this.isSVG = isSVG;
    }

    /**
     * Downloads mediaBase + path (joined as plain strings, so mediaBase ends in "/") into folder
     * and fileName, unless that image is already downloading.
     */
    public static void start(Context context, ImageDownloadListener listener, URL mediaBase, String path, ImageStorage imageStorage,
                             String folder, String fileName, String tag, CachedImageInfo info, boolean isSVG)
            throws MalformedURLException {
        if (mediaBase == null) {
            throw new MalformedURLException("No media server URL.");
        }
        // Plain string concatenation: mediaBase ".../media/" with path "img.png" gives
        // ".../media/img.png". A mediaBase ".../media" would give ".../mediaimg.png".
        URL url = new URL(mediaBase.toExternalForm() + path);
        String key = folder + "/" + fileName;
        // Set.add returns false when the key is already present. A second request for the same
        // target while the first runs is then dropped, and its listener is never called.
        if (!downloading.add(key)) {
            return;
        }
        try {
            HttpConnection connection = new HttpConnectorFactoryImpl().getRaldeTiaServerConnector()
                    .generateHttpConnection(HttpMethod.GET, url, null, null, null, null);
            CachedImagesInfoStorage cachedImagesInfoStorage = new StorageFactoryImpl().getCachedImagesInfoStorage(context);
            // THREAD_POOL_EXECUTOR lets several images download in parallel rather than queue on
            // AsyncTask's serial executor.
            new ImageDownloadAsyncTask(connection, listener, url, imageStorage, cachedImagesInfoStorage, folder, fileName, tag, info, isSVG)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (ProtocolException e) {
            // The task never started, so onPostExecute will not release the key; removing it here
            // lets a later request try again.
            downloading.remove(key);
            Log.e(LOG_TAG, "Cannot download " + url, e);
        }
    }

    @Override
    protected void resolveResultOnWorker(InputStream stream) {
        boolean isSaved;
        if (isSVG) {
            // The SVG is saved from the raw stream first and then read back from storage. A failed
            // save or read leaves image null.
            isSaved = imageStorage.saveSVG(stream, folder, fileName);
            SVG svg = isSaved ? imageStorage.getSVG(folder, fileName) : null;
            image = svg != null ? new SVGImage(svg) : null;
        } else {
            // A null stream or undecodable data gives a null bitmap. saveBitmap is still called
            // with it, and its result decides whether the cached images table gets the entry.
            Bitmap bitmap = stream != null ? BitmapFactory.decodeStream(stream) : null;
            isSaved = imageStorage.saveBitmap(bitmap, folder, fileName);
            // Unlike the SVG branch, a decoded bitmap is reported even when saving failed.
            image = bitmap != null ? new BitmapImage(bitmap) : null;
        }
        if (isSaved) {
            // The table gets an entry only for images the storage accepted.
            cachedImagesInfoStorage.add(info);
        } else {
            Log.e(LOG_TAG, "Image not saved: " + url);
        }
    }

    @Override
    protected void resolveResult(InputStream stream) {
        // listener may be null, and nothing is reported when image is null.
        if (image != null && listener != null) {
            listener.onImageDownloaded(image, url, tag);
        }
    }

    @Override
    protected void onPostExecute(InputStream value) {
        // Done first, so any finished task frees its folder/file key and a later start can try
        // again.
        downloading.remove(folder + "/" + fileName);
        // A non-null throwableFromExecution is only logged here before the base class finishes.
        if (throwableFromExecution != null) {
            Log.e(LOG_TAG, "Cannot download " + url, throwableFromExecution);
        }
        super.onPostExecute(value);
    }
}
