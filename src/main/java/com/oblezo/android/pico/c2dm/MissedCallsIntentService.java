/*
 * Background wakeful service that copies a serialized list of missed calls, taken from the
 * intent's "data" extra, into CallsTable as one CallEntry per call.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Intent;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.gcm.MissedCall.MissedCall;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class MissedCallsIntentService extends WakefulIntentService {
    private static final String TAG = "MissedCallsIntentService";

    public MissedCallsIntentService() {
        super("MissedCallsIntentService");
    }

    @Override
    public void doWakefulWork(Intent intent) {
        if (intent != null) {
            try {
                Log.e(TAG,"start missed call DB sync");
                // A missing extra (null list) or an extra of the wrong type raises an exception
                // that the Throwable handler below catches. Any error stops the loop, so the
                // remaining calls in the list are not added.
                ArrayList<MissedCall> missedCallsList= (ArrayList<MissedCall>) intent.getSerializableExtra("data");
                for (MissedCall missedCall: missedCallsList){
                    // The call time fills both time arguments of CallEntry, and callID and
                    // replacesID are passed through unchanged.
                    String callID = missedCall.getCallID();
                    String replacesID = missedCall.getReplacesID();
                    // 3 is the missed call state
                    CallEntry callEntry = new CallEntry(missedCall.getCallerID(), missedCall.getCallTime(),
                            missedCall.getCallTime(), 3, callID, replacesID);
                    CallsTable.getInstance().addCall(callEntry);
                    Log.e(TAG, "add missed call caller: " + missedCall.getCallerID());
                }
            } catch (Throwable e){
                Log.e(TAG, "start activity error", e);
            }
        }
    }
}
