package com.oblezo.mvutil.enums;

/**
 * SIP transport named in the settings ("UDP", "TCP", "TLS"); the names are those
 * that valueOf reads from the provisioning data.
 */
public enum TransportType {
	/**
	 * valueOf matches the names exactly, so renaming a constant stops stored settings from being
	 * read.
	 */
	UDP,
	TCP,
	TLS
}
