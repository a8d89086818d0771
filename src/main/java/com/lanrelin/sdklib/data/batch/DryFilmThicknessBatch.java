/*
 * Sets up a dry film thickness batch with three columns in micrometres: thickness, min and max.
 * Only thickness is visible by default. Column 0 uses columns 1 and 2 as its min and max. Setting
 * a limit enabled flag or limit value writes it to the headers of every column, not just the one
 * given.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.ThicknessUnits;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

public class DryFilmThicknessBatch extends DryFilmThicknessCommonBatch {

  public DryFilmThicknessBatch() {

    // The column count 3 goes through DryFilmThicknessCommonBatch to SingleColumnBatch and matches
    // the three columns added below.
    super(3);
    // Column order matters: thickness must be index 0, min index 1 and max index 2, as
    // getMinColumnForColumn and getMaxColumnForColumn return those indexes.
    Resources res = ElcoMasterSDK.getContext().getResources();

    // Thickness
    mColumns.add(new BatchColumn(res.getString(R.string.thickness), res.getString(R.string.thickness), new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), this));

    // Min
    mColumns.add(new BatchColumn(res.getString(R.string.min), res.getString(R.string.min), new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), this));

    // Max
    mColumns.add(new BatchColumn(res.getString(R.string.max), res.getString(R.string.max), new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), this));

    // Min and max are data columns but are hidden by default; only thickness shows.
    mDefaultVisibleColumns = new String[]{"THICKNESS"};
    mDefaultDataColumns = new DataColumnInfo[]{new DataColumnInfo("THICKNESS"), new DataColumnInfo("MIN"), new DataColumnInfo("MAX")};

  }

  @Override
  public String getDisplayStatisticsPrefKey() {
    // Gives "DryFilmThicknessBatchStatistics". Because the class literal is used rather than
    // getClass(), subclasses such as DryFilmThicknessScanningBatch share this preference key.
    return DryFilmThicknessBatch.class.getSimpleName() + "Statistics";
  }

  @Override
  public boolean hasMeanPlot() {
    return true;
  }

  /**
   * Only the thickness column has a min column; asking for column 1 or 2 gives -1.
   */
  @Override
  public int getMinColumnForColumn(int column) {
    if (column == 0) {
      return 1;
    } else {
      return -1;
    }
  }

  /**
   * Same pattern as the min lookup: column 0 maps to the max column at index 2, and any other
   * index gives -1.
   */
  @Override
  public int getMaxColumnForColumn(int column) {
    if (column == 0) {
      return 2;
    } else {
      return -1;
    }
  }


  // The limit applies to every column, whichever column is given
  @Override
  public void setLimitEnabled(int col, BatchLimitTypes type, boolean value) {

    // The col argument is ignored. The flag becomes one byte through MiscUtil.booleanToByte, is
    // Base64 encoded, and is stored under the same header key for each column. For example,
    // setLimitEnabled(2, type, true) on three columns writes columns 0, 1 and 2.
    for (int j = 0; j < getColumnCount(); j++) {
      setColumnHeaderItem(j, getLimitEnabledColumnHeader(type), Base64.encodeBytes(new byte[]{MiscUtil.booleanToByte(value)}));
    }
  }

  @Override
  public void setLimitValue(int col, BatchLimitTypes type, double limitValue) {


    // The double is turned into bytes by MiscUtil.doubleToByteArray and Base64 encoded, then
    // written under the same key to each column index from 0 to getColumnCount() - 1.
    for (int j = 0; j < getColumnCount(); j++) {
      setColumnHeaderItem(j, getLimitValueColumnHeader(type), Base64.encodeBytes(MiscUtil.doubleToByteArray(limitValue)));
    }
  }


}
