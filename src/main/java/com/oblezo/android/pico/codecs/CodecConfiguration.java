/*
 * Holds one codec setting as a key and a text value, storing the key as its enum name and
 * converting it back on read. Two settings are equal when their keys match, whatever their values;
 * CodecEntry relies on this to match settings by key.
 */
package com.oblezo.android.pico.codecs;

public class CodecConfiguration {
	
	String key;
	String value;

	public String getValue() {
		return value;
	}
	public CodecConfigurationKey getKey() {
		return CodecConfigurationKey.valueOf(key);
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setKey(CodecConfigurationKey key) {
		this.key = key.name();
	}
	@Override
	public boolean equals(Object o) {
		return o instanceof CodecConfiguration ? ((CodecConfiguration)o).getKey().name().equals(key) : super.equals(o);	
	}
	
	public enum CodecConfigurationKey{
		
		    maxFEClevel,
		    minBitRate,
		    rtpFeedback, // 0- none, 1- RTCP , 2- TMMBR
		    voiceEnhancement,
		    initialBitRate,
		    fec,
		    maxAverageBitrate,
		    redundancyLevel,
	}
}
