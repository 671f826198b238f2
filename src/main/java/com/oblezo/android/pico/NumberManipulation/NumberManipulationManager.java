/*
 * Rewrites dialed phone numbers for outgoing calls using a rule set kept in a serialized file.
 * init() loads that rule object into a static field, derives the device's own number parts into
 * localNumberTypes, then saves the object back. claculateOutgoingCallNumber parses a dialed number
 * with libphonenumber against the local region, classifies it as domestic, non-domestic, mobile or
 * international, and applies the matching rule list through
 * NumberManipulationLogic.replaceActionKeys. Outgoing calculation reads the static state that init
 * fills, so init must run first.
 */
package com.oblezo.android.pico.NumberManipulation;

import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.GeneralUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NumberManipulationManager {

	/**
	 * Created lazily by the synchronized getInstance, so concurrent callers share one instance.
	 */
	private static NumberManipulationManager instance = null;
	/**
	 * Null until readNumberManipulationFile succeeds; init reads the file only while this is null,
	 * so later init calls reuse the in-memory copy.
	 */
	public static NumberManipulationObject numberManipulationObject = null;
	/**
	 * Parts of the device's own number, filled by claculateLocalNumberSettings; outgoing
	 * calculation reads its cnlNumber, countryCode and twoLetterCountryCode.
	 */
	public static NumberTypes localNumberTypes = new NumberTypes();
	public static NumberManipulationObject.CountryCode countryCode = null;
	private static final String TAG = "NumberManipulationManager";
	/**
	 * Read and save use this same name, so the saved object is what the next read loads.
	 */
	private final String fileName = "NMO";

//	-------------------------------------

	public static synchronized NumberManipulationManager getInstance() {
		if (null == instance) {
			instance = new NumberManipulationManager();
		}
		return instance;
	}

//	-------------------------------------

	public void init() {
//		loading NumberManipulationFile
		if (numberManipulationObject == null) {
			// Returning below skips both the local calculation and the save, so nothing is written
			// when loading fails.
			readNumberManipulationFile();
			if (numberManipulationObject == null) {
				Log.e(TAG, "unable to load the numberManipulationObject file");
				return;
			}
		}

//		claculating local number settings
		claculateLocalNumberSettings();

//		saving NumberManipulationFile
		saveNumberManipulationFile();
	}

//	-------------------------------------

	public static void claculateLocalNumberSettings() {

		try {

			if (numberManipulationObject == null) {
				Log.e(TAG, "numberManipulationObject is null");
				return;
			}

//			stageZero
			localNumberTypes.fullOrigNumber = NumberManipulationLogic.replaceActionKeys(localNumberTypes, numberManipulationObject.manipulationRules.stageZero.rules);
			localNumberTypes.origNumber = localNumberTypes.fullOrigNumber;

//			preparsing
			localNumberTypes.origNumber = NumberManipulationLogic.replaceActionKeys(localNumberTypes, numberManipulationObject.manipulationRules.preparsing.rules);

//			local values
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumberObject;
			// With an empty region libphonenumber can only parse a number in international form
			// with a leading '+'; otherwise it throws and the catch below logs it.
			phoneNumberObject = phoneUtil.parse(localNumberTypes.origNumber, "");

			localNumberTypes.countryCode = phoneNumberObject.getCountryCode();
			localNumberTypes.twoLetterCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberObject);
			localNumberTypes.nationalNumber = String.valueOf(phoneNumberObject.getNationalNumber());
			// E164 output minus the plus sign, e.g. "+15551234567" becomes "15551234567".
			localNumberTypes.internationalNumber = phoneUtil.format(phoneNumberObject, PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", "");


//			position
			String[] cnlPostion = numberManipulationObject.cnls.cnlPosition.split(",");
			int cnlsStart = Integer.valueOf(cnlPostion[0]);
			int cnlsEnd = Integer.valueOf(cnlPostion[1]);

//			cnls part
			localNumberTypes.cnlNumber = localNumberTypes.nationalNumber.substring(cnlsStart, cnlsEnd);

//			short part
			localNumberTypes.shortNumber = localNumberTypes.nationalNumber.substring(cnlsEnd);

//			csp part
			localNumberTypes.cspNumber = "";

//			fetching the local country code
			NumberManipulationObject.CountryCode countryCode = NumberManipulationLogic.getCountryCodeByCnl(localNumberTypes.cnlNumber, localNumberTypes.shortNumber);

//			update the local country code
			numberManipulationObject.cnls.cnlList = new ArrayList<NumberManipulationObject.CountryCode>();
			if (countryCode != null)
				numberManipulationObject.cnls.cnlList.add(countryCode);

		} catch (Exception e) {
			// Any failure is only logged, so the fields may be partly updated.
			Log.e(TAG, "" + e);
		}
	}

//	-------------------------------------

	public static String claculateOutgoingCallNumber(String phoneNumber, OutgoingCallType outgoingCallType) {
		// Returns the rewritten number, or "" when neither the number as given nor any
		// preparsing-failure rewrite of it gives a non-empty result.
		String originalNumber = "";

		try {

			// One NumberTypes serves the first run and every retry, so each retry's rule reads the
			// fields the previous run left behind.
			NumberTypes numberTypes = new NumberTypes();

//			first run
			originalNumber = claculateOutgoingCallNumberObject(numberTypes, phoneNumber, outgoingCallType);

			if ((originalNumber == null) || (originalNumber.equals(""))) {
//				retrying with each preparsing failure rule until one gives a result
				for (NumberManipulationObject.Rule rule : numberManipulationObject.manipulationRules.preparsingFailure.rules) {
					// Each rule goes alone in a one-element list so it yields one alternative
					// spelling; the first non-empty result wins and later rules are skipped.
					List<NumberManipulationObject.Rule> reuleList = new ArrayList<NumberManipulationObject.Rule>();
					reuleList.add(rule);

					String tempPhoneNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, reuleList);

					originalNumber = claculateOutgoingCallNumberObject(numberTypes, tempPhoneNumber, outgoingCallType);

					if ((originalNumber != null) && (!originalNumber.equals("")))
						break;
				}

				if (originalNumber == null)
					originalNumber = "";
			}

		} catch (Exception e) {
			// Any exception, including a null numberManipulationObject in the loop, gives "".
			originalNumber = "";
		}

		return originalNumber;
	}

