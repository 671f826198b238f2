package com.oblezo.android.pico.data;

/**
 * The Class CellularProviders. 
 */
public class CellularProviders {

	/** The Constant TAG. */
	private static final String TAG = "MVCountriesPrefix";

	/** The name. */
	private String name;

	/** The prefix. */
	private String prefix;

	/** The country prefix. */
	private String countryPrefix;

	/** The hint. */
	private String hint;

	/**
	 * Instantiates a new cellular providers.
	 * 
	 * @param name
	 *            the name
	 * @param prefix
	 *            the prefix
	 * @param countryPrefix
	 *            the country prefix
	 * @param hint
	 *            the hint
	 */
	public CellularProviders(String name, String prefix, String countryPrefix,
			String hint) {
		this.name = name;
		this.prefix = prefix;
		this.countryPrefix = countryPrefix;
		this.hint = hint;
	}

	/**
	 * Instantiates a new cellular providers.
	 * 
	 * @param countriesPrefixRawInput
	 *            the countries prefix raw input
	 */
	public CellularProviders(String[] countriesPrefixRawInput) {
		this.name = countriesPrefixRawInput[0];
		this.prefix = countriesPrefixRawInput[1];
		this.countryPrefix = countriesPrefixRawInput[2];
		this.hint = countriesPrefixRawInput[3];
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
	 * Gets the country prefix.
	 * 
	 * @return the country prefix
	 */
	public String getCountryPrefix() {
		return countryPrefix;
	}

	/**
	 * Sets the country prefix.
	 * 
	 * @param countryPrefix
	 *            the new country prefix
	 */
	public void setCountryPrefix(String countryPrefix) {
		this.countryPrefix = countryPrefix;
	}

	/**
	 * Gets the hint.
	 * 
	 * @return the hint
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Sets the hint.
	 * 
	 * @param hint
	 *            the new hint
	 */
	public void setHint(String hint) {
		this.hint = hint;
	}
}
