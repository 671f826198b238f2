package com.ixlator.android.media.countries;

/**
 * A country of the countries resource: its ISO code, international dialling code and the
 * languages (dialects such as "en_us") spoken there. Countries sort by ISO code.
 */
public class Country implements Comparable<Country> {
	private String isoCode;
	private int internationalPhoneCode;
	private String[] supportedLanguages;

	public String getIsoCode() {
		return isoCode;
	}

	public int getInternationalPhoneCode() {
		return internationalPhoneCode;
	}

	/**
	 * Returns the array itself, so changes by a caller change this country.
	 */
	public String[] getSupportedLanguages() {
		return supportedLanguages;
	}

	@Override
	public int compareTo(Country another) {
		// Ordering ignores case, so "il" and "IL" compare equal here; equals is not overridden, so
		// ordering and equality can disagree.
		return isoCode.compareToIgnoreCase(another.isoCode);
	}

	@Override
	public String toString() {
		return "Country [isoCode=" + isoCode + ", internationalPhoneCode=" + internationalPhoneCode + "]";
	}
}
