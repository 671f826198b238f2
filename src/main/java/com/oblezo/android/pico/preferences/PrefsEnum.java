/*
 * Holds preference enums; CallInterceptionState pairs each state with a fixed int code.
 */
package com.oblezo.android.pico.preferences;

public class PrefsEnum {

	public static enum CallInterceptionState {
		ENABLED_BY_USER(0),
		DISABLED_BY_USER(1),
		DISABLED_BY_SERVER(2);
		private final int value;
		CallInterceptionState(int value){
			this.value = value;
		}
		public int getValue(){
			return this.value;
		}
		/**
		 * Scans the constants for the code; an unknown code, such as 7, maps to
		 * DISABLED_BY_SERVER.
		 */
		public static CallInterceptionState findValue(int value){
			for (CallInterceptionState s : values() ) {
				if (s.value == value) return s;
			}
			return DISABLED_BY_SERVER;
		}
	};

}
