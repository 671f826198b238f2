package com.oblezo.android.pico.data;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class CountriesPrefix. 
 */
public class CountriesPrefix {

	/** The Constant TAG. */
	private static final String TAG = "MVCountriesPrefix";

	/** The name. */
	private String name;

	/** The prefix. */
	private String prefix;

	/** The short name. */
	private String shortName;

	/** The iso code. */
	private String isoCode;

	/**
	 * Instantiates a new countries prefix.
	 * 
	 * @param name
	 *            the name
	 * @param isoCode
	 *            the iso code
	 * @param shortName
	 *            the short name
	 * @param prefix
	 *            the prefix
	 */
	public CountriesPrefix(String name, String isoCode, String shortName,
			String prefix) {
		this.name = name;
		this.isoCode = isoCode;
		this.shortName = shortName;
		this.prefix = prefix;
	}

	/**
	 * Instantiates a new countries prefix.
	 * 
	 * @param countriesPrefixRawInput
	 *            the countries prefix raw input
	 */
	public CountriesPrefix(String[] countriesPrefixRawInput) {
		this.name = countriesPrefixRawInput[0];
		this.isoCode = countriesPrefixRawInput[1];
		this.shortName = countriesPrefixRawInput[2];
		this.prefix = countriesPrefixRawInput[3];
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the prefix.
	 * 
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the prefix.
	 * 
	 * @param prefix
	 *            the new prefix
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Gets the short name.
	 * 
	 * @return the short name
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * Sets the short name.
	 * 
	 * @param shortName
	 *            the new short name
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Gets the iso code.
	 * 
	 * @return the iso code
	 */
	public String getIsoCode() {
		return isoCode;
	}

	/**
	 * Sets the iso code.
	 * 
	 * @param isoCode
	 *            the new iso code
	 */
	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	/**
	 * Creates the countries prefix list.
	 * 
	 * @param countriesPrefixRawList
	 *            the countries prefix raw list
	 * @return the list
	 */
	public static List<CountriesPrefix> createCountriesPrefixList(
			String[] countriesPrefixRawList) {

		List<CountriesPrefix> countriesPrefixList = new ArrayList<CountriesPrefix>();

		for (String rawLine : countriesPrefixRawList) {
			String[] countryPrefixFields = rawLine.split(",");
			if (countryPrefixFields.length == 4) {
				countriesPrefixList.add(new CountriesPrefix(countryPrefixFields));
			} else {
				Log.w(TAG, "Skipped invalid country prefix line: " + countryPrefixFields[0]);
			}
		}

		return countriesPrefixList;

	}

	/**
	 * Check country code.
	 * 
	 * @param countriesPrefixList
	 *            the countries prefix list
	 * @param numberToDial
	 *            the number to dial
	 * @return the countries prefix
	 */
	public static CountriesPrefix checkCountryCode(
			List<CountriesPrefix> countriesPrefixList, String numberToDial) {

		for (CountriesPrefix countriesPrefix : countriesPrefixList) {
			if (numberToDial.startsWith("+" + countriesPrefix.getPrefix())) {
				return countriesPrefix;
			}
		}
		return null;
	}

}
