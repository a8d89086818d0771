/*
 * Sets up a general-purpose one-column batch. Its column is an OtherBatchColumn with the fixed
 * name "Other" rather than a localized resource. The batch type, unit name and resolution are kept
 * as batch header text under three public keys. The accessors read and write those headers, and
 * EIV statistics are hidden.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.units.OtherUnit;
import com.lanrelin.sdklib.data.units.OtherUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

public class OtherBatch extends Batch {

  public static String HEADER_OTHER_BATCH_TYPE = "OTHER_BATCH_TYPE";

  public static String HEADER_OTHER_UNIT_NAME = "OTHER_UNIT_NAME";

  public static String HEADER_OTHER_RESOLUTION = "OTHER_RESOLUTION";

  public OtherBatch() {
    super(1, NativeReadings.BLOB_NONE);

    // Unlike the other batches, this needs no Resources, because the names are literal strings.
    mColumns.add(new OtherBatchColumn("Other", "Other", new OtherUnits(UnitManager.getInstance().createUnitForBatch(OtherUnits.class, OtherUnit.class)), this));

    mDefaultVisibleColumns = new String[]{"THICKNESS"};
    mDefaultDataColumns = new DataColumnInfo[]{new DataColumnInfo("THICKNESS")};

  }

  public String getBatchType() {
    return getHeaderItem(HEADER_OTHER_BATCH_TYPE);
  }

  public void setBatchType(String batchType) {
    setHeaderItem(HEADER_OTHER_BATCH_TYPE, batchType);
  }

  public String getUnitName() {
    return getHeaderItem(HEADER_OTHER_UNIT_NAME);
  }

  public void setUnitName(String unitName) {
    setHeaderItem(HEADER_OTHER_UNIT_NAME, unitName);
  }

  public int getUnitResolution() {
    // Parses the stored header as a decimal integer. A value that isn't one makes Integer.parseInt
    // throw NumberFormatException, so setUnitResolution should run before this is read. For
    // example, setUnitResolution(3) stores "3", which reads back as 3.
    return Integer.parseInt(getHeaderItem(HEADER_OTHER_RESOLUTION));
  }

  public void setUnitResolution(int resolution) {
    setHeaderItem(HEADER_OTHER_RESOLUTION, Integer.toString(resolution));
  }

  @Override
  public boolean showStatistic(StatisticFormat.StatisticTypes type) {
    // Only EIV is suppressed; Batch decides every other statistic type.
    if (type == StatisticFormat.StatisticTypes.EIV) {
      return false;
    }
    return super.showStatistic(type);
  }
}
