package com.oblezo.android.pico.sensors;

/**
 * The proximity sensor of the call screen: reports whether the phone is close to the face.
 */
public class ProximitySensor {

	public enum SensorValue {
		CLOSE, FAR
	}

	public interface ProximityChangeListener {
		/**
		 * Gets both the CLOSE or FAR reading and a raw float value.
		 */
		void onProximityChanged(SensorValue proximity, float sensorValue);
	}
}
