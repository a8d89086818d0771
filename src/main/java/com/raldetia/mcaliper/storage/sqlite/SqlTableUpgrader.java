/*
 * Callback for migrating a table in an open SQLiteDatabase from one DbVersion to another.
 */
package com.raldetia.mcaliper.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.raldetia.mcaliper.storage.DbVersion;

public interface SqlTableUpgrader {
    void upgrade(SQLiteDatabase db, DbVersion oldVersion, DbVersion newVersion);
}
