/*
 * Contract for storing cached image records and reading them by image id, either all widths or
 * only those at least a requested width.
 */
package com.raldetia.mcaliper.storage;

import com.raldetia.mcaliper.model.CachedImageInfo;

import java.util.List;

public interface CachedImagesInfoStorage {

    List<CachedImageInfo> getByImageId(long currentImageId, boolean isFullScreen);
    List<CachedImageInfo> getByImageIdSortedAscByWidth(long currentImageId, int widthRequested, boolean isFullScreen);
    long add(CachedImageInfo cacheImageInfo);
}
