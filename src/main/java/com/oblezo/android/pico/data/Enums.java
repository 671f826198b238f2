package com.oblezo.android.pico.data;

/**
 * The Class Enums. 
 */
public class Enums {

	/**
	 * The Enum UserControlledWithDefaults.
	 */
	public static enum UserControlledWithDefaults {

		/** The disabled. */
		DISABLED(0),
		/** The enabled. */
		ENABLED(1),
		/** The user controlled default disabled. */
		USER_CONTROLLED_DEFAULT_DISABLED(2),
		/** The user controlled default enabled. */
		USER_CONTROLLED_DEFAULT_ENABLED(3);

		/** The value. */
		private final int value;

		/**
		 * Instantiates a new user controlled with defaults.
		 *
		 * @param value the value
		 */
		private UserControlledWithDefaults(int value) {
			this.value = value;
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Find value.
		 *
		 * @param i the i
		 * @return the user controlled with defaults
		 */
		public static UserControlledWithDefaults findValue(int i) {
			UserControlledWithDefaults[] userControls = UserControlledWithDefaults
					.values();
			for (UserControlledWithDefaults userControl : userControls) {
				if (userControl.getValue() == i) {
					return userControl;
				}
			}

			return DISABLED;

		}
	}
	
	public enum BooleanExtended {
		TRUE,
		FALSE,
		NOT_INITIALIZE
	}


	public static enum UserControlled {

		/** The disabled. */
		DISABLED(0),
		/** The enabled. */
		ENABLED(1),
		/** The user controlled. */
		USER_CONTROLLED(2);

		/** The value. */
		private final int value;

		/**
		 * Instantiates a new user controlled.
		 *
		 * @param value the value
		 */
		private UserControlled(int value) {

			this.value = value;

		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public int getValue() {

			return value;

		}

		/**
		 * Find value.
		 *
		 * @param i the i
		 * @return the user controlled
		 */
		public static UserControlled findValue(int i) {

			UserControlled[] userControls = UserControlled.values();
			for (UserControlled userControl : userControls) {

				if (userControl.getValue() == i) {

					return userControl;

				}
			}
			return DISABLED;

		}

	}

}
