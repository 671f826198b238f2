package com.oblezo.android.pico.data;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The Class DurationTimer. 
 */
public class DurationTimer {

	/** The Constant PERIOD. */
	private static final int PERIOD = 1000;

	/** The timer thread. */
	private static Thread thread;

	/** The Constant TAG. */
	private static String TAG = "DurationTimer";

	/** The sessions. */
	private static HashMap<String, Session> sessions = new HashMap<String, Session>();

	/** The current session. */
	private static String currentSession;

	/** The dt listeners. */
	private static ArrayList<DurationTimerListener> dtListeners = new ArrayList<DurationTimerListener>();

	/**
	 * The listener interface for receiving call duration updates,
	 * registered through registerDurationTimerListener.
	 */
	public interface DurationTimerListener {

		/**
		 * On time.
		 *
		 * @param timeStr the active session time
		 * @param timeStr2 the passive session time
		 */
		public void onTime(String timeStr, String timeStr2);
	}

	/**
	 * Register duration timer listener.
	 * 
	 * @param durationTimerListener
	 *            the duration timer listener
	 */
	public static void registerDurationTimerListener(
			DurationTimerListener durationTimerListener) {
		// Only one listener is kept; registering replaces any earlier one.
		dtListeners.clear();
		dtListeners.add(durationTimerListener);
	}

	/**
	 * Unregister duration timer listener.
	 * 
	 * @param durationTimerListener
	 *            the duration timer listener
	 */
	public static void unregisterDurationTimerListener(
			DurationTimerListener durationTimerListener) {
		dtListeners.remove(durationTimerListener);
		// With no sessions left, every listener is dropped, not just the one passed in.
		if (MVPhoneCommands.getSessions().isEmpty()) {
			dtListeners.clear();
		}
	}

	/**
	 * On time.
	 * 
	 * @param timeStrActive
	 *            the time str
	 * @param timeStrPassive
	 */
	private static void onTime(String timeStrActive, String timeStrPassive) {
		for (DurationTimerListener durationTimerListener : dtListeners) {
			durationTimerListener.onTime(timeStrActive, timeStrPassive);
		}
	}

	/**
	 * Sets the duration call time.
	 */
	private static void setDurationCallTime() {
		// At most one ticker thread runs; it ends by itself once the session map is empty.
		if (thread == null) {
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The map is read here without locking, while removeSession changes it
						// unsynchronized.
						while (!sessions.isEmpty()) {
							try {
								long timeInMillis = System.currentTimeMillis();
								Session currentSession = getCurrentSession();
								// With no current session the loop does not sleep, so it spins
								// until a session is chosen or the map empties.
								if (currentSession != null) {
									long diff = timeInMillis - MVPhoneCommands.getCallStartTime(currentSession);
									String timeStr = GeneralUtils.convertTime(diff);
									String timeStrPassive = timeStr;
									Session session = getPassiveSession();
									if (session != null) {
										diff = timeInMillis - MVPhoneCommands.getCallStartTime(session);
										timeStrPassive = GeneralUtils.convertTime(diff);
									}

									onTime(timeStr, timeStrPassive);

									Class<?> intentClass;
									if (MVPhoneCommands.isIncomingCall()) {
										intentClass = IncomingCallActivity.class;
									} else if (MVPhoneCommands.isCalling()) {
										intentClass = CallingActivity.class;
									} else {
										intentClass = ConnectedActivity.class;
									}
									NotificationUtils
											.getInstance()
											.addCustomNotification(
													intentClass,
													AndroidAdapter
															.getContext()
															.getString(
																	R.string.app_name),
													MVPhoneCommands.getUserName(
															currentSession)
															.getUserName(), timeStr,
													R.drawable.icon_connected_phone,
													true,
													true,
													172);
									//keep here not to stack execution
									try {
										// Subtracts the time spent in this pass so ticks stay
										// about a second apart; a pass that ran long falls back to
										// a full period.
										long sleepTime = PERIOD
												- System.currentTimeMillis()
												+ timeInMillis;
										if (sleepTime <= 0) {
											sleepTime = PERIOD;
										}
										Thread.sleep(sleepTime);
									} catch (InterruptedException e) {
									}
								}
							} catch (Throwable t) {
								Log.e(TAG, "Thread", t);
							}
						}
						// Clearing the field lets the next addSession start a new thread.
						thread = null;
						Log.d(TAG, "finish");
					} catch (Throwable t) {
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Adds the session.
	 * 
	 * @param session
	 *            the session
	 */
	public static synchronized void addSession(Session session) {
		String callIdObject = session.getDialog().getDialogId().getCallId();
		// The first session added becomes the current one.
		if (sessions.isEmpty())
			DurationTimer.currentSession = callIdObject;
		// A call id that is already present is ignored and does not restart the timer.
		if (!sessions.containsKey(callIdObject)) {
			sessions.put(callIdObject, session);
			setDurationCallTime();
		}
	}

	/**
	 * Remove session.
	 * 
	 * @param session
	 *            the session
	 */
	public static void removeSession(Session session) {
		// Sessions without a dialog id cannot be looked up by call id and are ignored.
		if (session.getDialog() == null
				|| session.getDialog().getDialogId() == null) {
			return;
		}
		String callId = session.getDialog().getDialogId().getCallId();
		sessions.remove(callId);
		if (sessions.isEmpty()) {
			DurationTimer.currentSession = null;
		}
	}

	/**
	 * Cancel the duration timer.
	 */
	public static synchronized void cancelTimerDuration() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		currentSession = null;
		sessions.clear();
		Log.d(TAG, "cancelTimerDuration");
	}

	/**
	 * Gets the current session.
	 * 
	 * @return the current session
	 */
	private static Session getCurrentSession() {
		// A single remaining session always becomes the current one, even if another id was set.
		if (sessions.size() == 1) {
			DurationTimer.currentSession = sessions.keySet().iterator().next();
		}
		return currentSession == null ? null : sessions.get(currentSession);
	}

	/**
	 * Gets the passive session.
	 * 
	 * @return the passive session
	 */
	private static Session getPassiveSession() {
		Session session = null;
		if (currentSession != null) {
			Set<String> keys = sessions.keySet();
			for (String key : keys) {
				if (!key.equals(currentSession)) {
					session = sessions.get(key);
					break;
				}
			}
		}
		return session;
	}

	/**
	 * Sets the current session.
	 * 
	 * @param currentSession
	 *            the new current session
	 */
	public static void setCurrentSession(String currentSession) {
		DurationTimer.currentSession = currentSession;
	}
}
