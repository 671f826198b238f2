package com.oblezo.android.pico.logout;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * Closes the application: unregisters from the SIP server when asked to, stops the phone and
 * audio services, closes the screens and leaves the app in the CLOSED state.
 */
public class LogoutManager {
	private static final String TAG = "LogoutManager";

	/**
	 * Milliseconds to wait for the SIP unregistration before closing anyway.
	 */
	public static int sipUnregisterTimeout = 3000;

	public static void closeApplication() {
		closeApplication(true);
	}

	public static void closeApplication(boolean disconnectServer) {
		closeApplication(disconnectServer, true);
	}

	public static void closeApplication(boolean disconnectServer, boolean killActivities) {
		closeApplication(disconnectServer, killActivities, false);
	}

	public static void closeApplication(boolean disconnectServer, boolean killActivities, boolean staticRegistration) {
		closeApplication(disconnectServer, killActivities, staticRegistration, false, false);
	}

	public static void closeApplication(boolean disconnectServer, boolean killActivities, boolean staticRegistration,
			boolean signOut, boolean fromBoot) {
		closeApplication(disconnectServer, killActivities, staticRegistration, signOut, fromBoot, false);
	}

	/**
	 * @param disconnectServer unregister from the SIP server before closing
	 * @param killActivities finish the open screens
	 * @param staticRegistration the server keeps the registration, so no unregistration is sent
	 * @param signOut the user signed out: the push service is stopped too
	 * @param fromBoot closing right after the device booted, with no screen open
	 * @param restart start the application again once closed
	 */
	public static void closeApplication(boolean disconnectServer, boolean killActivities, boolean staticRegistration,
			boolean signOut, boolean fromBoot, boolean restart) {
		// killActivities also decides whether the current screen is finished.
		close(disconnectServer, killActivities, killActivities, staticRegistration, signOut, fromBoot, restart);
	}

	/**
	 * Closes the application but leaves the current screen open (it shows the outcome).
	 */
	public static void closeApplicationWithoutCloseCurrentActivity(boolean disconnectServer, boolean killActivities) {
		// Never restarts, never signs out, and always unregisters when disconnectServer is set and
		// the phone is initialized.
		close(disconnectServer, killActivities, false, false, false, false, false);
	}

	private static void close(boolean disconnectServer, final boolean killActivities, final boolean closeCurrent,
			boolean staticRegistration, final boolean signOut, final boolean fromBoot, final boolean restart) {
		Log.d(TAG, "closeApplication disconnectServer=" + disconnectServer + " killActivities=" + killActivities
				+ " staticRegistration=" + staticRegistration + " signOut=" + signOut + " restart=" + restart);
		// The state is set to CLOSED before anything stops, so code checking the state during
		// shutdown already sees the app as closed.
		LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
		final Runnable close = new Runnable() {
			@Override
			public void run() {
				stopServices();
				// After boot no screens were opened, so neither the older screens nor the current
				// one are finished.
				if (killActivities && !fromBoot)
					killAllActivities();
				Activity current = PhApp.getCurrentActivity();
				if (closeCurrent && !fromBoot && current != null)
					current.finish();
				// The restart comes after services and screens are closed.
				if (restart)
					PicoUtils.restartApplication();
			}
		};
		if (signOut) {
			// Turned off before the unregistration begins, on both the waiting and the immediate
			// path.
			Prefs.setPushServiceEnabled(false);
		}
		// Waits for the unregistration only when the phone is up and the registration is not kept
		// by the server. Otherwise it closes at once, on the calling thread.
		if (disconnectServer && !staticRegistration && MVPhoneCommands.isPhoneInitialized()) {
			// the unregistration ends on the SIP thread; the screens are closed on the main thread
			MVPhoneCommands.setLogoutCallback(sipUnregisterTimeout, new Runnable() {
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(close);
				}
			});
		} else {
			close.run();
		}
	}

	/**
	 * Closing after boot: nothing was opened, so only the services are stopped.
	 */
	public static void closeApplicationFromBoot() {
		closeApplication(false, false, false, false, true);
	}

	/**
	 * Finishes the screens behind the current one (the current screen stays open).
	 */
	public static void killAllActivities() {
		// Only the one screen recorded as previous is finished, and only if it is not the current
		// screen.
		Activity current = PhApp.getCurrentActivity();
		Activity previous = PhApp.getPreviousActivity();
		if (previous != null && previous != current)
			previous.finish();
	}

	private static void stopServices() {
		try {
			AndroidAdapter.getContext().stopService(new Intent(AndroidAdapter.getContext(), SipPhoneService.class));
			AudioEngineConnection.stopService();
			LockManager.releaseAllLocks();
		} catch (Throwable e) {
			Log.e(TAG, "stopServices", e);
		}
	}
}
