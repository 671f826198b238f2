/*
 * Reaches a location manager class loaded by name through reflection, and turns its location state
 * into VoIP policy results for registered listeners; missing classes or methods surface as
 * LocationServiceNotIncludeException. getInstance has to run first, since it fetches the manager
 * object every other method invokes, and buildGoogleApiClient then stores the Handler and hands
 * over locationUpdatedCallback. startLocationUpdates sets updateRequested; a later location report
 * runs voipPolicyChangedCallback, which sets the dial pad preference and either notifies listeners
 * directly or first sends client status 2 through UpdateClientStatusTask2, whose completion
 * notifies them and clears the flag.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ACLocationManagerWrapper {

	private static final String TAG = "ACLocationManagerWrapper";

	private static ACLocationManagerWrapper instance = null;
	/**
	 * Set only in getInstance; while it is null, getClass() throws NullPointerException, which
	 * each method's generic catch turns into false or null.
	 */
	private static Object acLocationManager = null;
	/**
	 * Stored by buildGoogleApiClient and passed on by startLocationUpdates, so building has to
	 * come first.
	 */
	private static Handler handler;
	/**
	 * Written only by a successful getMccExternal.
	 */
	private static String lastMcc = null;
	//Set while a location update is in progress, to avoid starting another one
	private static boolean updateRequested = false;
	
	/**
	 * Handed to the manager as the last argument of buildGoogleApiClient; each report re-runs the
	 * policy check with update true and always answers true.
	 */
	private static LocationUpdatedCallback locationUpdatedCallback = new LocationUpdatedCallback() {
		public boolean locationUpdated() {
			Log.d(TAG, "locationUpdated reflection callback");
			getInstance().voipPolicyChangedCallback(true);
			return true;
		}
	};
	
	/**
	 * The Integer given to execute is returned from doInBackground, so onPostExecute sees the
	 * status that was requested.
	 */
	private class UpdateClientStatusTask2 extends AsyncTask<Integer, Integer, Integer> {
		private boolean res;
		private int errorCode;
		
		public UpdateClientStatusTask2() {
			super();
			errorCode = -1;
		}
		@Override
		protected void onPostExecute(Integer status) {
			super.onPostExecute(status);
			
			PelephoneLoginGuiListener.PelephoneResultState pelephoneResult;
			if (res == false) {
				pelephoneResult = PelephoneLoginGuiListener.PelephoneResultState.FAILURE;
			} else {
				pelephoneResult = PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;
				// Status 1 stores true and any other value stores false; voipPolicyChangedCallback
				// sends 2, so a successful update stores false.
				Prefs2.setBoolean(PF.PELEPHONE_IN_ENABLED, status == 1);
				CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED));
			}
			Log.d(TAG, "UpdateClientStatusTas2: " + pelephoneResult);	
			// Listeners get a fresh policy check with update false, not the result that started
			// this task.
			ConnectionManager.VoipPolicyResult res = ConnectionManager.checkVoipPolicy(false);
			// Cleared here, at the end of voipPolicyChangedCallback or after a failed start, so a
			// new startLocationUpdates can run once listeners are told.
			updateRequested = false;
			for (VoipPolicyChangedCallback voipPolicyChangedCallback: voipPolicyChangedCallbackList) {
				voipPolicyChangedCallback.policyChanged(res);
			}
		}

		@Override
		protected Integer doInBackground(Integer... inStatus) {
			try {			
				Log.d(TAG, "UpdateClientStatusTask2 with status: " + inStatus[0]);
				res = CmmsApi.updateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME), inStatus[0]);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "UpdateClientStatusTask2", e);
				Log.d(TAG, "cause: " + e.getCause());
				Log.d(TAG, "getMessage: " + e.getMessage());
			} catch (Throwable e) {
				Log.e(TAG, "UpdateClientStatusTask21", e);
			}
			// Returned whether or not the server call worked.
			return inStatus[0];
		}
		
	}
	
	
	//Add an interface to pass voip policy result back to the caller
	public interface VoipPolicyChangedCallback {
		void policyChanged(ConnectionManager.VoipPolicyResult voipPolicyResult);
	}
	
	/**
	 * Iterated on the UI thread by onPostExecute and by voipPolicyChangedCallback; a callback
	 * added twice is told twice, and remove drops one occurrence.
	 */
	public static ArrayList<VoipPolicyChangedCallback> voipPolicyChangedCallbackList = new ArrayList<VoipPolicyChangedCallback>();

	public static void registerVoipPolicyChangedCallback(VoipPolicyChangedCallback voipPolicyChangedCallback) {
		voipPolicyChangedCallbackList.add(voipPolicyChangedCallback);
	}
	public static void unregisterVoipPolicyChangedCallback(VoipPolicyChangedCallback voipPolicyChangedCallback) {
		voipPolicyChangedCallbackList.remove(voipPolicyChangedCallback);
	}

	/**
	 * update is true when a location report arrives and false when startLocationUpdates finds
	 * location off.
	 */
	public void voipPolicyChangedCallback(boolean update) {

		ConnectionManager.VoipPolicyResult res = ConnectionManager.checkVoipPolicy(update);		
		boolean enabled = Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED);
		
		// Example: NOT_ALLOWED with PELEPHONE_IN_ENABLED true clears the dial pad flag, starts a
		// status-2 update and returns, so listeners hear only when that task completes; with the
		// flag false they hear at once.
		switch (res) {
		case ALLOWED:
			Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, true);
			Log.d(TAG, "Voip policy allowed");
			break;
		case NOT_ALLOWED:
			Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
			if(enabled) {
				Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
				new UpdateClientStatusTask2().execute(2);
				return; //The status update task notifies the listeners when it completes.
			} else {
				Log.d(TAG, "Voip policy not allowed");
			}
			break;
		case LOCATION_SERVICE_DISABLED: 
			Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
			if(enabled) {
				Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
				new UpdateClientStatusTask2().execute(2);
				return;//The status update task notifies the listeners when it completes.
			} else {
				Log.d(TAG, "Voip policy disabled");
			}
			break;
		}
		// Cleared before listeners run, so one of them may start a new update from policyChanged.
		updateRequested = false;
		for (VoipPolicyChangedCallback voipPolicyChangedCallback: voipPolicyChangedCallbackList) {
			voipPolicyChangedCallback.policyChanged(res);
		}
	}

	private ACLocationManagerWrapper() { 
	}

	/**
	 * instance is assigned before the lookup, so after a failed load later calls return it without
	 * retrying, and acLocationManager stays null.
	 */
	public static ACLocationManagerWrapper getInstance() throws LocationServiceNotIncludeException {
		if (instance == null) {
			instance = new ACLocationManagerWrapper();
			//instantiate ACLocationManager
			try {
				Class c = Class.forName("com.oblezo.android.pico.policy.ACLocationManager");
				// A null parameter list selects the no-argument method, and the null target in
				// invoke suits a static method.
				Method getInstanceMethod = c.getDeclaredMethod("getInstance", null);
				acLocationManager = getInstanceMethod.invoke(null, null);
				Log.d(TAG, "getInstance: " + acLocationManager);							
			} catch (ClassNotFoundException e) {
				throw new LocationServiceNotIncludeException();
			} catch (NoSuchMethodException e) {
				throw new LocationServiceNotIncludeException();
			} catch (InvocationTargetException e) {
				throw new LocationServiceNotIncludeException();
			} catch (IllegalAccessException e) {
				throw new LocationServiceNotIncludeException();
			}	
			catch (Exception e) {
				Log.d(TAG, "oops: " + e.getMessage());
			}
		}
		return instance;
	}

	/**
	 * Invokes the manager's five-parameter method with the timing values and the callback, and
	 * returns its boolean; unexpected exceptions, such as a null or non-Boolean result, give
	 * false.
	 */
	public synchronized static boolean buildGoogleApiClient(Context context, Handler handler, 
			int valid_location_time, 
			int location_wait_interval_time, 
			int location_wait_retry_number) throws LocationServiceNotIncludeException {
		boolean res = true;
		ACLocationManagerWrapper.handler = handler;
		try {

			// getDeclaredMethod matches exact parameter types, so the target's last parameter must
			// be declared as Object and the others as primitive int.
			Class[] argTypes = new Class[] {Context.class, int.class, int.class, int.class, Object.class};
			Method buildGoogleApiClientMethod = acLocationManager.getClass().getDeclaredMethod("buildGoogleApiClient", argTypes);
			Object arglist[] = new Object[5];
			arglist[0] = context;
			// Boxed here; reflection unboxes them for the int parameters.
			arglist[1] = Integer.valueOf(valid_location_time);
			arglist[2] = Integer.valueOf(location_wait_interval_time);
			arglist[3] = Integer.valueOf(location_wait_retry_number);
			arglist[4] = locationUpdatedCallback;
			Object obj = buildGoogleApiClientMethod.invoke(acLocationManager, arglist);
			res = (Boolean)obj;				
			Log.d(TAG, "buildGoogleApiClient: " + res);							
		} catch (NoSuchMethodException e) {
			throw new LocationServiceNotIncludeException();
		} catch (InvocationTargetException e) {
			throw new LocationServiceNotIncludeException();
		} catch (IllegalAccessException e) {
			throw new LocationServiceNotIncludeException();
		}	
		catch (Exception e) {
			Log.d(TAG, "oops: " + e.getMessage());
			res = false;
		}
		return res;        
	}

	/**
	 * Guarded by updateRequested so only one update runs at a time; the flag is cleared when
	 * listeners are notified, or at once when the updates could not be started.
	 */
	public void startLocationUpdates() {
		boolean res = true;
		if (updateRequested) {
			Log.d(TAG, "update already on progress");
			return;
		}
		updateRequested = true;
		// With location off no report would come, so the policy is checked now with update false,
		// which clears the flag and notifies listeners.
		if (!isLocationEnabled()) {
			Log.d(TAG, "No need for location updates");
			voipPolicyChangedCallback(false);
			return;
		}
		try {
			Class[] argTypes = new Class[] {Handler.class};
			Method startLocationUpdatesMethod = acLocationManager.getClass().getDeclaredMethod("startLocationUpdates", argTypes);
			Object arglist[] = new Object[1];
			arglist[0] = handler;
			// On true the flag stays set until a location report ends in listener notification.
			Object obj = startLocationUpdatesMethod.invoke(acLocationManager, arglist);
			res = (Boolean)obj;				
			Log.d(TAG, "startLocationUpdates: " + res);							
		} catch (Exception e) {       	
			Log.d(TAG, "oops: " + e.getMessage());
			res = false;
		}
		// No update will come to clear the flag
		if (!res)
			updateRequested = false;
	}

	/**
	 * Returns the manager's answer; a null result or another unexpected exception yields false.
	 */
	public boolean isLocationEnabled() throws LocationServiceNotIncludeException {
		boolean res = true;
		try {

			Class[] argTypes = null;
			Method isLocationEnabledMethod = acLocationManager.getClass().getDeclaredMethod("isLocationEnabled", argTypes);
			Object obj = isLocationEnabledMethod.invoke(acLocationManager, (Object[]) null);
			res = (Boolean)obj;				
			Log.d(TAG, "isLocationEnabled: " + res);							
		} catch (NoSuchMethodException e) {
			throw new LocationServiceNotIncludeException();
		} catch (InvocationTargetException e) {
			throw new LocationServiceNotIncludeException();
		} catch (IllegalAccessException e) {
			throw new LocationServiceNotIncludeException();
		}		
		catch (Exception e) {
			Log.d(TAG, "oops: " + e.getMessage());
			res = false;
		}
		return res;        
	}

	/**
	 * Same pattern as isLocationEnabled, returning what the manager's lastLocationIsValid answers,
	 * or false on an unexpected exception.
	 */
	public boolean lastLocationIsValid() throws LocationServiceNotIncludeException {
		boolean res = true;
		try {

			Class[] argTypes = null;
			Method lastLocationIsValidMethod = acLocationManager.getClass().getDeclaredMethod("lastLocationIsValid", argTypes);
			Object obj = lastLocationIsValidMethod.invoke(acLocationManager, (Object[]) null);
			res = (Boolean)obj;				
			Log.d(TAG, "lastLocationIsValid: " + res);							
		} catch (NoSuchMethodException e) {
			throw new LocationServiceNotIncludeException();
		} catch (InvocationTargetException e) {
			throw new LocationServiceNotIncludeException();
		} catch (IllegalAccessException e) {
			throw new LocationServiceNotIncludeException();
		}		
		catch (Exception e) {
			Log.d(TAG, "oops: " + e.getMessage());
			res = false;
		}
		return res;        
	}

	/**
	 * Returns the string from the manager's getMccExternal and also keeps it in lastMcc; on a
	 * generic failure null is returned and lastMcc keeps its old value.
	 */
	public String getMccExternal() {
		String mccExtr = null;
		try {
			Log.d(TAG, "getMccExternal ");
			Class[] argTypes = null;
			Method getMccExtrMethod = acLocationManager.getClass().getDeclaredMethod("getMccExternal", argTypes);
			Object obj = getMccExtrMethod.invoke(acLocationManager, (Object[]) null);
			mccExtr = (String)obj;				
			Log.d(TAG, "getMccExternal: " + mccExtr);	
			lastMcc = mccExtr;
		} catch (NoSuchMethodException e) {
			throw new LocationServiceNotIncludeException();
		} catch (InvocationTargetException e) {
			throw new LocationServiceNotIncludeException();
		} catch (IllegalAccessException e) {
			throw new LocationServiceNotIncludeException();
		}		
		catch (Exception e) {
			Log.d(TAG, "oops: " + e.getMessage());
			mccExtr = null;
		}
		return mccExtr;
	}

	/**
	 * Same as getMccExternal but for getMccInternal, and without updating lastMcc.
	 */
	public String getMccInternal() {
		String mccInt = null;
		try {

			Log.d(TAG, "getMccInternal: ");

			Class[] argTypes = null;
			Method getMccIntMethod = acLocationManager.getClass().getDeclaredMethod("getMccInternal", argTypes);
			Object obj = getMccIntMethod.invoke(acLocationManager, (Object[]) null);
			mccInt = (String)obj;				
			Log.d(TAG, "getMccInternal: " + mccInt);							
		} catch (NoSuchMethodException e) {
			throw new LocationServiceNotIncludeException();
		} catch (InvocationTargetException e) {
			throw new LocationServiceNotIncludeException();
		} catch (IllegalAccessException e) {
			throw new LocationServiceNotIncludeException();
		}		
		catch (Exception e) {
			Log.d(TAG, "oops: " + e.getMessage());
			mccInt = null;
		}
		return mccInt;
	}

	//Interface for reflection callback
	public interface LocationUpdatedCallback {
		/**
		 * The boolean goes back to the manager; the implementation in this class always answers
		 * true.
		 */
		boolean locationUpdated();
	}


}
