package com.oblezo.android.pico.data;

import java.util.HashSet;

/**
 * A set of number prefixes.
 */
public class HashSetExt extends HashSet<String> {
	private static final long serialVersionUID = 1L;

	/**
	 * True when one of the prefixes starts the number.
	 */
	public boolean isPrefix(String number) {
		// A null number matches no prefix instead of throwing.
		if (number == null)
			return false;
		// The first match wins, so the set's iteration order does not matter. An empty set matches
		// nothing.
		for (String prefix : this) {
			if (number.startsWith(prefix))
				return true;
		}
		return false;
	}
}
