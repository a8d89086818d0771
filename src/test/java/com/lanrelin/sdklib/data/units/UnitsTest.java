/*
 * Checks that UnitManager picks a batch's display unit from the "ThicknessUnits" shared-preference
 * setting. It falls back to the given default when no setting is stored and gives null when the
 * setting names no known unit. The tests also check that ThicknessUnits converts and formats
 * values through the chosen unit.
 */
package com.lanrelin.sdklib.data.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.lanrelin.sdklib.ElcoMasterSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A batch's display unit comes from the stored setting; values convert and format in it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnitsTest {

    @Before
    public void setUp() {
        ElcoMasterSDK.initialise(RuntimeEnvironment.getApplication());
    }

    private void storeSetting(String key, String value) {
        // commit writes synchronously, so the setting is in place before the next line reads it.
        PreferenceManager.getDefaultSharedPreferences(ElcoMasterSDK.getContext()).edit().putString(key, value).commit();
    }

    @Test
    public void displayUnitFromSettingConvertsAndFormats() {
        storeSetting("ThicknessUnits", "ThouUnit");
        BaseUnit unit = UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class);
        assertTrue(unit instanceof ThouUnit);

        ThicknessUnits units = new ThicknessUnits(unit);
        // Worked: 50.8 µm is 2 thou (1 thou = 25.4 µm), shown to two places as "2.00".
        // toStoreValue goes the other way, from 2 thou back to 50.8.
        assertEquals("2.00", units.toDisplayString(50.8));
        assertEquals(50.8, units.toStoreValue(2), 1e-9);
        // NaN is shown as a dash rather than a number.
        assertEquals("-", units.toDisplayString(Double.NaN));
    }

    @Test
    public void defaultUnitWithoutSettingAndNullForUnknownUnit() {
        BaseUnit unit = UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class);
        assertTrue(unit instanceof MicronUnit);
        // With no stored setting the micron default is used, and 50.8 shows as it is.
        assertEquals("50.8", new ThicknessUnits(unit).toDisplayString(50.8));

        storeSetting("ThicknessUnits", "NoSuchUnit");
        // A setting that names no unit class gives null, not the default.
        assertNull(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class));
    }
}
