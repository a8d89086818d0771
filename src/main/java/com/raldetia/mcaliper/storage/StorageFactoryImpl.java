/*
 * Creates storage objects over two lazily built RaldeTiaDbHelper instances. One holds the cached
 * image and offline measurement tables, and the other, for the database named by
 * CURRENT_MEASUREMENT_DB, holds the current measurement tables. Each database-backed getter makes
 * sure both helpers exist before constructing its storage. The factory is also the
 * SqlTableUpgrader given to both helpers, and its upgrade rebuilds the offline and then the
 * current measurement tables.
 */
package com.raldetia.mcaliper.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raldetia.mcaliper.storage.sqlite.SqlTableInfo;
import com.raldetia.mcaliper.storage.sqlite.SqlTableUpgrader;

import java.util.HashMap;
import java.util.Map;

public class StorageFactoryImpl implements SqlTableUpgrader{

    /**
     * Static, so every factory instance shares the helpers; each stays null until the first getter
     * call.
     */
    private static RaldeTiaDbHelper dbCurrentMeasurementHelper, dbHelper;

    private static String CURRENT_MEASUREMENT_DB = "mCaliperCurrentMeasurementDb";

    public CachedImagesInfoSqliteStorage getCachedImagesInfoStorage(Context context) {
        if (dbCurrentMeasurementHelper == null) {
            instantiateCurrentMeasurementDbHelper(context);
        }
        if(dbHelper == null) {
            instantiateDbHelper(context);
        }
        return new CachedImagesInfoSqliteStorage(dbHelper);
    }

    public OfflineMeasurementsSqliteStorage getOfflineMeasurementsStorage(Context context) {
        if (dbCurrentMeasurementHelper == null) {
            instantiateCurrentMeasurementDbHelper(context);
        }
        if(dbHelper == null) {
            instantiateDbHelper(context);
        }
        return new OfflineMeasurementsSqliteStorage(dbHelper);
    }

    public CurrentMeasurementsSqliteStorage getCurrentMeasurementsStorage(Context context) {
        if (dbCurrentMeasurementHelper == null) {
            instantiateCurrentMeasurementDbHelper(context);
        }
        if(dbHelper == null) {
            instantiateDbHelper(context);
        }
        return new CurrentMeasurementsSqliteStorage(dbCurrentMeasurementHelper);
    }

    /**
     * Image storage is built from the Context alone and needs no database helper.
     */
    public ImageStorage getImageStorage(Context context) {
        return new DeviceStorage(context);
    }

    private void instantiateDbHelper(Context context) {
        Map<DbTable, SqlTableInfo> tableInfo = new HashMap<DbTable, SqlTableInfo>();
        tableInfo.put(DbTable.CACHED_IMAGES_INFO, CachedImagesInfoSqliteStorage.getTable());
        tableInfo.put(DbTable.OFFLINE_MEASUREMENTS_BASE, OfflineMeasurementsSqliteStorage.getBaseTable());
        tableInfo.put(DbTable.OFFLINE_MEASUREMENTS_ENTRY, OfflineMeasurementsSqliteStorage.getEntryTable());

        dbHelper = RaldeTiaDbHelper.getInstance(
                context,
                tableInfo,
                this
        );
    }

    private void instantiateCurrentMeasurementDbHelper(Context context) {
        Map<DbTable, SqlTableInfo> tableInfo = new HashMap<DbTable, SqlTableInfo>();
        // The current measurement database reuses the offline base and entry schemas, so its
        // tables carry the same names under different DbTable keys.
        tableInfo.put(DbTable.CURRENT_MEASUREMENTS_BASE, OfflineMeasurementsSqliteStorage.getBaseTable());
        tableInfo.put(DbTable.CURRENT_MEASUREMENTS_ENTRY, OfflineMeasurementsSqliteStorage.getEntryTable());

        dbCurrentMeasurementHelper = RaldeTiaDbHelper.getInstance(
                context,
                CURRENT_MEASUREMENT_DB,
                tableInfo,
                this
        );
    }

    @Override
    public void upgrade(SQLiteDatabase db, DbVersion oldVersion, DbVersion newVersion) {
        // Both rebuilds run on the db passed in. oldVersion and newVersion are not consulted, so
        // every upgrade rebuilds both.
        new OfflineMeasurementsSqliteStorage(dbHelper).upgrade(db);
        new CurrentMeasurementsSqliteStorage(dbCurrentMeasurementHelper).upgrade(db);
    }



}
