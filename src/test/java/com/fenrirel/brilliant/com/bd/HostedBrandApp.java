package com.fenrirel.brilliant.com.bd;

import org.robolectric.Robolectric;

/**
 * BrandApp started as a device starts it: the manifest's content provider (DBProvider1) is
 * created before the application, which Robolectric otherwise does only on first use.
 */
public class HostedBrandApp extends BrandApp {

	@Override
	public void onCreate() {
		// The authority, package name plus the class's simple name, must match the manifest. The
		// provider is set up before super.onCreate, so the app's start finds it.
		Robolectric.setupContentProvider(DBProvider1.class, getPackageName() + "." + DBProvider1.class.getSimpleName());
		super.onCreate();
	}
}
