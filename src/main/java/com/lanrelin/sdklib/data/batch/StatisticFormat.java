/*
 * Static helpers that identify, label and format batch statistics. Each StatisticTypes value maps
 * to a fixed id string through getStatisticId, which getEnum reverses. Each value also maps to a
 * localized short label taken from the app resources. getStatisticValue builds the display text
 * from a NativeStatistic and the column's BaseUnits. Mean-based values become empty strings when
 * there are too few readings, while the count-based values are always rendered as integers.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.units.BaseUnits;

public final class StatisticFormat {

    public enum StatisticTypes {
        MEAN,
        STANDARD_DEVIATION,
        COEF_OF_VARIATION,
        EIV,
        MAX,
        MIN,
        COUNT,

        ABOVE_HIGH_LIMIT,
        BELOW_LOW_LIMIT,
        ABOVE_EQUAL_NOMINAL_LIMIT,
        BELOW_NOMINAL_LIMIT
    }

    public static int getStatisticCount () {
        // The count follows the enum, so adding a type changes it.
        return StatisticTypes.values().length;
    }

    public static String getStatisticId(StatisticTypes statistic) {
        switch (statistic) {
            // Each id equals its constant's name, and getEnum depends on every id being distinct.
            case MEAN: return "MEAN";
            case STANDARD_DEVIATION: return "STANDARD_DEVIATION";
            case COEF_OF_VARIATION: return "COEF_OF_VARIATION";
            case EIV: return "EIV";
            case MAX: return "MAX";
            case MIN: return "MIN";
            case COUNT: return "COUNT";
            case ABOVE_HIGH_LIMIT: return "ABOVE_HIGH_LIMIT";
            case BELOW_LOW_LIMIT: return "BELOW_LOW_LIMIT";
            case ABOVE_EQUAL_NOMINAL_LIMIT: return "ABOVE_EQUAL_NOMINAL_LIMIT";
            case BELOW_NOMINAL_LIMIT: return "BELOW_NOMINAL_LIMIT";

            // A null statistic throws NullPointerException at the switch. This default is reached
            // only by a constant added without a case.
            default: return "";
        }
    }

    public static StatisticTypes getEnum (String statisticId) {
        for (StatisticTypes statistic : StatisticTypes.values())  {
            // A null statisticId throws NullPointerException from compareTo, while an unknown id
            // falls through to null.
            if (getStatisticId(statistic).compareTo(statisticId) == 0) {
                return statistic;
            }
        }

        return null;
    }

    /**
     * The batch is read only by the two nominal-limit cases, so for other statistics its value is
     * not used.
     */
    public static String getShortStatisticName (Batch batch, StatisticTypes statistic) {
        Resources res = ElcoMasterSDK.getContext().getResources();

        switch (statistic) {
            case MEAN: return res.getString(R.string.mean);
            case STANDARD_DEVIATION: return res.getString(R.string.std_dev_);
            case COEF_OF_VARIATION: return res.getString(R.string.cv_);
            case EIV: return res.getString(R.string.eiv);
            case MAX: return res.getString(R.string.max);
            case MIN: return res.getString(R.string.min);
            case COUNT: return res.getString(R.string.readings);
            case ABOVE_HIGH_LIMIT: return res.getString(R.string._high_limit);
            case BELOW_LOW_LIMIT: return res.getString(R.string._low_limit);
            // The batch's alternative name for the nominal limit is inserted into the format
            // resource.
            case ABOVE_EQUAL_NOMINAL_LIMIT: return String.format(res.getString(R.string.above_equal_x),
                    batch.getAlternativeLimitName(Batch.BatchLimitTypes.NOMINAL_LIMIT));
            case BELOW_NOMINAL_LIMIT: return String.format(res.getString(R.string.below_x),
                    batch.getAlternativeLimitName(Batch.BatchLimitTypes.NOMINAL_LIMIT));

            default: return "";
        }
    }

    public static String getStatisticValue (StatisticTypes statistic, NativeStatistic statisticData, BaseUnits units) {
        switch (statistic) {
            case MEAN:
                // Mean, max and min need at least one reading, while standard deviation,
                // coefficient of variation and EIV need at least two.
                if (statisticData.getCount() > 0) {
                    return units.toStatisticString(statisticData.getMean());
                } else {
                    return "";
                }

            case STANDARD_DEVIATION:
                if (statisticData.getCount() > 1) {
                    return units.toRelativeStatisticString(statisticData.getStandardDeviation());
                } else {
                    return "";
                }

            case COEF_OF_VARIATION:
                if (statisticData.getCount() > 1) {
                    // The ratio times 1000 is rounded and then divided by 10, which gives a
                    // percentage to one decimal place. For example, a standard deviation of 1.234
                    // and a mean of 40 give 30.85, which rounds to 31 and prints as "3.1%".
                    // String.format uses the default locale for the decimal separator.
                    return String.format("%.1f%%", ((int) Math.round(
                            units.toRelativeStatisticValue(statisticData.getStandardDeviation()) /
                                    units.toStatisticValue(statisticData.getMean()) * 1000.0) / 10.0));
                } else {
                    return "";
                }

            case EIV:
                if (statisticData.getCount() > 1) {
                    // Uses the same arithmetic as COEF_OF_VARIATION but prints no percent sign.
                    return String.format("%.1f", ((int) Math.round(
                            units.toRelativeStatisticValue(statisticData.getStandardDeviation()) /
                                    units.toStatisticValue(statisticData.getMean()) * 1000.0) / 10.0));
                } else {
                    return "";
                }

            case MAX:
                if (statisticData.getCount() > 0) {
                    return units.toDisplayString(statisticData.getMax());
                } else {
                    return "";
                }

            case MIN:
                if (statisticData.getCount() > 0) {
                    return units.toDisplayString(statisticData.getMin());
                } else {
                    return "";
                }

            case COUNT:
                // Uses the valid count, whereas the guards above test getCount.
                return Integer.toString(statisticData.getValidCount());

            case ABOVE_HIGH_LIMIT:
                return Integer.toString(statisticData.getAboveHighCount());

            case BELOW_LOW_LIMIT:
                return Integer.toString(statisticData.getBelowLowCount());

            case ABOVE_EQUAL_NOMINAL_LIMIT:
                return Integer.toString(statisticData.getAboveEqualNominal());

            case BELOW_NOMINAL_LIMIT:
                return Integer.toString(statisticData.getBelowNominal());

            default: return "";
        }
    }

}
