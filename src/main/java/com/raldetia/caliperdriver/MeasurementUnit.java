package com.raldetia.caliperdriver;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A unit with a null parent is a root. Derived units point to their root and carry the factor into
 * it.
 */
public enum MeasurementUnit implements Serializable {
	/**
	 * From the values, multiplying by the ratio gives the root unit: 2 inch × 25.4 = 50.8 mm.
	 */
	MM				("mm", 1.0, null, "Millimeters"),
	MICRON			("micron", 0.001, MM, "Micrometers"),
	INCH			("inch", 25.4, MM, "Inches"),
	MILS			("mils", 0.0254, MM, "Mils"),
	
	DEG				("deg", 1.0, null, "Degrees"),
	
	NM				("nm", 1.0, null, "N/M"),
	LBIN			("lbin", .1129848, NM, "Lb/In"),
	FTLB			("ftlb", 1.355818, NM, "Ft/Lb"),
	KGCM			("kgcm", .0980665, NM, "Kg/cm"),
	
	KG				("kg", 1.0, null, "Kilograms"),
	G				("g", .001, KG, "Grams"),
	LB				("lb", .453592, KG, "Pounds"),
	OZ				("oz", .0283495, KG, "Ounces"),
	
	/**
	 * Has no ratio, parent or display name. As a compound it splits into "visual" and "control",
	 * which are unknown, so it never yields children.
	 */
	VISUAL_CONTROL	("visual_control", 0, null, "");
	
	private static final String LOG_TAG = MeasurementUnit.class.getName();
	
	/**
	 * Returns null for a null or unknown value. The match is exact and case-sensitive.
	 */
	public static MeasurementUnit getByValue(String value) {
		if (value == null) {
			return null;
		}

		MeasurementUnit result = null;
		for (MeasurementUnit mu : values()) {
			if (mu.getValue().equals(value)) {
				result = mu;
				break;
			}
		}

		return result;
	}
	
	/**
	 * For "mm_deg" the result is null, because no single unit has that value, and children become
	 * [MM, DEG]. For "inch" the result is INCH and children ends up empty.
	 */
	public static MeasurementUnit getByValue(String value, ArrayList<MeasurementUnit> children) {
		if (value == null) {
			return null;
		}

		MeasurementUnit result = null;
		for (MeasurementUnit mu : values()) {
			if (mu.getValue().equals(value)) {
				result = mu;
				break;
			}
		}
		
		// parse children if it is a compound unit. If it is a single unit, 
		// children array is cleared.
		if (children != null && (!resolveChildren(value, children) || children.size() == 1)) {
			children.clear();
		}

		return result;
	}
	
	/**
	 * Parses children of a compound unit e.g. lb_in
	 * 
	 * @param input input string
	 * @param children will contain child measurement units in the order they 
	 * 		appear in the <code>input</code> string when parsing is successful
	 * @return true there are no errors, false otherwise
	 */
	private static boolean resolveChildren(String input, ArrayList<MeasurementUnit> children) {
		if (children == null) {
			return false;
		}
		
		boolean hasDistance = false;
		boolean hasAngle = false;
		boolean hasTorque = false;
		boolean hasMass = false;
		
		StringTokenizer st = new StringTokenizer(input, "_");
		while (st.hasMoreTokens()) {
			String sChild = st.nextToken();
			MeasurementUnit muChild = MeasurementUnit.getByValue(sChild);
			if (muChild == null) {
				Log.e(LOG_TAG, "Cannot parse compound measurement unit " +
						"- wrong value " + sChild);
				return false;
			} else {
				// Children are added before the conflict check below, so a failed parse can leave
				// entries that the caller must discard.
				children.add(muChild);
			}
			
			if (hasDistance || muChild == MeasurementUnit.MM || 
					muChild == MeasurementUnit.MICRON || 
					muChild == MeasurementUnit.INCH || 
					muChild == MeasurementUnit.MILS) {
				hasDistance = true;
			}
			
			if (hasAngle || muChild == MeasurementUnit.DEG) {
				hasAngle = true;
			}
			
			if (hasTorque || muChild == MeasurementUnit.NM || 
					muChild == MeasurementUnit.FTLB ||
					muChild == MeasurementUnit.LBIN ||
					muChild == MeasurementUnit.KGCM) {
				hasTorque = true;
			}
			
			if (hasMass || muChild == MeasurementUnit.KG || 
					muChild == MeasurementUnit.G || 
					muChild == MeasurementUnit.LB || 
					muChild == MeasurementUnit.OZ) {
				hasMass = true;
			}
		}
		
		// Any pair of distance, torque or mass units in one compound is rejected. Angle may
		// combine with any of them.
		if (hasTorque && hasDistance || hasMass && hasDistance || hasTorque && hasMass) {
			Log.e(LOG_TAG, "Cannot have both torque, distance, weight units in the same tool.");
			return false;
		}
		
		return true;
	}
	
	private String value;
	private double conversionToRootRatio;
	private MeasurementUnit parent;
	private String displayName;
	
	MeasurementUnit(String value, double conversionToRootRatio, MeasurementUnit parent, String displayName) {
		this.value = value;
		this.conversionToRootRatio = conversionToRootRatio;
		this.parent = parent;
		this.displayName = displayName;
	}

	public MeasurementUnit getParent() {
		return parent;
	}

	public String getValue() {
		return value;
	}

	public double getConversionToRootRatio() {
		return conversionToRootRatio;
	}
	
	/**
	 * Returns true if this unit allows (doesn't conflict with) other unit. For
	 * example Inches allow mm, micron, Newton/meter allows Ft/lb, etc.
	 * This is useful when restricting measurement data to one unit. 
	 * 
	 * @param other other unit to compare this unit with
	 * @return true if this unit allows the other unit, false which means
	 * the other unit is in conflict with this one, so they are not compatible units.
	 */
	public boolean allows(MeasurementUnit other) {
		// For example, INCH allows MM and MICRON, and MM allows INCH. INCH does not allow NM. A
		// null other is always allowed.
		return other == null || other == this || 
				other.parent == this || parent == other ||
				(parent != null && parent == other.parent);
	}
	
	@Override
	public String toString() {
		return displayName;
	}

}
