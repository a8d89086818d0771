/*
 * Singleton that builds the unit chosen for a unit family, creating its instance lazily through
 * the holder class on the first getInstance call.
 */
package com.lanrelin.sdklib.data.units;

import android.preference.PreferenceManager;

import com.lanrelin.sdklib.ElcoMasterSDK;

public class UnitManager
{
    private Object mLock = new Object();

    private static class UnitManagerLoader
    {
        private static final UnitManager INSTANCE = new UnitManager();
    }

    private UnitManager()
    {
        // While the holder is still initializing, INSTANCE is null, so the first construction
        // passes; any later one, for example by reflection, throws.
        if(UnitManagerLoader.INSTANCE != null)
        {
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static UnitManager getInstance()
    {
        return UnitManagerLoader.INSTANCE;
    }

    public BaseUnit createUnitForBatch(final Class<? extends BaseUnits> unitType, final Class<? extends BaseUnit> defaultUnit)
    {
        BaseUnit unit;

        synchronized (mLock)
        {
            // The key is the family's simple class name, and the stored unit name falls back to
            // the default class's simple name. That name is resolved in this package, and a
            // missing class or one that can't be instantiated yields null.
            final String unitName = PreferenceManager.getDefaultSharedPreferences(ElcoMasterSDK.getContext()).getString(unitType.getSimpleName(), defaultUnit.getSimpleName());
            final String className = "com.lanrelin.sdklib.data.units." + unitName;

            Class<? extends BaseUnit> unitClass;

            try
            {
                unitClass = Class.forName(className).asSubclass(BaseUnit.class);
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }

            try
            {
                unit = unitClass.newInstance();
            }
            catch (IllegalAccessException e)
            {
                return null;
            }
            catch (InstantiationException e)
            {
                return null;
            }
        }

        return unit;
    }
}
