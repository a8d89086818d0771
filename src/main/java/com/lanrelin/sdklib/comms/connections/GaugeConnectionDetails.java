/*
 * Carries a gauge's identity strings, numeric code and capability flags. Connections cache one and
 * hand out clones.
 */
package com.lanrelin.sdklib.comms.connections;

public class GaugeConnectionDetails implements Cloneable {

	private String mGaugeId;
	private String mGaugePCBId;

	public int getGaugeCode() {
		return mGaugeCode;
	}

	public void setGaugeCode(int mGaugeCode) {
		this.mGaugeCode = mGaugeCode;
	}

	private int mGaugeCode;

	private boolean mSupportsBatching;
	private boolean mSupportsLive;

	public String getGaugeId() {
		return mGaugeId;
	}

	public void setGaugeId(String mGaugeId) {
		this.mGaugeId = mGaugeId;
	}

	public boolean isSupportsBatching() {
		return mSupportsBatching;
	}

	public void setSupportsBatching(boolean mSupportsBatching) {
		this.mSupportsBatching = mSupportsBatching;
	}

	public boolean isSupportsLive() {
		return mSupportsLive;
	}

	public void setSupportsLive(boolean mSupportsLive) {
		this.mSupportsLive = mSupportsLive;
	}

	/**
	 * Object.clone gives a field-by-field copy; because every field is a String or a primitive,
	 * changing the copy leaves the original unchanged.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new InternalError();
		}
	}

	/**
	 * @return the gaugePCBId
	 */
	public String getGaugePCBId() {
		return mGaugePCBId;
	}

	/**
	 * @param gaugePCBId
	 *            the gaugePCBId to set
	 */
	public void setGaugePCBId(String gaugePCBId) {
		this.mGaugePCBId = gaugePCBId;
	}
}
