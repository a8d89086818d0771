package com.raldetia.mcaliper.storage.sqlite;

/**
 * Interface of the storage that storages the data into database SQLite.
 */
public interface SqliteStorage {

    /**
     * Interface constant, so it is implicitly public, static and final.
     */
    int VARCHAR_MAX_LENGTH = 254;
}
