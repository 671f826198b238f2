/*
 * Runs four CMMS client calls for a user name (fetch popup, sign popup, set client status, read
 * client status), each on its own AsyncTask, and hands each result with a server error code to one
 * registered GUI listener on the UI thread. The run methods store the user name, and the status
 * for updates, in shared fields of the singleton. Each task reads those fields in doInBackground,
 * not when it is created. Both status tasks also write the PELEPHONE_IN_ENABLED preference and
 * announce it through CallBackHandler before the listener hears of the result.
 */
package com.oblezo.android.pico.pelephone;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener.PelephoneResultState;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class PelephoneLoginHandler {

	private static final String TAG = "PelephoneLoginHandler";
	
	/**
	 * Created lazily by getInstance; the fields below are shared by every task it starts.
	 */
	private static PelephoneLoginHandler instance = null;

	private String userName;
	private int inStatus;
	
	/**
	 * Called from onPostExecute; while it is null, results are dropped, though the status tasks
	 * still update the preference.
	 */
	private PelephoneLoginGuiListener loginGuiListener;

	/**
	 * Synchronized so two threads asking at once still get one instance.
	 */
	public static synchronized PelephoneLoginHandler getInstance() {
		if (instance == null) {
			instance = new PelephoneLoginHandler();
		}
		return instance;
	}
	
	private PelephoneLoginHandler() {
		// Seeds the user name from preferences; each run method replaces it.
		userName = Prefs2.getString(PF.PELEPHONE_USERNAME);
	}
	
	public void setLoginGuiListener(PelephoneLoginGuiListener phoneListener) {
		this.loginGuiListener = phoneListener;
	}

	public void runGetPopup(String userName) {
		this.userName = userName;
		// AsyncTask.execute has to be called from the UI thread, and the result comes back through
		// onPostExecute there.
		new GetPopupTask().execute();
	}
	
	public void runSignPopup(String userName) {
		this.userName = userName;
		new SignPopupTask().execute();
	}
	
	public void runUpdateClientStatus(String userName, int inStatus) {
		this.userName = userName;
		this.inStatus = inStatus;
		new UpdateClientStatusTask().execute();
	}

	public void runGetClientStatus(String userName) {
		this.userName = userName;
		new GetClientStatusTask().execute();
	}

	private class GetPopupTask extends AsyncTask<Void, Void, Void> {
		private int errorCode;
		private CmmsApiGetPopupResponse cagp;
		
		public GetPopupTask() {
			super();
			// -1 means no server error code; it stays when the call succeeds or when it fails with
			// anything other than JsonManagerException.
			errorCode = -1;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			PelephoneResultState pelephoneResult;
			if (cagp == null) {
				pelephoneResult = PelephoneResultState.FAILURE;
			} else {
				pelephoneResult = PelephoneResultState.SUCCESS;
			}
			if (loginGuiListener != null) {
				// Receives the raw response, which is null on any failure, rather than a result
				// state.
				loginGuiListener.onGetPopupResult(cagp, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				cagp = CmmsApi.getPopup(userName);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetPopupTask", e);
			} catch (Throwable e) {
			}
			return null;
		}
		
	}

	private class SignPopupTask extends AsyncTask<Void, Void, Void> {
		private boolean res;
		private int errorCode;
		
		public SignPopupTask() {
			super();
			errorCode = -1;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			PelephoneResultState pelephoneResult;
			// res keeps its default false when the call throws, so any exception reports FAILURE.
			if (res == false) {
				pelephoneResult = PelephoneResultState.FAILURE;
			} else {
				pelephoneResult = PelephoneResultState.SUCCESS;
			}
			Log.d(TAG, "SignPopupTask: " + pelephoneResult);
			if (loginGuiListener != null) {
				loginGuiListener.onSignPopupResult(pelephoneResult, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				res = CmmsApi.signPopup(userName);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "SignPopupTask", e);
			} catch (Throwable e) {
			}
			return null;
		}
		
	}

	private class UpdateClientStatusTask extends AsyncTask<Void, Void, Void> {
		private int errorCode;
		private boolean res;
		
		public UpdateClientStatusTask() {
			super();
			errorCode = -1;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			PelephoneResultState pelephoneResult;
			if (res == false) {
				pelephoneResult = PelephoneResultState.FAILURE;
			} else {
				pelephoneResult = PelephoneResultState.SUCCESS;
				// inStatus 1 stores true and any other value stores false, e.g. 2 stores false; on
				// failure the stored flag is left as it was.
				Prefs2.setBoolean(PF.PELEPHONE_IN_ENABLED, inStatus == 1);
				CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED));
			}
			Log.d(TAG, "UpdateClientStatusTask: " + pelephoneResult);
			if (loginGuiListener != null) {
				Log.d(TAG, "UpdateClientStatusTask: listener set");
				loginGuiListener.onUpdateClientStatusResult(pelephoneResult, errorCode);
			} else {
				Log.d(TAG, "UpdateClientStatusTask: no listener set ");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.d(TAG, "UpdateClientStatusTask with status: " + inStatus);
				res = CmmsApi.updateClientStatus(userName, inStatus);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "UpdateClientStatusTask", e);
			} catch (Throwable e) {
			}
			return null;
		}
		
	}

	private class GetClientStatusTask extends AsyncTask<Void, Void, Void> {
		private int errorCode;
		private int status;
		
		public GetClientStatusTask() {
			super();
			// -1 marks failure and survives when getClientStatus throws.
			status = -1;
			errorCode = -1;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			PelephoneResultState pelephoneResult;
			if (status == -1) {
				pelephoneResult = PelephoneResultState.FAILURE;
			} else {
				pelephoneResult = PelephoneResultState.SUCCESS;
			}
			Log.d(TAG, "GetClientStatusTask: " + pelephoneResult);
			// Written even on failure: status 1 stores true, while 0 or the -1 failure mark both
			// store false.
			Prefs2.setBoolean(PF.PELEPHONE_IN_ENABLED, status == 1);
			CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED));
			if (loginGuiListener != null) {
				loginGuiListener.onGetClientStatusResult(status, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				status = CmmsApi.getClientStatus(userName);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetClientStatusTask", e);
			} catch (Throwable e) {
			}
			return null;
		}
		
	}

}
