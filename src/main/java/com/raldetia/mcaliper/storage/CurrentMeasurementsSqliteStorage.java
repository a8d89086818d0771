/*
 * Holds the measurement set being worked on, reusing the tables, helper and insert logic inherited
 * from the offline-measurements storage. upgrade rebuilds the schema without dropping data, getAll
 * flips the inherited order, and add records one reading per call against the set's locally saved
 * id.
 */
package com.raldetia.mcaliper.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.raldetia.mcaliper.model.OfflineMeasurements;
import com.raldetia.mcaliper.model.dto.MeasurementStep;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class CurrentMeasurementsSqliteStorage extends OfflineMeasurementsSqliteStorage {

    public CurrentMeasurementsSqliteStorage(RaldeTiaDbHelper raldeTiaDbHelper) {
        super(raldeTiaDbHelper);
    }

    /**
     * Every existing set is read before the tables are recreated, since reading afterwards would
     * find them empty; each set is then reinserted one at a time.
     */
    @Override
    public void upgrade(SQLiteDatabase db){

        // backup existing current measurements
        List<OfflineMeasurements> existingCurrentMeasurements = this.getAll(db, -1);

        // delete existing tables and recreate them
        this.dbHelper.reCreateTable(db, DbTable.CURRENT_MEASUREMENTS_ENTRY);
        this.dbHelper.reCreateTable(db, DbTable.CURRENT_MEASUREMENTS_BASE);

        // populate the newly created table with backup data
        for(OfflineMeasurements cm : existingCurrentMeasurements){
            // A set that fails to reinsert is printed and skipped so the rest are still restored,
            // but that set does not reach the new tables.
            try {
                this.insert(db, cm, cm.getOwnerId(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Oldest first, unlike the offline list: a bulk measurement's row i is part i.
     */
    @Override
    public List getAll(long id) {
        List measurements = super.getAll(id);
        // Reverses the parent's list in place rather than copying it.
        Collections.reverse(measurements);
        return measurements;
    }

    public void add(OfflineMeasurements measurements, String dimensionId, double measurement, MeasurementStep.MeasurementUnitType measurementUnitType, long activeToolId, boolean isManual){

        measurements.getLocallySavedId();
        var values = new ContentValues();

        values.put("offline_measurement_entry_foreign_key_base_id", measurements.getLocallySavedId());
        values.put("offline_measurement_entry_dimension_id", dimensionId);
        values.put("offline_measurement_entry_actual_measurement", measurement);
        values.put("offline_measurement_entry_tool_id", activeToolId);
        // A null unit type is stored as an empty string and isManual as 1 or 0, since the columns
        // hold plain values.
        values.put("offline_measurement_entry_measurement_unit_type", measurementUnitType != null ? measurementUnitType.getValue() : "");
        values.put("offline_measurement_entry_is_manual", isManual ? 1 : 0);

        this.dbHelper.insert(this.entryTable, values, RaldeTiaDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE);
    }
}
