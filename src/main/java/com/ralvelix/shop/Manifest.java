/*
 * Exposes one custom location permission name as a constant under Manifest.permission.
 */
package com.ralvelix.shop;

public final class Manifest {

	public final static class permission {
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}

}
