/*
 * Parses an Opus fmtp parameter string of ';'-separated key=value pairs into public int fields,
 * where -1 means the parameter was absent or its value did not parse as an int.
 */
package com.oblezo.sdp.util;

public class OpusFmtpParam {
	public int maxaveragebitrate = -1;
	public int maxplaybackrate = -1;
	public int stereo = -1;
	public int cbr = -1;
	public int useinbandfec = -1;
	public int usedtx = -1;
	// extra params
	public int sprop_maxcapturerate = -1;
	public int sprop_stereo = -1;
	
	/**
	 * For "maxplaybackrate=48000; stereo=1" each part is trimmed and split on '=', giving
	 * maxplaybackrate 48000 and stereo 1. Parts without exactly one '=' and unknown keys are
	 * skipped, and a null string leaves every field at -1.
	 */
	public OpusFmtpParam(String fmtp) {	
		if ( fmtp != null ) {
			String[] params = fmtp.split(";");
			for ( int i = 0; i < params.length; i++ ) {
				String[] kv = params[i].trim().split("=");
				if ( kv.length == 2 ) {
					String key = kv[0], value = kv[1];	
					if ( "maxplaybackrate".equals(key)) {
						maxplaybackrate = atoi(value);
					} else if ("maxaveragebitrate".equals(key)) {
						maxaveragebitrate = atoi(value);
					} else if ("stereo".equals(key)) {
						stereo = atoi(value);
					} else if ("cbr".equals(key)) {
						cbr = atoi(value);
					} else if ("useinbandfec".equals(key)) {
						useinbandfec = atoi(value);
					} else if ("usedtx".equals(key)) {
						usedtx = atoi(value);
					} else if ("sprop-maxcapturerate".equals(key)) {
						sprop_maxcapturerate = atoi(value);
					} else if ("sprop-stereo".equals(key)) {
						sprop_stereo = atoi(value);
					}
				}
			}
		}		
	}
	public int atoi(String value) {
		// Any parse failure, such as an empty or non-numeric value, returns -1, the same as an
		// absent parameter.
		int i = -1;
		try { 
			i = Integer.parseInt(value);
		} catch (Throwable t ) {
			
		}
		return i;
	}

	@Override
	public String toString() {
		return "OpusParam [maxplaybackrate=" + maxplaybackrate + ", maxaveragebitrate=" + maxaveragebitrate +
			", stereo=" + stereo + ", cbr=" + cbr +
			", useinbandfec=" + useinbandfec + ", usedtx=" + usedtx +
			", sprop_maxcapturerate=" + sprop_maxcapturerate + ", sprop_stereo=" + sprop_stereo + "]";
	} 
	
}