//	-------------------------------------

	public static String claculateOutgoingCallNumberObject(NumberTypes numberTypes, String phoneNumber, OutgoingCallType outgoingCallType) {
		// Steps run in order: strip spaces, preparse, parse against the local region, return
		// exception matches, reject invalid and shared-cost numbers, split the number, classify
		// it, apply rules.
		String originalNumber = "";

		try {

//			setting local cnl number
			numberTypes.cnlNumber = localNumberTypes.cnlNumber;

			// Only spaces are stripped; other separators are left to the preparsing rules and
			// libphonenumber.
			originalNumber = phoneNumber.replace(" ", "");
			numberTypes.fullOrigNumber = originalNumber;

			numberTypes.last = numberTypes.fullOrigNumber;
			numberTypes.origNumber = numberTypes.fullOrigNumber;

//			preparsing
			numberTypes.origNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.preparsing.rules);

//			local values
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumberObject;

			// The local region lets national-format input be resolved against the device's
			// country; it comes from init.
			phoneNumberObject = phoneUtil.parseAndKeepRawInput(numberTypes.origNumber, localNumberTypes.twoLetterCountryCode);

//			exception
			boolean isExceptionRules = NumberManipulationLogic.checkPattern(numberTypes.origNumber, numberManipulationObject.exceptions.rules);
			if (isExceptionRules == true) {
				Log.d(TAG, "exception " + outgoingCallType);
				return numberTypes.origNumber;
			}

			if (phoneUtil.isValidNumber(phoneNumberObject) == false) {
				Log.e(TAG, "not a valid phone number");
				return "";
			}

//			checking for sharedCos number type
			boolean isShared = (phoneUtil.getNumberType(phoneNumberObject) == PhoneNumberUtil.PhoneNumberType.SHARED_COST);
			if (isShared == true) {
				Log.d(TAG, "number type: " + PhoneNumberUtil.PhoneNumberType.SHARED_COST);
				return "";
			}

			numberTypes.countryCode = phoneNumberObject.getCountryCode();
			numberTypes.twoLetterCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberObject);
			numberTypes.nationalNumber = String.valueOf(phoneNumberObject.getNationalNumber());
			numberTypes.internationalNumber = phoneUtil.format(phoneNumberObject, PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", "");

//			position
			String[] cnlPostion = numberManipulationObject.cnls.cnlPosition.split(",");
			int cnlsStart = Integer.valueOf(cnlPostion[0]);
			int cnlsEnd = Integer.valueOf(cnlPostion[1]);

//			cnls part
			numberTypes.cnlNumber = numberTypes.nationalNumber.substring(cnlsStart, cnlsEnd);

//			short part
			numberTypes.shortNumber = numberTypes.nationalNumber.substring(cnlsEnd);

//			csp part
			try {

				// Removing the national number from the unformatted dialing string leaves only its
				// prefix part; if this throws, cspNumber keeps its previous value.
				String tempCsp = phoneUtil.formatNumberForMobileDialing(phoneNumberObject, localNumberTypes.twoLetterCountryCode, false);
				numberTypes.cspNumber = tempCsp.replace(numberTypes.nationalNumber, "");

			} catch (Exception e) {
				Log.e(TAG, "error while trying to get csp" + e);
			}

//			fetching the country code
			NumberManipulationObject.CountryCode countryCode = NumberManipulationLogic.getCountryCodeByCnl(numberTypes.cnlNumber, numberTypes.shortNumber);

			Log.d(TAG, "numberTypes  cnlNumber: " + numberTypes.cnlNumber);
			Log.d(TAG, "numberTypes  countryCode: " + numberTypes.countryCode);
			Log.d(TAG, "numberTypes  fullOrigNumber: " + numberTypes.fullOrigNumber);
			Log.d(TAG, "numberTypes  internationalNumber: " + numberTypes.internationalNumber);
			Log.d(TAG, "numberTypes  nationalNumber: " + numberTypes.nationalNumber);
			Log.d(TAG, "numberTypes  origNumber: " + numberTypes.origNumber);
			Log.d(TAG, "numberTypes  shortNumber: " + numberTypes.shortNumber);
			Log.d(TAG, "numberTypes  cspNumber: " + numberTypes.cspNumber);
			Log.d(TAG, "numberTypes  twoLetterCountryCode: " + numberTypes.twoLetterCountryCode);


			CallAreaType callAreaType;

			// A mobile number is domestic only when checkCnl accepts its cnl, whatever its
			// country; a non-mobile number from another country code is international, e.g. local
			// 1 and dialed 44.
			boolean isMobileNumber = (phoneUtil.getNumberType(phoneNumberObject) == PhoneNumberUtil.PhoneNumberType.MOBILE);

			if (isMobileNumber == true) {

				if (NumberManipulationLogic.checkCnl(numberTypes.cnlNumber) == true)
					callAreaType = CallAreaType.MOBILE_DOMESTIC;
				else
					callAreaType = CallAreaType.MOBILE_NONDOMESTIC;

			} else {

				if (numberTypes.countryCode != localNumberTypes.countryCode) {
					callAreaType = CallAreaType.INTERNATIONAL;
				} else {

					// Same country: a non-empty cnl with no country-code entry is non-domestic; an
					// empty cnl or a found entry counts as domestic.
					if ((countryCode == null) && (numberTypes.cnlNumber.equals("") == false))
						callAreaType = CallAreaType.NONDOMESTIC;
					else
						callAreaType = CallAreaType.DOMESTIC;

				}
			}

			// Each area picks its rule list by call type; the rule output replaces the
			// space-stripped number returned below.
			switch (callAreaType) {

				case DOMESTIC:
				case MOBILE_DOMESTIC:

					Log.d(TAG, "call type domestic " + outgoingCallType);
					switch (outgoingCallType) {

						case DIALER:
							originalNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.domestic.dialer.rules);
							break;

						case ADDRESS_BOOK:
							originalNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.domestic.addressBook.rules);
							break;
					}
					break;

				case NONDOMESTIC:
				case MOBILE_NONDOMESTIC:

					Log.d(TAG, "call type non domestic " + outgoingCallType);
					switch (outgoingCallType) {

						case DIALER:
							originalNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.nonDomestic.dialer.rules);
							Log.d(TAG, "phoneNumber: " + originalNumber);
							break;

						case ADDRESS_BOOK:
							originalNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.nonDomestic.addressBook.rules);
							break;
					}
					break;

				case INTERNATIONAL:

					Log.d(TAG, "call type international " + outgoingCallType);
					switch (outgoingCallType) {

						case DIALER:
							originalNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.international.dialer.rules);
							break;

						case ADDRESS_BOOK:
							originalNumber = NumberManipulationLogic.replaceActionKeys(numberTypes, numberManipulationObject.manipulationRules.international.addressBook.rules);
							break;
					}
					break;

			}

		} catch (Exception e) {
			// Parse or rule failures return "", which makes the caller retry.
			Log.e(TAG, "not a valid phone number: " + e);
			return "";
		}

		Log.d(TAG, "phoneNumber: " + originalNumber);
		Log.d(TAG, "------------------------------");

		return originalNumber;
	}

