package com.lanrelin.sdklib.misc;

import java.util.Arrays;

public final class MultiKey {

	/**
	 * Multiplier applied to the array hash code
	 */
	private static final int PRIME = 31;

	/**
	 * The list of keys
	 */
	private final Object mValues[];

	/**
	 * The hashcode for this object
	 */
	private final int mHashCode;

	/**
	 * Constructs an instance of <Code>MultiKey</Code>
	 * from a variable number of objects. The values are not cloned.
	 * @param keys the array
	 */
	public MultiKey(final Object... keys) {
		mValues = keys;
		mHashCode = Arrays.hashCode(keys) * PRIME;
	}

	/**
	 * Returns the hash code for this instance.
	 *
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		return mHashCode;
	}

	/**
	 * Compares this multikey to another.
	 *
	 * @param other the other multikey
	 * @return true if equal
	 */
	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (MultiKey.class != other.getClass()) {
			return false;
		}
		final MultiKey otherMk = (MultiKey) other;
		return Arrays.equals(mValues, otherMk.mValues);
	}

	/**
	 * Gets the debugging string for the instance.
	 *
	 * @return the debugging string
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder("MultiKey[");

		boolean first = true;
		for (final Object value : mValues) {
			if (!first) {
				buf.append(", ");
			}
			buf.append(value);
			first = false;
		}
		buf.append("]");
		return buf.toString();
	}

	public Object getKey(final int index) {
		return mValues[index];
	}
}
