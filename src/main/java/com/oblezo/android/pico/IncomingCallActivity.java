package com.oblezo.android.pico;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * The ringing screen of an incoming call: shows the caller, rings, and answers or rejects the
 * call; an answered call goes on in the connected screen.
 */
public class IncomingCallActivity extends BaseCallActivity {
	private static final String TAG = "IncomingCallActivity";

	/**
	 * True from the moment the screen is asked for until the call is answered, rejected or ended.
	 */
	public static boolean active = false;

	/**
	 * Called by the engine before it opens the screen for a new incoming call.
	 */
	public static void resetParams() {
		// Set before the activity exists, so active is already true while the screen is still
		// starting.
		active = true;
	}

	/**
	 * Once the call has ended there is nothing left to answer, so the ringing screen closes.
	 */
	private final CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {
		@Override
		public void terminatedCall(SipResponse sipResponse, int reasonCode) {
			Log.d(TAG, "terminatedCall");
			close();
		}
	};

	/**
	 * Once the call is established the ringing screen has no further use; answer() opens the
	 * connected screen.
	 */
	private final CallBackHandler.EstablishedCallCallback establishedCallCallback = new CallBackHandler.EstablishedCallCallback() {
		@Override
		public void establishedCall(String dialogId) {
			Log.d(TAG, "establishedCall " + dialogId);
			close();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_layout);
		String callee = getIntent().getStringExtra("callee");
		String calleeNumber = getIntent().getStringExtra("callee_number");
		Log.d(TAG, "incoming call from " + callee + " " + calleeNumber);

		// Registered before the session check, so a call that ends while the screen is being built
		// still closes it. onDestroy removes both callbacks.
		CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
		CallBackHandler.registerEstablishedCallCallback(establishedCallCallback);

		// The caller's number when the intent has one, otherwise the caller's name.
		initContactInfo(calleeNumber != null ? calleeNumber : callee);
		setCallState(ScreenType.INCOMING);

		View buttons = getLayoutInflater().inflate(R.layout.remote_incoming_call_layout, null);
		addContentView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buttons.findViewById(R.id.remote_call_buttons_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		buttons.findViewById(R.id.remote_call_buttons_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reject();
			}
		});
		// Only voice answering is offered here; the video accept button stays hidden but keeps its
		// space.
		buttons.findViewById(R.id.remote_call_buttons_accept_with_video).setVisibility(View.INVISIBLE);
		// The call may already be gone when the screen opens; it then closes without ringing.
		if (MVPhoneCommands.getIncomingSessionId() == null) {
			Log.d(TAG, "no incoming call");
			close();
		} else if (MVPhoneCommands.isInMultipleCallMode()) {
			// a call is already going on: a waiting-call beep in it (stopped by the engine on answer or reject)
			AcAudioManager.getInstance().startIncomingCallBeeping();
		} else {
			// the chosen call sound, or the device's default ringtone (also for the customer ringtone marker)
			String sound = Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND);
			RingManager.startIncomingCallRinging(true, sound == null || sound.equals(RingtoneActivity.SPECIFIC_RINGTONE) ? null : Uri.parse(sound));
		}
	}

	public void answer() {
		String dialogId = MVPhoneCommands.getIncomingSessionId();
		Log.d(TAG, "answer " + dialogId);
		// Ringing stops before accept or reject, and also when there is no session left.
		RingManager.stopMusic();
		// The connected screen opens only when accept reports success; this screen closes in every
		// case.
		if (dialogId != null && MVPhoneCommands.accept(dialogId))
			startActivity(new Intent(this, ConnectedActivity.class));
		close();
	}

	public void reject() {
		String dialogId = MVPhoneCommands.getIncomingSessionId();
		Log.d(TAG, "reject " + dialogId);
		RingManager.stopMusic();
		if (dialogId != null)
			MVPhoneCommands.reject(dialogId);
		close();
	}

	/**
	 * active is cleared at once. finish goes through handler when the base class has one, so the
	 * engine callbacks can call close and the finish still runs on the handler's thread.
	 */
	private void close() {
		active = false;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the engine from calling back into a destroyed screen.
		CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
		CallBackHandler.unregisterEstablishedCallCallback(establishedCallCallback);
		super.onDestroy();
	}
}
