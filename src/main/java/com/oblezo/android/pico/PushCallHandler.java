/*
 * Keeps a list of call ids in Prefs2 under PUSH_CALL_LIST, capped at MAX_SIZE, and reports whether
 * an id is in it. addCall is synchronized on the class so that two concurrent read-modify-write
 * cycles cannot drop an id; the readers are not synchronized.
 */
package com.oblezo.android.pico;

import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class PushCallHandler
{
	private static final String TAG = "PushCallHandler";
	private static final int MAX_SIZE = 50;

	public synchronized static void addCall(String callId)
	{
		Log.d(TAG, "addCall: " + callId);

		List<String> pushCallsList = Prefs2.getStringList(Prefs2.PF.PUSH_CALL_LIST);
		if (pushCallsList == null)
		{
			pushCallsList = new ArrayList<String>();
			pushCallsList.add(callId);
		}		
		else
		{
			pushCallsList.add(callId);			
		}

		// At most one id is added per call, so one removal is enough. Example: 50 stored, add one
		// to get 51, remove index 0 (the oldest) to get 50.
		if (pushCallsList.size() > MAX_SIZE)
		{
			pushCallsList.remove(0);
		}

		Prefs2.setStringList(Prefs2.PF.PUSH_CALL_LIST, pushCallsList);
	}

	public static List<String> getCallList()
	{
		return Prefs2.getStringList(Prefs2.PF.PUSH_CALL_LIST);		
	}

	public static boolean isContain(String callReplaceId)
	{
		boolean res = false;
		// A null or empty id returns false without reading the preferences.
		if(callReplaceId != null && !callReplaceId.equals(""))
		{
			Log.d(TAG, "callReplaceId: " + callReplaceId);	
			List<String> pushCallsList = Prefs2.getStringList(Prefs2.PF.PUSH_CALL_LIST);	
			// nothing stored yet
			if (pushCallsList == null)
			{
				return false;
			}
			Log.d(TAG, "contains: " + pushCallsList.contains(callReplaceId));	
			res = pushCallsList.contains(callReplaceId);
		}

		return res;
	}
}
