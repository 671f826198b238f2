package com.oblezo.android.pico.gcm.MissedCall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 *         This class handles missed calls from a GCM push bundle or a timer:
 *         gets the missed call list from CMS by user and push token and
 *         broadcasts it, or adds a pushed missed call to the Calls Table.
 * 
 */
public class MissedCalls {

	private final static String TAG = "MissedCalls";
	private static boolean threadRunning = false;
	private static Thread timerThread = null;
	private static int minDurationSyncGapSec = 10 * 60;

	/**
	 * Call for configure user name and minimal sync gap, then start sync
	 * 
	 * @param context
	 * @param callerIdName
	 * @param minDuration
	 *            minimal gap between syncs in seconds
	 */
	public static void initMissedCallParams(Context context,
			String callerIdName, int minDuration) {

		// save user name
		Prefs2.setString(Prefs2.PF.MISSED_CALL_USERNAME, callerIdName);
		Prefs2.setInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP, minDuration);

		startSyncMissedCalls(context);

	}

	/**
	 * Call for sync missed call by gapped duration with force=false, with
	 * force=true for immediate sync. A bundle holding a call id is added
	 * directly as a missed call.
	 * 
	 * @param context
	 * @param forceSync
	 * @param bundle
	 */
	public static synchronized void startSyncMissedCalls(Context context,
			boolean forceSync, Bundle bundle) {

		Log.d(TAG, "Check missed call sync");
		Log.d(TAG, "Thread running: " + threadRunning + ", Force sync: "
				+ forceSync);

		// A pushed call id short-circuits the timer logic: the call is stored locally and no CMS
		// sync or timer is started, so threadRunning and the last-sync time stay untouched.
		if (bundle != null && bundle.getString("callId") != null) {
			handleBundle(bundle);
			Log.d(TAG, "end check missed call sync");
			return;
		}

		// ignore if already running
		if (threadRunning) {
			Log.d(TAG, "Missed call sync timer already active");
			return;
		}

		int tmpGapTime = Prefs2
				.getInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP);

		// Prefs2 yields -1 when no gap was saved; the previous static value (initially 600
		// seconds) is then kept.
		if (tmpGapTime == -1) {
			tmpGapTime = minDurationSyncGapSec;
		}

		minDurationSyncGapSec = tmpGapTime;

		long lastSyncTime = Prefs2
				.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC);
		// Seconds become milliseconds here; with a 600 second gap and a last sync at 1,000,000 ms
		// the next sync is due at 1,600,000 ms. The product is int arithmetic, so a gap above
		// about 2,147,483 seconds overflows before widening.
		long nextTimeSync = lastSyncTime + (minDurationSyncGapSec * 1000);
		long currentTime = new Date().getTime();

		// if diff is small, set timer with more than now
		if ((nextTimeSync > currentTime) && (forceSync == false)) {
			final long durationTime = nextTimeSync - currentTime;
			Log.d(TAG, "missed call sync on timeout,  activate timer for: "
					+ durationTime);
			startSyncTimer(context, durationTime);
		} else {
			Log.d(TAG, "Force Sync: " + forceSync);
			// run directly
			syncMissedCalls(context);
		}
		Log.d(TAG, "end check missed call sync");
	}

	public static void startSyncMissedCalls(Context context) {
		startSyncMissedCalls(context, false, null);
	}

	/**
	 * Starts a single timer thread that syncs after the given delay
	 * 
	 * @param context
	 * @param durationTime
	 */
	private static void startSyncTimer(final Context context,
			final long durationTime) {
		// Only one timer exists at a time; a second call while one is sleeping keeps the first
		// delay instead of rescheduling.
		if (timerThread == null) {
			timerThread = new Thread(new Runnable() {
				public void run() {
					try {
						// An interrupt ends the sleep early and still falls through to a sync, so
						// interrupting this thread triggers a sync rather than cancelling it.
						Thread.sleep(durationTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					syncMissedCalls(context);
				}
			});
			timerThread.start();
		}

	}

	/**
	 * Call for get missed calls from CMS for specific user
	 * 
	 * @param context
	 */
	private static void syncMissedCalls(final Context context) {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				Log.d(TAG, "run missed call sync");
				// The flag is raised inside the worker, not before start(), so two calls arriving
				// before the thread runs can both start a sync.
				threadRunning = true;

				CallDetails[] callArr = getCallInfo(context);

				ArrayList<MissedCall> mcArray = new ArrayList<MissedCall>();
				if (callArr != null) {

					for (CallDetails callDetails : callArr) {
						Log.d(TAG, "add missed call ");

						MissedCall mc = new MissedCall(callDetails.getCaller(),	callDetails.getCaller(), callDetails.getGmtTime(),callDetails.getCallId(), callDetails.getReplaces());
						mcArray.add(mc);
					}
				}

				// Nothing is broadcast when CMS returns no calls or fails, yet the last-sync time
				// below is still updated, so a failed fetch waits a full gap before retrying.
				if (mcArray.size() > 0) {
					try {
						Intent i = new Intent();
						i.setAction("com.ixlator.android.cmpns.action.MISSED_CALL");
						i.setPackage(context.getPackageName());
						i.putExtra("data",
								mcArray);
						context.sendBroadcast(i);
					} catch (Exception e) {
						Log.e("CmpnsService", "Oops", e);
					}
				}

				// Recording the time after the fetch makes the gap measured from sync end, not
				// start.
				Prefs2.setLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC, (new Date().getTime()));

				threadRunning = false;

				// remove current timer thread
				stopTimerThread();

			}
		});
		thread.start();
	}

	private static void syncMissedCallsFromBundle(final Context context,
			Bundle boundle) {
	}

	private static void stopTimerThread() {
		if (timerThread != null) {
			timerThread.interrupt();
			timerThread = null;
		}
	}

	/**
	 * Requests the call info for the saved user name and push token.
	 * 
	 * @param context
	 */
	private static CallDetails[] getCallInfo(Context context) {

		CallDetails[] out = null;

		try {

			// get user name
			String userName = Prefs2
					.getString(Prefs2.PF.MISSED_CALL_USERNAME);
			if (userName == null) {
				Log.d(TAG, "userName is null");
				return out;
			}

			// get push token
			String pushToken = GCMWrapper.getInstance().getPushToken();

			if (pushToken == null) {
				Log.d(TAG, "no push token");
				return out;
			}

			if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
				BaseCmmsLoginActivity.initCMMS();
			} else {
				// Without CMMS the CMS wrapper is initialised once; CMMS is initialised on every
				// fetch.
				if (!CmsWrapper.isInitialized()) {
					LoginManager.initCmsWrapper();
				}
			}

			try {
				CallInfoResultWrapper wrapper = null;

				if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
					wrapper = CmmsApi.getCallInfo(pushToken, userName);
				} else {
					wrapper = CmsWrapper.getCallInfo(context, pushToken, userName);
				}

				try {
					// A null wrapper or call list throws here and is caught below, leaving out as
					// null so the caller treats it as no calls.
					CallDetails[] CallDetailsArray = new CallDetails[wrapper
							.getCallInfo().size()];

					// add missed call
					for (int index = 0; index < CallDetailsArray.length; index++) {

						CallInfoDetails data = wrapper
								.getCallInfo().get(index);
						CallDetailsArray[index] = new CallDetails();
						CallDetailsArray[index].setCaller(data.getCaller());
						CallDetailsArray[index].setCallId(data.getCallId());
						CallDetailsArray[index].setGmtTime(data.getGmtTime());
						CallDetailsArray[index].setReplaces(data.getReplaces());
					}
					// update result
					out = CallDetailsArray;

				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Throwable e) {
				Log.e(TAG, "Cannot perform getConfiguration Cmpns API", e);
			}

		} catch (Exception e) {
			Log.e(TAG, "Unable to properly logoff the service", e);
		}
		return out;
	}

	/**
	 * Convert GMT time to local device time
	 * 
	 * @param gmtTime
	 * @return local device time
	 */
	private static long convertGmtToLocalTime(long gmtTime) {
		Calendar calendar = Calendar.getInstance();
		// Both the zone and daylight offsets are added; in a zone at +2 hours with DST active a
		// GMT value gains 7,200,000 ms.
		int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar
				.get(Calendar.DST_OFFSET));
		long millisecondsUTC = gmtTime + offset;
		return millisecondsUTC;
	}

	/**
	 * Formatted time
	 * 
	 * @param userDate
	 * @return time as "kk:mm"
	 */
	public static String getFormatedTime(long userDate) {
		String format = "kk:mm";

		CharSequence s = DateFormat.format(format, userDate);
		return (String) s;
	}

	/**
	 * handle boundle from GCM push notification
	 * 
	 * @param bundle
	 */
	private static void handleBundle(Bundle bundle) {
		Log.d(TAG, "boundle not null");

		String callID = bundle.getString("callId");
		String date = bundle.getString("callTime_millis");
		// A missing or non-numeric callTime_millis throws NumberFormatException, which is not
		// caught here and reaches the caller.
		long dateAsLong = new Date(Long.parseLong(date)).getTime();
		String number = bundle.getString("f");
		String replacesID = bundle.getString("com.ixlator.cmpns.replaces.callid");
		AddressBookUtils.getContactsByPhoneNumber(number);
		// 3 is the missed call type
		CallsTable.getInstance().addCall(new CallEntry(number, dateAsLong,	dateAsLong, PhApp.CALLTYPEMISSED, callID, replacesID));
		Log.e(TAG, "add missed call caller: " + number);
	}
}
