package com.raldetia.mcaliper.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldetia.mcaliper.storage.sqlite.SqlTableInfo;
import com.raldetia.mcaliper.storage.sqlite.SqlTableUpgrader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One SQLite database per name, holding the given tables. Foreign keys are on, so deleting a base
 * row deletes its entries (ON DELETE CASCADE). Upgrades create missing tables and then run the
 * upgrader. Cursors from select stay open until clearCursors.
 */
public class RaldeTiaDbHelper extends SQLiteOpenHelper {

    private static final String DEFAULT_DB_NAME = "mCaliperDb";
    private static final Map<String, RaldeTiaDbHelper> instances = new HashMap<>();

    /**
     * Values for SQLiteDatabase.insertWithOnConflict.
     */
    public enum ConflictAlgorithmFlag {
        CONFLICT_NONE(SQLiteDatabase.CONFLICT_NONE),
        CONFLICT_ROLLBACK(SQLiteDatabase.CONFLICT_ROLLBACK),
        CONFLICT_ABORT(SQLiteDatabase.CONFLICT_ABORT),
        CONFLICT_FAIL(SQLiteDatabase.CONFLICT_FAIL),
        CONFLICT_IGNORE(SQLiteDatabase.CONFLICT_IGNORE),
        CONFLICT_REPLACE(SQLiteDatabase.CONFLICT_REPLACE);

        private final int value;

        ConflictAlgorithmFlag(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    private final Map<DbTable, SqlTableInfo> tables;
    private final SqlTableUpgrader upgrader;
    private final List<Cursor> cursors = new ArrayList<>();

    private RaldeTiaDbHelper(Context context, String name, Map<DbTable, SqlTableInfo> tables, SqlTableUpgrader upgrader) {
        super(context, name, null, DbVersion.VERSION_2_8.toInt());
        this.tables = tables;
        this.upgrader = upgrader;
    }

    /**
     * The helper of the main database.
     */
    public static RaldeTiaDbHelper getInstance(Context context, Map<DbTable, SqlTableInfo> tables, SqlTableUpgrader upgrader) {
        return getInstance(context, DEFAULT_DB_NAME, tables, upgrader);
    }

    /**
     * The helper of the named database; the first call for a name creates it with these tables.
     */
    public static synchronized RaldeTiaDbHelper getInstance(Context context, String name, Map<DbTable, SqlTableInfo> tables,
                                                           SqlTableUpgrader upgrader) {
        RaldeTiaDbHelper helper = instances.get(name);
        if (helper == null) {
            helper = new RaldeTiaDbHelper(context.getApplicationContext(), name, tables, upgrader);
            instances.put(name, helper);
        }
        return helper;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (SqlTableInfo table : tables.values()) {
            db.execSQL(table.getCreationQuery());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        upgrader.upgrade(db, DbVersion.getByInt(oldVersion), DbVersion.getByInt(newVersion));
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(SqlTableInfo table, ContentValues values, ConflictAlgorithmFlag flag) {
        return getWritableDatabase().insertWithOnConflict(table.getName(), null, values, flag.toInt());
    }

    /**
     * Inserts every row into db, within the caller's transaction; true when all were inserted.
     */
    public boolean insertBulk(SQLiteDatabase db, SqlTableInfo table, Set<ContentValues> rows, ConflictAlgorithmFlag flag) {
        boolean allInserted = true;
        for (ContentValues values : rows) {
            if (db.insertWithOnConflict(table.getName(), null, values, flag.toInt()) == -1) {
                allInserted = false;
            }
        }
        return allInserted;
    }

    /**
     * Rows whose columns equal the values of where (column to value), sorted by orderBy.
     */
    public Cursor select(SqlTableInfo table, Map<String, String> where, String orderBy, boolean ascending) {
        StringBuilder whereClause = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (Map.Entry<String, String> entry : where.entrySet()) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(entry.getKey()).append(" = ?");
            args.add(entry.getValue());
        }
        return select(table, whereClause.toString(), args.toArray(new String[0]), orderBy, ascending);
    }

    /**
     * Rows matching whereClause with its ? bound to args, sorted by orderBy.
     */
    public synchronized Cursor select(SqlTableInfo table, String whereClause, String[] args, String orderBy, boolean ascending) {
        Cursor cursor = getReadableDatabase().query(table.getName(), null, whereClause, args, null, null,
                orderBy + (ascending ? " ASC" : " DESC"));
        cursors.add(cursor);
        return cursor;
    }

    /**
     * Closes every cursor select has given out.
     */
    public synchronized void clearCursors() {
        for (Cursor cursor : cursors) {
            cursor.close();
        }
        cursors.clear();
    }

    /**
     * Drops the table and creates it again, empty.
     */
    public void reCreateTable(SQLiteDatabase db, DbTable table) {
        SqlTableInfo info = tables.get(table);
        db.execSQL("DROP TABLE IF EXISTS " + info.getName());
        db.execSQL(info.getCreationQuery());
    }
}
