package com.oblezo.android.pico.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * The transport preferences of a network (home or visited) as the numbers the CMS sends.
 */
public class TransportList {
	private final List<Integer> transports = new ArrayList<Integer>();

	public TransportList(List<String> preferences) {
		// A null list leaves the list empty, so every lookup is false.
		if (preferences != null) {
			for (String preference : preferences) {
				// Entries are trimmed, so " 2" counts as 2; a null or non-numeric entry is skipped
				// and the rest keep their order.
				try {
					transports.add(Integer.valueOf(preference.trim()));
				} catch (Exception e) {
				}
			}
		}
	}

	public boolean isTransportInList(int transport) {
		return transports.contains(transport);
	}
}
