package com.oblezo.android.pico.net;

import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.Serializable;

/**
 * A Wi-Fi network the app blocked because calls could not be made over it: its id, SSID, the
 * user's decision and when it was blocked. Written as "id;ssid;state;time" (no '@', which
 * separates the items of the saved list).
 */
public class WifiManagmentItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = ";";

	public enum State {
		ALLOWED, DECLINED, DEFAULT_DECLINED
	}

	private int networkId;
	private String ssid;
	private State state;
	private long time;

	public WifiManagmentItem(int networkId, String ssid) {
		this.networkId = networkId;
		this.ssid = ssid;
		this.state = State.DEFAULT_DECLINED;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Reads an item written by toString.
	 */
	public WifiManagmentItem(String data) {
		// Limit 4: everything after the third ';' is the SSID, so SSIDs may contain ';'.
		// "5;ALLOWED;1000;my;net" gives id 5, ALLOWED, time 1000, SSID "my;net".
		String[] parts = data.split(SEPARATOR, 4);
		networkId = Integer.parseInt(parts[0]);
		time = Long.parseLong(parts[2]);
		// Fields are read in the order toString writes them: id, state, time, ssid. A bad number
		// or state name throws.
		state = State.valueOf(parts[1]);
		ssid = parts[3];
	}

	public int getNetworkId() {
		return networkId;
	}

	public String getSsid() {
		return ssid;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * How long the network stays blocked, in milliseconds (the CMS block duration in seconds).
	 */
	public long getDuration() {
		// The long multiplier keeps large values from overflowing an int: 3600 s gives 3,600,000
		// ms.
		return CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_BLOCK_DURATION) * 1000L;
	}

	/**
	 * True once the block time is over.
	 */
	public boolean isDepricated() {
		// The CMS duration is read at each check, so changing it moves the end of every block.
		return System.currentTimeMillis() - time > getDuration();
	}

	/**
	 * True when the block is older than the given popup duration, so asking the user is no longer
	 * useful.
	 */
	public boolean isPopupDepricated(long popupDuration) {
		return System.currentTimeMillis() - time > popupDuration;
	}

	@Override
	public String toString() {
		// Must stay in the order the string constructor reads.
		return networkId + SEPARATOR + state + SEPARATOR + time + SEPARATOR + ssid;
	}
}
