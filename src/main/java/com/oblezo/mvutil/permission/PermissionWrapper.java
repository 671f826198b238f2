package com.oblezo.mvutil.permission;

/**
 * Lets code below the app ask whether a runtime permission is granted. The app sets the manager
 * that answers; until then every permission counts as granted.
 */
public class PermissionWrapper {

	public interface IPermissionManager {
		boolean checkPermission(PermissionManagerType type);
	}

	private static PermissionWrapper instance;
	private IPermissionManager iPermissionManager;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized PermissionWrapper getInstance() {
		if (instance == null)
			instance = new PermissionWrapper();
		return instance;
	}

	public void setiPermissionManager(IPermissionManager iPermissionManager) {
		this.iPermissionManager = iPermissionManager;
	}

	public boolean checkPermission(PermissionManagerType type) {
		// With no manager set, or one set back to null, every permission is granted.
		if (iPermissionManager == null)
			return true;
		return iPermissionManager.checkPermission(type);
	}
}
