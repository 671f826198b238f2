package com.oblezo.android.pico.data;

/**
 * The Class IPHolder. 
 */
public class IPHolder {

	/** The ip. */
	public final String ip;
	
	/** The port. */
	public final int port;

	/**
	 * Instantiates a new iP holder.
	 * 
	 * @param ip
	 *            the ip
	 * @param port
	 *            the port
	 */
	public IPHolder(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	@Override
	public String toString() {
		return getHttpPrefix() + ip + ":" + port;
	}
	
	/**
	 * Gets the http prefix.
	 * 
	 * @return the http prefix
	 */
	public String getHttpPrefix() {
		if (ip.startsWith("http")) {
			return "";
		}
		return port == 443 ? "https://" : "http://";
	}
}
