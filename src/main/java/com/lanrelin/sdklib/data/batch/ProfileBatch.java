/*
 * Single-column batch for profile readings. The constructor builds one column labelled with the
 * profile string resource, using ProfileUnits that default to MicronUnit, and makes THICKNESS the
 * only default visible and data column. showStatistic hides EIV and defers to the base batch for
 * every other statistic. The SDK context must be available before construction because labels are
 * read from its resources.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.ProfileUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

public class ProfileBatch extends SingleColumnBatch {

    /**
     * These hide the same-named keys in SingleColumnBatch; the inherited side accessors read the
     * parent's fields, which hold the same strings.
     */
    public static String HEADER_SIDE_0_TYPE = "SIDE_0_TYPE";
    public static String HEADER_SIDE_1_TYPE = "SIDE_1_TYPE";

    public ProfileBatch () {
        // A column count of 1 matches the single column added below.
        super(1);

        Resources resources = ElcoMasterSDK.getContext().getResources();

        mColumns.add(new BatchColumn(
                resources.getString(R.string.profile),
                resources.getString(R.string.profile),
                new ProfileUnits(UnitManager.getInstance().createUnitForBatch(ProfileUnits.class, MicronUnit.class)),
                this));

        mDefaultVisibleColumns = new String [] {"THICKNESS" };
        mDefaultDataColumns = new DataColumnInfo [] {
                new DataColumnInfo("THICKNESS")
        };
    }

    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statistic) {
        if (statistic == StatisticFormat.StatisticTypes.EIV) {
            return false;
        }

        return super.showStatistic(statistic);
    }
}
