/*
 * Holds per-account XMPP settings in a SharedPreferences file whose name includes the local JID.
 * The stored values are a MUC host, two resource strings and a flag for whether the MUC query has
 * already been made. setLocalUser must run before any getter or setter, because it creates both
 * the preferences object and the editor that the others use. Calling it again switches every
 * method to another account's file.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

public class XMPPPrefs {
    public static final String RESOURCE = "RESOURCE";
    public static final String RESOURCE2 = "RESOURCE_2";
    public static final String MUC_HOST = "MUC_HOST";
    public static final String MUC_QUEARY = "MUC_QUEARY";

	private static final String TAG = "XMPPPrefs";

	private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

	public void setLocalUser(String localJid){
        sharedPreferences = AndroidAdapter.getContext().getSharedPreferences(
                        "XMPPPrefs-" + localJid, Context.MODE_PRIVATE);
        // A single editor is kept and reused by every setter, and each setter commits right after
        // its put, so each value is written on its own.
        editor = sharedPreferences.edit();
        Log.i(TAG, "Prefs initialized, using '" + localJid + "'");
	}

    public String getMucHost(){
        return sharedPreferences.getString(MUC_HOST, null);
    }

    public void setMucHost(String host){
        editor.putString(MUC_HOST, host);
        editor.commit();
    }

    public String getXmppResource(){
        return sharedPreferences.getString(RESOURCE, null);
    }

    public void setXmppResource(String resource){
        editor.putString(RESOURCE, resource);
        editor.commit();
    }

    public String getXmpp2Resource(){
        return sharedPreferences.getString(RESOURCE2, null);
    }

    public void setXmpp2Resource(String resource){
        editor.putString(RESOURCE2, resource);
        editor.commit();
    }

    public boolean isMucQuearyAlredy(){
        return sharedPreferences.getBoolean(MUC_QUEARY, false);
    }

    public void setMucQuearyAlredy(boolean quearyAlredy){
        editor.putBoolean(MUC_QUEARY, quearyAlredy);
        editor.commit();
    }

    public void clear(){
        // clear alone checks for a missing editor, so it does nothing rather than fail when
        // setLocalUser has not run yet.
        if (editor != null){
            editor.clear();
            editor.commit();
        }
    }
}
