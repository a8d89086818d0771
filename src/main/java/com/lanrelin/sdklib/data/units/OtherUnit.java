/*
 * Defines a generic unit whose names and default resolution are set at runtime through setters,
 * not read from resources. Until they are set, the names are null and the default resolution is 0.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class OtherUnit extends BaseUnit{

	private String mShortName;
	private String mLongName;
	private int mDefaultResolution;
	
	@Override
	public String getLongName() {
		return mLongName;
	}
	
	public void setLongName(String aName)
	{
		mLongName=aName;
	}

	@Override
	public String getShortName() {
		return mShortName;
	}
	
	public void setShortName(String aName)
	{
		mShortName=aName;
	}
	
	@Override
	public int getDefaultResolution() {
		return mDefaultResolution;
	}
	
	/**
	 * Besides storing the default, this applies it as the current resolution through the inherited
	 * setResolution.
	 */
	public void setDefaultResolution(int aRes)
	{
		mDefaultResolution = aRes;
		setResolution(mDefaultResolution);
	}
	
	@Override
	protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals) {
		return super.convert(aContainer, aFromUnit, aReadingToConvert, aConvertToBase, aNumberOfDecimals);
	}

	@Override
	public int getNativeUnit()
	{
		return NativeReadings.UNIT_OTHER;
	}
}
