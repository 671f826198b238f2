/*
 * Keeps one exact wake-up alarm pending that retries the SIP login. Each time it fires, onReceive
 * restarts SIPIntentService under a wake lock when the phone is unregistered but online, and not
 * in push mode or a call, then schedules the next alarm. The schedule lives in static state: a
 * fixed period from resources, an optional list of short intervals stepped through by index, and
 * the type of the pending alarm, which setAlarm checks before replacing it. start begins the fixed
 * cycle, setShortAlarm and setNetworkChangeAlarm switch to shorter delays, and stop cancels it.
 */
package com.oblezo.android.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This BroadcastReceiver is activated by the AlarmManager and starts a SIP re-login
 * when the phone is not registered but connected to a network.
 */
public class SIPAlarmReceiver extends BroadcastReceiver {

	/**
	 * Kind of the alarm last requested; setAlarm compares a new request with it to decide whether
	 * the pending alarm may be replaced.
	 */
	private enum Type {
		FIXED, SHORT_NEW, SHORT_CYCLE, NETWORK 
	}

	private static final String TAG = "SIPAlarmReceiver";
	private static List<Long> intervals = new ArrayList<Long>();
	// when index is -1, there are no more 
	// short alarm cycles and we should go to fixedInterval
	private static int index;
	/**
	 * Fixed period in seconds; zero until start reads it from resources.
	 */
	private static long fixedInterval;
	private static Type currentType = Type.FIXED;
	/**
	 * Wall-clock millis of the last fire or start; start skips re-initialisation while fewer than
	 * fixedInterval seconds have passed since it.
	 */
	private static long lastAlarmTime;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastAlarmTime = System.currentTimeMillis();
		boolean needRelogin = false;
		if (!MVPhoneCommands.isRegistered() && NetworkUtils.isConnectedToNetwork(AndroidAdapter.getContext())) {
			needRelogin = true;
		}
		boolean inPushMode = Prefs.getPushModeCallState();
		boolean inCall = MVPhoneCommands.isActiveCall();
		Log.d(TAG, "relogin is needed " + needRelogin + ", in push " + inPushMode + ", in call " + inCall);
		if (needRelogin && !inPushMode && !inCall) {
			// The wake lock is taken before the service starts so the device stays awake until the
			// service does its work; stopping first restarts any running instance.
			WakefulIntentService.acquireStaticLock(context);
			context.stopService(new Intent(context, SIPIntentService.class));
			context.startService(new Intent(context, SIPIntentService.class));
		}
		
		long nextInterval = fixedInterval;
		Type nextType = Type.FIXED;
		// The alarm that fired is no longer pending, so the next one is always set.
		currentType = Type.FIXED;
		refreshIntervalList();
		// Steps through the short list: with three intervals, setShortAlarm uses entry 0, the next
		// two fires use entries 1 and 2, and the third fire reaches index 3, resets index to -1
		// and returns to the fixed period.
		if (index >= 0) {
			index++;
			if (index == intervals.size()) {
				index = -1;
				nextInterval = fixedInterval;
				nextType = Type.FIXED;
				currentType = Type.FIXED;
			} else { 
				// means should continue with short alarms
				Log.d(TAG, "index " + index);
				nextType = Type.SHORT_CYCLE;
				nextInterval = intervals.get(index);
			}
		}
		setAlarm(AndroidAdapter.getContext(), nextInterval, nextType);
	}

	public static void start() {
		// On the first call fixedInterval and lastAlarmTime are both zero, so the test passes;
		// after stop resets lastAlarmTime to 0 it passes again.
		if (System.currentTimeMillis() - lastAlarmTime > fixedInterval * 1000) {
			lastAlarmTime = System.currentTimeMillis();
			Log.d(TAG, "init alarm");
			refreshIntervalList();
			index = -1;
			fixedInterval = Long.parseLong(AndroidAdapter.getContext().getString(R.string.sip_alarm_interval_seconds));
			Log.d(TAG, "fixed interval " + fixedInterval);
			setAlarm(AndroidAdapter.getContext(), fixedInterval, Type.FIXED);
		}
	}
	
	public static void setShortAlarm() {
		refreshIntervalList();
		if (!intervals.isEmpty()) {
			index = 0;
			setAlarm(AndroidAdapter.getContext(), intervals.get(index), Type.SHORT_NEW);
		}
	}

	private static void refreshIntervalList() {
		if (intervals.isEmpty()) {
			intervals.clear();
			// Comma-separated values in seconds; a non-numeric entry makes parseLong throw
			// NumberFormatException.
			String shortIntervalsStr = AndroidAdapter.getContext().getString(R.string.sip_alarm_interval_short_intervals);
			String[] strs = shortIntervalsStr.split(",");
			for (String str : strs) {
				intervals.add(Long.parseLong(str));
			}
			Log.d(TAG, "short intervals " + intervals);
		}
	}

	/**
	 * short alarm of 15 seconds
	 */
	public static void setNetworkChangeAlarm() {
		// Setting index to -1 ends any short cycle, so the next fire goes back to the fixed
		// period.
		index = -1;
		setAlarm(AndroidAdapter.getContext(), 15, Type.NETWORK);
	}

	public static void stop() {
		cancleAlarm(AndroidAdapter.getContext());
		currentType = Type.FIXED;
		lastAlarmTime = 0;
	}

	private static void setAlarm(Context context, long nextInterval, Type type) {
		// A new alarm replaces the pending one only if it is a network alarm, if the pending one
		// is fixed, or if a short-cycle step follows anything but a network alarm. A fixed or new
		// short request therefore never cuts off a pending short or network alarm. currentType is
		// updated below even when nothing is scheduled.
		if ((type == Type.NETWORK) ||
			(currentType == Type.FIXED) || 
			(type == Type.SHORT_CYCLE && currentType != Type.NETWORK)){
			Log.i(TAG, "set Alarm. interval: " + nextInterval + " seconds. Type " + type);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntentMake = new Intent(context, SIPAlarmReceiver.class);
			// The data URI makes this intent match the one built in cancleAlarm, so both resolve
			// to the same PendingIntent.
			alarmIntentMake.setData(Uri.parse(TAG));
	
			// interval is given in seconds
			long now = System.currentTimeMillis();
			long alarmTime = now + nextInterval * 1000;
			
			// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for this
			// intent, so only one alarm stays pending.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntentMake, PendingIntent.FLAG_CANCEL_CURRENT);
			
			am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
		}
		currentType = type;
	}

	private static void cancleAlarm(Context context) {
		Log.i(TAG, "cancle Alarm");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntentMake = new Intent(context, SIPAlarmReceiver.class);
		alarmIntentMake.setData(Uri.parse(TAG));
		//NOTE: the intent must be the same as the one that was used for setting alarm
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntentMake, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pi);
	}
}
