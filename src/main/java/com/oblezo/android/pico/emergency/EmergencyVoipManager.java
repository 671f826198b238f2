/*
 * Decides whether an emergency number goes out as a location-bearing VoIP call or falls back to
 * GSM, and builds the PIDF-LO XML that carries the caller's position. As a BaseLocationUpdater
 * subclass it feeds its enablement, update interval and priority from CMS attributes.
 * makeEmergencySipCall records the number when a location fix exists, and onStartCall then raises
 * the location mode. onEndCall moves the number into gsmNumber and reports failure, and
 * makeGSMCall redials it over GSM. makeGSMCall also sets forceGSM, so the next VoIP attempt is
 * skipped once.
 */
package com.oblezo.android.pico.emergency;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.location.BaseLocationUpdater;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class EmergencyVoipManager extends BaseLocationUpdater {
	private static final String TAG = "EmergencyVoipManager";
	
	private static EmergencyVoipManager instance;
	
	/**
	 * Number of the last ended emergency VoIP call, kept for a GSM redial and cleared after
	 * dialing.
	 */
	private String gsmNumber;
	/**
	 * Non-null only while an emergency VoIP call is in progress; isEmergencyCall depends on it.
	 */
	private String emergencyNumber;
	/**
	 * One-shot flag, consumed by the next makeEmergencySipCall.
	 */
	private boolean forceGSM;
	
	private EmergencyVoipManager() {
		
	}
	
	public static EmergencyVoipManager getInstance() {
		if (instance == null) {
			instance = new EmergencyVoipManager();
		}
		return instance;
	}
	
	/**
	 * Location updates are requested only when the CMS attribute enables emergency VoIP.
	 */
	public void start() {
		if (isEnabled()) {
			createLocationRequest();
		}
	}

	@Override
	public boolean isEnabled() {
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_ENABLED);
	}

	@Override
	public long getInterval() {
		// The attribute is in seconds, e.g. 30 becomes 30000 ms.
		long l = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_INTERVAL);
		Log.d(TAG, "interval: " + l + " seconds");
		return l * 1000;
	}

	@Override
	public int getPriority() {
		int priority;
		// Codes 1 to 3 select a specific priority; any other value, including 0, falls back to
		// balanced accuracy.
		switch (CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_PRIORITY)) {
		case 1:
			priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
			break;
		case 2:
			priority = LocationRequest.PRIORITY_LOW_POWER;
			break;
		case 3:
			priority = LocationRequest.PRIORITY_NO_POWER;
			break;
		default:
			priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
			break;
		}
		
		return priority;		
	}
	
	public void onStartCall() {
		if (isEmergencyCall()) {
			setHighMode();
		}
	}
	
	public boolean onEndCall(int cause) {
		if (isEmergencyCall()) {
			// Kept so that makeGSMCall can redial the same number over GSM.
			gsmNumber = emergencyNumber;
			emergencyNumber = null;
			setNormalMode();
			// causes 4, 5 and 6 are not treated as a failed call
			if (cause != 4 && cause != 5 && cause != 6) {
				Log.d(TAG, "Emeregency voip call failed");
				// True tells the caller that the emergency VoIP call failed.
				return true;
			}
		}
		
		return false;
	}
	
	public String getPIDFLO() {
		Location location = getLocation();
		// An empty string is returned when no fix is available.
		String response = "";
		if (location == null) {
			Log.d(TAG, "no location!");
		} else {
	    	StringBuilder requestBody = new StringBuilder();
	    	requestBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    	requestBody.append("<presence").append(" xmlns=\"urn:ietf:params:xml:ns:pidf\"").append(" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\"")
	    		.append(" xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\"").append(" xmlns:cl=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\"")
	    		.append(" xmlns:gml=\"http://www.opengis.net/gml\"").append(" entity=\"pres:point2d@example.com\">");
	    	requestBody.append(" <tuple id=\"point2d\">");
	    	requestBody.append(" <status>");
	    	requestBody.append(" <gp:geopriv>");
	    	requestBody.append(" <gp:location-info>");
	    	requestBody.append(" <gml:Point srsName=\"urn:ogc:def:crs:EPSG::4326\">");
	    	// Latitude comes before longitude, the axis order of EPSG:4326.
	    	requestBody.append(" <gml:pos>").append(location.getLatitude()).append(" ").append(location.getLongitude()).append("</gml:pos>");
	    	requestBody.append(" </gml:Point>");
	    	requestBody.append(" </gp:location-info>");
	    	requestBody.append(" <gp:usage-rules/>");
	    	// The provider of the fix is reported as the positioning method.
	    	requestBody.append(" <gp:method>").append(this.getProvider()).append("</gp:method>");
	    	requestBody.append(" </gp:geopriv>");
	    	requestBody.append(" </status>");
	    	requestBody.append(" </tuple>");
	    	requestBody.append(" </presence>");
	    	response = requestBody.toString();
		}

		return response;

	}
	
	public boolean makeEmergencySipCall(String number) {
		if (!isEnabled()) {
			Log.d(TAG, "not enable");
		} else if (forceGSM) {
			Log.d(TAG, "force GSM");
			forceGSM = false;
		} else {
			// A disabled location service is only logged; the decision rests on whether
			// getLocation returns a fix.
			if (!isLocationEnabled()) {
				Log.d(TAG, "location service not enable");
			}
			if (getLocation() == null) {
				Log.d(TAG, "location is null");
			} else {
				// Storing the number marks the call as an emergency for onStartCall and onEndCall.
				emergencyNumber = number;
				Log.d(TAG, "makeEmergencySipCall " + number);
				return true;
			}
		}
		return false;
	}
	
	public boolean isEmergencyCall() {
		Log.d(TAG, "isEmergencyCall " + (emergencyNumber != null));
		return emergencyNumber != null;
	}
	
	public void makeGSMCall() {
		Log.d(TAG, "GSM call: " + gsmNumber);
		// Set before dialing so the next makeEmergencySipCall does not route the call over VoIP
		// again.
		forceGSM = true;
		PicoUtils.dialGsmNumber(AndroidAdapter.getContext(), gsmNumber);
		gsmNumber = null;
	}
}
