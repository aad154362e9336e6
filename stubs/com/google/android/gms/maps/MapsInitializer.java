// Stand-in for the Google Maps Android API v2 class com.google.android.gms.maps.MapsInitializer (not served here).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * The stand-in needs no Play services, so there is nothing to set up; the checked exception
	 * stays declared as in the library the callers were written against.
	 */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