//	-------------------------------------

	private void saveNumberManipulationFile() {
		try {
			// Writes the whole object, including the cnlList rewritten by
			// claculateLocalNumberSettings; failures are only logged.
			GeneralUtils.saveSerializableObject(AndroidAdapter.getContext(), numberManipulationObject, fileName);
		} catch (Exception e) {

			Log.e(TAG, "" + e);
		}
	}

//	-------------------------------------

	private void readNumberManipulationFile() {
		try {
			// On failure the field stays null, which init checks right after.
			numberManipulationObject = (NumberManipulationObject) GeneralUtils.readSerializableObject(AndroidAdapter.getContext(), fileName);
		} catch (Exception e) {

			Log.e(TAG, "" + e);
		}
	}

//	-------------------------------------

	public static enum CallAreaType {
		/**
		 * The mobile values are chosen only when libphonenumber reports MOBILE; each mobile value
		 * shares its rule lists with its non-mobile partner.
		 */
		MOBILE_DOMESTIC,
		MOBILE_NONDOMESTIC,
		DOMESTIC,
		NONDOMESTIC,
		INTERNATIONAL,
	}

//	-------------------------------------

	public static enum OutgoingCallType {
		/**
		 * Selects between the dialer and addressBook rule lists within each call area.
		 */
		DIALER,
		ADDRESS_BOOK,
	}

//	-------------------------------------

	public static class NumberTypes implements Serializable {
		/**
		 * Values the rules read and write; strings start empty so rules see "" rather than null
		 * before parsing fills them.
		 */
		String fullOrigNumber = "";
		String last = "";
		String nationalNumber = "";
		String shortNumber = "";
		String origNumber = "";
		String internationalNumber = "";
		String cnlNumber = "";
		String cspNumber = "";
		/**
		 * Stays 0 until a parse succeeds; it is compared as an int against the local country code.
		 */
		int countryCode = 0;
		String twoLetterCountryCode = "";
	}

}
