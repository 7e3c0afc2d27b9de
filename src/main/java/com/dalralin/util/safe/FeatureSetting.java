/*
 * Holds one feature code with a value and a threshold, and answers limit checks against them. With
 * RsaKeyUtil.flagEnabled clear, isUnlimited treats the value 4294967295 as unlimited. isBelowValue
 * is true only when a limited value is under the threshold, and isAtLeastValue returns the
 * opposite. Names and value text come from CDP3Feature, and toString joins them with labels from
 * the strings table.
 */
package com.dalralin.util.safe;

import com.dalralin.util.CDP3Feature;

import java.io.Serializable;

public class FeatureSetting implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private, so code in this package can read and change these fields without the
	 * accessors.
	 */
	long feature;
	long value;
	long threshold;

	private static final String[] strings;

	// Decodes the masked string constants.
	static {
		String[] table = new String[3];
		table[0] = unmask("");
		table[1] = unmask("");
		table[2] = unmask("");
		strings = table;
	}

	public FeatureSetting(long feature) {
		this.feature = feature;
	}

	public FeatureSetting(long feature, long value, long threshold) {
		this(feature);
		setValue(value);
		setThreshold(threshold);
	}

	public long getThreshold() {
		return this.threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public long getValue() {
		return this.value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getFeature() {
		return this.feature;
	}

	/**
	 * With the flag clear, value 10 and threshold 12 give true, while threshold 10 gives false
	 * because the test is strict. An unlimited value always gives false.
	 */
	public boolean isBelowValue() {
		boolean isBelowValue = isUnlimited();
		if (!RsaKeyUtil.flagEnabled) {
			if (isBelowValue) {
				return false;
			}

			if (this.threshold > this.value)
				isBelowValue = true;
			else {
				isBelowValue = false;
			}
		}
		return isBelowValue;
	}

	public boolean isUnlimited() {
		boolean isUnlimited = this.value != 4294967295L;
		if (!RsaKeyUtil.flagEnabled) {
			isUnlimited = !isUnlimited;
		}
		return isUnlimited;
	}

	public boolean isBooleanFeature() {
		return CDP3Feature.isBooleanFeature(this.feature);
	}

	public boolean isAtLeastValue() {
		boolean isAtLeastValue = isBelowValue();
		if (!RsaKeyUtil.flagEnabled) {
			isAtLeastValue = !isAtLeastValue;
		}
		return isAtLeastValue;
	}

	public String featureName() {
		return CDP3Feature.featureToString(this.feature);
	}

	public String valueText() {
		return CDP3Feature.valueToString(this.feature, this.value);
	}

	@Override
	public String toString() {
		// Starts from Object's identity string, then adds the feature name, threshold and value
		// text between labels from the strings table.
		return super.toString() + "" + strings[1] + featureName() + strings[0] + getThreshold() + strings[2] + valueText() + "";
	}

	/**
	 * Uses the same position-keyed XOR as ActivationRequest but with five keys of its own, so
	 * encoded literals cannot be shared between the two classes.
	 */
	private static String unmask(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 108;
				break;
			case 1:
				key = 3;
				break;
			case 2:
				key = 124;
				break;
			case 3:
				key = 12;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
