package com.oblezo.android.pico.permission;

/**
 * Told the outcome of a runtime permission request; isLastPermission is true for the last result
 * of the request.
 */
public interface PermissionRequest {
	/**
	 * Called once per permission result; isLastPermission marks the final call.
	 */
	void granted(boolean isLastPermission);

	void revoked(boolean isLastPermission);
}
