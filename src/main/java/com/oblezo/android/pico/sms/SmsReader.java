package com.oblezo.android.pico.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a signup code out of SMS messages: from the inbox already on the device, or from an SMS
 * arriving while a login screen listens.
 */
public class SmsReader {
	private static final String TAG = "SmsReader";
	/**
	 * One receiver for the whole process: addSmsBroadcastReceiver replaces it and
	 * removeSmsBroadcastReceiver clears it.
	 */
	private static BroadcastReceiver smsReceiver = null;

	public interface SmsReaderCallBack {
		public void onSMS(EditText et);
	}

	/**
	 * Returns the code (the part matching uuidFormatPattern) of the first inbox message that
	 * matches one of the patterns, or "" when none does.
	 */
	public static String getPatternFromNativeSmsList(String[] patternsList, String uuidFormatPattern) {
		// Stays "" when nothing matches, the cursor is null or any step throws.
		String result = "";
		Cursor cursor = null;
		try {
			cursor = AndroidAdapter.getContext().getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Throws when there is no body column; the catch below then leaves result as "".
				int bodyIndex = cursor.getColumnIndexOrThrow("body");
				// Rows are read in the provider's order and the first message with a code wins.
				do {
					String code = getCodeFromMessage(cursor.getString(bodyIndex), patternsList, uuidFormatPattern);
					if (code != null) {
						result = code;
						break;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getPatternFromNativeSmsList", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.d(TAG, "getPatternFromNativeSmsList: " + result);
		return result;
	}

	/**
	 * Registers a receiver for incoming SMS: a message with a code puts the code in et and calls
	 * the callback. Only one receiver is kept; a new one replaces the previous.
	 */
	public static void addSmsBroadcastReceiver(Context context, final EditText et, final SmsReaderCallBack callBack) {
		// The previous receiver goes first, so only one field is ever filled by an incoming SMS.
		removeSmsBroadcastReceiver(context);
		smsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				if (bundle == null || bundle.get("pdus") == null) {
					return;
				}
				Object[] pdus = (Object[]) bundle.get("pdus");
				// The PDU encoding name; createFromPdu needs it to decode each part.
				String format = bundle.getString("format");
				StringBuilder body = new StringBuilder();
				// A long SMS arrives as several PDUs; joining them in order lets a code split
				// across parts match whole.
				for (Object pdu : pdus) {
					SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
					if (message != null && message.getMessageBody() != null) {
						body.append(message.getMessageBody());
					}
				}
				String[] patternsList = context.getResources().getStringArray(R.array.sms_patterns_array);
				String uuidFormatPattern = context.getResources().getString(R.string.sms_pattern_uuid_format);
				String code = getCodeFromMessage(body.toString(), patternsList, uuidFormatPattern);
				Log.d(TAG, "SMS received, code: " + code);
				if (code != null) {
					// Only a message that gives a code touches the field or the callback.
					et.setText(code);
					if (callBack != null) {
						callBack.onSMS(et);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		context.registerReceiver(smsReceiver, filter);
	}

	public static void removeSmsBroadcastReceiver(Context context) {
		if (smsReceiver != null) {
			try {
				context.unregisterReceiver(smsReceiver);
			} catch (IllegalArgumentException e) {
				// A receiver that is already unregistered is only logged.
				Log.d(TAG, "SMS receiver was not registered");
			}
			// Cleared even when unregistering failed, so the next add starts fresh.
			smsReceiver = null;
		}
	}

	/**
	 * A message that matches one of the patterns gives the first part of it that matches
	 * uuidFormatPattern; otherwise null.
	 */
	private static String getCodeFromMessage(String message, String[] patternsList, String uuidFormatPattern) {
		if (message == null) {
			return null;
		}
		for (String pattern : patternsList) {
			// A pattern only decides whether the message qualifies. The code is then searched in
			// the whole message, so the first uuid-format match anywhere is returned, not one
			// inside the matched part.
			if (Pattern.compile(pattern).matcher(message).find()) {
				Matcher m = Pattern.compile(uuidFormatPattern).matcher(message);
				if (m.find()) {
					return m.group();
				}
			}
		}
		return null;
	}
}
