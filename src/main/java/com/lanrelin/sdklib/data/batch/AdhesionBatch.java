/*
 * Models a batch of adhesion readings with a single column in adhesion units built with MPAUnit,
 * and keeps its test settings as string header items through the inherited getHeaderItem and
 * setHeaderItem. The settings are dolly size, pull-to-max, layers, skirt type, cutter, hold time
 * and target rate. Enum settings are stored as their integer codes and read back through each
 * enum's fromInt, which maps unknown codes to a default. Hold time and target rate are stored as
 * Base64 text of a double's bytes. Dolly size also feeds getExtraBatchInfo and, together with the
 * low limit on column 0, decides the pull target; the overrides choose which statistics, limit
 * names and reading info the batch exposes.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeAdhesionReading;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.units.AdhesionUnits;
import com.lanrelin.sdklib.data.units.BaseUnits;
import com.lanrelin.sdklib.data.units.MPAUnit;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class AdhesionBatch extends Batch
{
	/**
	 * Each constant holds its stored code, diameter, display name, pressure bounds, rate bounds,
	 * rate step, offset and factor. The pressure bounds fall roughly with diameter squared: 10 mm
	 * has a maximum of 100 and 20 mm, with four times the area, has 25.
	 */
	public enum DollySize
	{
		Size10mm(0, 10.0, "10mm", 100.0, 8.0, 5.6, 0.4, 0.4, 7.0, 4.0),
		Size14Point2mm(1, 14.2, "14.2mm", 50.0, 4.0, 2.8, 0.2, 0.2, 3.5, 2.0),
		Size20mm(2, 20.0, "20mm", 25.0, 2.0, 1.4, 0.1, 0.1, 1.75, 1.0),
		Size50mm(3, 50.0, "50mm", 4.0, 0.3, 0.22, 0.02, 0.02, 0.28, 0.16);

		/**
		 * An unknown code such as 7 or -1 yields Size10mm rather than null, so callers never have
		 * to check for null.
		 */
		public static DollySize fromInt(byte value)
		{
			DollySize tempType = intToTypeMap.get((int)value);
			if (tempType == null)
			{
				tempType = Size10mm;
			}
			return tempType;
		}

		private final int mValue;
		private final double mDiameter;
		private final String mName;
		private final double mMaxPressure;
		private final double mMinPressure;
		private final double mMaxRate;
		private final double mMinRate;
		private final double mStepRate;
		private final double mOffset;
		private final double mFactor;

		private DollySize(int value, double diameter, String name, double maxPressure, double minPressure, double maxRate, double minRate, double stepRate, double offset, double factor)
		{
			mValue = value;
			mDiameter = diameter;
			mName = name;
			mMaxPressure = maxPressure;
			mMinPressure = minPressure;
			mMaxRate = maxRate;
			mMinRate = minRate;
			mStepRate = stepRate;
			mOffset = offset;
			mFactor = factor;
		}

		public byte getValue()
		{
			return (byte)mValue;
		}

		public double getDiameter()
		{
			return mDiameter;
		}

		public String getName()
		{
			return mName;
		}

		public double getMaxPressure()
		{
			return mMaxPressure;
		}

		public double getMinPressure()
		{
			return mMinPressure;
		}

		public double getMaxRate()
		{
			return mMaxRate;
		}

		public double getMinRate()
		{
			return mMinRate;
		}

		public double getStepRate()
		{
			return mStepRate;
		}

		public double getOffset()
		{
			return mOffset;
		}

		public double getFactor()
		{
			return mFactor;
		}

		/**
		 * Filled once from values() in the static block below. Codes must stay unique, or a later
		 * constant would replace an earlier one in the lookup.
		 */
		private static final Map<Integer, DollySize> intToTypeMap = new HashMap<Integer, DollySize>();

		static
		{
			for (DollySize type : DollySize.values())
			{
				intToTypeMap.put(type.mValue, type);
			}
		}
	}

	/**
	 * Stored codes run one above the layer count: Off is 0, Zero is 1 and Five is 6. Unknown codes
	 * read back as Off.
	 */
	public enum Layers
	{
		Off(0, R.string.off),
		Zero(1, R.string._0),
		One(2, R.string._1),
		Two(3, R.string._2),
		Three(4, R.string._3),
		Four(5, R.string._4),
		Five(6, R.string._5);

		public static Layers fromInt(byte value)
		{
			Layers tempType = intToTypeMap.get((int)value);
			if (tempType == null)
			{
				tempType = Off;
			}
			return tempType;
		}

		private final int mValue;
		private final int mNameId;

		private Layers(int value, int nameId)
		{
			mValue = value;
			mNameId = nameId;
		}

		public byte getValue()
		{
			return (byte)mValue;
		}

		/**
		 * The name is resolved from the SDK context's resources on every call, so that context
		 * must be available.
		 */
		public String getName()
		{
			return ElcoMasterSDK.getContext().getResources().getString(mNameId);
		}

		private static final Map<Integer, Layers> intToTypeMap = new HashMap<Integer, Layers>();

		static
		{
			for (Layers type : Layers.values())
			{
				intToTypeMap.put(type.mValue, type);
			}
		}
	}

	public enum SkirtType
	{
		Thin14Point2mm(0, R.string.thin_14_2mm),
		Thin20mm(1, R.string.thin_20mm),
		Standard20mm(2, R.string.standard_20mm),
		Standard50mm(3, R.string.standard_50mm);

		/**
		 * An unknown code yields Thin14Point2mm.
		 */
		public static SkirtType fromInt(byte value)
		{
			SkirtType tempType = intToTypeMap.get((int)value);
			if (tempType == null)
			{
				tempType = Thin14Point2mm;
			}
			return tempType;
		}

		private final int mValue;
		private final int mNameId;

		private SkirtType(int value, int nameId)
		{
			mValue = value;
			mNameId = nameId;
		}

		public byte getValue()
		{
			return (byte)mValue;
		}

		public String getName()
		{
			return ElcoMasterSDK.getContext().getResources().getString(mNameId);
		}

		private static final Map<Integer, SkirtType> intToTypeMap = new HashMap<Integer, SkirtType>();

		static
		{
			for (SkirtType type : SkirtType.values())
			{
				intToTypeMap.put(type.mValue, type);
			}
		}
	}

	public enum Cutter
	{
		None(0, R.string.none),
		Dolly(1, R.string.dolly),
		Knife(2, R.string.knife);

		/**
		 * An unknown code yields None.
		 */
		public static Cutter fromInt(byte value)
		{
			Cutter tempType = intToTypeMap.get((int)value);
			if (tempType == null)
			{
				tempType = None;
			}
			return tempType;
		}

		private final int mValue;
		private final int mNameId;

		private Cutter(int value, int nameId)
		{
			mValue = value;
			mNameId = nameId;
		}

		public byte getValue()
		{
			return (byte)mValue;
		}

		public String getName()
		{
			return ElcoMasterSDK.getContext().getResources().getString(mNameId);
		}

		private static final Map<Integer, Cutter> intToTypeMap = new HashMap<Integer, Cutter>();

		static
		{
			for (Cutter type : Cutter.values())
			{
				intToTypeMap.put(type.mValue, type);
			}
		}
	}

	public static String HEADER_DOLLY_SIZE = "DOLLY_SIZE";
	public static String HEADER_PULL_TO_MAX = "PULL_TO_MAX";
	public static String HEADER_LAYERS = "LAYERS";
	public static String HEADER_SKIRT_TYPE = "SKIRT_TYPE";
	public static String HEADER_CUTTER = "CUTTER";
	public static String HEADER_HOLD_TIME = "HOLD_TIME";
	public static String HEADER_TARGET_RATE = "TARGET_RATE";

	/**
	 * The single column uses the localized adhesion text for both its short and long name. The
	 * default visible and data columns instead refer to it by the fixed key ADHESION.
	 */
	public AdhesionBatch()
	{
		super(1, NativeReadings.BLOB_ADHESION);

		Resources res = ElcoMasterSDK.getContext().getResources();
		String text = res.getString(R.string.adhesion);
		mColumns.add(new BatchColumn(text, text, new AdhesionUnits(UnitManager.getInstance().createUnitForBatch(AdhesionUnits.class, MPAUnit.class)), this));

		mDefaultVisibleColumns = new String[] {"ADHESION"};
		mDefaultDataColumns = new DataColumnInfo[1];
		mDefaultDataColumns[0] = new DataColumnInfo("ADHESION");
	}

	@Override
	public int getBlobType()
	{
		return NativeReadings.BLOB_ADHESION;
	}

	@Override
	public boolean getUseDisplayValueForStats()
	{
		return true;
	}

	@Override
	public NativeReading allocateReading()
	{
		return new NativeAdhesionReading(getColumnCount(), this);
	}

	/**
	 * Hides EIV and the counts above the high limit and against the nominal limit; every other
	 * statistic is decided by the base class.
	 */
	@Override
	public boolean showStatistic(StatisticFormat.StatisticTypes type)
	{
		switch (type)
		{
			case EIV:
			case ABOVE_HIGH_LIMIT:
			case ABOVE_EQUAL_NOMINAL_LIMIT:
			case BELOW_NOMINAL_LIMIT:
				return false;

			default:
				return super.showStatistic(type);
		}
	}

	@Override
	public boolean getHasDateTime()
	{
		return true;
	}

	/**
	 * The low limit is shown under the localized "limit" text, the same wording getPullToString
	 * uses when not pulling to maximum.
	 */
	@Override
	public String getAlternativeLimitName(BatchLimitTypes type)
	{
		Resources res = ElcoMasterSDK.getContext().getResources();

		switch (type)
		{
			case LOW_LIMIT:
				return res.getString(R.string.limit);

			default:
				return Batch.getLimitName(type);
		}
	}

	/**
	 * Writes the dolly code as a 4-byte little-endian int, so Size20mm (code 2) gives the bytes 02
	 * 00 00 00.
	 */
	@Override
	public byte[] getExtraBatchInfo()
	{
		ByteBuffer temp = ByteBuffer.allocate(4);
		temp.order(ByteOrder.LITTLE_ENDIAN);
		temp.putInt(getDollySize().getValue());
		return temp.array();
	}

	@Override
	public String getReadingDateType()
	{
		return "BLOB";
	}

	@Override
	public String[] getReadingInfos()
	{
		Resources res = ElcoMasterSDK.getContext().getResources();

		String[] readingInfos = new String[3];
		readingInfos[0] = res.getString(R.string.reading_time);
		readingInfos[1] = res.getString(R.string.reading_location);
		readingInfos[2] = res.getString(R.string.attribute);
		return readingInfos;
	}

	/**
	 * Index 2 selects the attribute entry in the array built by getReadingInfos.
	 */
	@Override
	public int getDefaultReadingInfo()
	{
		return 2;
	}

	@Override
	public boolean hasReadingInfoPopup(int attributeIndex)
	{
		return true;
	}

	@Override
	public String getReadingInfoPopupTitle()
	{
		Resources res = ElcoMasterSDK.getContext().getResources();
		return res.getString(R.string.pull_chart);
	}

	@Override
	public boolean hasManualLiveReading()
	{
		return true;
	}

	/**
	 * A missing header reads as "0", giving Size10mm. Non-numeric text makes parseInt throw, and
	 * the byte cast wraps large values, so 258 becomes 2.
	 */
	public DollySize getDollySize()
	{
		return DollySize.fromInt((byte)Integer.parseInt(getHeaderItem(HEADER_DOLLY_SIZE, "0")));
	}

	public void setDollySize(DollySize size)
	{
		setHeaderItem(HEADER_DOLLY_SIZE, Integer.toString(size.getValue()));
	}

	/**
	 * True only when the stored text equals HEADER_TRUE, ignoring case. setPullToMax stores the
	 * text produced by Boolean.toString.
	 */
	public boolean getPullToMax()
	{
		return getHeaderItem(HEADER_PULL_TO_MAX).compareToIgnoreCase(HEADER_TRUE) == 0;
	}

	public void setPullToMax(boolean pullToMax)
	{
		setHeaderItem(HEADER_PULL_TO_MAX, Boolean.toString(pullToMax));
	}

	public String getPullToString()
	{
		Resources res = ElcoMasterSDK.getContext().getResources();
		if (getPullToMax())
		{
			return res.getString(R.string.maximum);
		}

		return res.getString(R.string.limit);
	}

	/**
	 * Returns an empty string when the low limit on column 0 is disabled.
	 */
	public String getLimitString()
	{
		if (getLimitEnabled(0, BatchLimitTypes.LOW_LIMIT))
		{
			BaseUnits units = getColumn(0).getUnits();
			return units.toDisplayString(getLimitValue(0, BatchLimitTypes.LOW_LIMIT));
		}

		return "";
	}

	/**
	 * Uses the low limit only when pull-to-max is off and that limit is enabled; otherwise it uses
	 * the dolly's maximum pressure. For example, a 20 mm dolly with pull-to-max on gives 25.0.
	 */
	public double getPullToTarget()
	{
		if ((!getPullToMax() && getLimitEnabled(0, BatchLimitTypes.LOW_LIMIT)))
		{
			return getLimitValue(0, BatchLimitTypes.LOW_LIMIT);
		}

		return getDollySize().getMaxPressure();
	}

	public Layers getLayers()
	{
		return Layers.fromInt((byte)Integer.parseInt(getHeaderItem(HEADER_LAYERS, "0")));
	}

	public void setLayers(Layers layers)
	{
		setHeaderItem(HEADER_LAYERS, Integer.toString(layers.getValue()));
	}

	public SkirtType getSkirtType()
	{
		return SkirtType.fromInt((byte)Integer.parseInt(getHeaderItem(HEADER_SKIRT_TYPE, "0")));
	}

	public void setSkirtType(SkirtType skrt)
	{
		setHeaderItem(HEADER_SKIRT_TYPE, Integer.toString(skrt.getValue()));
	}

	public Cutter getCutter()
	{
		return Cutter.fromInt((byte)Integer.parseInt(getHeaderItem(HEADER_CUTTER, "0")));
	}

	public void setCutter(Cutter cutter)
	{
		setHeaderItem(HEADER_CUTTER, Integer.toString(cutter.getValue()));
	}

	/**
	 * Decodes the Base64 bytes written by setHoldTime. Empty decoded bytes, or an IOException from
	 * decoding, leave the result at 0.0.
	 */
	public double getHoldTime()
	{
		double holdTime = 0.0;

		try
		{
			byte[] bytes = Base64.decode(getHeaderItem(HEADER_HOLD_TIME));
			if (bytes.length > 0)
			{
				holdTime = MiscUtil.byteArrayToDouble(bytes);
			}
		}
		catch (IOException ignore)
		{
		}

		return holdTime;
	}

	public void setHoldTime(double holdTime)
	{
		setHeaderItem(HEADER_HOLD_TIME, Base64.encodeBytes(MiscUtil.doubleToByteArray(holdTime)));
	}

	public String getHoldTimeString()
	{
		double holdTime = getHoldTime();
		// Rounds to tenths before testing, so 0.04 rounds to 0 and shows "off", while 0.06 shows
		// as "0.1". The format uses the default locale, so the decimal separator may be a comma.
		if (Math.round(holdTime * 10.0) == 0)
		{
			return ElcoMasterSDK.getContext().getResources().getString(R.string.off);
		}

		return String.format("%.1f", holdTime);
	}

	/**
	 * Uses the same Base64 encoding of a double as the hold time, with the same 0.0 fallback.
	 */
	public double getTargetRate()
	{
		double targetRate = 0.0;

		try
		{
			byte[] bytes = Base64.decode(getHeaderItem(HEADER_TARGET_RATE));
			if (bytes.length > 0)
			{
				targetRate = MiscUtil.byteArrayToDouble(bytes);
			}
		}
		catch (IOException ignore)
		{
		}

		return targetRate;
	}

	public void setTargetRate(double targetRate)
	{
		setHeaderItem(HEADER_TARGET_RATE, Base64.encodeBytes(MiscUtil.doubleToByteArray(targetRate)));
	}

	/**
	 * Formats the rate in column 0's display units and appends "/s".
	 */
	public String getTargetRateString()
	{
		double targetRate = getTargetRate();

		BaseUnits units = getColumn(0).getUnits();
		return String.format("%s/s", units.toDisplayString(targetRate));
	}
}
