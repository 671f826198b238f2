package com.ixlator.android.media.countries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

/**
 * The countries resource as AcNlpServiceConnection reads it: looked up by ISO code, with the
 * "ZZ" entry for unknown codes, or by a dialled number's country code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CountriesTest {

	private static final String JSON = "{\"countries\":["
			+ "{\"isoCode\":\"US\",\"internationalPhoneCode\":1,\"supportedLanguages\":[\"en_us\",\"es_us\"]},"
			+ "{\"isoCode\":\"ZZ\",\"internationalPhoneCode\":0,\"supportedLanguages\":[\"en_us\"]},"
			+ "{\"isoCode\":\"IL\",\"internationalPhoneCode\":972,\"supportedLanguages\":[\"he_il\",\"ar_il\"]}]}";

	@Test
	public void countryIsFoundByIsoCodeOrNumberAndUnknownCodesGetTheDefault() {
		Countries countries = new Gson().fromJson(JSON, Countries.class);
		// Lookups rely on this sort. After it, IL is at index 0 because the entries are ordered by
		// ISO code.
		countries.sortCountries();

		// The ISO code lookup ignores case.
		assertArrayEquals(new String[] {"he_il", "ar_il"}, countries.getCountry("il").getSupportedLanguages());
		// An unknown code gets the ZZ entry, not null.
		assertEquals("ZZ", countries.getCountry("fr").getIsoCode());
		assertEquals(0, countries.getCountryIndex("IL"));
		// A leading '+' is optional. 972 matches IL and the leading 1 matches US.
		assertEquals("IL", countries.findCountryByPhoneNumber("+972501234567").getIsoCode());
		assertEquals("US", countries.findCountryByPhoneNumber("12125550100").getIsoCode());
	}
}
