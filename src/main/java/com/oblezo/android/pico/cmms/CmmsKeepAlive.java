package com.oblezo.android.pico.cmms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Responsible for keep alive messages CMMS
 * 
 */
public class CmmsKeepAlive {
	private static final String TAG = "CmmsKeepAlive";
	private Timer keepAliveTimer;
	private int keepAlivePeriod;
	private KeepAliveResult keepAliveResult;
	private static CmmsKeepAlive instance = null;
	private int cmmsKeepAliveResubmitInterval = 5;

	/**
	 * CmmsKeepAlive default constructor
	 */
	public CmmsKeepAlive() {
	}
	
	/**
	 * Creates the shared instance on first use and sets its period (minutes) and result callback.
	 * @param keepAlivePeriod
	 * @param keepAliveResult
	 */
	public CmmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult) {
		// Only the first object built becomes the shared instance. Later constructions overwrite
		// its period and callback but leave their own fields unset.
		if (instance == null) {
			instance = this;
		}
		instance.keepAlivePeriod = keepAlivePeriod;
		instance.keepAliveResult = keepAliveResult;
	}

	/**
	 * Get static Cmms keep alive instance
	 * @return the shared instance, or null if none was created yet
	 */
	public static synchronized CmmsKeepAlive getInstance() 
	{
		return instance;
	}

	/**
	 * Check if KeepAlive is currently active.
	 * 
	 * @return true if keepAlive is active and false if keep alive is stopped.
	 */
	public boolean iskeepAliveActive() {
		return keepAliveTimer != null;
	}

	/**
	 * Stop Cmms KeepAlive
	 */
	public void stopTimer() {
		// Cancelling discards the timer, so a later startTimer creates a new one and reads the
		// current period.
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			keepAliveTimer = null;
		}
	}

	/**
	 * Start Cmms KeepAlive
	 */
	public void startTimer() {
		// Period is in minutes, converted to milliseconds: 5 minutes gives 5 * 60 * 1000 = 300000
		// ms. The product is computed in int before widening to long.
		final long connectionTimerPeriodSec = (keepAlivePeriod) * 60 * 1000;
		// Calling start again while a timer exists does nothing, so the period in force stays the
		// one read when the timer was created.
		if (keepAliveTimer == null) {
			keepAliveTimer = new Timer();
			// The first run waits one full period, then repeats every period on the timer's own
			// thread.
			keepAliveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						//Proceed if the local connection policy is disabled or its criteria are met.
						if (ConnectionManager.isLocalConnectionPolicyEnabled() == false || ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
					    	ConnectivityManager cm = (ConnectivityManager)AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					    	if(ConnectivityService.checkConnectionPolicy(cm))
					    	{
							KeepAliveResponse keepAliveResponse = CmmsApi.checkKeepAlive();
							
							//we have to try one more time if null
							if (keepAliveResponse == null)
							{
								try
								{
									// A CMS value of -1 keeps the previous interval, which starts
									// at 5 seconds.
									cmmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL) == -1 ? cmmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL);
									// The pause is in seconds: an interval of 5 sleeps 5000 ms
									// before the retry.
									Thread.sleep(cmmsKeepAliveResubmitInterval*1000);
								} catch (Exception e)
								{
									e.printStackTrace();
									Log.e(TAG, "startTimer run error: " + e);
								}
								
								// This second attempt may still return null, and the null is
								// passed to the callback.
								keepAliveResponse = CmmsApi.checkKeepAlive();
							}
							
							keepAliveResult.onKeepAliveResult(keepAliveResponse);
					    	}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, connectionTimerPeriodSec, connectionTimerPeriodSec);
		}
	}

	/**
	 * Keep alive KeepAliveResult Interface
	 */
	public interface KeepAliveResult {
		public void onKeepAliveResult(KeepAliveResponse result);
	}
}
