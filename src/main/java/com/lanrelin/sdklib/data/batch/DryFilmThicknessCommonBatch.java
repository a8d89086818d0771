/*
 * Shared base for the dry film thickness batches: it passes the column count straight to
 * SingleColumnBatch and changes only the nominal limit's alternative name.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;

public class DryFilmThicknessCommonBatch extends SingleColumnBatch {
  public DryFilmThicknessCommonBatch(int columnCount) {
    super(columnCount);

  }

  @Override
  public String getAlternativeLimitName(BatchLimitTypes which) {
    // Only NOMINAL_LIMIT gets the localized ndft string; all other limit types use
    // SingleColumnBatch's name.
    if (which == BatchLimitTypes.NOMINAL_LIMIT) {
      return ElcoMasterSDK.getContext().getResources().getString(R.string.ndft);
    } else {
      return super.getAlternativeLimitName(which);
    }
  }


}
