/*
 * Sets up a climate batch with eight measurement columns. It has relative humidity, surface, air,
 * dew point and delta temperatures, dry and wet bulb temperatures, and specific humidity. Each
 * column gets a localized short and long name and a unit set from UnitManager with a default unit.
 * The batch also hides the EIV statistic and reports that it doesn't support collect.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.units.CelsiusUnit;
import com.lanrelin.sdklib.data.units.GrammsPerKilogramUnit;
import com.lanrelin.sdklib.data.units.RHUnit;
import com.lanrelin.sdklib.data.units.RHUnits;
import com.lanrelin.sdklib.data.units.RelativeTemperatureUnits;
import com.lanrelin.sdklib.data.units.SHUnits;
import com.lanrelin.sdklib.data.units.TemperatureUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

public class ClimateBatch extends Batch {


  public ClimateBatch() {
    super(8, NativeReadings.BLOB_NONE);

    // Column names come from the SDK's global context, so ElcoMasterSDK.getContext() must return a
    // usable context before a ClimateBatch is built. The eight columns below are added in the same
    // order as the ids in the two default arrays. The four absolute temperature columns start from
    // Celsius. The delta column instead passes that temperature unit class through
    // RelativeTemperatureUnits.getRelativeClass.
    Resources res = ElcoMasterSDK.getContext().getResources();
    // RH

    mColumns.add(new BatchColumn(res.getString(R.string.rh), res.getString(R.string.relative_humidity), new RHUnits(UnitManager.getInstance().createUnitForBatch(RHUnits.class, RHUnit.class)), this));

    // TS
    mColumns.add(new BatchColumn(res.getString(R.string.ts), res.getString(R.string.surface_temperature), new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)), this));

    // TA
    mColumns.add(new BatchColumn(res.getString(R.string.ta), res.getString(R.string.air_temperature), new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)), this));

    // TD
    mColumns.add(new BatchColumn(res.getString(R.string.td), res.getString(R.string.dewpoint), new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)), this));

    // Delta temperature (TDELTA)
    mColumns.add(new BatchColumn(res.getString(R.string.t_), res.getString(R.string.delta_temperature), new RelativeTemperatureUnits(RelativeTemperatureUnits.getRelativeClass(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class))), this));

    // TDB
    mColumns.add(new BatchColumn(res.getString(R.string.tdb), res.getString(R.string.dry_bulb_temperature), new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)), this));

    // TWB
    mColumns.add(new BatchColumn(res.getString(R.string.twb), res.getString(R.string.web_bulb_temperature), new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)), this));

    // SH
    mColumns.add(new BatchColumn(res.getString(R.string.sh), res.getString(R.string.specific_humidity), new SHUnits(UnitManager.getInstance().createUnitForBatch(SHUnits.class, GrammsPerKilogramUnit.class)), this));


    // All eight columns are visible by default, and the ids follow the order of the columns added
    // above.
    mDefaultVisibleColumns = new String[]{"RH", "TS", "TA", "TD", "TDELTA", "TDB", "TWB", "SH"};
    // Each entry uses the one-argument constructor, so its id and type key are the same string.
    mDefaultDataColumns = new DataColumnInfo[]{new DataColumnInfo("RH"), new DataColumnInfo("TS"), new DataColumnInfo("TA"), new DataColumnInfo("TD"), new DataColumnInfo("TDELTA"), new DataColumnInfo("TDB"), new DataColumnInfo("TWB"), new DataColumnInfo("SH")};

  }

  /**
   * Only EIV is suppressed here; every other statistic type is decided by Batch.
   */
  @Override
  public boolean showStatistic(StatisticFormat.StatisticTypes type) {
    if (type == StatisticFormat.StatisticTypes.EIV) {
      return false;
    }
    return super.showStatistic(type);
  }

  /**
   * Returns false for every climate batch, whatever its state.
   */
  @Override
  public boolean supportsCollect() {
    return false;
  }
}
