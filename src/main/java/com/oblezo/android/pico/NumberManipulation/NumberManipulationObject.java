package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.data.HashSetExt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The number manipulation rules as read from the rules XML: the country number lengths (cnls)
 * with their domestic zones, the exception patterns and the manipulation rules of each stage.
 */
public class NumberManipulationObject implements Serializable {
	/**
	 * Every class here fixes serialVersionUID at 1. Adding fields keeps earlier serialized forms
	 * readable; changing a field's type does not.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * -1 until a version is set.
	 */
	public int version = -1;
	public boolean settingsVisible;
	public boolean enabledByDefault;
	/**
	 * All sections and lists start out empty rather than null, so code can walk a section the
	 * rules never filled.
	 */
	public Cnls cnls = new Cnls();
	public Exceptions exceptions = new Exceptions();
	public ManipulationRules manipulationRules = new ManipulationRules();

	public static class Cnls implements Serializable {
		private static final long serialVersionUID = 1L;
		public String countryCode;
		public String cnlPosition;
		public List<CountryCode> cnlList = new ArrayList<CountryCode>();
	}

	public static class CountryCode implements Serializable {
		private static final long serialVersionUID = 1L;
		public String prefix;
		public List<DomesticZone> dzs = new ArrayList<DomesticZone>();
	}

	public static class DomesticZone implements Serializable {
		private static final long serialVersionUID = 1L;
		public String regex;
		public String name;
		public String prefixes;
		public HashSetExt prefixesList;
	}

	public static class RegRule implements Serializable {
		private static final long serialVersionUID = 1L;
		public String regex;
	}

	public static class Exceptions implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<RegRule> rules = new ArrayList<RegRule>();
	}

	public static class Rule implements Serializable {
		private static final long serialVersionUID = 1L;
		public int order;
		public String sourcePattern;
		public String pattern;
		public String sourceAction;
		public String action;
	}

	public static class Rules implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<Rule> rules = new ArrayList<Rule>();
	}

	/**
	 * Each number class (domestic, non-domestic, international) keeps separate rules for dialed
	 * numbers and for address book numbers.
	 */
	public static class DialerRules implements Serializable {
		private static final long serialVersionUID = 1L;
		public Rules dialer = new Rules();
		public Rules addressBook = new Rules();
	}

	public static class ManipulationRules implements Serializable {
		private static final long serialVersionUID = 1L;
		public Rules stageZero = new Rules();
		public Rules preparsing = new Rules();
		public Rules preparsingFailure = new Rules();
		public DialerRules domestic = new DialerRules();
		public DialerRules nonDomestic = new DialerRules();
		public DialerRules international = new DialerRules();
	}
}
