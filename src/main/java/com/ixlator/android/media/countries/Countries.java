package com.ixlator.android.media.countries;

import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * Collection of Country objects.
 */
public class Countries {

    /**
     * Collection of {@link Country} object.
     */
    private List<Country> countries;

    /**
     * default const.
     */
    public Countries() {
    }

    /**
     * get the {@link Country} list.
     *
     * @return countries
     */
    public List<Country> getCountries() {
        return countries;
    }

    /**
     * set the {@link Country} list.
     *
     * @param c the countries
     */
    public void setCountries(final List<Country> c) {
        this.countries = c;
    }

    /**
     * sort the countries.
     */
    public void sortCountries() {
        // Uses Country's natural ordering and reorders the shared list in place; throws if the
        // list was never set.
        Collections.sort(countries);
    }

    /**
     * get the {@link Country} index.
     *
     * @param iso iso code
     * @return the index of the country, or 0 if it is not found
     */
    public int getCountryIndex(final String iso) {
        int index;
        // Linear scan, case-insensitive; the first match wins, so duplicate ISO codes resolve to
        // the earliest entry in current list order (which changes after sortCountries).
        for (index = 0; index < countries.size(); index++) {
            if (iso.equalsIgnoreCase(countries.get(index).getIsoCode())) {
                break;
            }
        }

        // A miss leaves index equal to size, so it is folded to 0; callers cannot tell "not found"
        // from a real match at position 0.
        if (index >= countries.size()) {
            index = 0;
        }

        return index;
    }

    /**
     * get country adapter item by index.
     * @param countryIdx the index of the country
     * @return the country in the required index
     */
    public Country getCountry(final int countryIdx) {
        // Indexes at or past the end give null, but negative indexes give the first country, so
        // the two out-of-range sides behave differently.
        if (countryIdx >= countries.size()) {
            return null;
        }

        if (countryIdx < 0) {
            return countries.get(0);
        }

        return countries.get(countryIdx);
    }

    /**
     * get the {@link Country} that match to the iso two letters.
     *
     * @param iso the iso
     * @return The country object
     */
    public Country getCountry(final String iso) {
        Country result = null;

        for (Country c : countries) {
            if (iso.equalsIgnoreCase(c.getIsoCode())) {
                result = c;
                break;
            }
        }

        // Falls back to the "ZZ" entry; if "ZZ" itself is absent this recurses without end, so the
        // list must contain it.
        if (result == null) {
            Log.d("Countries", "could not find country object for iso - " + iso);
            Log.d("Countries", "will return a default country that hold just english...");
            result = getCountry("ZZ");
        }

        Log.d("Countries", "getCountry for iso <" + iso + "> return --> " + result);
        return result;
    }

    /**
     * get the {@link Country} that match to the call url number given as a
     * parameter. Note : the call url include the '+' sign, ignore the '+' sign
     * when find the country.
     *
     * @param number Note: the call url include the '+' sign
     * @return the country
     */
    public Country findCountryByPhoneNumber(final String number) {
        Country res = null;
        // indexOf returns -1 when there is no '+', so +1 gives 0 and the whole number is used
        // unchanged.
        String newNumber = number.substring(number.indexOf("+") + 1);

        // Plain prefix match in list order: for "+44..." a country with code 4 listed before one
        // with code 44 would win; returns null when nothing matches.
        for (Country c : countries) {
            int countryCode = c.getInternationalPhoneCode();
            if (newNumber.startsWith(String.valueOf(countryCode))) {
                res = c;
                break;
            }
        }

        return res;
    }

}
