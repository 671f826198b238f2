package com.ixlator.android.media.auxiliary;

/**
 * Enumerations taken by the ACMVE API. The engine receives each constant as its getValue().
 */
public class EnumsAC {

	/**
	 * The explicit values keep the numbers the engine receives fixed even if constants are
	 * reordered; only LogLevel also equals ordinal().
	 */
	public enum HoldMode {
		HOLD_SND_AND_RCV(0), HOLD_INACTIVE(1);

		private final int value;

		HoldMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum CodecControl {
		CODEC_CONTROL_MANUAL(0), CODEC_CONTROL_AUTO(1);

		private final int value;

		CodecControl(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum DtmfMode {
		INBAND(0), OUTOFBAND(1);

		private final int value;

		DtmfMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum FileType {
		/**
		 * These values are short, unlike the int enums; the casts are needed because the literals
		 * are int.
		 */
		WAV((short)0), PCM_32k_16bit((short)1);

		private final short value;

		FileType(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}
	}

	public enum MixOption {
		MIX_WITH_VOICE((short)0), MUTE_VOICE((short)1);

		private final short value;

		MixOption(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}
	}

	/**
	 * Values follow the order of the constants, so getValue() equals ordinal().
	 */
	public enum LogLevel {
		AC_LOG_LEVEL_VERBOSE(0), AC_LOG_LEVEL_DEBUG(1), AC_LOG_LEVEL_INFO(2), AC_LOG_LEVEL_WARN(3),
		AC_LOG_LEVEL_ERROR(4), AC_LOG_LEVEL_ASSERT(5);

		private final int value;

		LogLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum LogMethod {
		AC_LOG_METHOD_CONSOLE(0), AC_LOG_METHOD_CONSOLE_AND_FILE(1);

		private final int value;

		LogMethod(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum RecordLocation {
		RECORD_CALL(0);

		private final int value;

		RecordLocation(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum VoiceEnhancementRTCPFeedbackMode {
		VOICE_ENHANCEMENT_RTCP_EXTENSION(0), VOICE_ENHANCEMENT_RTCP_TMMBR(1);

		private final int value;

		VoiceEnhancementRTCPFeedbackMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum audioManagementMode {
		/**
		 * The only constant is 1, not 0, so its value and ordinal() differ.
		 */
		VE_AUDIO_MASTER(1);

		private final int value;

		audioManagementMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Same values that AudioIF reports to the engine: 0 interrupted, 1 not interrupted.
	 */
	public enum audioInterruptionState {
		/**
		 * 0 means interrupted, so reading the value as a true/false flag gives the opposite
		 * meaning.
		 */
		AUDIO_INTERRUPTED(0), AUDIO_NOT_INTERRUPTED(1);

		private final int value;

		audioInterruptionState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Same values that AudioIF reports on a route change: 0 receiver, 1 speaker, 2 Bluetooth.
	 */
	public enum audioRouteState {
		AUDIO_ROUTE_RECEIVER(0), AUDIO_ROUTE_SPEAKER(1), AUDIO_ROUTE_BT(2);

		private final int value;

		audioRouteState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
