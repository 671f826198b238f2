/*
 * Polls the CMS with keep-alive requests on a java.util.Timer and hands the result of each
 * attempted request to a KeepAliveResult callback. The two-argument constructor writes the period
 * and callback onto one static shared object, which callers reach through getInstance for
 * startTimer and stopTimer. A tick sends only when the local connection policy is off or satisfied
 * and the connectivity check passes. A null reply is retried once after a configurable pause.
 */
package com.oblezo.android.pico.cms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class CmsKeepAlive {
	
	private final static String TAG = "CmsKeepAlive";
	private Timer keepAliveTimer;
	private int keepAlivePeriod;
	private KeepAliveResult keepAliveResult;
	private static CmsKeepAlive instance = null;
	private int cmsKeepAliveResubmitInterval = 5;

	public CmsKeepAlive() {
	}

	/**
	 * The first object built becomes the shared instance; later constructions only overwrite its
	 * period and callback, and their own fields stay at defaults.
	 */
	public CmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult) {
		if (instance == null) {
			instance = this;
		}
		instance.keepAlivePeriod = keepAlivePeriod;
		instance.keepAliveResult = keepAliveResult;
	}

	public static synchronized CmsKeepAlive getInstance() 
	{
		return instance;
	}

	public boolean iskeepAliveActive() {
		return keepAliveTimer != null;
	}

	/**
	 * Nulling the field lets startTimer build a fresh Timer, since a cancelled Timer cannot
	 * schedule again.
	 */
	public void stopTimer() {
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			keepAliveTimer = null;
		}
	}

	public void startTimer() {
		// A period of 30 gives 30000 ms, used as both the first delay and the repeat interval, so
		// nothing is sent at once.
		final long connectionTimerPeriodSec = (keepAlivePeriod) * 1000; // period is given in seconds
		if (keepAliveTimer == null) {
			keepAliveTimer = new Timer();
			keepAliveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (ConnectionManager.isLocalConnectionPolicyEnabled() == false || ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
					    	ConnectivityManager cm = (ConnectivityManager)AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					    	if(ConnectivityService.checkConnectionPolicy(cm))
					    	{
								BKeepAliveResultWrapper keepAliveResultWrapper = CmsWrapper.keepAlive();
								
								//we have to try one more time if null
								if (keepAliveResultWrapper == null)
								{
									try
									{
										// -1 means the attribute is unset and the previous value
										// (initially 5) is kept; a value of 10 sleeps 10000 ms,
										// which also delays later ticks on this single timer
										// thread.
										cmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL) == -1 ? cmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL);
										Thread.sleep(cmsKeepAliveResubmitInterval*1000);
									} catch (Exception e)
									{
										e.printStackTrace();
									}
									
									keepAliveResultWrapper = CmsWrapper.keepAlive();
								}
								
								keepAliveResult.onKeepAliveResult(keepAliveResultWrapper);
					    	}
						}
					} catch (Exception e) {
						// Catching here keeps an exception from ending the Timer's thread, which
						// would stop all later keep-alives.
						e.printStackTrace();
					}
				}

			}, connectionTimerPeriodSec, connectionTimerPeriodSec);
		}
	}

	public interface KeepAliveResult {
		public void onKeepAliveResult(BKeepAliveResultWrapper result);
	}
}
