/*
 * Persists offline measurement sets in two SQLite tables. Each set has one base row holding the
 * drawing, unit, comment, custom fields, save time, send status, owner and user. Each measured
 * dimension has one entry row, linked to the base row's _id. insert writes the base row and then
 * its entries inside one transaction. getAll joins the tables and folds consecutive rows that
 * share a base id back into OfflineMeasurements objects, while delete and deleteAll remove rows.
 * The SQLiteDatabase overloads of insert and getAll work on a connection the caller supplies,
 * which lets upgrade read, recreate and refill both tables on the database being upgraded.
 */
package com.raldetia.mcaliper.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.storage.sqlite.SqlTableInfo;
import com.raldetia.mcaliper.util.Is;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflineMeasurementsSqliteStorage implements OfflineMeasurementsStorage {

    private static final String LOG_TAG = "OfflineMeasurementsSqliteStorage";

    /**
     * Base-table schema. The UNIQUE pair means a second save for the same drawing at the same
     * millisecond conflicts with the first, and insert resolves that conflict by replacing the old
     * row.
     */
    public static SqlTableInfo getBaseTable() {
        return new SqlTableInfo(
            "OfflineMeasurementBase",
            "CREATE TABLE IF NOT EXISTS OfflineMeasurementBase ("
                + "_id integer primary key, "
                + "offline_measurement_base_drawing_id integer not null, "
                + "offline_measurement_base_unit varchar(254) not null, "
                + "offline_measurement_comment text null, "
                + "offline_measurement_custom_fields varchar(1024) null, "
                + "offline_measurement_base_saved_on integer not null, "
                + "offline_measurement_base_send_status integer default 0, "
                + "offline_measurement_base_owner_id integer not null, "
                + "offline_measurement_base_user_id integer not null, "
                + "offline_measurement_base_user_name varchar(254) not null, "
                + "UNIQUE (offline_measurement_base_drawing_id, offline_measurement_base_saved_on) "
                + ");");
    }

    /**
     * Entry-table schema, with each row pointing at a base row through
     * offline_measurement_entry_foreign_key_base_id. deleteAll deletes only base rows and leaves
     * entries to this cascade, whereas delete removes entries itself. Tool id is the only nullable
     * value column.
     */
    public static SqlTableInfo getEntryTable() {
        return new SqlTableInfo(
            "OfflineMeasurementEntry",
            "CREATE TABLE IF NOT EXISTS OfflineMeasurementEntry ("
                + "_id integer primary key, "
                + "offline_measurement_entry_foreign_key_base_id integer not null, "
                + "offline_measurement_entry_dimension_id text not null, "
                + "offline_measurement_entry_actual_measurement real not null, "
                + "offline_measurement_entry_tool_id integer null, "
                + "offline_measurement_entry_measurement_unit_type text not null, "
                + "offline_measurement_entry_is_manual integer default 0, "
                + "FOREIGN KEY(offline_measurement_entry_foreign_key_base_id) REFERENCES OfflineMeasurementBase(_id) ON DELETE CASCADE"
                + ");");
    }

    protected RaldeTiaDbHelper dbHelper;
    /**
     * Table descriptors built once in the constructor; insert takes the table names from them.
     */
    protected SqlTableInfo baseTable;
    protected SqlTableInfo entryTable;

    public OfflineMeasurementsSqliteStorage(RaldeTiaDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.baseTable = getBaseTable();
        this.entryTable = getEntryTable();

    }

    @Override
    public boolean insert(OfflineMeasurements offlineMeasurements, long essentialId) {
        // Uses the helper's writable connection and passes closeDb true, so the connection is
        // closed once the transaction ends.
        return insert(dbHelper.getWritableDatabase(), offlineMeasurements, essentialId, true);
    }

    /**
     * Writes one base row and one entry row per dimension in a single transaction. It returns
     * false if the base insert fails, and otherwise the insertBulk result. essentialId is stored
     * as the owner id instead of any value from offlineMeasurements. The database is closed
     * afterwards only when closeDb is true, so callers passing their own connection keep it open.
     */
    public boolean insert(SQLiteDatabase db, OfflineMeasurements offlineMeasurements, long essentialId, boolean closeDb) {
        ContentValues values = new ContentValues();
        values.put("offline_measurement_base_drawing_id", offlineMeasurements.getDrawingId());
        values.put("offline_measurement_base_unit", offlineMeasurements.getMeasurementUnits().toString());
        values.put("offline_measurement_comment", offlineMeasurements.getComments());
        // With no custom fields the column is left out and stays NULL.
        if (offlineMeasurements.getCustomFields().size() > 0) {
            values.put("offline_measurement_custom_fields", offlineMeasurements.getCustomFieldsAsJSONStr());
        }
        // Saved time is stored as epoch milliseconds; getAll rebuilds the Date from it and sorts
        // on it.
        values.put("offline_measurement_base_saved_on", offlineMeasurements.getLocallySavedOn().getTime());
        values.put("offline_measurement_base_send_status", offlineMeasurements.getSendStatus().getValue());
        values.put("offline_measurement_base_owner_id", essentialId);
        values.put("offline_measurement_base_user_id", offlineMeasurements.getUserId());
        values.put("offline_measurement_base_user_name", offlineMeasurements.getUserName());

        try {
            db.beginTransaction();

            // REPLACE resolves the drawing/saved_on uniqueness conflict by replacing the earlier
            // row. The returned rowId is the base _id that every entry row below references.
            long rowId = db.insertWithOnConflict(
                    baseTable.getName(), null, values,
                    RaldeTiaDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE.toInt());

            Log.e(LOG_TAG, "save rowId: " + rowId + ", offlineMeasurements: " + offlineMeasurements);

            // -1 means the base insert failed. Returning before setTransactionSuccessful makes
            // endTransaction roll back, and no entries are written.
            if (rowId == -1) {
                return false;
            }

            // ContentValues compare by content, but each entry carries a distinct dimension id
            // taken from the map key, so none collapse in the set.
            Set<ContentValues> entries = new HashSet<>();

            HashMap<String, OfflineMeasurements.OfflineMeasurementInfo> dimensionIdActualMeasurementPairs
                    = offlineMeasurements.getDimensionIdActualMeasurementPairs();

            for (String dimensionId : dimensionIdActualMeasurementPairs.keySet()) {
                OfflineMeasurements.OfflineMeasurementInfo measurementInfo =
                        dimensionIdActualMeasurementPairs.get(dimensionId);
                double actualMeasurement = measurementInfo.getMeasurement();
                boolean isManual = measurementInfo.isManual();
                // Stored as 1 or 0; getAll reads it back as true only for exactly 1.
                int manual = isManual ? 1 :0;
                MeasurementStep.MeasurementUnitType measurementUnitType = measurementInfo.getMeasurementUnitType();
                ContentValues entresValues = new ContentValues();
                entresValues.put("offline_measurement_entry_foreign_key_base_id", rowId);
                entresValues.put("offline_measurement_entry_dimension_id", dimensionId);
                entresValues.put("offline_measurement_entry_actual_measurement", actualMeasurement);
                entresValues.put("offline_measurement_entry_tool_id",measurementInfo.getToolId());
                // The column is not null, so a missing unit type is stored as an empty string.
                entresValues.put("offline_measurement_entry_measurement_unit_type",
                        measurementUnitType != null ? measurementUnitType.getValue() : "");
                entresValues.put("offline_measurement_entry_is_manual",manual);
                entries.add(entresValues);
            }


            // insertBulk is handed the same db, so the entries are written while the base row's
            // transaction is still open.
            boolean result = dbHelper.insertBulk(db, entryTable, entries,
                    RaldeTiaDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE);


            // Marked successful whatever insertBulk returned, so the returned value alone tells
            // the caller how the entry write went.
            db.setTransactionSuccessful();

            return result;
        } finally {
            // Runs on every exit, including the early false return, so the transaction is always
            // ended.
            db.endTransaction();
            if (closeDb) {
                db.close();
            }
        }
    }

    @Override
    public List getAll(long id) {
        // Reads through the helper's readable connection, which is not closed here.
        return getAll(dbHelper.getReadableDatabase(), id);
    }

    /**
     * Returns sets newest first. An id above 0 limits the query to that owner id, while 0 or
     * below, such as the -1 that upgrade passes, selects every owner. The INNER JOIN drops base
     * rows with no entries, so a set saved with an empty dimension map is never returned.
     */
    public List getAll(SQLiteDatabase database, long id) {

        List<OfflineMeasurements> result = new ArrayList<OfflineMeasurements>();

        try {
            String selectAllQuery = id > 0
                    ? "SELECT " +
                        "OfflineMeasurementBase._id, " +
                        "offline_measurement_base_drawing_id, " +
                        "offline_measurement_base_saved_on, " +
                        "offline_measurement_base_unit, " +
                        "offline_measurement_comment, " +
                        "offline_measurement_custom_fields, " +
                        "offline_measurement_base_send_status, " +
                        "offline_measurement_base_owner_id, " +
                        "offline_measurement_base_user_id, " +
                        "offline_measurement_base_user_name, " +
                        "offline_measurement_entry_foreign_key_base_id, " +
                        "offline_measurement_entry_dimension_id, " +
                        "offline_measurement_entry_actual_measurement, " +
                        "offline_measurement_entry_tool_id, " +
                        "offline_measurement_entry_measurement_unit_type, " +
                        "offline_measurement_entry_is_manual " +
                    "FROM OfflineMeasurementBase " +
                    "INNER JOIN OfflineMeasurementEntry " +
                        "ON OfflineMeasurementBase._id = offline_measurement_entry_foreign_key_base_id " +
                    "WHERE offline_measurement_base_owner_id = ? " +
                    "ORDER BY offline_measurement_base_saved_on DESC"
                    : "SELECT * FROM OfflineMeasurementBase "
                    + "INNER JOIN OfflineMeasurementEntry ON OfflineMeasurementBase._id = offline_measurement_entry_foreign_key_base_id "
                    + "ORDER BY offline_measurement_base_saved_on DESC";

            // The filtered query binds the owner id as its one parameter; the unfiltered one has
            // none.
            Cursor cursor = id > 0
                    ? database.rawQuery(selectAllQuery, new String[]{String.valueOf(id)})
                    : database.rawQuery(selectAllQuery, new String[]{});

            String comments;
            OfflineMeasurements offlineMeasurements = null;
            // -1 makes the first row start a new set, for any base id other than -1.
            long prevBaseId = -1;

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // Read on every row but used only when a row starts a new set.
                            long currentSavedOn = cursor.getLong(cursor.getColumnIndex("offline_measurement_base_saved_on"));
                            long currentBaseId = cursor.getLong(cursor.getColumnIndex("offline_measurement_entry_foreign_key_base_id"));

                            // Rows are joined base/entry rows; a new base id starts a new measurement set
                            if (currentBaseId != prevBaseId) {
                                // Start of a new set: build it from this row's base columns and
                                // append it, and later rows with the same base id only add
                                // entries. For joined rows with base ids 7, 7, 5 the result holds
                                // two sets, the first with two entries and the second with one.
                                // This relies on all rows of one base arriving next to each other.
                                long baseId = cursor.getLong(cursor.getColumnIndex("_id"));
                                long drawingId = cursor.getLong(cursor.getColumnIndex("offline_measurement_base_drawing_id"));
                                long userId = cursor.getLong(cursor.getColumnIndex("offline_measurement_base_user_id"));
                                long essentialId = cursor.getLong(cursor.getColumnIndex("offline_measurement_base_owner_id"));
                                String userName = cursor.getString(cursor.getColumnIndex("offline_measurement_base_user_name"));
                                OfflineMeasurements.SendStatus sendStatus = OfflineMeasurements.SendStatus.getByValue
                                        (cursor.getInt(cursor.getColumnIndex("offline_measurement_base_send_status")));

                                MeasurementUnits measurementUnits = MeasurementUnits.fromString
                                        (cursor.getString(cursor.getColumnIndex("offline_measurement_base_unit")));

                                // getColumnIndex returns -1 for a column absent from the result,
                                // so here and below optional columns fall back to null, false or
                                // 0.
                                int commentsIndex = cursor.getColumnIndex("offline_measurement_comment");

                                if (commentsIndex >= 0) {
                                    comments = cursor.getString(commentsIndex);
                                } else {
                                    comments = null;
                                }

                                offlineMeasurements = new OfflineMeasurements(essentialId, baseId, drawingId, measurementUnits, comments, new Date(currentSavedOn),
                                        sendStatus, userId, userName);
                                result.add(offlineMeasurements);
                                int customFieldsIndex = cursor.getColumnIndex("offline_measurement_custom_fields");

                                String customFieldsJSONString;

                                if (customFieldsIndex >= 0) {
                                    customFieldsJSONString = cursor.getString(customFieldsIndex);
                                } else {
                                    customFieldsJSONString = null;
                                }

                                // Custom fields are parsed only when Is.empty does not reject the
                                // stored string.
                                if (!Is.empty(customFieldsJSONString)) {
                                    offlineMeasurements.setCustomFields(customFieldsJSONString);
                                }

                                // Remembering the base id makes following rows of the same set
                                // skip this block.
                                prevBaseId = currentBaseId;
                            }


                            int dimensionIdIndex = cursor.getColumnIndex("offline_measurement_entry_dimension_id");
                            String dimensionId;
                            if (dimensionIdIndex >= 0) {
                                dimensionId = cursor.getString(dimensionIdIndex);
                            } else {
                                dimensionId = null;
                            }

                            double actualMeasurement = cursor.getDouble(cursor.getColumnIndex("offline_measurement_entry_actual_measurement"));
                            int isManualIndex = cursor.getColumnIndex("offline_measurement_entry_is_manual");
                            // Only a stored 1 counts as manual.
                            boolean isManual = isManualIndex >= 0 && cursor.getInt(isManualIndex) == 1;
                            int toolIdIndex = cursor.getColumnIndex("offline_measurement_entry_tool_id");
                            long toolId = toolIdIndex >= 0 ? cursor.getLong(toolIdIndex) : 0;

                            int measurementUnitTypeIndex = cursor.getColumnIndex("offline_measurement_entry_measurement_unit_type");
                            MeasurementStep.MeasurementUnitType measurementUnitType = (measurementUnitTypeIndex >= 0)
                                    ? MeasurementStep.MeasurementUnitType.getByValue(cursor.getString(measurementUnitTypeIndex))
                                    : null;

                            // offlineMeasurements is the set created for this row's base id,
                            // either on this row or on an earlier row with the same id.
                            offlineMeasurements.addDimensionIdActualMeasurementPair(
                                    dimensionId, actualMeasurement, measurementUnitType, toolId, isManual);
                        } catch (Throwable ex) {
                            // A failure on any row closes the cursor and returns an empty list,
                            // discarding sets already built, so callers cannot tell a read error
                            // from no data.
                            cursor.close();
                            Log.e(LOG_TAG, "Error reading offline measurments storage.", ex);
                            return new ArrayList<OfflineMeasurements>();
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();

            return result;
        } finally {
            // clearCursors runs after both the normal return and the error return.
            dbHelper.clearCursors();
        }
    }

    /**
     * Deletes every base row of one owner inside a transaction and always returns true. Entry rows
     * are removed only through the foreign key's ON DELETE CASCADE.
     */
    public boolean deleteAll(long essentialId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            db.execSQL("DELETE FROM OfflineMeasurementBase WHERE offline_measurement_base_owner_id = " + essentialId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        return true;
    }

    /**
     * Here id is a base row _id, not an owner id. Entries are deleted before their base row, so
     * their removal does not rest on the cascade, and then both tables are queried again. The
     * result is true only when no entry and no base row with that id remain, and all steps commit
     * together.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            Cursor cursor = null;
            long entryCount = 0;
            String findEntryquery = "SELECT * FROM OfflineMeasurementEntry WHERE offline_measurement_entry_foreign_key_base_id = " + id;

            try {
                cursor = db.rawQuery(
                        findEntryquery,
                        null
                );
                // The count before deletion is only logged and does not affect the result.
                entryCount = cursor.getCount();
                Log.e(LOG_TAG, "entries found before deletion: " + entryCount);
            }finally {
                if(cursor != null) {
                    try {
                        cursor.close();
                    }catch (Exception e) {}
                }
            }

            db.execSQL("DELETE FROM OfflineMeasurementEntry WHERE offline_measurement_entry_foreign_key_base_id = " + id);

            String findAfterEntryDeleted = "SELECT * FROM OfflineMeasurementEntry WHERE offline_measurement_entry_foreign_key_base_id = " + id;

            cursor = db.rawQuery(findAfterEntryDeleted, null);

            long entryCountAfterDeletion = cursor.getCount();
            cursor.close();

            db.execSQL("DELETE FROM OfflineMeasurementBase WHERE  _id = " + id);

            String findAfterupdate = "SELECT * FROM OfflineMeasurementBase WHERE _id = " + id;

            cursor = db.rawQuery(findAfterupdate, null);

            long count = cursor.getCount();
            cursor.close();


            Log.e(LOG_TAG, "entries found after deletion: " + entryCountAfterDeletion + ", base count found after deletion: " + count);

            db.setTransactionSuccessful();


            // If one entry row survived, entryCountAfterDeletion is 1 and this returns false, yet
            // the transaction still commits.
            return count <= 0 && entryCountAfterDeletion <= 0;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Loads the full list through getAll, so an id above 0 checks one owner and any other id
     * checks all owners. Sets without entries and a read error both count as none.
     */
    @Override
    public boolean hasAnyOfflineMeasurements(long id) {
        List result = getAll(id);
        return !Is.empty(result);
    }

    /**
     * Rebuilds both tables on the given connection while keeping the data. Every set is read into
     * memory first, then the entry table is recreated before the base table it references. Each
     * set is reinserted under its own owner id with closeDb false, so the connection stays open
     * for the caller. No _id is written back, so base rows may receive new ids, and entries link
     * to whatever id the reinsert produces.
     */
    public void upgrade(SQLiteDatabase db) {
        List<OfflineMeasurements> offlineMeasurements = getAll(db, -1);

        dbHelper.reCreateTable(db, DbTable.OFFLINE_MEASUREMENTS_ENTRY);
        dbHelper.reCreateTable(db, DbTable.OFFLINE_MEASUREMENTS_BASE);

        for (OfflineMeasurements item : offlineMeasurements) {
            insert(db, item, item.getOwnerId(), false);
        }


    }
}
