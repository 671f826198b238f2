package com.oblezo.android.pico.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the runtime permissions the app needs. A request asks for every missing
 * permission at once with request code 123; the activity then gives result i to entry i of
 * getPermissionRequestList.
 */
public class PermissionManager implements PermissionWrapper.IPermissionManager {
	private static final String TAG = "PermissionManager";

	/**
	 * Every request passes this code, so a result with another code came from elsewhere.
	 */
	public static final int PERMISSION_REQUEST_CODE = 123;

	/**
	 * The permissions asked for at start.
	 */
	private static final PermissionManagerType[] APP_PERMISSIONS = {
			PermissionManagerType.PHONE,
			PermissionManagerType.STORAGE,
			PermissionManagerType.CONTACTS,
			PermissionManagerType.MICROPHONE,
			PermissionManagerType.CAMERA,
			PermissionManagerType.LOCATION };

	/**
	 * Created on first use in getInstance; synchronized there so two threads cannot create two
	 * instances.
	 */
	private static PermissionManager instance;
	private final List<PermissionRequest> permissionRequestList = new ArrayList<PermissionRequest>();

	public static synchronized PermissionManager getInstance() {
		if (instance == null)
			instance = new PermissionManager();
		return instance;
	}

	/**
	 * True where permissions are granted at run time (Android 6 and later).
	 */
	public static boolean isPermissionManagerMethodImplemented() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@Override
	public boolean checkPermission(PermissionManagerType type) {
		// Below Android 6 permissions are granted at install, so every check passes.
		if (!isPermissionManagerMethodImplemented())
			return true;
		return ContextCompat.checkSelfPermission(AndroidAdapter.getContext(), type.getTypeName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns the live list, not a copy; requestAllPermissions clears and refills it.
	 */
	public List<PermissionRequest> getPermissionRequestList() {
		return permissionRequestList;
	}

	/**
	 * Asks for every app permission not yet granted. When none is missing the request is told at
	 * once that all are granted.
	 */
	public void requestAllPermissions(Activity activity, PermissionRequest permissionRequest) {
		List<String> missing = new ArrayList<String>();
		for (PermissionManagerType type : APP_PERMISSIONS) {
			if (!checkPermission(type))
				missing.add(type.getTypeName());
		}
		Log.d(TAG, "requestAllPermissions missing: " + missing);
		// Cleared before anything else so entries from an earlier request never line up with this
		// one's results.
		permissionRequestList.clear();
		if (missing.isEmpty()) {
			// Nothing to ask, so this single call is also the last one.
			permissionRequest.granted(true);
			return;
		}
		// One entry per missing permission, in the order of the array below, so result i maps to
		// entry i.
		for (int i = 0; i < missing.size(); i++)
			permissionRequestList.add(permissionRequest);
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), PERMISSION_REQUEST_CODE);
	}
}
