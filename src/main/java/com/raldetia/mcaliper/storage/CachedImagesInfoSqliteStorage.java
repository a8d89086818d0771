/*
 * Keeps a SQLite record of image files cached on the device, one row per image id and width, and
 * turns rows back into CachedImageInfo objects. Both read methods query through dbHelper.select,
 * map every cursor row the same way, and call dbHelper.clearCursors in a finally block so that
 * call runs even when mapping throws. add writes one row with the CONFLICT_REPLACE flag, so with
 * the UNIQUE (image id, width) pair, saving the same image at the same width resolves against the
 * existing row instead of adding a second one. The isFullScreen flag is not stored; readers pass
 * it in and it is copied into every returned object.
 */
package com.raldetia.mcaliper.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.raldetia.mcaliper.model.CachedImageInfo;
import com.raldetia.mcaliper.storage.sqlite.SqlTableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CachedImagesInfoSqliteStorage implements CachedImagesInfoStorage {

    /**
     * Table name and schema used by every select and insert here; set once in the constructor.
     */
    private SqlTableInfo table;
    private RaldeTiaDbHelper dbHelper;

    /**
     * Builds a new table description on each call with the same name and schema the constructor
     * uses, so the two strings must change together; IF NOT EXISTS lets the statement run on a
     * database that already has the table.
     */
    public static SqlTableInfo getTable()
    {
        var table = new SqlTableInfo("CachedImagesInfo",
            "CREATE TABLE IF NOT EXISTS CachedImagesInfo (" +
                "_id integer primary key autoincrement, " +
                "cached_image_id integer not null, " +
                "cached_image_local_folder varchar(254) not null, " +
                "cached_image_local_file_name varchar(254) not null, " +
                "cached_image_width integer not null, " +
                "cached_image_updated_on integer not null, " +
                "UNIQUE (cached_image_id, cached_image_width) );");
        return table;
    }

    public CachedImagesInfoSqliteStorage(RaldeTiaDbHelper raldeTiaDbHelper) {
        dbHelper = raldeTiaDbHelper;
        table = new SqlTableInfo("CachedImagesInfo",
            "CREATE TABLE IF NOT EXISTS CachedImagesInfo (" +
                "_id integer primary key autoincrement, " +
                "cached_image_id integer not null, " +
                "cached_image_local_folder varchar(254) not null, " +
                "cached_image_local_file_name varchar(254) not null, " +
                "cached_image_width integer not null, " +
                "cached_image_updated_on integer not null, " +
                "UNIQUE (cached_image_id, cached_image_width) );");
    }

    @Override
    public List<CachedImageInfo> getByImageId(final long imageId, boolean isFullScreen) {

        try {
            List<CachedImageInfo> result = new ArrayList<>();

            var whereData = new HashMap<String, String>() {{
                put("cached_image_id", String.valueOf(imageId));
            }};

            // Filters on image id only, so every cached width of the image comes back, ordered by
            // the update time column.
            Cursor cursor = dbHelper.select(table, whereData, "cached_image_updated_on", true);
            int rowCount = cursor.getCount();

            // With no matching rows the loop is skipped and an empty list, not null, is returned.
            if( rowCount > 0){

                if (cursor.moveToFirst()){
                    do{
                        // A row that throws while being read closes the cursor instead of passing
                        // the error to the caller.
                        try {
                            long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                            String cachedImageLocalFolder = cursor.getString(cursor.getColumnIndex("cached_image_local_folder"));
                            String cachedImageLocalFileName = cursor.getString(cursor.getColumnIndex("cached_image_local_file_name"));
                            int cachedImageWidth = cursor.getInt(cursor.getColumnIndex("cached_image_width"));
                            // Stored as epoch milliseconds, the same value add writes from
                            // getDownloadedOn().getTime().
                            long cachedImageUpdatedOnUTC = cursor.getLong(cursor.getColumnIndex("cached_image_updated_on"));
                            Date cachedImageUpdatedOn = new Date(cachedImageUpdatedOnUTC);

                            var cachedImageInfo = new CachedImageInfo(recordId, imageId, cachedImageLocalFolder, cachedImageLocalFileName, cachedImageWidth, cachedImageUpdatedOn, isFullScreen);
                            result.add(cachedImageInfo);
                        }catch (Throwable ex){
                            cursor.close();
                        }
                    }while(cursor.moveToNext());
                }
            }
            return result;
        }
        finally {
            dbHelper.clearCursors();
        }
    }

    @Override
    public List<CachedImageInfo> getByImageIdSortedAscByWidth(long imageId, int width, boolean isFullScreen) {

        try {
            List<CachedImageInfo> result = new ArrayList<>();

            // The placeholders are bound from whereArgs, so image id and width are passed as
            // strings rather than spliced into the SQL text.
            String whereClause = "cached_image_id = ? AND cached_image_width >= ?";
            String[] whereArgs = new String[2];
            whereArgs[0] = String.valueOf(imageId);
            whereArgs[1] = String.valueOf(width);
            String orderBy = "cached_image_width";

            Cursor cursor = dbHelper.select(table, whereClause, whereArgs, orderBy, true);
            int rowCount = cursor.getCount();

            if( rowCount > 0){
                if (cursor.moveToFirst()){
                    do{
                        try {
                            long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                            String cachedImageLocalFolder = cursor.getString(cursor.getColumnIndex("cached_image_local_folder"));
                            String cachedImageLocalFileName = cursor.getString(cursor.getColumnIndex("cached_image_local_file_name"));
                            int cachedImageWidth = cursor.getInt(cursor.getColumnIndex("cached_image_width"));
                            long cachedImageUpdatedOnUTC = cursor.getLong(cursor.getColumnIndex("cached_image_updated_on"));
                            Date cachedImageUpdatedOn = new Date(cachedImageUpdatedOnUTC);

                            var cachedImageInfo = new CachedImageInfo(recordId, imageId, cachedImageLocalFolder, cachedImageLocalFileName, cachedImageWidth, cachedImageUpdatedOn, isFullScreen);
                            result.add(cachedImageInfo);
                        }catch (Throwable ex){
                            cursor.close();
                        }
                    }while(cursor.moveToNext());
                }
            }
            return result;
        } finally {
            dbHelper.clearCursors();
        }
    }

    @Override
    public long add(CachedImageInfo cachedImage){

        var values = new ContentValues();
        values.put("cached_image_id", cachedImage.getImageId());
        values.put("cached_image_local_folder", cachedImage.getLocalFolder());
        values.put("cached_image_local_file_name", cachedImage.getLocalFileName());
        values.put("cached_image_width", cachedImage.getWidth());
        values.put("cached_image_updated_on", cachedImage.getDownloadedOn().getTime());

        // With CONFLICT_REPLACE and the UNIQUE pair, re-adding an existing image id and width
        // replaces that row rather than failing the insert.
        return this.dbHelper.insert(this.table, values, RaldeTiaDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE);
    }

}
