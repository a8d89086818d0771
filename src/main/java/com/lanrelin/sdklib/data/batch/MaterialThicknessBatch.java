/*
 * Sets up an ultrasonic material thickness batch with three millimetre columns: thickness, min and
 * max, all visible by default. Every column reports columns 1 and 2 as its min and max. Limit
 * flags and values are written to the headers of every column, whichever column is named.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.units.MaterialThicknessUnits;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

public class MaterialThicknessBatch extends UltrasonicBatch {

  public MaterialThicknessBatch() {
    super(3);

    // Column names need ElcoMasterSDK.getContext() to return a usable context. The add order fixes
    // the indexes: thickness 0, min 1, max 2.
    Resources res = ElcoMasterSDK.getContext().getResources();


    // Thickness
    mColumns.add(new BatchColumn(res.getString(R.string.thickness), res.getString(R.string.thickness), new MaterialThicknessUnits(UnitManager.getInstance().createUnitForBatch(MaterialThicknessUnits.class, MillimetreUnit.class)), this));

    // Min
    mColumns.add(new BatchColumn(res.getString(R.string.min), res.getString(R.string.min), new MaterialThicknessUnits(UnitManager.getInstance().createUnitForBatch(MaterialThicknessUnits.class, MillimetreUnit.class)), this));

    // Max
    mColumns.add(new BatchColumn(res.getString(R.string.max), res.getString(R.string.max), new MaterialThicknessUnits(UnitManager.getInstance().createUnitForBatch(MaterialThicknessUnits.class, MillimetreUnit.class)), this));

    // Unlike the dry film batch, all three columns are visible by default.
    mDefaultVisibleColumns = new String[]{"THICKNESS", "MIN", "MAX",};
    mDefaultDataColumns = new DataColumnInfo[]{new DataColumnInfo("THICKNESS"), new DataColumnInfo("MIN"), new DataColumnInfo("MAX")};


  }

  @Override
  public String getDisplayStatisticsPrefKey() {
    // Gives "MaterialThicknessBatchStatistics"; the class literal keeps this key fixed for any
    // subclass.
    return MaterialThicknessBatch.class.getSimpleName() + "Statistics";
  }

  @Override
  public boolean hasMeanPlot() {
    return true;
  }

  @Override
  public int getMinColumnForColumn(int column) {
    // Returns 1 for any column index, including the min and max columns themselves, so min and max
    // lookups never return -1 here.
    return 1;
  }

  @Override
  public int getMaxColumnForColumn(int column) {
    // Returns 2 for any column index, the max column's position in the add order.
    return 2;
  }


  // The limit applies to every column, whichever column is given
  @Override
  public void setLimitEnabled(int col, BatchLimitTypes type, boolean value) {
    // The col argument is ignored; the flag is turned into one byte, Base64 encoded and written
    // under the same header key to each column. For example, with three columns,
    // setLimitEnabled(0, type, false) updates columns 0, 1 and 2.
    for (int j = 0; j < getColumnCount(); j++) {
      setColumnHeaderItem(j, getLimitEnabledColumnHeader(type), Base64.encodeBytes(new byte[]{MiscUtil.booleanToByte(value)}));
    }
  }

  @Override
  public void setLimitValue(int col, BatchLimitTypes type, double limitValue) {


    // Each column gets the same Base64 text of the double's bytes. This keeps all columns' limit
    // values equal after any call, whichever col is passed.
    for (int j = 0; j < getColumnCount(); j++) {
      setColumnHeaderItem(j, getLimitValueColumnHeader(type), Base64.encodeBytes(MiscUtil.doubleToByteArray(limitValue)));
    }
  }

}
