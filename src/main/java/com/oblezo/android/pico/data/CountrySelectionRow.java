package com.oblezo.android.pico.data;

/**
 * A country offered for selection at login: its name, its domain id and its flag drawable.
 */
public class CountrySelectionRow {
	private String countryName;
	private String countryID;
	/**
	 * An Android drawable resource id for the flag; the row only holds it and never loads or
	 * checks it.
	 */
	private int countryImage;

	public CountrySelectionRow(String countryName, String countryID, int countryImage) {
		this.countryName = countryName;
		this.countryID = countryID;
		this.countryImage = countryImage;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryID() {
		return countryID;
	}

	public int getCountryImage() {
		return countryImage;
	}
}
