/*
 * Base AppCompat activity that forces left-to-right decor and relaxes the StrictMode thread policy
 * to permit everything on the main thread. It registers a receiver that finishes the activity on a
 * broadcast with the kill action and type, and makes sure PhApp has a GUI handler.
 * setContentView(int) switches to an "_rtl" variant of the layout when the current ResourceManager
 * language is in rtlLanguages and such a resource exists. It then inflates the layout, keeps the
 * view and its id, and passes both to LayoutManager.layoutParser. Permission results for
 * PermissionManager's request code are dispatched, by position, to PermissionManager's request
 * list.
 */
package com.oblezo.android.pico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

	private KillReceiver mKillReceiver;
	public static final String KILL_INTENT_ACTION = "com.oblezo.android.pico.kill_action"; //$NON-NLS-1$
	public static final String KILL_INTENT_TYPE = "content://kill_action"; //$NON-NLS-1$
	private boolean languageChanged = false;
	/**
	 * Read in onCreate, so a subclass must set it to false before super.onCreate runs to skip
	 * registering the receiver.
	 */
	protected boolean closeActivity = true; // register the kill receiver only when set
	public View view;
	public int layoutViewId = -1;
	public static final String RTL_LAYOUT_SUFFIX = "_rtl";
	/**
	 * Matched against the current language id after it is lower-cased.
	 */
	private static String[] rtlLanguages = {"iw","he","ar"};

	private final class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BBB","Killing activity received");
			String action = intent.getAction();
			String type = intent.getType();
			// Both the action and the MIME type must match before the activity finishes itself.
			if (KILL_INTENT_ACTION.equals(action) && KILL_INTENT_TYPE.equals(type)) {
				BaseActivity.this.finish();
				Log.d("BBB","Activity killed");
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        
        // Relax StrictMode so everything is permitted on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 

        // Setup special intent for stopping activity
        mKillReceiver = new KillReceiver();
		// The receiver is always created but registered only when the flag is set. Otherwise the
		// unregister in onDestroy throws, and that exception is swallowed there.
		if (closeActivity) {
			IntentFilter filter = IntentFilter.create(KILL_INTENT_ACTION, KILL_INTENT_TYPE);
			registerReceiver(mKillReceiver, filter);
		}

        // Only the first activity to get here creates the handler; later ones reuse it.
        if (PhApp.getGuiHandler() == null) {
        	PhApp.setGuiHandler();
        }
    }

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout view and its resolved id are kept in fields so onResume can run layoutParser
		// again on the same view.
		layoutViewId = getCorrectLayout(layoutResID);
		view = View.inflate(this, layoutViewId, null);
		// Calls the View overload, which only forwards to super.
		this.setContentView(view);
		LayoutManager.layoutParser(view,layoutViewId);
	}

	public static int getCorrectLayout(int layoutResID) {
		if(checkIfRTLView())
		{
			Log.d(TAG,"change layout to rtl layout if posible");
			layoutResID = changeIfRTLView(layoutResID);
		}
		return layoutResID;
	}

    /**
     * Returns false when the language is not listed, and also when any exception occurs, e.g. from
     * a null language id.
     */
    public static boolean checkIfRTLView() {
		boolean rtlView = false;
		try
		{
			String currentLanguage = ResourceManager.getInstance().getCurrentSto().getLanguageID();
			for (String rtlLanguage : rtlLanguages) {
				if(rtlLanguage.equals(currentLanguage.toLowerCase()))
				{
					rtlView = true;
					break;
				}
			}
			return rtlView;
		}
		catch (Exception e)
		{
			return rtlView;
		}
	}

	/**
	 * Looks up the layout's name, appends RTL_LAYOUT_SUFFIX and looks up that name. For a layout
	 * named "balance", "balance_rtl" is used if its id is non-zero. A zero id or any exception
	 * keeps the original id.
	 */
	private static int changeIfRTLView(int layoutResID) {
		try {
			String layoutNameNoRTL = ResourceManager.getInstance().getRLayoutKey(layoutResID);
			if ((layoutNameNoRTL != null) && (!layoutNameNoRTL.equals(""))) {
				int layoutResIDrtl = ResourceManager.getInstance().getRLayoutValue(layoutNameNoRTL + RTL_LAYOUT_SUFFIX);
				if (layoutResIDrtl != 0) {
					layoutResID = layoutResIDrtl;
					Log.d(TAG,"changed layout to rtl layout");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layoutResID;
	}


	@Override
    protected void onDestroy() {
        super.onDestroy();
        try {
			unregisterReceiver(mKillReceiver);
        } catch (Throwable t) {
        }
    }

	@Override
	public void onResume() {
		// When set, it is reset and layoutParser runs again on the stored view before
		// super.onResume.
		if (languageChanged) {
			
			languageChanged = false;
			LayoutManager.layoutParser(view,layoutViewId);
		}
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes go only to super.
		if(requestCode == PermissionManager.PERMISSION_REQUEST_CODE){
			for (int i = 0; i < permissions.length; i++) {
				String permision = permissions[i];
				int grantResult = grantResults[i];
				// Passed to each callback so it can tell when the last result of the batch has
				// arrived.
				boolean isLastPermission =  (i == permissions.length -1);
				Log.d(TAG,"onRequestPermissionsResult: permision: " + permision);
				Log.d(TAG,"onRequestPermissionsResult: grantResult: " + grantResult);
				Log.d(TAG,"isLastPermission: " + isLastPermission);
				switch (grantResult){
					case PackageManager.PERMISSION_GRANTED:
						//call permsiing granted call back function
						PermissionManager.getInstance().getPermissionRequestList().get(i).granted(isLastPermission);
						break;
					case PackageManager.PERMISSION_DENIED:
						//call permission revoked call back function
						PermissionManager.getInstance().getPermissionRequestList().get(i).revoked(isLastPermission);
						break;
				}

			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
