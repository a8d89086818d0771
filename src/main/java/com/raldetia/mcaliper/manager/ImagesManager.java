/*
 * Base for image managers. The constructor sets up image storage, cache-info storage and the media
 * server URL, and subclasses use download and getImageStorage to fetch and read images. download
 * hands the resource path, target folder and file, CachedImageInfo record and SVG flag to
 * ImageDownloadAsyncTask.start, together with the stored context, listener and URL.
 */
package com.raldetia.mcaliper.manager;

import android.content.Context;

import com.raldetia.mcaliper.http.ImageDownloadAsyncTask;
import com.raldetia.mcaliper.http.ImageDownloadListener;
import com.raldetia.mcaliper.model.CachedImageInfo;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.storage.CachedImagesInfoStorage;
import com.raldetia.mcaliper.storage.ImageStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class ImagesManager {

    private final Context context;
    private final ImageDownloadListener listener;
    private final ImageStorage imageStorage;
    /**
     * Protected so that subclasses can query cached-image records directly.
     */
    protected final CachedImagesInfoStorage cachedImagesInfoStorage;
    private URL baseMediaServerURL;

    public ImagesManager(Context context, ImageDownloadListener listener) throws MalformedURLException {
        final StorageFactoryImpl storageFactory = new StorageFactoryImpl();
        // Read only once here, so a manager keeps the media URL it was built with even if the
        // settings change later.
        this.baseMediaServerURL = new SettingsStorageFactory(context).getSettingsStorage().getMediaResourceUrl();
        this.context = context;
        this.listener = listener;
        imageStorage = storageFactory.getImageStorage(context);
        cachedImagesInfoStorage = storageFactory.getCachedImagesInfoStorage(context);
    }

    protected void download(String path, String localFolderName, String localFileName, String relativeStorageFolder, CachedImageInfo info, boolean isSVG)
            throws MalformedURLException {
        ImageDownloadAsyncTask.start(context, listener, baseMediaServerURL, path,
                imageStorage, localFolderName, localFileName, relativeStorageFolder, info, isSVG);
    }

    protected ImageStorage getImageStorage() {
        return imageStorage;
    }
}
