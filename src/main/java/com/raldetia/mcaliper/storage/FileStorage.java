package com.raldetia.mcaliper.storage;

import java.util.zip.ZipInputStream;

/**
 * This interface is responsible for storing files to some local storage location.
 */
public interface FileStorage {

    /**
     * This method stores the ZipInputStream to some local storage.
     * @param zipInputStream to save.
     * @param fileName the name of the file to save.
     * @return the absolute path of the location where the zipInputStream was saved.
     */
    String saveZipFile(ZipInputStream zipInputStream, String fileName);
}
