/*
 * Rewrites phone numbers by rule: $-tokens such as $national or $last in a pattern or action
 * string are replaced with fields of a NumberTypes object, the first rule whose substituted source
 * pattern fully matches its regex is chosen, and that rule's action string is parsed into
 * $del[...] and $add[...] steps applied in order. Each substitution and each rewrite writes its
 * result back into numberTypes.last, so a later step that uses $last sees the latest string.
 * Parsed steps are gathered in a static list that replaceActionKeys renews before each parse and
 * then walks. Helpers also look up a country and its domestic zone in the configuration held by
 * NumberManipulationManager.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.data.HashSetExt;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberManipulationLogic {
	private static final String TAG = "NumberManipulationLogic";
	private static final String TOKEN_ACTION = "$";
	private static final String TOKEN_START_ACTION = "[";
	private static final String TOKEN_END_ACTION = "]";
	private static final String TOKEN_DELIMITER_ACTION = ",";
	/**
	 * Filled by parseAction during one parseActionObjects pass and read right after by
	 * replaceActionKeys, which swaps in a new list before each parse so steps from an earlier
	 * action never carry over.
	 */
	private static List<ActionObject> actionObjects = new ArrayList<ActionObject>();

	/**
	 * Visits the declared fields of LogicNumberKey by reflection; fields that are not enum
	 * constants, such as value, fail valueOf and fall back to OTHER. Each token is replaced
	 * everywhere in the string, e.g. with nationalNumber "0501234567" the text "$national" becomes
	 * "0501234567". $last is replaced with last as it was before this call, since last is only
	 * overwritten at the end.
	 */
	public static String replaceKeyNumbers(NumberManipulationManager.NumberTypes numberTypes, String phoneNumber) {
		String newNumber = phoneNumber;
		
		Field[] keyList = LogicNumberKey.class.getDeclaredFields();
		
		for (Field key : keyList) {
			LogicNumberKey k = LogicNumberKey.OTHER;
			try {
				k = LogicNumberKey.valueOf(key.getName());
			}
			catch (Exception e) {}
			
			String value = getValueFromLogicNumberKey(numberTypes, k);
			newNumber = newNumber.replace(k.getValue(), value);
		}
		
		// Overwritten even when the result is only used as a test string, as in the pattern check
		// of replaceActionKeys.
		numberTypes.last = newNumber;
		
		return newNumber;
	}
	
	/**
	 * SIP_USER_NAME comes from the login session rather than numberTypes and stays empty when no
	 * SIP parameters are loaded; OTHER keeps the empty default.
	 */
	public static String getValueFromLogicNumberKey (NumberManipulationManager.NumberTypes numberTypes, LogicNumberKey key) {
		String value = "";
		
		switch (key) {
		case NATIONAL_NUMBER:
			value = numberTypes.nationalNumber;
			break;
		case SHORT_NUMBER:
			value = numberTypes.shortNumber;
			break;
		case ORIGINAL_NUMBER:
			value = numberTypes.origNumber;
			break;
		case INTERNATIONAL_NUMBER:
			value = numberTypes.internationalNumber;
			break;
		case CNL_NUMBER:
			value = numberTypes.cnlNumber;
			break;
		case CSP_NUMBER:
			value = numberTypes.cspNumber;
			break;
		case SIP_USER_NAME:
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null) {
				value = sipParams.getSipUserName();
			}
			break;
		case LAST_NUMBER:
			value = numberTypes.last;
			break;

		default:
			break;
		}				
		
		return value;
	}
	
	/**
	 * Tries rules in list order and applies only the first whose source pattern, after token
	 * substitution, matches rule.pattern. Each replaceKeyNumbers call in the loop overwrites last,
	 * so when no rule matches, last is restored to the value read at the start; a later rule's
	 * $last therefore sees the previous rule's substituted pattern.
	 */
	public static String replaceActionKeys (NumberManipulationManager.NumberTypes numberTypes, List<NumberManipulationObject.Rule> rules) {
		String newNumber = numberTypes.last;
		String regExp = "";
		String phoneNumber0 = "";
		
		for (NumberManipulationObject.Rule rule : rules) {
			Log.d("NumberManipulationManager", "phoneNumber0 : " + phoneNumber0);
			phoneNumber0 = replaceKeyNumbers(numberTypes, rule.sourcePattern);
			Log.d("NumberManipulationManager", "phoneNumber0.5 : " + phoneNumber0);
			
			if (checkPattern(phoneNumber0, rule.pattern)) {
				
				Log.d("NumberManipulationManager", "phoneNumber1 : " + regExp);
				regExp = replaceKeyNumbers(numberTypes, rule.sourceAction);
				// The action edits the substituted source action, not the string that matched the
				// pattern.
				newNumber = replaceActionKeys(numberTypes, regExp, rule.action);
				Log.d("NumberManipulationManager", "phoneNumber1.5 : " + newNumber);
				
				break;
			}
		}
		
		numberTypes.last = newNumber;
		
		return newNumber;
	}

	/**
	 * $length becomes the length of number as passed in, before the second substitution below, so
	 * "$del[$length-2,2]" on "0501234567" turns into $del[8,2] and removes the last two digits,
	 * giving "05012345".
	 */
	public static String replaceActionKeys (NumberManipulationManager.NumberTypes numberTypes, String number, String action) {
		Log.d(TAG, "replaceActionKeys number: " + number + " regExp: " + action);
		String newNumber = number;
		
		// A second substitution pass, which also sets last before the edits below.
		newNumber = replaceKeyNumbers(numberTypes, newNumber);
		
		String regExp = action.replace(LogicActionKey.FUNCTION_LENGTH.getValue(), String.valueOf(number.length()));
		
		actionObjects = new ArrayList<ActionObject>();
		parseActionObjects(regExp);
				
		// Steps run in parse order, each on the previous result: on "0501234567", $del[0,1] gives
		// "501234567" and a following $add[0,972] gives "972501234567". A step with non-integer or
		// out-of-range parameters is logged and skipped, and later steps still run.
		for (ActionObject actionObject : actionObjects) {
			try {
				switch (LogicActionKey.findValue(actionObject.action)) {
				case FUNCTION_DEL:
					// Parameters are index, count. An index or count outside the number throws
					// StringIndexOutOfBoundsException, which is logged and the action skipped.
					newNumber = newNumber.substring(0, Integer.valueOf(actionObject.params.get(0))) + newNumber.substring(Integer.valueOf(actionObject.params.get(0)) + Integer.valueOf(actionObject.params.get(1)));
					break;
				// Parameters are index and text; the text goes before the character at index, and
				// an index equal to the length appends it.
				case FUNCTION_ADD:
					newNumber = newNumber.substring(0, Integer.valueOf(actionObject.params.get(0))) + actionObject.params.get(1) + newNumber.substring(Integer.valueOf(actionObject.params.get(0)));
					break;

				default:
					break;
				}	
			} catch (NumberFormatException e) {
				Log.e(TAG, "" + e);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "" + e);
			}			
		}
		
		numberTypes.last = newNumber;
		
		return newNumber;
	}
	
	/**
	 * Parses the leading $name[...] group, drops it from the string and recurses on the rest,
	 * stopping at a name that is neither $del nor $add, or when parseAction fails and returns an
	 * empty rest.
	 */
	private static void parseActionObjects (String regExp) {
		Log.d(TAG, "parseActionObjects number: " + regExp);
		
		String rest = "";
		LogicActionKey key = getFirstLogicActionKey(regExp);
		
		switch (key) {
		case FUNCTION_DEL:
			rest = parseAction(LogicActionKey.FUNCTION_DEL.getValue(), regExp);
			break;
		case FUNCTION_ADD:
			rest = parseAction(LogicActionKey.FUNCTION_ADD.getValue(), regExp);
			break;

		default:
			return;
		}
		
		parseActionObjects(rest);
	}
	
	/**
	 * Both searches scan from the start of the string, so this reads the name of the leading
	 * group; OTHER is returned when either $ or [ is missing.
	 */
	private static LogicActionKey getFirstLogicActionKey (String number) {
		LogicActionKey key = LogicActionKey.OTHER;
		
		int start = number.indexOf(TOKEN_ACTION);
		int end = number.indexOf(TOKEN_START_ACTION);

		if ((start > -1) && (end > -1)) {
			String actionName = number.substring(start, end);
			
			try {
				key = LogicActionKey.findValue(actionName);
			}
			catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
		
		return key;
	}
	
	/**
	 * Reads the parameters between the first [ and the first ] of line, so the group being parsed
	 * must be the leading one. Integers are kept verbatim, so leading zeros survive; other
	 * parameters are evaluated with exp4j and truncated to int, e.g. "10-2" gives "8", and one
	 * exp4j cannot evaluate is kept as raw text.
	 */
	private static String parseAction (String actionName, String line) {
		String rest = "";
		
		try {
			int start0 = line.indexOf(actionName);
			int start = line.indexOf(TOKEN_START_ACTION);
			int end = line.indexOf(TOKEN_END_ACTION);
			
			String param = line.substring(start + TOKEN_START_ACTION.length(), end);
			
			String[] params = param.split(TOKEN_DELIMITER_ACTION);
			
			ActionObject actionObject = new ActionObject();
			actionObject.action = actionName;
			
			for (String p : params) {
				try {					
					Log.d(TAG, "calc param: " + p);
										
					String res = p;
					
					if (! isInteger(p)) {
						Calculable calc = new ExpressionBuilder(p).build();
						res = String.valueOf((int) calc.calculate()); 
					}
					
					actionObject.params.add(res);
				} catch (Exception e) {
					Log.e(TAG, "can't parse to int" + e);
					actionObject.params.add(p);
				}
			}

			actionObjects.add(actionObject);
			
			// Removes the text from the action name through its closing ], e.g.
			// "$del[0,1]$add[0,972]" leaves "$add[0,972]" for the next pass.
			rest = line.replace(line.substring(start0, end + 1), "");
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}

		return rest;
	}
	
	/**
	 * True only when Integer.parseInt accepts the whole string, so null, spaces or values beyond
	 * the int range give false.
	 */
	public static boolean isInteger( String input ) {
		boolean res = false;
		
		try {
			Integer.parseInt(input);
			res = true;
		} catch (NumberFormatException e) {
		}
		
		return res;
	}
	
	/**
	 * True when any configured country prefix equals cnl; false when the list is null.
	 */
	public static boolean checkCnl (String cnl) {
		boolean isExit = false;
		
		if (NumberManipulationManager.numberManipulationObject.cnls.cnlList != null) {
			for (NumberManipulationObject.CountryCode country : NumberManipulationManager.numberManipulationObject.cnls.cnlList) {
				if (country.prefix.equals(cnl)) {
					isExit = true;
					break;
				}	
			}
		}
		
		return isExit;
	}
	
	/**
	 * Finds the country whose prefix equals cnl and narrows its domestic zones to the first one
	 * that fits phoneNumber: a zone with a regex fits when the whole number matches it, and any
	 * zone with a prefix set is also tried with isPrefix. The returned country is the shared
	 * configuration entry, so its dzs list is replaced in place and later calls see only that
	 * zone. Returns null for null or empty cnl or when no zone fits.
	 */
	public static NumberManipulationObject.CountryCode getCountryCodeByCnl (String cnl, String phoneNumber) {
		if ((cnl != null) && (!cnl.equals(""))) {
			for (NumberManipulationObject.CountryCode country : NumberManipulationManager.numberManipulationObject.cnls.cnlList) {
				if (country.prefix.equals(cnl)) {
					for (NumberManipulationObject.DomesticZone dz : country.dzs) {
						if ((dz.regex == null) || (dz.regex.equals(""))) {
							if ((dz.prefixes != null) && (!dz.prefixes.equals(""))) {
								// Converts the comma-separated prefixes once and clears the
								// string, so later calls reuse prefixesList instead of splitting
								// again.
								dz.prefixesList = convertPrefixestoPrefixesList (dz.prefixes);
								dz.prefixes = "";
							}
						}
						else {
							boolean result = checkPattern(phoneNumber, dz.regex);
							if (result) {
								// Returning at once keeps the loop from advancing over dzs after
								// it has been replaced.
								country.dzs = new ArrayList<NumberManipulationObject.DomesticZone>();
								country.dzs.add(dz);
								return country;
							}							
						}						
						
						if (dz.prefixesList != null) {
							boolean result = dz.prefixesList.isPrefix(phoneNumber);
							
							if (result) {
								country.dzs = new ArrayList<NumberManipulationObject.DomesticZone>();
								country.dzs.add(dz);
								return country;
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Splits on commas without trimming, e.g. "050,052" gives the set {"050","052"}; returns null
	 * for null or empty input.
	 */
	public static HashSetExt convertPrefixestoPrefixesList (String prefixes) {
		HashSetExt prefixesList = null;
		
		if ((prefixes != null) && (!prefixes.equals(""))) {
			prefixesList = new HashSetExt();
			
			String[] array = prefixes.split(",");
			
			for (String s : array) {
				prefixesList.add(s);	
			}
		}
		
		return prefixesList;
	}
	
	/**
	 * True when any rule's regex matches; an empty list gives false.
	 */
	public static boolean checkPattern (String phoneNumber, List<NumberManipulationObject.RegRule> regRules) {
		boolean result = false;
		
		for (NumberManipulationObject.RegRule regRule : regRules) {
			result = checkPattern(phoneNumber, regRule.regex);
			
			if (result) {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Uses matches(), so the regex must cover the whole number: 05\d+ matches "0501" but not
	 * "+0501". The pattern is compiled again on each call.
	 */
	public static boolean checkPattern (String phoneNumber, String regex) {
		boolean result = false;
		
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(phoneNumber);
		if ((matcher != null) && matcher.matches()) {
			result = true;
		}
		
		Log.d(TAG, "checkPattern number: " + phoneNumber + " regex: " + regex + " res: " + result);
		
		return result;
	}
	
	/**
	 * Because replaceKeyNumbers finds constants by name, a new constant also needs a case in
	 * getValueFromLogicNumberKey, or its token is replaced with an empty string.
	 */
	public enum LogicNumberKey {
		SIP_USER_NAME("$sipusername"),
		NATIONAL_NUMBER("$national"),		
		SHORT_NUMBER("$short"),		
		ORIGINAL_NUMBER("$orig"),
		INTERNATIONAL_NUMBER("$international"),
		CNL_NUMBER("$cnl"),
		CSP_NUMBER("$csp"),		
		LAST_NUMBER("$last"),
		OTHER("");
		
		private final String value;
		
		private LogicNumberKey (String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}

		public String getNumber() {
			return value;
		}

		public static LogicNumberKey findValue(String value) {
			for (LogicNumberKey l : values()) {
				if (l.getValue().equals(value)) {
					return l;	
				}	
			}
			return OTHER;
		}	
	}
	
	/**
	 * $length is only substituted as text before parsing; $del and $add are the only names parsed
	 * as steps.
	 */
	public enum LogicActionKey {
		FUNCTION_DEL("$del"),
		FUNCTION_ADD("$add"),
		FUNCTION_LENGTH("$length"),
		OTHER("");
		
		private final String value;
		
		private LogicActionKey (String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		public static LogicActionKey findValue(String value) {
			for (LogicActionKey l : values()) {
				if (l.getValue().equals(value)) {
					return l;	
				}	
			}
			return OTHER;
		}	
	}
	
	/**
	 * One parsed step: its action token and its parameters as strings, already evaluated where
	 * they were expressions.
	 */
	private static class ActionObject {
		String action;
		List<String> params = new ArrayList<String>();
	}
}
