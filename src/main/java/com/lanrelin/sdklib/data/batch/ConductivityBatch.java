/*
 * Sets up a one-column conductivity batch. Its default unit is micrograms per square centimetre.
 * The column takes the same localized string as both its short and long name. The batch also drops
 * the EIV statistic and overrides getUseDisplayValueForStats.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.units.ConductivityUnits;
import com.lanrelin.sdklib.data.units.MicrogramsPerCentimetreSquaredUnit;
import com.lanrelin.sdklib.data.units.UnitManager;

public class ConductivityBatch extends Batch {
  public ConductivityBatch() {
    super(1, NativeReadings.BLOB_NONE);
    Resources res = ElcoMasterSDK.getContext().getResources();


    // conductivity
    mColumns.add(new BatchColumn(res.getString(R.string.conductivity), res.getString(R.string.conductivity)
        , new ConductivityUnits(UnitManager.getInstance().createUnitForBatch(ConductivityUnits.class, MicrogramsPerCentimetreSquaredUnit.class)), this));


    // The single column is visible by default and is the only data column, with its id equal to
    // its type key.
    mDefaultVisibleColumns = new String[]{"CONDUCTIVITY"};
    mDefaultDataColumns = new DataColumnInfo[]{new DataColumnInfo("CONDUCTIVITY")};
  }

  /**
   * EIV stats not appropriate here
   */
  @Override
  public boolean showStatistic(StatisticFormat.StatisticTypes type) {
    if (type == StatisticFormat.StatisticTypes.EIV) {
      return false;
    }
    return super.showStatistic(type);
  }

  /**
   * Returns true for every conductivity batch, whatever its data.
   */
  @Override
  public boolean getUseDisplayValueForStats() {
    return true;
  }

}
