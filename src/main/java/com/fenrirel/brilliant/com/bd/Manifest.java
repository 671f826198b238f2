/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.fenrirel.brilliant.com.bd;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenrirel.brilliant.com.bd.permission.C2D_MESSAGE";
	}
}
